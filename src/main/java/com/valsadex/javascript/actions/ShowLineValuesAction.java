/*
 * Asks the running Valsadex session to evaluate whole lines: every line the selection touches, or
 * the caret line when nothing is selected. It resolves the project, controller, editor and session
 * from the event and stops silently if any one is missing. It then sends one range per line,
 * tagged with getMode, which subclasses override.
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

import java.util.ArrayList;

@RuntimeTypeMarker
public class ShowLineValuesAction extends AnAction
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
		// The session is looked up by editor, so the action works only on a file that has a
		// running session.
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
			// Start and end share the caret position, so the loop below covers exactly one line.
			start = end = editor.getCaretModel().getPrimaryCaret().getLogicalPosition();
		}

		ArrayList<int[]> positions = new ArrayList<>();

		for(int lineNo = start.line; lineNo <= end.line; lineNo++) {
			LogicalPosition lineEndPosition = editor.offsetToLogicalPosition(editor.getDocument().getLineEndOffset(lineNo));
			positions.add(new int[] {
				lineNo + 1, 0, lineNo + 1, lineEndPosition.column
			});
		}

		session.evaluateExpressionsInEditor(positions.toArray(new int[0][]), getMode());
	}
}
