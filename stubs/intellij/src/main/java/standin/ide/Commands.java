// Stand-in for the IDE's window and a user's hands: reads one command a line from standard input, does the
// gesture it names on the Swing thread and prints what the IDE would show (each command is echoed as "> <command>").
// Lines and columns in commands and output are 1-based.
package standin.ide;

import com.intellij.AppTopics;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.IntentionManager;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.mock.MockProject;
import com.intellij.notification.Notification;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorLinePainter;
import com.intellij.openapi.editor.LineExtensionInfo;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.editor.actionSystem.EditorActionManager;
import com.intellij.openapi.editor.colors.ColorKey;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.impl.DocumentMarkupModel;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.options.colors.ColorDescriptor;
import com.intellij.openapi.options.colors.ColorSettingsPage;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent;
import com.intellij.openapi.wm.CustomStatusBarWidget;
import com.intellij.openapi.wm.StatusBarWidget;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.ui.PopupHandler;
import com.intellij.ui.content.Content;
import com.intellij.util.ui.AsyncProcessIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

final class Commands {
    private static final String[][] MARKS = {{"VALSADEX.NO_COVERAGE", "."}, {"VALSADEX.FULL_COVERAGE", "+"},
            {"VALSADEX.PARTIAL_COVERAGE", "~"}, {"VALSADEX.ERROR_SOURCE", "X"}, {"VALSADEX.ERROR_PATH", "!"}};
    private static final Pattern LINK = Pattern.compile("<a\\s+href=\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.DOTALL);

    private final MockProject project;
    private final Editors.FileEditors fileEditors;

    Commands(MockProject project) {
        this.project = project;
        fileEditors = (Editors.FileEditors) FileEditorManager.getInstance(project);
    }

    void run() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] words = line.split(" ", 2);
            String arg = words.length > 1 ? words[1] : "";
            if (words[0].equals("quit")) break;
            try {
                if (words[0].equals("wait")) {
                    Thread.sleep(Long.parseLong(arg));
                } else if (words[0].equals("await")) {
                    await(arg);
                } else {
                    FutureTask<String> task = new FutureTask<>(() -> command(words[0], arg));
                    onSwing(task);
                    System.out.print(task.get());
                }
            } catch (Exception e) {
                Throwable t = e instanceof InvocationTargetException || e instanceof ExecutionException ? e.getCause() : e;
                System.out.println("error: " + t);
                t.printStackTrace();
            }
        }
        onSwing(() -> {
            for (ProjectManagerListener l : Services.projects.listeners) l.projectClosing(project);
            for (ProjectComponent c : PluginXml.components) c.projectClosed();
        });
        System.exit(0); // the plug-in's shutdown task disposes its sessions
    }

    /** Runs on the Swing thread after the work that is already queued there. */
    private static void onSwing(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(() -> { });
        SwingUtilities.invokeAndWait(r);
    }

    private void await(String arg) throws Exception {
        // "<text> <ms>": a last word of digits after some text is the time to wait at most
        Matcher m = Pattern.compile("(.*\\S) (\\d+)").matcher(arg);
        String text = m.matches() ? m.group(1) : arg;
        long ms = m.matches() ? Long.parseLong(m.group(2)) : 20000;
        long end = System.currentTimeMillis() + ms;
        String[] shown = new String[1];
        do {
            onSwing(() -> shown[0] = show());
            if (shown[0].contains(text)) break;
            if (System.currentTimeMillis() > end) {
                System.out.println("await: timeout");
                break;
            }
            Thread.sleep(100);
        } while (true);
        System.out.print(shown[0]);
    }

    private String command(String name, String arg) throws Exception {
        Editors.EditorState editor = fileEditors.selected;
        switch (name) {
            case "open":
                fileEditors.open(file(arg));
                return "";
            case "scratch": {
                File f = new File(PathManager.getScratchPath() + "/scratches", arg);
                f.getParentFile().mkdirs();
                f.createNewFile();
                fileEditors.open(file(f.getPath()));
                return "";
            }
            case "caret":
                need(editor).moveToOffset(offset(editor, arg));
                editor.removeSelection();
                return "";
            case "select": {
                String[] ends = arg.split(" ");
                int start = offset(need(editor), ends[0]), end = offset(editor, ends[1]);
                editor.moveToOffset(end);
                editor.setSelection(start, end);
                return "";
            }
            case "type": {
                // Unlike typing in the IDE, which passes each character through the typed-action
                // handlers, the whole text goes in as one document insertion inside one command,
                // so typed handlers and auto-popups don't run.
                String text = arg.replace("\\n", "\n");
                Document document = need(editor).document;
                int at = editor.caretOffset;
                CommandProcessor.getInstance().executeCommand(project, () -> ApplicationManager.getApplication().runWriteAction(() -> document.insertString(at, text)), "Typing", null);
                editor.moveToOffset(at + text.length());
                return "";
            }
            case "save": {
                Document document = need(editor).document;
                ApplicationManager.getApplication().getMessageBus().syncPublisher(AppTopics.FILE_DOCUMENT_SYNC).beforeDocumentSaving(document);
                // Files.writeString writes UTF-8 with the document's own line breaks, while the
                // IDE saves with the file's charset and line separator.
                Files.writeString(new File(editor.file.getPath()).toPath(), document.getText());
                return changed(editor.file);
            }
            case "touch":
                return changed(file(arg));
            case "action":
                return action("action " + arg, Services.actions.getAction(arg), context(fileEditors.selected), "EditorPopup");
            case "intentions": {
                StringBuilder out = new StringBuilder();
                for (IntentionAction i : IntentionManager.getInstance().getIntentionActions()) {
                    if (i.isAvailable(project, need(editor).editor, psiFile(editor))) out.append("intention: ").append(i.getText()).append('\n');
                }
                return out.toString();
            }
            case "intention":
                for (IntentionAction i : IntentionManager.getInstance().getIntentionActions()) {
                    if (i.isAvailable(project, need(editor).editor, psiFile(editor)) && i.getText().equals(arg)) {
                        CommandProcessor.getInstance().executeCommand(project, () -> { // the IDE runs intentions in a command
                            if (i.startInWriteAction()) ApplicationManager.getApplication().runWriteAction(() -> i.invoke(project, editor.editor, psiFile(editor)));
                            else i.invoke(project, editor.editor, psiFile(editor));
                        }, arg, null);
                        return "";
                    }
                }
                return "intention " + arg + ": not available\n";
            case "escape": {
                EditorActionHandler handler = EditorActionManager.getInstance().getActionHandler("EditorEscape");
                // The escape handler is run directly with the primary caret, not through the
                // keymap and action dispatch that a key press goes through in the IDE.
                if (handler.isEnabled(need(editor).editor, null, context(editor))) handler.execute(editor.editor, editor.getPrimaryCaret(), context(editor));
                return "";
            }
            case "link":
                consoleLinks().get(Integer.parseInt(arg) - 1).navigate(project);
                return "";
            case "click": {
                String[] parts = arg.split(" ", 2);
                Notification n = Notification.getShown().get(Integer.parseInt(parts[0]) - 1);
                n.getListener().hyperlinkUpdate(n, new HyperlinkEvent(n, HyperlinkEvent.EventType.ACTIVATED, new URL(parts[1])));
                return "";
            }
            case "status":
                for (StatusBarWidget w : Services.windows.widgets.values()) {
                    Component c = ((CustomStatusBarWidget) w).getComponent();
                    // The listeners are called directly with one click at (1,1) and no modifiers,
                    // while a real click reaches them through AWT dispatch together with its
                    // pressed and released events.
                    for (MouseListener l : c.getMouseListeners()) l.mouseClicked(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false));
                }
                return "";
            case "popup":
                return popup();
            case "popup-type":
                // setText replaces the whole text of the popup's first text component at once, so
                // document listeners fire but key listeners don't, unlike typing into the IDE's
                // popup.
                popupComponents(JTextComponent.class).get(0).setText(arg.replace("\\n", "\n"));
                return "";
            case "popup-press":
                for (AbstractButton b : popupComponents(AbstractButton.class)) {
                    if (b.getText().equals(arg)) {
                        if (!b.isEnabled()) return "popup-press " + arg + ": disabled\n";
                        b.doClick();
                        return "";
                    }
                }
                return "popup-press " + arg + ": no such button\n";
            case "tree":
                return tree();
            case "expand":
                explorer().expandRow(Integer.parseInt(arg));
                return "";
            case "tree-action": {
                String[] parts = arg.split(" ", 2);
                JTree tree = explorer();
                // The menu comes from the tree's client property, and the chosen action gets the
                // selected editor's data context rather than one taken from the tree, as the IDE's
                // context menu would give.
                tree.setSelectionRow(Integer.parseInt(parts[0]));
                ActionGroup group = (ActionGroup) tree.getClientProperty(PopupHandler.class);
                for (AnAction a : group.getChildren(null)) {
                    if (parts[1].equals(a.getTemplatePresentation().getText())) return action("action " + parts[1], a, context(fileEditors.selected), "EditorPopup");
                }
                return "tree-action " + parts[1] + ": not in the menu\n";
            }
            case "toolbar": {
                // the buttons of the selected tab's toolbar; the tool window gives its actions the project alone
                List<AnAction> buttons = toolbar();
                if (!arg.isEmpty()) return action("toolbar " + arg, buttons.get(Integer.parseInt(arg)), context(null), "ToolwindowToolbar");
                StringBuilder out = new StringBuilder();
                for (int i = 0; i < buttons.size(); i++) {
                    AnActionEvent event = event(buttons.get(i), context(null), "ToolwindowToolbar");
                    buttons.get(i).update(event);
                    Presentation p = event.getPresentation();
                    out.append(i).append(p.getText() == null ? "" : " " + p.getText())
                            .append(!p.isVisible() ? " (hidden)" : !p.isEnabled() ? " (disabled)" : "").append('\n');
                }
                return out.toString();
            }
            case "colors": {
                if (!arg.isEmpty()) { // "<key> #rrggbb": the user's choice on the page, applied to the scheme
                    String[] parts = arg.split(" ");
                    EditorColorsManager.getInstance().getGlobalScheme().setColor(ColorKey.find(parts[0]), Color.decode(parts[1]));
                }
                StringBuilder out = new StringBuilder();
                for (ColorSettingsPage page : PluginXml.colorPages) {
                    out.append("colors ").append(page.getDisplayName()).append('\n');
                    for (ColorDescriptor d : page.getColorDescriptors()) {
                        out.append("color ").append(d.getDisplayName()).append(": ").append(d.getKey().getExternalName()).append(String.format(" #%06x%n", EditorColorsManager.getInstance().getGlobalScheme().getColor(d.getKey()).getRGB() & 0xffffff));
                    }
                    out.append("highlighter: ").append(page.getHighlighter() != null ? "built" : "none").append('\n');
                }
                return out.toString();
            }
            case "show":
                return show();
            default:
                return "unknown command: " + name + "\n";
        }
    }

    private VirtualFile file(String path) {
        File f = new File(path);
        if (!f.isAbsolute()) f = new File(project.getBasePath(), path);
        VirtualFile file = Main.appEnv.getLocalFileSystem().refreshAndFindFileByPath(f.getPath());
        if (file == null) throw new IllegalArgumentException("no file " + f);
        return file;
    }

    private static Editors.EditorState need(Editors.EditorState editor) {
        if (editor == null) throw new IllegalStateException("no editor is open");
        return editor;
    }

    private static int offset(Editors.EditorState editor, String lineColumn) {
        String[] lc = lineColumn.split(":");
        return editor.logicalPositionToOffset(new LogicalPosition(Integer.parseInt(lc[0]) - 1, Integer.parseInt(lc[1]) - 1));
    }

    /** The file changed on disk: the VFS tells the VFS_CHANGES listeners, as after the IDE's refresh. */
    private String changed(VirtualFile file) {
        file.refresh(false, false);
        // Only after() is published, with the current modification stamp given as both old and
        // new, while the IDE's refresh also calls before() and passes the stamp the file had
        // before the change.
        VFileContentChangeEvent event = new VFileContentChangeEvent(null, file, file.getModificationStamp(), file.getModificationStamp(), true);
        ApplicationManager.getApplication().getMessageBus().syncPublisher(VirtualFileManager.VFS_CHANGES).after(List.of(event));
        return "";
    }

    private PsiFile psiFile(Editors.EditorState editor) {
        return editor == null ? null : PsiDocumentManager.getInstance(project).getPsiFile(editor.document);
    }

    /** The data context of the selected editor: project, editor, file, PSI file. */
    private DataContext context(Editors.EditorState editor) {
        PsiFile psiFile = psiFile(editor);
        return id -> CommonDataKeys.PROJECT.is(id) ? project
                : editor == null ? null
                : CommonDataKeys.EDITOR.is(id) ? editor.editor
                : CommonDataKeys.VIRTUAL_FILE.is(id) ? editor.file
                : CommonDataKeys.PSI_FILE.is(id) ? psiFile : null;
    }

    /** Runs the action as the IDE does: update, then actionPerformed when it is visible and enabled. */
    private String action(String label, AnAction action, DataContext context, String place) {
        if (action == null) return label + ": unknown\n";
        AnActionEvent event = event(action, context, place);
        action.update(event);
        if (!event.getPresentation().isVisible()) return label + ": hidden\n";
        if (!event.getPresentation().isEnabled()) return label + ": disabled\n";
        action.actionPerformed(event);
        return "";
    }

    private static AnActionEvent event(AnAction action, DataContext context, String place) {
        // The event carries no input event and no modifiers, unlike one made from a click or
        // shortcut in the IDE.
        return new AnActionEvent(null, context, place, action.getTemplatePresentation().clone(), ActionManager.getInstance(), 0);
    }

    private List<AnAction> toolbar() {
        for (JComponent c : components(selectedTab().getComponent(), JComponent.class)) {
            Object group = c.getClientProperty(ActionGroup.class);
            if (group != null) return List.of(((ActionGroup) group).getChildren(null));
        }
        throw new IllegalStateException("the selected tab has no toolbar");
    }

    private String popup() {
        Services.Popup popup = Services.popups.open;
        if (popup == null) return "popup: none\n";
        StringBuilder out = new StringBuilder("popup: " + popup.title + "\n");
        for (Component c : components(popup.content, Component.class)) {
            if (c instanceof JLabel) out.append("label: ").append(html(((JLabel) c).getText())).append('\n');
            if (c instanceof JTextComponent) out.append("text: ").append(((JTextComponent) c).getText()).append('\n');
            if (c instanceof AbstractButton) out.append("button: ").append(((AbstractButton) c).getText()).append(c.isEnabled() ? " (enabled)" : " (disabled)").append('\n');
        }
        return out.toString();
    }

    private <T> List<T> popupComponents(Class<T> type) {
        if (Services.popups.open == null) throw new IllegalStateException("no popup is open");
        return components(Services.popups.open.content, type);
    }

    /** The component and its descendants of the given type, in tree order. */
    private static <T> List<T> components(Component root, Class<T> type) {
        List<T> result = new ArrayList<>();
        if (type.isInstance(root)) result.add(type.cast(root));
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) result.addAll(components(child, type));
        }
        return result;
    }

    private Content selectedTab() {
        // Only the first tool window in Services.toolWindows' order is looked at, while the IDE
        // window can show several.
        Services.Window window = Services.toolWindows.values().iterator().next();
        return window.getContentManager().getSelectedContent();
    }

    private ConsoleViewImpl console() {
        Content tab = selectedTab();
        if (tab == null || tab.getComponent() == null) return null;
        for (JComponent c : components(tab.getComponent(), JComponent.class)) {
            Object console = c.getClientProperty(ConsoleViewImpl.class);
            if (console != null) return (ConsoleViewImpl) console;
        }
        return null;
    }

    private List<HyperlinkInfo> consoleLinks() {
        List<HyperlinkInfo> links = new ArrayList<>();
        for (ConsoleViewImpl.Segment s : console().getSegments()) {
            if (s.link != null) links.add(s.link);
        }
        return links;
    }

    private JTree explorer() {
        List<JTree> trees = components(selectedTab().getComponent(), JTree.class);
        if (trees.isEmpty()) throw new IllegalStateException("the selected tab has no value explorer");
        return trees.get(0);
    }

    private String tree() {
        JTree tree = explorer();
        StringBuilder out = new StringBuilder();
        for (int row = 0; row < tree.getRowCount(); row++) {
            TreePath path = tree.getPathForRow(row);
            Object node = path.getLastPathComponent();
            boolean leaf = tree.getModel().isLeaf(node);
            String text = tree.convertValueToText(node, tree.isRowSelected(row), tree.isExpanded(row), leaf, row, false);
            out.append(row).append(' ').append("  ".repeat(Math.max(0, path.getPathCount() - 2)))
                    .append(leaf ? "  " : tree.isExpanded(row) ? "- " : "+ ").append(text).append('\n');
        }
        return out.toString();
    }

    /** What the IDE window shows: the editors, the tool window, the status bar and the notifications. */
    String show() {
        StringBuilder out = new StringBuilder();
        for (Editors.EditorState editor : fileEditors.open) {
            LogicalPosition caret = editor.getLogicalPosition();
            out.append("editor ").append(editor == fileEditors.selected ? "* " : "").append(Main.relativePath(editor.file))
                    .append(" (caret ").append(caret.line + 1).append(':').append(caret.column + 1).append(")\n");
            Document document = editor.document;
            for (int line = 0; line < Math.max(1, document.getLineCount()); line++) {
                String text = document.getLineCount() == 0 ? "" : document.getText().substring(document.getLineStartOffset(line), document.getLineEndOffset(line));
                out.append(mark(document, line)).append(' ').append(line + 1).append("| ").append(text);
                for (EditorLinePainter painter : PluginXml.linePainters) {
                    Collection<LineExtensionInfo> infos = document.getLineCount() == 0 ? null : painter.getLineExtensions(project, editor.file, line);
                    if (infos != null) for (LineExtensionInfo info : infos) out.append(info.getText());
                }
                out.append('\n');
            }
        }
        for (Map.Entry<String, Services.Window> w : Services.toolWindows.entrySet()) {
            out.append("toolwindow ").append(w.getKey()).append('\n');
            Content selected = w.getValue().getContentManager().getSelectedContent();
            for (Content tab : w.getValue().getContentManager().getContents()) {
                out.append("tab ").append(tab == selected ? "* " : "").append(tab.getDisplayName() == null ? "" : tab.getDisplayName()).append('\n');
            }
        }
        ConsoleViewImpl console = console();
        if (console != null) {
            StringBuilder text = new StringBuilder();
            int n = 0;
            for (ConsoleViewImpl.Segment s : console.getSegments()) text.append(s.link != null ? "[" + ++n + "]" : "").append(s.text);
            out.append("console:\n").append(text).append(text.length() == 0 || text.charAt(text.length() - 1) == '\n' ? "" : "\n");
            out.append("explorer:\n").append(tree());
        } else if (selectedTab() != null && selectedTab().getComponent() != null) {
            for (JLabel label : components(selectedTab().getComponent(), JLabel.class)) out.append("text: ").append(html(label.getText())).append('\n');
        }
        for (StatusBarWidget w : Services.windows.widgets.values()) {
            out.append("status:");
            for (Component c : ((CustomStatusBarWidget) w).getComponent() instanceof Container ? ((Container) ((CustomStatusBarWidget) w).getComponent()).getComponents() : new Component[0]) {
                out.append(' ').append(c instanceof AsyncProcessIcon ? "…" : c instanceof JLabel ? ((JLabel) c).getText() : "");
            }
            out.append('\n');
        }
        List<Notification> notifications = Notification.getShown();
        for (int i = 0; i < notifications.size(); i++) {
            Notification n = notifications.get(i);
            out.append("notification ").append(i + 1).append(' ').append(n.getType()).append(n.isExpired() ? " (expired)" : "").append(": ").append(html(n.getContent())).append('\n');
            for (Matcher m = LINK.matcher(n.getContent()); m.find(); ) out.append("  link ").append(m.group(1)).append(' ').append(html(m.group(2))).append('\n');
        }
        return out.toString();
    }

    /** The coverage mark of a line: the colour of its highlighter's gutter icon, matched to the scheme's keys. */
    private String mark(Document document, int line) {
        MarkupModel model = DocumentMarkupModel.forDocument(document, project, false);
        if (model == null) return " ";
        for (RangeHighlighter h : model.getAllHighlighters()) {
            GutterIconRenderer renderer = h.getGutterIconRenderer();
            if (!h.isValid() || renderer == null || document.getLineNumber(h.getStartOffset()) != line) continue;
            Icon icon = renderer.getIcon();
            // The gutter icon is painted into an image and only its centre pixel is compared with
            // the scheme's colours, so a line gets a mark only when that one pixel matches a
            // colour exactly; the IDE shows the icon itself.
            BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
            icon.paintIcon(null, image.createGraphics(), 0, 0);
            int rgb = image.getRGB(icon.getIconWidth() / 2, icon.getIconHeight() / 2);
            for (String[] mark : MARKS) {
                if (EditorColorsManager.getInstance().getGlobalScheme().getColor(ColorKey.find(mark[0])).getRGB() == rgb) return mark[1];
            }
            return "?";
        }
        return " ";
    }

    /** HTML as text: line breaks as spaces, tags dropped, entities decoded. */
    private static String html(String s) {
        if (s == null) return "";
        return s.replaceAll("(?i)<br\\s*/?>", " ").replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&").replaceAll("\\s+", " ").trim();
    }
}
