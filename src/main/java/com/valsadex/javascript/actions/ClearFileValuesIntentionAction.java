/*
 * Intention form of ClearFileValuesAction. canApply requires the base checks, a document binding
 * that reports errors and an editor, then checks the marker under the caret. performAction
 * re-checks the binding before it calls removeLogs(null).
 */
package com.valsadex.javascript.actions;

import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.valsadex.javascript.DocumentInEditor;
import com.valsadex.javascript.DocumentLine;
import com.valsadex.javascript.RuntimeTypeMarker;
import com.valsadex.javascript.session.ValsadexSession;

import org.jetbrains.annotations.NotNull;

@RuntimeTypeMarker
public class ClearFileValuesIntentionAction extends ValsadexIntentionAction {

    @Override
    public String getText() {
        return "Clear file values";
    }

    @Override
    protected boolean canApply(@NotNull Dependencies dependencies, @NotNull ValsadexSession session) {
        if (!super.canApply(dependencies, session)) {
            return false;
        }


        DocumentInEditor docInEditor = session.getEditorBinding();
        if (docInEditor == null) {
            return false;
        }

        if (!docInEditor.hasErrors()) {
            return false;
        }


        Editor editor = dependencies.getEditor();
        if (editor == null) {
            return false;
        }

        CaretModel caret = editor.getCaretModel();
        int currentOffset = caret.getOffset();
        // With the caret off every marker, the file-wide clear is offered; on a marker it is
        // offered only when the marker has no error path. ClearValueIntentionAction makes the same
        // earlier checks with the opposite outcome here, so exactly one of the two is offered.
        DocumentLine docLine = docInEditor.findMarkerAtOffset(currentOffset);
        if (docLine == null) {
            return true;
        }

        return !docLine.getErrorPath();
    }

    @Override
    protected void performAction(@NotNull Dependencies dependencies, @NotNull ValsadexSession session) {
        DocumentInEditor docInEditor = session.getEditorBinding();
        if (docInEditor == null) {
            return;
        }

        // Re-checked here instead of trusting canApply's earlier result.
        if (!docInEditor.hasErrors()) {
            return;
        }

        session.removeLogs(null);
    }
}
