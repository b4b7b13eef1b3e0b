/*
 * Base action that starts Valsadex on a file in the run mode its subclass chooses. Both update and
 * actionPerformed get the controller and file through resolveContext and test the file with
 * isSupportedFile. update shows or hides the action by that result, and actionPerformed passes the
 * file and runMode to the controller's start.
 */
package com.valsadex.javascript.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.valsadex.javascript.RuntimeTypeMarker;
import com.valsadex.javascript.session.ValsadexSession;
import com.valsadex.javascript.session.ValsadexSession.RunMode;

import icons.ValsadexIcons;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

/**
 * Abstract action to run valsadex on a file. Can be run by distinct child
 * classes that dispatch to run different execution modes.
 */
@RuntimeTypeMarker
public abstract class AbstractRunValsadexOnFile extends AnAction {

    /**
     * Session fixed at construction; it stays null with the no-arg constructor, and then each
     * event supplies the context.
     */
    private ValsadexSession session;
    protected RunMode runMode;

    public AbstractRunValsadexOnFile() {
        super(ValsadexIcons.Main);
        // getActionText and getRunMode are called from this base constructor, so subclass
        // overrides run before subclass fields are set and must return constants.
        getTemplatePresentation().setText(getActionText());
        runMode = getRunMode();
    }

    public AbstractRunValsadexOnFile(@NotNull Icon icon, @NotNull ValsadexSession valsadexSession) {
        super(icon);
        getTemplatePresentation().setText(getActionText());
        runMode = getRunMode();
        session = valsadexSession;
    }

    protected abstract RunMode getRunMode();

    protected abstract String getActionText();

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

        // Checked again here, not only in update, so start is reached only for a file the
        // controller supports.
        if (!dependencies.getController().isSupportedFile(dependencies.getFile())) {
            return;
        }

        dependencies.getController().start(dependencies.getFile(), runMode);
    }

    @Override
    public void update(AnActionEvent e) {
        Dependencies deps = resolveContext(e);
        if (deps == null) {
            return;
        }

        e.getPresentation().setEnabledAndVisible(deps.getController().isSupportedFile(deps.getFile()));
    }
}
