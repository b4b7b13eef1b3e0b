// Stand-in for the IDE's application and project services that the plug-in asks the platform for (on top of
// what Debian's core environment registers): actions, intentions, editor action handlers, the colour scheme
// (each key's default colour, light variant, until a colour is set for it), the project manager, the window with its status bar and tool
// windows, popups, the browser (prints the address) and the focus manager.
package standin.ide;

import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.IntentionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.core.CoreApplicationEnvironment;
import com.intellij.ide.browsers.BrowserLauncher;
import com.intellij.mock.MockProject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPopupMenu;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.actionSystem.TimerListener;
import com.intellij.openapi.actionSystem.ex.AnActionListener;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.editor.actionSystem.EditorActionManager;
import com.intellij.openapi.editor.colors.ColorKey;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.project.VetoableProjectManagerListener;
import com.intellij.openapi.ui.popup.ComponentPopupBuilder;
import com.intellij.openapi.ui.popup.IconButton;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.psi.PsiElement;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.impl.ContentManagerImpl;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

final class Services {
    static final Actions actions = new Actions();
    static final Intentions intentions = new Intentions();
    static final Projects projects = new Projects();
    static final Windows windows = new Windows();
    static final Popups popups = new Popups();
    static final Map<String, Window> toolWindows = new LinkedHashMap<>();

    private Services() {
    }

    private static RuntimeException no() {
        return new UnsupportedOperationException("not in the stand-in IDE");
    }

    static void register(CoreApplicationEnvironment env, MockProject project) {
        env.registerApplicationService(EditorFactory.class, new Editors.Factory());
        env.registerApplicationService(ActionManager.class, actions);
        env.registerApplicationService(IntentionManager.class, intentions);
        env.registerApplicationService(EditorActionManager.class, new EditorActions());
        env.registerApplicationService(EditorColorsManager.class, new Colors());
        env.registerApplicationService(ProjectManager.class, projects);
        env.registerApplicationService(WindowManager.class, windows);
        env.registerApplicationService(JBPopupFactory.class, popups);
        env.registerApplicationService(BrowserLauncher.class, new BrowserLauncher() {
            @Override
            public void open(String url) {
                // Prints the address instead of opening a browser as the IDE does.
                System.out.println("browser: " + url);
            }
        });
        project.registerService(FileEditorManager.class, new Editors.FileEditors(project));
        project.registerService(IdeFocusManager.class, new IdeFocusManager() {
            @Override
            public ActionCallback requestFocus(Component c, boolean forced) {
                // Grants focus at once without moving it, whereas the IDE's focus manager moves
                // focus to the component.
                return ActionCallback.DONE;
            }
        });
    }

    static class Actions extends ActionManager {
        final Map<String, AnAction> byId = new LinkedHashMap<>();

        @Override
        public AnAction getAction(String id) {
            return byId.get(id);
        }

        @Override
        public String getId(AnAction action) {
            return byId.entrySet().stream().filter(e -> e.getValue() == action).map(Map.Entry::getKey).findFirst().orElse(null);
        }

        @Override
        public void registerAction(String id, AnAction action) {
            // Registering an id again replaces the action here, whereas the IDE's ActionManager
            // reports the id as taken and keeps the first action.
            byId.put(id, action);
        }

        @Override
        public void registerAction(String id, AnAction action, PluginId pluginId) {
            registerAction(id, action);
        }

        @Override
        public ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal) {
            // The toolbar has no buttons, unlike the IDE's: its component is an empty panel
            // carrying the group, and its other non-default methods throw.
            JPanel component = new JPanel();
            component.putClientProperty(ActionGroup.class, group); // the stand-in IDE lists and presses its buttons
            return Stub.of(ActionToolbar.class, new Object() {
                public JComponent getComponent() {
                    return component;
                }
            });
        }

