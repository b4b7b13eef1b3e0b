/*
 * Toggles auto logging on the Valsadex session running for the event's editor. Each lookup in the
 * chain (project, controller, editor, session) ends the action silently when it fails, so the
 * toggle only ever reaches a live session.
 */
package com.valsadex.javascript.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.valsadex.javascript.ValsadexController;
import com.valsadex.javascript.RuntimeTypeMarker;
import com.valsadex.javascript.session.ValsadexSession;

@RuntimeTypeMarker
public class ToggleAutoLogAction extends AnAction
{
	public void actionPerformed(AnActionEvent e)
	{
		Project project = CommonDataKeys.PROJECT.getData(e.getDataContext());
		if (project == null)
		{
			return;
		}

		ValsadexController controller = ValsadexController.getInstance(project);
		if (controller == null)
		{
			return;
		}

		Editor editor = CommonDataKeys.EDITOR.getData(e.getDataContext());
		if (editor == null)
		{
			return;
		}

		// The session is found by editor, so only a file that has a running session is affected.
		ValsadexSession session = controller.getRunningSession(editor);
		if (session == null)
		{
			return;
		}

		session.toggleAutoLog();
	}
}
