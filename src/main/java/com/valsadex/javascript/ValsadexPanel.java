/*
 * Shows the results of a session run in a tool-window panel, with a console in the first pane of a
 * splitter and a tree of evaluated values in the second. Session callbacks drive it: configChanged
 * rebuilds the title, markPending clears the console and prints the header, and statsUpdated
 * decides whether new output arrived, refreshes the value tree from messages that carry a value
 * bag, and reprints errors and messages. All console text goes through printTyped, which looks up
 * a style for each ContentType in a static map that colorRefresher fills at class load and again
 * on refreshColors. Disposing the panel disposes the console, the session unless already disposed,
 * and the tree builder.
 */
package com.valsadex.javascript;

import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.filters.TextConsoleBuilderImpl;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.icons.AllIcons;
import com.intellij.ide.browsers.BrowserLauncher;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.editor.colors.ColorKey;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.markup.EffectType;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.ui.SimpleToolWindowPanel;
import com.intellij.openapi.ui.Splitter;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.JBColor;
import com.intellij.ui.PopupHandler;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.content.Content;
import com.intellij.util.Function;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.JBUI;
import com.valsadex.javascript.valueexplorer.ValueTreeContext;
import com.valsadex.javascript.valueexplorer.ValueNode;
import com.valsadex.javascript.actions.CopyExpressionDataAction;
import com.valsadex.javascript.actions.CopyExpressionPathAction;
import com.valsadex.javascript.actions.GoToExpressionSourceAction;
import com.valsadex.javascript.actions.ProfileValsadexFile;
import com.valsadex.javascript.actions.RunValsadexOnFileAutomatically;
import com.valsadex.javascript.actions.RunValsadexOnFileOnce;
import com.valsadex.javascript.actions.RunValsadexOnFileSave;
import com.valsadex.javascript.actions.StopValsadexOnFile;
import com.valsadex.javascript.tree.ExpressionTree;
import com.valsadex.javascript.tree.ExpressionTreeBuilder;
import com.valsadex.javascript.tree.RootElementProvider;
import com.valsadex.javascript.tree.TreeNodeBase;
import com.valsadex.javascript.session.ConfigChange;
import com.valsadex.javascript.session.Location;
import com.valsadex.javascript.session.Message;
import com.valsadex.javascript.session.ValsadexSession;
import com.valsadex.javascript.session.StatsNotification;

import icons.ValsadexIcons;

