/*
 * Evaluates the selected range in the file's Valsadex session and is offered only while the editor
 * has a selection. canApply adds that selection test to the base availability checks.
 * performAction repeats the test, then builds one range with 1-based lines and 0-based columns,
 * tagged with getMode.
 */
package com.valsadex.javascript.actions;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.SelectionModel;
import com.valsadex.javascript.RuntimeTypeMarker;
import com.valsadex.javascript.session.ValsadexSession;
import org.jetbrains.annotations.NotNull;

@RuntimeTypeMarker
public class ShowValueIntentionAction extends ValsadexIntentionAction
{

	@Override
	public String getText()
	{
		return "Show value";
	}

	public String getMode()
	{
		return "show";
	}


	@Override
	protected boolean canApply(
		@NotNull Dependencies dependencies,
		@NotNull ValsadexSession session)
	{
		// The base canApply always returns true, so availability here comes down to having an
		// editor with a selection.
		if (super.canApply(dependencies, session))
		{
			Editor editor = dependencies.getEditor();
			// Dependencies built for an intention can carry a null editor.
			if (editor == null)
			{
				return false;
			}

			SelectionModel selectionModel = editor.getSelectionModel();
			return selectionModel.hasSelection();

		}

		return false;
	}

	@Override
	protected void performAction(
		@NotNull Dependencies dependencies,
		@NotNull ValsadexSession session)
	{
		Editor editor = dependencies.getEditor();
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

		// Repeats the canApply test at the moment the intention is invoked.
		if(!selectionModel.hasSelection()) {
			return;
		}

		session.evaluateExpressionInEditor(new int[]{
			start.line + 1, start.column,
			end.line + 1, end.column
		}, getMode());
	}
}
