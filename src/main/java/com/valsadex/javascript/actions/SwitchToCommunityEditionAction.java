/*
 * Tells the project's Valsadex controller to apply the community edition. It does nothing without
 * a project or a controller.
 */
package com.valsadex.javascript.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.project.Project;
import com.valsadex.javascript.ValsadexController;
import com.valsadex.javascript.RuntimeTypeMarker;

@RuntimeTypeMarker
public class SwitchToCommunityEditionAction extends AnAction
{
	@Override
	public void actionPerformed(AnActionEvent anActionEvent)
	{
		Project project = CommonDataKeys.PROJECT.getData(anActionEvent.getDataContext());
		if(project == null)
		{
			return;
		}

		ValsadexController controller = ValsadexController.getInstance(project);
		if(controller == null)
		{
			return;
		}

		// false selects the community edition; SwitchToProEditionAction passes true to the same
		// method.
		controller.applyEdition(false);
	}
}
