/*
 * Manages the project's tool-window tabs for session output panels. Panels added before
 * initToolWindow are kept in a set along with the most recent one. initToolWindow then adds them
 * all, selects that recent one, and sets the set to null so that later panels go straight into the
 * content manager. A welcome placeholder card is shown while no panel is present. Adding a panel
 * removes the placeholder, and removing the last panel brings it back. Content changes after
 * activation run through invokeLater, and exceptions are logged as warnings.
 */
package com.valsadex.javascript;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.content.ContentManager;
import com.valsadex.javascript.session.ValsadexSession;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.CardLayout;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ValsadexView implements Disposable {
    ContentManager contentManager;
    /**
     * Null until initToolWindow runs; the other methods use this to decide whether the window
     * exists yet.
     */
    ToolWindow toolWindow;

    // panels created before the tool window is initialized; cleared once it is
    private HashSet<ValsadexPanel> panels = new HashSet<>();
    /**
     * The panel added most recently before initialization, selected when the window is built.
     */
    private @Nullable ValsadexPanel pendingPanel = null;
    /**
     * Welcome card content. It is null while real panels are shown.
     */
    @Nullable
    Content placeholderContent = null;
    private final Project project;

    ValsadexView(@NotNull final Project project) {
        this.project = project;
    }

    void initToolWindow(@NotNull ToolWindow toolWindow) {
        this.toolWindow = toolWindow;
        contentManager = toolWindow.getContentManager();
        // Existing contents are detached without being disposed.
        contentManager.removeAllContents(false);
        if (panels != null && panels.isEmpty()) {
            createPlaceholder();
            contentManager.addContent(placeholderContent);
        } else {
            try {
                ValsadexPanel active = null;
                for (ValsadexPanel panel : panels) {
                    contentManager.addContent(panel.getValsadexContent());
                    active = panel;
                }
                // If the remembered panel was removed in the meantime, the last panel in the set's
                // iteration order is selected instead; HashSet order is unspecified.
                if (panels.contains(pendingPanel)) {
                    contentManager.setSelectedContent(pendingPanel.getValsadexContent(), false);
                } else {
                    contentManager.setSelectedContent(active.getValsadexContent(), false);
                }
            } catch (Exception ex) {
                // Any failure falls back to showing only the placeholder.
                ValsadexController.LOG.warn(ex);
                contentManager.removeAllContents(false);
                createPlaceholder();
                contentManager.addContent(placeholderContent);
            }

        }
        pendingPanel = null;
        // From here on a null set marks that the window exists.
        panels = null;
    }

    @Override
    public void dispose() {
    }

    @NotNull
    public ValsadexPanel addOutputPanel(@NotNull final String name, @NotNull final ValsadexSession valsadexSession) {
        ContentFactory contentFactory = ContentFactory.SERVICE.getInstance();
        // The content starts without a component, because the panel needs a reference to its own
        // content first.
        final Content content = contentFactory.createContent(null, name, false);
        final ValsadexPanel panel = new ValsadexPanel(project, valsadexSession, content, name);
        content.setComponent(panel);
        // The panel is disposed together with the view.
        Disposer.register(this, panel);
        if (toolWindow != null) {
            toolWindow.activate(new Runnable() {
                @Override
                public void run() {
                    ApplicationManager.getApplication().invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The placeholder is removed only once, before the first real
                                // panel is added.
                                if (placeholderContent != null) {
                                    contentManager.removeContent(placeholderContent, false);
                                    placeholderContent.dispose();
                                    placeholderContent = null;
                                }
                                contentManager.addContent(content);
                                contentManager.setSelectedContent(content, false);
                            } catch (Exception ex) {
                                ValsadexController.LOG.warn(ex);
                            }
                        }
                    });
                }
            }, false);
        } else {
            // Held until initToolWindow adds it, and remembered so that it gets selected then.
            panels.add(panel);
            pendingPanel = panel;
        }
        return panel;
    }

    private void createPlaceholder() {
        // The previous placeholder is disposed so that only one placeholder content exists at a
        // time.
        if (placeholderContent != null)
            placeholderContent.dispose();
        placeholderContent = ContentFactory.SERVICE.getInstance().createContent(new WelcomePanel(), null, false);
    }

    public void removePanel(@NotNull ValsadexPanel panel) {
        // Before initialization the panel is only dropped from the pending set.
        if (panels != null && panel != null)
            panels.remove(panel);
        if (toolWindow != null) {
            ContentManager manager = toolWindow.getContentManager();
            if (manager != null) {
                if (panel != null) {
                    Content content = panel.getValsadexContent();
                    // Passing true disposes the content as it is removed.
                    if (content.getComponent() != null)
                        manager.removeContent(content, true);
                }
                // When the last panel is gone, the welcome card returns.
                if (!manager.isDisposed() && manager.getContentCount() == 0) {
                    manager.removeAllContents(false);
                    createPlaceholder();
                    manager.addContent(placeholderContent);
                }
            }
        }
    }

    public void activate(@NotNull final ValsadexPanel panel) {
        // Does nothing before the tool window is initialized.
        if (toolWindow == null)
            return;
        toolWindow.activate(new Runnable() {
            @Override
            public void run() {
                ApplicationManager.getApplication().invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ContentManager manager = toolWindow.getContentManager();
                            if (manager != null && !manager.isDisposed())
                                manager.setSelectedContent(panel.getValsadexContent(), false);
                        } catch (Exception ex) {
                            ValsadexController.LOG.warn(ex);
                        }
                    }
                });
            }
        }, false);
    }

    /**
     * A single-card panel that tells the user how to start a session from an editor.
     */
    private class WelcomePanel extends JPanel {
        private static final String EXCUSE_CARD = "excuse";

        WelcomePanel() {
            super(new CardLayout());
            JLabel excuse = new JLabel("Create a new scratch file (" + KeymapUtil.getFirstKeyboardShortcutText("NewScratchFile") + ") or open an existing file and use the opened editor context menu to start valsadex.");
            excuse.setHorizontalAlignment(SwingConstants.CENTER);
            excuse.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20));
            add(excuse, EXCUSE_CARD);
        }
    }
}
