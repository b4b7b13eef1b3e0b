/*
 * Action that calls refreshSession on the controller for a file and is shown only for pro
 * sessions. Like AbstractRunValsadexOnFile, it takes its controller, file and editor from a bound
 * session or from the event. Unlike that class, actionPerformed makes no supported-file check.
 */
package com.valsadex.javascript.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.vfs.VirtualFile;
import com.valsadex.javascript.ValsadexController;
import com.valsadex.javascript.RuntimeTypeMarker;
import com.valsadex.javascript.session.ValsadexSession;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

@RuntimeTypeMarker
@SuppressWarnings("ALL")
public class ProfileValsadexFile extends AnAction {

    private final String actionText = "Profile Code";
    /**
     * Null with the no-arg constructor, which also passes no icon to AnAction.
     */
    private ValsadexSession session;

    public ProfileValsadexFile(@NotNull Icon icon, @NotNull ValsadexSession valsadexSession) {
        super(icon);
        session = valsadexSession;

        getTemplatePresentation().setText(actionText);
    }

    public ProfileValsadexFile() {

        getTemplatePresentation().setText(actionText);
    }

    // A bound session takes precedence over the event's context
    private Dependencies resolveContext(AnActionEvent e) {
        return session != null ? Dependencies.getDependencies(session) : Dependencies.fromEvent(e);
    }

    @Override
    public void actionPerformed(AnActionEvent e) {
        Dependencies dependencies = resolveContext(e);
        if (dependencies == null) {
            return;
        }

        ValsadexController controller = dependencies.getController();
        VirtualFile file = dependencies.getFile();

        controller.refreshSession(file);
    }

    @Override
    public void update(AnActionEvent e) {
        Dependencies dependencies = resolveContext(e);
        if (dependencies == null) {
            // Each early return in this method leaves the presentation as it was, so a missing
            // editor or session does not hide the action.
            return;
        }

        Presentation presentation = e.getPresentation();
        if (presentation == null) {
            return;
        }

        ValsadexController controller = dependencies.getController();
        if (controller == null) {
            return;
        }

        Editor editor = dependencies.getEditor();
        if (editor == null) {
            return;
        }

        // This local hides the field: it is the editor's running session, not the bound one, and
        // only it decides visibility.
        ValsadexSession session = controller.getRunningSession(editor);
        if (session == null) {
            return;
        }

        // Enabled follows whether the file has a running session, while visible follows isPro of
        // the editor's session.
        presentation.setEnabled(controller.hasRunningSession(dependencies.getFile()));
        presentation.setVisible(session.isPro());
    }
}