        @Override public ActionPopupMenu createActionPopupMenu(String a0, ActionGroup a1) { throw no(); }
        @Override public void unregisterAction(String a0) { throw no(); }
        @Override public String[] getActionIds(String a0) { throw no(); }
        @Override public boolean isGroup(String a0) { throw no(); }
        @Override public JComponent createButtonToolbar(String a0, ActionGroup a1) { throw no(); }
        @Override public AnAction getActionOrStub(String a0) { throw no(); }
        @Override public void addTimerListener(int a0, TimerListener a1) { throw no(); }
        @Override public void removeTimerListener(TimerListener a0) { throw no(); }
        @Override public void addTransparentTimerListener(int a0, TimerListener a1) { throw no(); }
        @Override public void removeTransparentTimerListener(TimerListener a0) { throw no(); }
        @Override public ActionCallback tryToExecute(AnAction a0, InputEvent a1, Component a2, String a3, boolean a4) { throw no(); }
        @Override public void addAnActionListener(AnActionListener a0) { throw no(); }
        @Override public void removeAnActionListener(AnActionListener a0) { throw no(); }
        @Override public KeyboardShortcut getKeyboardShortcut(String a0) { throw no(); }
    }

    static class Intentions extends IntentionManager {
        final List<IntentionAction> registered = new CopyOnWriteArrayList<>();

        @Override
        public void addAction(IntentionAction action) {
            registered.add(action);
        }

        @Override
        public void registerIntentionAndMetaData(IntentionAction action, String... category) {
            // The categories are dropped, so unlike in the IDE the intention gets no entry in the
            // intention settings.
            registered.add(action);
        }

        @Override
        public IntentionAction[] getIntentionActions() {
            return registered.toArray(IntentionAction.EMPTY_ARRAY);
        }

        @Override public IntentionAction[] getAvailableIntentionActions() { throw no(); }
        @Override public void unregisterIntention(IntentionAction a0) { throw no(); }
        @Override public List<IntentionAction> getStandardIntentionOptions(HighlightDisplayKey a0, PsiElement a1) { throw no(); }
        @Override public IntentionAction createFixAllIntention(InspectionToolWrapper a0, IntentionAction a1) { throw no(); }
        @Override public IntentionAction createCleanupAllIntention() { throw no(); }
        @Override public List<IntentionAction> getCleanupIntentionOptions() { throw no(); }
        @Override public LocalQuickFix convertToFix(IntentionAction a0) { throw no(); }
    }

    /** Editor action handlers by action id; Escape's own handler removes the selection, as the IDE's does. */
    static class EditorActions extends EditorActionManager {
        /**
         * Only Escape has a handler until others are set; the IDE supplies handlers for its
         * built-in editor actions.
         */
        private final Map<String, EditorActionHandler> handlers = new ConcurrentHashMap<>(Map.of("EditorEscape", new EditorActionHandler() {
            @Override
            protected void doExecute(Editor editor, Caret caret, DataContext dataContext) {
                editor.getSelectionModel().removeSelection();
            }
        }));

        @Override
        public EditorActionHandler getActionHandler(String actionId) {
            return handlers.get(actionId);
        }

        @Override
        public EditorActionHandler setActionHandler(String actionId, EditorActionHandler handler) {
            return handlers.put(actionId, handler);
        }
    }

    static class Colors extends EditorColorsManager {
        private final Map<ColorKey, Color> colors = new ConcurrentHashMap<>();
        private final EditorColorsScheme scheme = Stub.of(EditorColorsScheme.class, new Object() {
            public Color getColor(ColorKey key) {
                return colors.getOrDefault(key, key.getDefaultColor());
            }

            public void setColor(ColorKey key, Color color) {
                colors.put(key, color);
            }

            // Attributes always come from the key's defaults, because this scheme keeps none of
            // its own, unlike the IDE's schemes.
            public TextAttributes getAttributes(TextAttributesKey key) {
                return key.getDefaultAttributes();
            }

            public String getName() {
                return "Default";
            }
        });

        @Override
        public EditorColorsScheme getGlobalScheme() {
            return scheme;
        }

        @Override public void addColorsScheme(EditorColorsScheme a0) { throw no(); }
        @Override public void removeAllSchemes() { throw no(); }
        @Override public EditorColorsScheme[] getAllSchemes() { throw no(); }
        @Override public void setGlobalScheme(EditorColorsScheme a0) { throw no(); }
        @Override public EditorColorsScheme getScheme(String a0) { throw no(); }
        @Override public boolean isDefaultScheme(EditorColorsScheme a0) { throw no(); }
        @Override public boolean isUseOnlyMonospacedFonts() { throw no(); }
        @Override public void setUseOnlyMonospacedFonts(boolean a0) { throw no(); }
    }

    static class Projects extends ProjectManager {
        final List<ProjectManagerListener> listeners = new CopyOnWriteArrayList<>();

        @Override
        public void addProjectManagerListener(Project project, ProjectManagerListener listener) {
            listeners.add(listener);
        }

        @Override
        public Project[] getOpenProjects() {
            return new Project[]{Main.project};
        }

        @Override public void addProjectManagerListener(ProjectManagerListener a0) { throw no(); }
        @Override public void addProjectManagerListener(VetoableProjectManagerListener a0) { throw no(); }
        @Override public void addProjectManagerListener(ProjectManagerListener a0, Disposable a1) { throw no(); }
        @Override public void removeProjectManagerListener(ProjectManagerListener a0) { throw no(); }
        @Override public void removeProjectManagerListener(VetoableProjectManagerListener a0) { throw no(); }
        @Override public void removeProjectManagerListener(Project a0, ProjectManagerListener a1) { throw no(); }
        @Override public Project getDefaultProject() { throw no(); }
        @Override public Project loadAndOpenProject(String a0) { throw no(); }
        @Override public boolean closeProject(Project a0) { throw no(); }
        @Override public void reloadProject(Project a0) { throw no(); }
        @Override public Project createProject(String a0, String a1) { throw no(); }
    }

    /** The project window's status bar: its widgets by ID (the stand-in IDE prints them on `show`). */
    static class Windows extends WindowManager implements StatusBar {
        final Map<String, StatusBarWidget> widgets = new ConcurrentHashMap<>();

        @Override
        public StatusBar getStatusBar(Project project) {
            return this;
        }

        @Override
        public void addWidget(StatusBarWidget widget, String anchor, Disposable parentDisposable) {
            widgets.put(widget.ID(), widget);
            widget.install(this);
            Disposer.register(parentDisposable, () -> widgets.remove(widget.ID()));
        }

        @Override
        public void updateWidget(String id) {
        }
    }

    /** A tool window: its tabs; activating it (it is always shown) runs the given Runnable. */
    static class Window implements ToolWindow {
        private final ContentManager contentManager = new ContentManagerImpl();

        @Override
        public ContentManager getContentManager() {
            return contentManager;
        }

        @Override
        public void activate(Runnable runnable, boolean autoFocusContents) {
            // Runs the runnable at once on the calling thread, whereas the IDE runs it once the
            // window has been activated.
            if (runnable != null) runnable.run();
        }

        @Override
        public void setIcon(Icon icon) {
        }
    }

    /** Component popups; the one shown last and not closed yet is the open popup. */
    static class Popups extends JBPopupFactory {
        volatile Popup open;

        @Override
        public ComponentPopupBuilder createComponentPopupBuilder(JComponent content, JComponent preferableFocusComponent) {
            return new PopupBuilder(new Popup(content));
        }
    }

    static class PopupBuilder implements ComponentPopupBuilder {
        private final Popup popup;

        PopupBuilder(Popup popup) {
            this.popup = popup;
        }

        @Override
        public ComponentPopupBuilder setTitle(String title) {
            popup.title = title;
            return this;
        }

        @Override
        public ComponentPopupBuilder setCancelButton(IconButton cancelButton) {
            popup.cancelButton = cancelButton.getTooltip();
            return this;
        }

        @Override public ComponentPopupBuilder setResizable(boolean forceResizable) { return this; }
        @Override public ComponentPopupBuilder setMovable(boolean forceMovable) { return this; }
        @Override public ComponentPopupBuilder setRequestFocus(boolean requestFocus) { return this; }
        @Override public ComponentPopupBuilder setCancelOnClickOutside(boolean cancel) { return this; }
        @Override public ComponentPopupBuilder setCancelKeyEnabled(boolean enabled) { return this; }
        @Override public ComponentPopupBuilder setModalContext(boolean modal) { return this; }

        @Override
        public JBPopup createPopup() {
            return popup;
        }
    }

    static class Popup implements JBPopup {
        final JComponent content;
        final List<JBPopupListener> listeners = new ArrayList<>();
        String title;
        String cancelButton;

        Popup(JComponent content) {
            this.content = content;
        }

        @Override
        public void showCenteredInCurrentWindow(Project project) {
            // Nothing is drawn, unlike in the IDE: showing tells the listeners it is about to
            // appear and makes it the open popup, replacing any other.
            for (JBPopupListener l : listeners) l.beforeShown(new LightweightWindowEvent(this, false));
            popups.open = this;
        }

        @Override
        public void addListener(JBPopupListener listener) {
            listeners.add(listener);
        }

        @Override
        public void closeOk(InputEvent e) {
            if (popups.open != this) return;
            popups.open = null;
            for (JBPopupListener l : listeners) l.onClosed(new LightweightWindowEvent(this, true));
        }

        @Override
        public void dispose() {
        }
    }
}
