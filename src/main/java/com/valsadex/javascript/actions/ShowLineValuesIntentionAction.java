/*
 * Evaluates each line spanned by the editor selection in the file's Valsadex session, tagged with
 * getMode. ValsadexIntentionAction supplies the dependencies and session before performAction
 * runs. Unlike ShowLineValuesAction, this intention acts only when text is selected.
 */
package com.valsadex.javascript.actions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.SelectionModel;
import com.valsadex.javascript.RuntimeTypeMarker;
import com.valsadex.javascript.session.ValsadexSession;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

@RuntimeTypeMarker
public class ShowLineValuesIntentionAction extends ValsadexIntentionAction
{
	@Override
	public String getText()
	{
		return "Show line value(s)";
	}

	public String getMode()
	{
		return "show";
	}

	@Override
	protected void performAction(
		@NotNull Dependencies dependencies,
		@NotNull ValsadexSession session)
	{
		Editor editor = dependencies.getEditor();
		// Dependencies built for an intention can carry a null editor.
		if (editor == null)
		{
			return;
		}

		SelectionModel selectionModel = editor.getSelectionModel();
		LogicalPosition start, end;
		if (selectionModel.hasSelection())
		{
			start = editor.offsetToLogicalPosition(selectionModel.getSelectionStart());
			end = editor.offsetToLogicalPosition(selectionModel.getSelectionEnd());
		}
		else
		{
			start = end = editor.getCaretModel().getPrimaryCaret().getLogicalPosition();
		}

		// Only a selection is evaluated here; a bare caret produces no request.
		if (!selectionModel.hasSelection()) {
			return;
		}

		ArrayList<int[]> positions = new ArrayList<>();

		for (int lineNo = start.line; lineNo <= end.line; lineNo++)
		{
			LogicalPosition lineEndPosition = editor.offsetToLogicalPosition(editor.getDocument().getLineEndOffset(lineNo));
			// Same per-line range as the editor action: a 1-based line, with columns from 0 to
			// that line's end column.
			positions.add(new int[]{
				lineNo + 1, 0, lineNo + 1, lineEndPosition.column
			});
		}

		session.evaluateExpressionsInEditor(positions.toArray(new int[0][]), getMode());
	}
}
