/*
 * Editor action that calls removeLogs on the running session, passing null where ClearValueAction
 * passes a marker's line number. It walks from the event's project to the controller, the editor,
 * that editor's running session and its document binding, and returns silently at the first
 * missing link.
 */
package com.valsadex.javascript.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.valsadex.javascript.DocumentInEditor;
import com.valsadex.javascript.ValsadexController;
import com.valsadex.javascript.RuntimeTypeMarker;
import com.valsadex.javascript.session.ValsadexSession;

@RuntimeTypeMarker
public class ClearFileValuesAction extends AnAction {
    public ClearFileValuesAction() {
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

        DocumentInEditor docInEditor = session.getEditorBinding();
        if (docInEditor == null) {
            return;
        }

        // Does nothing unless the bound document reports errors; the same gate guards
        // ClearValueAction and both clear intentions.
        if (!docInEditor.hasErrors()) {
            return;
        }

        session.removeLogs(null);
    }
}
