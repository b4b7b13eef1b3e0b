/*
 * Editor action that removes the session's logs for the single line under the caret. It follows
 * the same guard chain as ClearFileValuesAction, then finds the document marker at the caret
 * offset and passes that marker's line number to removeLogs.
 */
package com.valsadex.javascript.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.valsadex.javascript.DocumentInEditor;
import com.valsadex.javascript.DocumentLine;
import com.valsadex.javascript.ValsadexController;
import com.valsadex.javascript.RuntimeTypeMarker;
import com.valsadex.javascript.session.ValsadexSession;

@RuntimeTypeMarker
public class ClearValueAction extends AnAction {
    public ClearValueAction() {
    }

    public void actionPerformed(AnActionEvent e) {
        Project project = CommonDataKeys.PROJECT.getData(e.getDataContext());
        if (project == null) {
            return;
        }

        ValsadexController controller = ValsadexController.getInstance(project);
        if (controller == null) {
            return;
        }

        Editor editor = CommonDataKeys.EDITOR.getData(e.getDataContext());
        if (editor == null) {
            return;
        }

        ValsadexSession session = controller.getRunningSession(editor);
        if (session == null) {
            return;
        }

        DocumentInEditor documentInEditor = session.getEditorBinding();
        if (documentInEditor == null) {
            return;
        }

        if (!documentInEditor.hasErrors()) {
            return;
        }

        CaretModel caret = editor.getCaretModel();
        int currentOffset = caret.getOffset();

        // With the caret outside every marker the action ends here; unlike
        // ClearFileValuesIntentionAction there is no fallback to the whole file.
        DocumentLine marker = documentInEditor.findMarkerAtOffset(currentOffset);
        if (marker == null) {
            return;
        }

        // A marker whose getErrorPath is false is left untouched, matching
        // ClearValueIntentionAction.canApply.
        if (marker.getErrorPath()){
            session.removeLogs(marker.getLineNumber());
        }
    }
}
