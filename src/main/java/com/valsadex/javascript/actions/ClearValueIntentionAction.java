/*
 * Intention that removes the logs of the line under the caret. canApply and performAction each
 * check that the binding reports errors, take the editor's caret offset and find the marker at
 * that offset. performAction repeats this lookup because the class keeps no fields to carry
 * canApply's result over.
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
public class ClearValueIntentionAction extends ValsadexIntentionAction {
    @Override
    public String getText() {
        return "Clear value";
    }

    @Override
    protected boolean canApply(@NotNull Dependencies dependencies, @NotNull ValsadexSession session) {
        // The base checks come first; the guards after them match ClearFileValuesIntentionAction,
        // so the two intentions split the caret positions between them.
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
        DocumentLine docLine = docInEditor.findMarkerAtOffset(currentOffset);
        // With the caret off every marker nothing is offered here; the file-wide clear intention
        // covers that case.
        if (docLine == null) {
            return false;
        }

        return docLine.getErrorPath();
    }

    @Override
    protected void performAction(@NotNull Dependencies dependencies, @NotNull ValsadexSession session) {
        // The editor is checked first here, whereas canApply checks it after the binding; a null
        // editor ends the action either way.
        Editor editor = dependencies.getEditor();
        if (editor == null) {
            return;
        }

        DocumentInEditor docInEditor = session.getEditorBinding();
        if (docInEditor == null) {
            return;
        }

        if (!docInEditor.hasErrors()) {
            return;
        }

        CaretModel caret = editor.getCaretModel();
        int currentOffset = caret.getOffset();
        DocumentLine docLine = docInEditor.findMarkerAtOffset(currentOffset);
        if (docLine == null) {
            return;
        }

        // Markers without an error path are left alone, as in canApply.
        if (docLine.getErrorPath()) {
            session.removeLogs(docLine.getLineNumber());
        }
    }
}
