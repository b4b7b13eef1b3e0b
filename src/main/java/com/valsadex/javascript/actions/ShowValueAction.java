/*
 * Sends the selected text range, or an empty range at the caret, to the running Valsadex session
 * as a single expression to evaluate. The project, controller, editor and session are resolved
 * from the event in that order, and any missing one ends the action silently.
 */
package com.valsadex.javascript.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.valsadex.javascript.ValsadexController;
import com.valsadex.javascript.RuntimeTypeMarker;
import com.valsadex.javascript.session.ValsadexSession;

@RuntimeTypeMarker
public class ShowValueAction extends AnAction
{

	public String getMode()
	{
		return "show";
	}

	@Override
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
		if(editor == null) {
			return;
		}


		SelectionModel selectionModel = editor.getSelectionModel();
		// The session is found by editor, so nothing happens in a file without a running session.
		ValsadexSession session = controller.getRunningSession(editor);
		if (session == null)
		{
			return;
		}

		LogicalPosition start, end;
		if(selectionModel.hasSelection()) {
			start = editor.offsetToLogicalPosition(selectionModel.getSelectionStart());
			end = editor.offsetToLogicalPosition(selectionModel.getSelectionEnd());
		} else {
			start = end = editor.getCaretModel().getPrimaryCaret().getLogicalPosition();
		}

		// Lines are converted to 1-based while columns stay 0-based, matching the line-value
		// actions.
		session.evaluateExpressionInEditor(new int[] {
			start.line + 1, start.column,
			end.line + 1, end.column
		}, getMode());
	}
}