import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ValsadexPanel extends SimpleToolWindowPanel implements Disposable {

    /**
     * Kinds of output the panel prints; colorRefresher maps each constant to a
     * ConsoleViewContentType that printTyped uses.
     */
    private enum ContentType {
        HEADER_TEXT,
        CONTEXT_TEXT,
        DIFF_ADDED,
        DIFF_REMOVED,
        NORMAL_TEXT,
        ERROR_TEXT,
        CONSOLE_LOG,
        CONSOLE_WARN,
        CONSOLE_ERROR,
        CONSOLE_DIR
    }

    private final ConsoleView console;
    private final JScrollPane scrollPane;
    /**
     * Set by configChanged and by clearPending so the next statsUpdated reprints even when the
     * notification is unchanged; statsUpdated resets it.
     */
    private boolean configChanged;
    /**
     * Base name plus the versions from the last config change; printed as the header each time the
     * console is cleared.
     */
    private String title;
    private final String baseTitle;
    private ValsadexSession session;
    private Content valsadexContent;
    /**
     * Last notification that had data; statsUpdated compares against it with equals to skip
     * reprinting identical results, and markPending and clearPending set it to null.
     */
    private StatsNotification statsNotification;
    /**
     * One instance is reused for every diff this panel prints.
     */
    private DiffMatchPatch diffMatch = new DiffMatchPatch();
    /**
     * True from markPending until the next statsUpdated or clearPending; it forces that
     * statsUpdated to print.
     */
    private boolean pending;
    private ExpressionTreeBuilder treeBuilder;
    /**
     * Created in createTree; it rebuilds the tree through treeBuilder whenever updateValueExplorer
     * replaces the messages.
     */
    ValueTreeContext valueExplorer;
    /**
     * The tree root reads this list on every getChildren call, so replacing it and then updating
     * the tree shows the new values.
     */
    List<Message> messages = new ArrayList<Message>();

    /**
     * colorRefresher puts an entry for every one of the ten ContentType constants, so a new
     * constant needs its own put there too.
     */
    private static final @NotNull HashMap<ContentType, ConsoleViewContentType> contentTypeConsoleTypes = new HashMap<ContentType, ConsoleViewContentType>();

    /**
     * Color key with separate light and dark theme defaults; colorRefresher reads the scheme's
     * value for warnings and for context text.
     */
    private static final ColorKey warningColor = ColorKey.createColorKey("VALSADEX.WARNING", new JBColor(new Color(160, 110, 0), new Color(210, 160, 50)));

    /**
     * The light default borrows the user-input foreground when the platform defines one and falls
     * back to green; the dark default is fixed.
     */
    private static final ColorKey diffAddedColor = ColorKey.createColorKey(
        "VALSADEX.DIFF_ADDED",
        new JBColor(ConsoleViewContentType.USER_INPUT.getAttributes().getForegroundColor() != null ? ConsoleViewContentType.USER_INPUT.getAttributes().getForegroundColor() : new Color(0, 127, 0),
            new Color(98, 180, 85)));

    /**
     * The light default borrows the system-output foreground when defined and falls back to dark
     * blue; the dark default is fixed.
     */
    private static final ColorKey headerTextColor = ColorKey.createColorKey(
        "VALSADEX.HEADER_TEXT",
        new JBColor(ConsoleViewContentType.SYSTEM_OUTPUT.getAttributes().getForegroundColor() != null ? ConsoleViewContentType.SYSTEM_OUTPUT.getAttributes().getForegroundColor() : new Color(0, 0, 127),
            new Color(210, 160, 50)));

    /**
     * Rebuilds every map entry from the current global scheme, so running it again after a scheme
     * change replaces the custom types with ones carrying the new colors.
     */
    private static final Runnable colorRefresher = new Runnable() {
        @Override
        public void run() {
            EditorColorsScheme colorsScheme = EditorColorsManager.getInstance().getGlobalScheme();

            contentTypeConsoleTypes.put(ContentType.CONSOLE_LOG, ConsoleViewContentType.NORMAL_OUTPUT);
            contentTypeConsoleTypes.put(ContentType.CONSOLE_DIR, ConsoleViewContentType.NORMAL_OUTPUT);
            contentTypeConsoleTypes.put(ContentType.CONSOLE_ERROR, ConsoleViewContentType.ERROR_OUTPUT);
            contentTypeConsoleTypes.put(ContentType.CONSOLE_WARN,
                new ConsoleViewContentType("CONSOLE_WARN", new TextAttributes(colorsScheme.getColor(warningColor), null, null, null, Font.PLAIN)));
            contentTypeConsoleTypes.put(ContentType.CONTEXT_TEXT,
                new ConsoleViewContentType("CONTEXT_TEXT", new TextAttributes(colorsScheme.getColor(warningColor), null, null, null, Font.PLAIN)));
            contentTypeConsoleTypes.put(ContentType.NORMAL_TEXT, ConsoleViewContentType.NORMAL_OUTPUT);
            contentTypeConsoleTypes.put(ContentType.ERROR_TEXT, ConsoleViewContentType.ERROR_OUTPUT);
            contentTypeConsoleTypes.put(ContentType.HEADER_TEXT,
                new ConsoleViewContentType("HEADER_TEXT", new TextAttributes(colorsScheme.getColor(headerTextColor), null, null, null, Font.BOLD)));
            // Added text is underlined in its own color, and removed text below uses the error
            // foreground for both text and underline, so both stay visible among plain text.
            contentTypeConsoleTypes.put(ContentType.DIFF_ADDED,
                new ConsoleViewContentType("DIFF_ADDED",
                    new TextAttributes(colorsScheme.getColor(diffAddedColor), null, colorsScheme.getColor(diffAddedColor), EffectType.LINE_UNDERSCORE, Font.PLAIN)));
            contentTypeConsoleTypes.put(ContentType.DIFF_REMOVED,
                new ConsoleViewContentType("DIFF_REMOVED", new TextAttributes(
                    ConsoleViewContentType.ERROR_OUTPUT.getAttributes().getForegroundColor(),
                    null,
                    ConsoleViewContentType.ERROR_OUTPUT.getAttributes().getForegroundColor(),
                    EffectType.LINE_UNDERSCORE,
                    Font.PLAIN
                )));
        }
    };

    static {
        // Fills the style map before any panel can print.
        colorRefresher.run();
    }

    ValsadexPanel(@NotNull Project project, @NotNull ValsadexSession valsadexSession, @NotNull Content valsadexContent, @NotNull String name) {
        // Passing false places the toolbar beside the content rather than above it, matching the
        // vertical toolbar created below.
        super(false);

        console = new TextConsoleBuilderImpl(project).getConsole();

        this.session = valsadexSession;
        this.valsadexContent = valsadexContent;
        baseTitle = name;
        title = baseTitle;
        configChanged = false;

        JPanel toolbarPanel = new JPanel(new GridLayout());
        DefaultActionGroup group = new DefaultActionGroup();

        // Every toolbar action is bound to this panel's session, so it acts on the same file whose
        // output the panel shows.
        group.add(new ProfileValsadexFile(ValsadexIcons.Profile, valsadexSession));
        group.add(new RunValsadexOnFileAutomatically(AllIcons.Actions.Refresh, valsadexSession));
        group.add(new RunValsadexOnFileSave(AllIcons.Actions.ProfileCPU, valsadexSession));
        group.add(new RunValsadexOnFileOnce(AllIcons.Vcs.History, valsadexSession));
        group.add(new StopValsadexOnFile(valsadexSession));

        // The false argument makes the toolbar vertical.
        toolbarPanel.add(ActionManager.getInstance().createActionToolbar("unknown", group, false).getComponent());

        scrollPane = ScrollPaneFactory.createScrollPane();
        scrollPane.setBorder(JBUI.Borders.empty());
        scrollPane.setViewportBorder(JBUI.Borders.empty());

        // The console takes the first pane and the value tree the second; proportion 0.6 gives the
        // console 60 percent of the space, and ignoring minimum sizes lets either side be shrunk
        // freely.
        final Splitter splitter = new Splitter();
        splitter.setBorder(JBUI.Borders.empty());
        splitter.setShowDividerIcon(false);
        splitter.setShowDividerControls(false);
        splitter.setFirstComponent(console.getComponent());
        splitter.setSecondComponent(scrollPane);
        splitter.setHonorComponentsMinimumSize(false);
        splitter.setProportion(0.6f);

        // Registering the splitter under this panel makes Disposer dispose it together with the
        // panel.
        Disposer.register(this, new Disposable() {
            @Override
            public void dispose() {
                splitter.dispose();
            }
        });

        // createTree also sets the treeBuilder and valueExplorer fields, which statsUpdated depends on.
        scrollPane.setViewportView(createTree());

        setContent(splitter);
        setToolbar(toolbarPanel);
    }

    @Override
    public void dispose() {
        if (console != null) {
            console.dispose();
        }

        // The session may already have been disposed elsewhere, and the check keeps it from being
        // disposed twice.
        if (!session.isDisposed()) {
            session.dispose();
        }

        if (treeBuilder != null) {
            Disposer.dispose(treeBuilder);
        }

        // Detaches the tree from the scroll pane once its builder is gone.
        if (scrollPane != null) {
            scrollPane.setViewportView(null);
        }
    }

    public @NotNull Content getValsadexContent() {
        return valsadexContent;
    }

    /**
     * Rebuilds the title and flags a reprint; for example base "app.js", node "v12.0.0", empty
     * TypeScript, babel "7.4.0" and no plugins give "app.js (node: v12.0.0, babel: v7.4.0)". Empty
     * versions and plugins are left out, and the node version is printed as given.
     */
    public void configChanged(@NotNull ConfigChange config) {
        title = baseTitle
            + " (node: " + config.getNodeVersion()
            + (config.getTypeScriptVersion().isEmpty() ? "" : ", TypeScript: v" + config.getTypeScriptVersion())
            + (config.getBabelVersion().isEmpty() ? "" : ", babel: v" + config.getBabelVersion())
            + (config.getPlugins().isEmpty() ? "" : ", plugins: " + config.getPlugins())
            + ")";
        configChanged = true;
    }

    /**
     * Stores the notification if it has data, always refreshes the value tree, then reprints only
     * when something changed.
     */
    public void statsUpdated(@NotNull StatsNotification statsNotification) {
        // A reprint is needed when the panel is pending, the config changed, or the notification
        // differs by equals from the stored one.
        Boolean dataToShow = pending || configChanged || !statsNotification.equals(this.statsNotification);

        pending = false;
        configChanged = false;

        // A notification without data keeps the previous results; they are still reprinted when
        // pending or configChanged was set.
        if (statsNotification.hasData()) {
            this.statsNotification = statsNotification;
        }

        // The tree is refreshed even when nothing new gets printed below.
        if (this.statsNotification != null) {
            List<Message> messagesWithEvaluatedExpressions = ContainerUtil.filter(this.statsNotification.getMessages(), new Condition<Message>() {
                @Override
                public boolean value(Message message) {
                    return message.hasValueBag();
                }
            });

            updateValueExplorer(messagesWithEvaluatedExpressions);
        }

        if (!dataToShow) {
            return;
        }

        // Continuous output is appended to the console; otherwise the console is cleared and the
        // title header printed first.
        if (this.statsNotification != null && !this.statsNotification.isContinuousOutput()) {
            console.clear();
            printLine(title, ContentType.HEADER_TEXT, 0);
        }

        // A top-level error replaces the whole listing; without one, the errors print first and
        // then every message.
        if (this.statsNotification != null && !this.statsNotification.getError().isEmpty()) {
            // After a fresh header, a blank line separates it from the error text.
            if (!this.statsNotification.isContinuousOutput()) {
                printNewLine();
            }

            printErrorText(this.statsNotification.getError());
            printNewLine();
        } else if (this.statsNotification != null) {
            for (com.valsadex.javascript.session.Error error: this.statsNotification.getErrors()) {
                printError(error);
            }

            for (Message message: this.statsNotification.getMessages()) {
                printMessage(message);
            }
        }
    }

    /**
     * Stores the list the tree root reads, then asks the value explorer to rebuild the tree
     * through treeBuilder; createTree sets both fields during construction.
     */
    private void updateValueExplorer(@NotNull List<Message> messagesWithEvaluatedExpressions) {
        messages = messagesWithEvaluatedExpressions;

        if (treeBuilder != null) {
            if (valueExplorer != null) {
                valueExplorer.updateTree(treeBuilder);
            }
        }
    }

    /**
     * Builds the value tree, sets the valueExplorer and treeBuilder fields, and installs the
     * context menu for selected nodes.
     */
    private JComponent createTree() {
        final String TREE = "unknown";

        valueExplorer = new ValueTreeContext(session);

        final ExpressionTree expressionTree = new ExpressionTree();

        expressionTree.setRootVisible(false);
        expressionTree.setShowsRootHandles(true);

        // Hidden root whose children are new ValueNodes made from the current messages list on
        // every call, so the tree mirrors the last updateValueExplorer.
        final TreeNodeBase root = new TreeNodeBase() {
            @Override
            public TreeNodeBase[] getChildren() {
                return ContainerUtil.map(messages, new Function<Message, ValueNode>() {
                    @Override
                    public ValueNode fun(Message message) {
                        return new ValueNode(valueExplorer, message);
                    }
                }).toArray(new ValueNode[messages.size()]);
            }
        };

        RootElementProvider rootProvider = new RootElementProvider() {
            @Override
            public Object getRootElement() {
                return root;
            }
        };

        // The builder takes the tree, its model and the root provider, and is told through
        // isExpandAllowed not to expand nodes.
        treeBuilder = new ExpressionTreeBuilder(expressionTree, expressionTree.getTreeModel(), rootProvider, null) {
            @Override
            protected boolean isExpandAllowed() {
                return false;
            }
        };

        this.treeBuilder.build();
        treeBuilder.updateNodes();


        // The menu is built per opening from the selected node: each copy or go-to action is
        // offered only when the node allows it, and with no selection the menu is empty. The cast
        // holds because the visible nodes all come from the root's ValueNode children.
        PopupHandler.installPopupHandler(expressionTree, new ActionGroup() {
            public @NotNull AnAction[] getChildren(@Nullable AnActionEvent e) {
                List<AnAction> actions = new ArrayList<AnAction>();
                ValueNode node = (ValueNode)expressionTree.getSelectedNode();

                if (node != null) {
                    if (node.canCopyData()) {
                        actions.add(new CopyExpressionDataAction(node));
                    }

                    if (node.canCopyPath()) {
                        actions.add(new CopyExpressionPathAction(node));
                    }

                    if (node.canGoToSource()) {
                        actions.add(new GoToExpressionSourceAction(node));
                    }
                }

                return actions.toArray(new AnAction[actions.size()]);
            }
        }, TREE, ActionManager.getInstance());

        return expressionTree;
    }

    /**
     * Prints an error in a fixed order: the expected/actual diff, package install links, the
     * browser-global hint, the message, then one indented line per location.
     */
    private void printError(@NotNull final com.valsadex.javascript.session.Error error) {
        printNewLine();
        printDiff(error.getExpected(), error.getActual());

        // Two links: the first installs the missing package for the session's file through
        // runWithPackageInstall, the second installs it into the project through
        // runWithPackageInstallLocal.
        if (!StringUtil.isEmpty(error.getPackageToInstall())) {
            printHyperlink("Install \"" + error.getPackageToInstall() + "\" package for the current valsadex file", new HyperlinkInfo() {
                @Override
                public void navigate(Project project) {
                    session.runWithPackageInstall();
                }
            }, 0);

            printNewLine();

            printHyperlink("Install \"" + error.getPackageToInstall() + "\" package into the project", new HyperlinkInfo() {
                @Override
                public void navigate(Project project) {
                    session.runWithPackageInstallLocal();
                }
            }, 0);

            printNewLine();
            printNewLine();
        }

        // When the error names a global, one link installs the browser plugin through the session
        // and the other opens its documentation in the browser.
        if (!StringUtil.isEmpty(error.getGlobalName())) {
            printLine("\"" + error.getGlobalName() + "\" looks like a browser global", ContentType.NORMAL_TEXT, 0);
            printNewLine();

            printHyperlink("Install and use valsadex browser plugin", new HyperlinkInfo() {
                @Override
                public void navigate(Project project) {
                    session.installPlugin("jsdom", "jsdom-valsadex-plugin");
                }
            }, 0);

            printNewLine();

            printHyperlink("Open valsadex browser plugin documentation", new HyperlinkInfo() {
                @Override
                public void navigate(Project project) {
                    BrowserLauncher.getInstance().open("https://docs.example/docs/configuration.html#jsdom");
                }
            }, 0);

            printNewLine();
            printNewLine();
        }

        printErrorText(error.getMessage());
        printNewLine();

        // Each location starts with "at" indented by one tab under the message.
        for (Location location: error.getLocations()) {
            printLineLocationLink(location, 1, 0);
            printNewLine();
        }
    }

    /**
     * Prints one message on its own line, with the diff, text and location link laid out by length
     * and type.
     */
    private void printMessage(@NotNull Message message) {
        String type = message.getType();
        String text = message.getText();
        String expected = message.getExpected();
        String actual = message.getActual();
        String expression = message.getContext();
        // "diff" messages carry the expected value in getExpected and the actual value in getActual.
        boolean diff = type.equals("diff");

        // A diff with nothing to compare or locate prints nothing, not even the leading blank
        // line.
        if (diff && expression.isEmpty() && actual.isEmpty() && expected.isEmpty()) {
            return;
        }

        // Text counts as long when it exceeds 20 characters or spans lines; for example "value is
        // 42" stays inline with its location, while a 25-character text goes on its own line with
        // the location indented below. Diff messages always take the short layout.
        boolean hasLongText = !text.isEmpty() && (text.length() > 20 || text.contains("\n")) && !diff;
        ContentType contentType = contentTypeFor(type);

        printNewLine();

        if (!hasLongText) {
            if (diff) {
                printDiff(expected, actual);
            }

            // The trailing space separates the text from the following "at"; empty text adds
            // nothing.
            printTyped(text + (text.isEmpty() ? "" : " "), contentType, 0);
            // For diffs the "at" and the context are indented one tab, since printDiff has ended
            // its line; other short messages keep the location on the same line as the text.
            printLineLocationLink(message, diff ? 1 : 0, diff ? 1 : 0);
        } else {
            printLine(text, contentType, 0);
            printLineLocationLink(message, 1, 0);
        }

        printNewLine();
    }

    /**
     * Prints nothing when the location has no file. The link text is the file, followed by a colon
     * and the location string when that is non-empty.
     */
    private void printLineLocationLink(@NotNull Location location, int printAtIndent, int contextAtIndent) {
        final String file = location.getFile();

        if (!file.isEmpty()) {
            final String context = location.getContext();

            printTyped("at ", ContentType.NORMAL_TEXT, printAtIndent);

            // Even an empty context prints its indent tabs, because splitting an empty string
            // yields one empty line.
            printTyped(context.isEmpty() ? "" : context + " ", ContentType.CONTEXT_TEXT, contextAtIndent);
            printHyperlink(file + (location.getLocation().isEmpty() ? "" : ":" + location.getLocation()), new LineLocationHyperLink(location), 0);
        }
    }

    /**
     * Expected-only parts print as removed and actual-only parts as added; for "abc" against
     * "abd", "ab" prints plain, "c" removed and "d" added. The diff always ends its line, and
     * nothing prints when both sides are empty.
     */
    private void printDiff(@NotNull String expected, @NotNull String actual) {
        if (expected.isEmpty() && actual.isEmpty()) {
            return;
        }

        // Semantic cleanup merges character-level edits into whole words for reading.
        LinkedList<DiffMatchPatch.Diff> diffs = diffMatch.diffMain(expected, actual);
        diffMatch.diffCleanupSemantic(diffs);
        for (DiffMatchPatch.Diff diff: diffs) {
            if (diff.operation == DiffMatchPatch.Operation.INSERT) {
                printTyped(diff.text, ContentType.DIFF_ADDED, 0);
            } else if (diff.operation == DiffMatchPatch.Operation.DELETE) {
                printTyped(diff.text, ContentType.DIFF_REMOVED, 0);
            } else {
                printTyped(diff.text, ContentType.NORMAL_TEXT, 0);
            }

        }

        printNewLine();
    }

    /**
     * All callers in this class pass 0, so links follow the preceding text directly.
     */
    private void printHyperlink(String text, HyperlinkInfo hyperlinkInfo, int indent) {
        printTyped(StringUtil.repeat("\t", indent), ContentType.NORMAL_TEXT, indent);
        console.printHyperlink(text, hyperlinkInfo);
    }

    /**
     * Splits on "\n" or "\r\n", prefixes every line with the indent's tabs and rejoins with "\n";
     * for example "a\r\nb" at indent 1 prints "\ta\n\tb". Trailing line breaks are dropped by
     * split, and null prints an empty string.
     */
    private void printStyled(@Nullable String text, final ConsoleViewContentType contentType, final int indent) {
        List<String> lines = text == null ? new ArrayList<String>() : Arrays.asList(text.split("\\r?\\n"));

        console.print(
            StringUtil.join(
                ContainerUtil.map(lines, new Function<String, CharSequence>() {
                    @Override
                    public CharSequence fun(String s) {
                        return StringUtil.repeat("\t", indent) + s;
                    }
                }),
                "\n"
            ),
            contentType);
    }

    private void printTyped(String text, ContentType contentType, int indent) {
        printStyled(text, contentTypeConsoleTypes.get(contentType), indent);
    }

    private void printNewLine() {
        console.print("\n", ConsoleViewContentType.NORMAL_OUTPUT);
    }

    private void printLine(String text, ContentType contentType, int indent) {
        printTyped(text, contentType, indent);
        printNewLine();
    }

    private void printErrorText(@NotNull String text) {
        printTyped(text, ContentType.ERROR_TEXT, 0);
    }

    /**
     * Maps a message type to its style; "log", "autoLog" and "diff" share the log style, and
     * unknown types fall back to normal text.
     */
    private ContentType contentTypeFor(String type) {
        if ("dir".equals(type)) {
            return ContentType.CONSOLE_DIR;
        } else if ("log".equals(type)) {
            return ContentType.CONSOLE_LOG;
        } else if ("autoLog".equals(type)) {
            return ContentType.CONSOLE_LOG;
        } else if ("diff".equals(type)) {
            return ContentType.CONSOLE_LOG;
        } else if ("warn".equals(type)) {
            return ContentType.CONSOLE_WARN;
        } else if ("error".equals(type)) {
            return ContentType.CONSOLE_ERROR;
        }

        return ContentType.NORMAL_TEXT;
    }

    /**
     * Rebuilds the style map from the current color scheme for text printed afterwards.
     */
    public static void refreshColors() {
        colorRefresher.run();
    }

    /**
     * Opens the location's file in an editor when its console link is clicked.
     */
    private class LineLocationHyperLink implements HyperlinkInfo {
        private final Location location;

        LineLocationHyperLink(@NotNull Location location) {
            this.location = location;
        }

        @Override
        public void navigate(@Nullable Project project) {
            if (project == null) {
                return;
            }

            VirtualFile file;

            // A file matching the session's file name comes straight from the session; other paths
            // are resolved relative to the guessed project directory, and an unresolved file does
            // nothing.
            if (location.getFile().equals(session.getValsadexFileName())) {
                file = session.getFile();
            } else {
                file = ProjectUtil.guessProjectDir(project).findFileByRelativePath(location.getFile());
            }

            if (file == null) {
                return;
            }

            final OpenFileDescriptor descriptor = new OpenFileDescriptor(project, file, location.getLine() - 1, location.getColumn());

            // A navigation failure is logged as a warning and does not reach the console's click
            // handling.
            try {
                descriptor.navigate(true);
            } catch (Exception e) {
                ValsadexController.LOG.warn(e);
            }
        }
    }

    private void printHeader() {
        console.clear();
        printLine(title, ContentType.HEADER_TEXT, 0);
    }

    public void printMessages(@NotNull Message[] messages) {
        for (Message message: messages) {
            printMessage(message);
        }
    }

    /**
     * Drops the stored notification and shows only the header; the next statsUpdated always prints
     * because pending is set.
     */
    public void markPending() {
        pending = true;
        statsNotification = null;
        printHeader();
    }

    public boolean isPending() {
        return pending;
    }

    /**
     * Cancelling a pending run drops the stored notification and flags a config change so the next
     * statsUpdated reprints; without a pending run only the flag is reset.
     */
    public void clearPending() {
        if (pending) {
            configChanged = true;
            statsNotification = null;
        }

        pending = false;
    }
}
