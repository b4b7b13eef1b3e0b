/*
 * Opens the Valsadex license dialog for the project the action was invoked in. It does nothing
 * when there is no project or no controller.
 */
package com.valsadex.javascript.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;
import com.valsadex.javascript.ValsadexController;
import com.valsadex.javascript.RuntimeTypeMarker;

@RuntimeTypeMarker
public class ShowLicenseAction  extends AnAction
{

	@Override
	public void actionPerformed(AnActionEvent anActionEvent)
	{
		Project project = CommonDataKeys.PROJECT.getData(anActionEvent.getDataContext());
		if(project == null) {
			return;
		}

		// Uses ValsadexController.getInstance rather than Dependencies, so it needs no file or
		// editor.
		ValsadexController controller = ValsadexController.getInstance(project);
		if(controller == null) {
			return;
		}

		controller.showLicenseDialog();
	}

}
