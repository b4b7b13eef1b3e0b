/*
 * Connects the plugin to one IDE project and manages the run sessions for its JavaScript and
 * TypeScript editors. When the project opens it listens for new editors and for saved file
 * changes. Each editor passes through a debounced check that creates, restarts, reuses or extends
 * the session stored on the file's user data. When the component starts it registers the intention
 * actions and wraps the Escape action. It also reads config.json from the home-directory folder to
 * decide between the 'Community' and 'Pro' editions. Notification and license-dialog links are
 * rewritten to marker values, which showNotification routes back into edition switching, trial
 * continuation, muting or license activation.
 */
package com.valsadex.javascript;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.IntentionManager;
import com.intellij.icons.AllIcons;
import com.intellij.ide.browsers.BrowserLauncher;
import com.intellij.ide.scratch.ScratchFileType;
import com.intellij.ide.scratch.ScratchUtil;
import com.intellij.lang.Language;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.actionSystem.EditorActionHandler;
import com.intellij.openapi.editor.actionSystem.EditorActionManager;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.ui.popup.IconButton;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.ShutDownTracker;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.impl.BulkVirtualFileListenerAdapter;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.Gray;
import com.intellij.ui.JBColor;
import com.intellij.util.Alarm;
import com.intellij.util.Base64;
import com.intellij.util.SystemProperties;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.ui.UIUtil;
import com.intellij.xml.util.XmlStringUtil;
import com.valsadex.javascript.actions.AddImportStatement;
import com.valsadex.javascript.actions.AddRequireStatement;
import com.valsadex.javascript.actions.ClearFileValuesIntentionAction;
import com.valsadex.javascript.actions.ClearValueIntentionAction;
import com.valsadex.javascript.actions.CopyValueIntentionAction;
import com.valsadex.javascript.actions.InstallMissingPackage;
import com.valsadex.javascript.actions.InstallMissingPackageLocally;
import com.valsadex.javascript.actions.ShowLineTimingsIntentionAction;
import com.valsadex.javascript.actions.ShowLineValuesIntentionAction;
import com.valsadex.javascript.actions.ShowValueIntentionAction;
import com.valsadex.javascript.actions.ToggleAutoLogIntentionAction;
import com.valsadex.javascript.session.ValsadexSession;
import org.jetbrains.annotations.NotNull;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;

@RuntimeTypeMarker
public class ValsadexController implements ProjectComponent {
    /**
     * Static, so the Escape handler is wrapped once per JVM, not once per project; otherwise each
     * project's initComponent would wrap the previous wrapper and stack handlers.
     */
    private static boolean escapeHandlerInstalled = false;

    public final static Logger LOG = Logger.getInstance("Valsadex");
    /**
     * Read once when the class loads; it is null when the system property is not set.
     */
    public static final String serverPath;

    static {
        serverPath = System.getProperty("ValsadexServerPath");
    }

    /**
     * Static and shared by every controller instance; it guards projectClosing between the
     * project-manager listener and editorCreated, which can run on different threads.
     */
    private static final Object LOCK = new Object();
    /**
     * These five marker values are not real pages; showNotification compares a clicked link
     * against them to decide what to do, and opens any other link in the browser.
     */
    private static final String PRO_LINK = "http://pro";
    private static final String FREE_LINK = "http://free";
    private static final String ACTIVATE_LINK = "http://activate";
    private static final String MUTE_LINK = "http://mute";
    private static final String CONTINUE_LINK = "http://continue";
    /**
     * Holds an extension inferred from the PSI language for files that have none, so getExtension
     * and isSupportedFile can treat those files like real .js or .ts files.
     */
    private static final Key<String> EXTENSION_KEY = new Key("PsiBasedExtension");
    /**
     * Matching is exact and case-sensitive through HashSet.contains, so "JS" or "Ts" is not
     * supported while "tsx" is.
     */
    private static HashSet<String> SUPPORTED_EXTENSIONS = new HashSet<>(Arrays.asList("js", "ts", "jsx", "tsx", "es6", "cts", "mts"));

    private final Project project;
    /**
     * Folder holding config.json and the .qlc key file; initComponent creates it before anything
     * reads from it.
     */
    private File valsadexDir;
    private File wallabyLicenseFile;
    private File licenseFile;
    /**
     * Written only under LOCK by the closing listener and read under LOCK by editorCreated; once
     * set it is never reset.
     */
    private boolean projectClosing;
    /**
     * Each file with a started session contributes one entry; the same session is also reachable
     * from the file through ValsadexSession.sessionKey.
     */
    private Set<ValsadexSession> sessions;
    /**
     * Created lazily by the first session so that projects with no session get no widget.
     */
    private ValsadexStatusBarWidget statusWidget;
    private MessageBusConnection messageConnection;
    private ValsadexEditorFactoryListener editorListener;
    /**
     * Set only when config.pro is false, and torn down and nulled by saveEdition when the user
     * switches to 'Pro'.
     */
    private ValsadexSaleManager licenseManager;
    /**
     * The license-check session started from the license dialog; each new activation disposes the
     * previous one before replacing it.
     */
    private ValsadexSession proSession;

    /**
     * Also registers a shutdown task that runs disposeComponent, so sessions are disposed even if
     * the IDE exits without normal component disposal; errors in both the registration and the
     * task are swallowed.
     */
    protected ValsadexController(@NotNull Project project) {
        valsadexDir = new File(SystemProperties.getUserHome() + File.separator + ".valsadex");
        wallabyLicenseFile = new File(SystemProperties.getUserHome() + File.separator + ".wallaby" + File.separator + ".ol");
        licenseFile = new File(valsadexDir + File.separator + ".qlc");
        // Concurrent, as the file-change alarm reads it on a pooled thread while the UI thread changes it.
        sessions = ContainerUtil.newConcurrentSet();
        proSession = null;
        this.project = project;
        try {
            ShutDownTracker.getInstance().registerShutdownTask(() -> {
                try {
                    disposeComponent();
                } catch (Exception e) {
                }
            });
        } catch (Exception e) {
        }
    }

    public static ValsadexController getInstance(Project project) {
        return project.getComponent(ValsadexController.class);
    }

    /**
     * The editor listener and the project listener are tied to the project so they are removed
     * with it; any setup failure is logged and leaves editorListener possibly unset.
     */
    public void projectOpened() {
        try {
            editorListener = new ValsadexEditorFactoryListener();

            EditorFactory.getInstance().addEditorFactoryListener(editorListener, project);

            // Raising projectClosing early stops editors that are recreated while the project
            // shuts down from starting new sessions.
            final ProjectManagerListener projectManagerListener = new ProjectManagerListener() {
                public void projectClosing(Project project) {
                    synchronized (LOCK) {
                ValsadexController.this.projectClosing = true;
            }

        }
    };

    ProjectManager.getInstance().

    addProjectManagerListener(project, projectManagerListener);

    messageConnection = ApplicationManager.getApplication().

    getMessageBus().

    connect();
        // The bulk adapter splits batched VFS events into per-file callbacks; only content changes
        // are handled, not creation, deletion or moves.
        messageConnection.subscribe(VirtualFileManager.VFS_CHANGES, new BulkVirtualFileListenerAdapter(new VirtualFileListener() {
        // Runs the session callbacks on a pooled thread, not the UI thread, and is cancelled along
        // with the project.
        private final Alarm alarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, ValsadexController.this.project);
        public void contentsChanged (@NotNull VirtualFileEvent event){
            if (alarm == null) return;

            VirtualFile file = event.getFile();

            if (file.isDirectory()) return;

            VirtualFile projectDir = ProjectUtil.guessProjectDir(ValsadexController.this.project);

            if (projectDir == null) return;

            String path = file.getPath();
            String projectPath = projectDir.getPath();

            // This is a substring test, not a prefix test: a file at /a/proj/x.js with project
            // path /a/proj passes, and so would any path that merely contains the project path.
            if (StringUtil.isEmpty(path) || StringUtil.isEmpty(projectPath) || !path.contains(projectPath)) {
                return;
            }

            VirtualFile parent = file.getParent();

            if (parent == null) return;

            String name = parent.getName();

            if (StringUtil.isEmpty(name)) return;

            // Only the immediate parent is checked, so .idea/misc.xml is skipped but
            // .idea/sub/x.xml still reaches the sessions.
            if (name.equals(".idea")) return;

            // Debounce: each change cancels the pending request, so a burst of saves within 200 ms
            // produces one callback, carrying only the last file's path.
            alarm.cancelAllRequests();
            alarm.addRequest(() -> {
                if (!ValsadexController.this.project.isOpen()) return;

                // Every session receives the path and decides for itself whether it matters; the
                // loop checks that the project is still open because the 200 ms delay may outlast
                // it.
                for (ValsadexSession session : sessions) {
                    if (session != null) {
                        session.runOnExternalFileChange(file.getPath());
                    }
                }
            }, 200);
        }
    }));
        } catch(
    Exception ex)

    {
        LOG.error(ex);
    }
}

    /**
     * config.pro has three states: null asks the user to choose an edition, true clears the sale
     * manager's state, and false starts a license manager that lives until disposal or a switch to
     * 'Pro'.
     */
    public void initComponent() {
        try {
            FileUtilRt.createDirectory(valsadexDir);

            // registerIntention skips classes that are already registered, so opening a second
            // project does not duplicate these actions.
            registerIntention(new InstallMissingPackage(), "Valsadex.js");
            registerIntention(new InstallMissingPackageLocally(), "Valsadex.js");
            registerIntention(new AddImportStatement(), "Valsadex.js");
            registerIntention(new AddRequireStatement(), "Valsadex.js");
            registerIntention(new ShowValueIntentionAction(), "Valsadex.js");
            registerIntention(new ShowLineValuesIntentionAction(), "Valsadex.js");
            registerIntention(new ShowLineTimingsIntentionAction(), "Valsadex.js");
            registerIntention(new CopyValueIntentionAction(), "Valsadex.js");
            registerIntention(new ClearValueIntentionAction(), "Valsadex.js");
            registerIntention(new ClearFileValuesIntentionAction(), "Valsadex.js");
            registerIntention(new ToggleAutoLogIntentionAction(), "Valsadex.js");

            if (!escapeHandlerInstalled) {
                escapeHandlerInstalled = true;

                final EditorActionManager instance = EditorActionManager.getInstance();
                // The handler that is current before the swap becomes the delegate that still runs
                // for every Escape press.
                final EditorActionHandler actionHandler = instance.getActionHandler("EditorEscape");
                instance.setActionHandler("EditorEscape", new EscapeHandler(actionHandler));
            }

            ValsadexGlobalConfig config = loadConfig();

            if (config.pro == null) {
                // Both callbacks are null, so a click only persists the choice through
                // saveEdition; running sessions are not restarted.
                showNotification(
                        "You are using Valsadex.js 'Community' edition (free). " +
                                "<a href=\"https://editions.example/pro\">Valsadex.js 'Pro'</a> edition with some advanced features is also available." +
                                "<br/><br/>Would you like to try <a href=\"" + PRO_LINK + "\">'Pro' features</a> or to only use the <a href=\"" + FREE_LINK + "\">'Community' features</a>?",
                        NotificationType.INFORMATION, null, null);
            } else if (config.pro == true) {
                new ValsadexSaleManager(project).clearState();
            } else {
                licenseManager = new ValsadexSaleManager(project);
                licenseManager.start();
            }
        } catch (Exception ex) {
            LOG.error(ex);
        }
    }

    private void registerIntention(IntentionAction action, String category) {
        final IntentionManager intentionManager = IntentionManager.getInstance();
        // Duplicates are detected by exact class equality, so a second instance of a class that is
        // already registered is dropped.
        boolean alreadyRegistered = ContainerUtil.exists(intentionManager.getIntentionActions(), t -> t.getClass().equals(action.getClass()));
        if (!alreadyRegistered) {
            intentionManager.registerIntentionAndMetaData(action, category);
        }
    }

    /**
     * Runs at least once and possibly twice, through the shutdown task and the IDE; proSession is
     * nulled so the second run skips it, but statusWidget and licenseManager are disposed again if
     * set.
     */
    public void disposeComponent() {
        for (ValsadexSession session : sessions) {
            session.dispose();
        }
        if (proSession != null) {
            proSession.dispose();
            proSession = null;
        }
        sessions.clear();
        if (statusWidget != null) {
            statusWidget.dispose();
        }
        if (messageConnection != null) {
            // Disconnecting drops the VFS subscription before the connection is disposed.
            messageConnection.disconnect();
            messageConnection.dispose();
        }
        if (licenseManager != null) {
            licenseManager.dispose();
        }
    }

    private void addStatusWidget() {
        StatusBar statusBar = WindowManager.getInstance().getStatusBar(project);
        if (statusBar != null) {
            statusWidget = new ValsadexStatusBarWidget();
            // The widget is anchored before the status bar's caret position widget.
            statusBar.addWidget(statusWidget, "before Position", project);
        }
    }

    /**
     * Forces tracking on every text editor currently open for the file; other editor kinds are
     * skipped, and nothing starts if no editor is open.
     */
    public void start(@NotNull VirtualFile file, ValsadexSession.RunMode mode) {
        for (FileEditor fileEditor : FileEditorManager.getInstance(project).getAllEditors(file)) {
            if (!(fileEditor instanceof TextEditor)) {
                continue;
            }

            TextEditor activeTextEditor = (TextEditor) fileEditor;
            Editor editor = activeTextEditor.getEditor();

            editorListener.trackEditor(editor, true, mode);
        }
    }

    public boolean isSupportedFile(@NotNull VirtualFile file) {
        // Goes through getExtension, so an extensionless file with an inferred "js" or "ts" counts
        // as supported.
        return SUPPORTED_EXTENSIONS.contains(getExtension(file));
    }

    /**
     * Falls back to a file-type check when ScratchUtil throws.
     */
    public static boolean isScratchFile(@NotNull VirtualFile file) {
        try {
            return ScratchUtil.isScratch(file);
        } catch (Exception ex) {
        }

        return file.getFileType() instanceof ScratchFileType;
    }

    public boolean hasRunningSession(@NotNull VirtualFile file) {
        // A file counts as running exactly when it carries a session under sessionKey.
        return file.getUserData(ValsadexSession.sessionKey) != null;
    }

    /**
     * Returns null when the editor has no PSI file or the file is not physical; otherwise it
     * returns whatever session the file holds, which may also be null.
     */
    public ValsadexSession getRunningSession(@NotNull Editor editor) {
        PsiFile psiFile = getPsiFileFromEditor(editor);
        if (psiFile == null) return null;

        VirtualFile virtualFile = psiFile.getVirtualFile();
        return virtualFile.getUserData(ValsadexSession.sessionKey);
    }

    /**
     * Disposes the session and drops it from the set; nothing happens when the file has no
     * session.
     */
    public void stop(@NotNull VirtualFile file) {
        ValsadexSession session = file.getUserData(ValsadexSession.sessionKey);
        if (session == null) return;

        session.dispose();
        sessions.remove(session);
    }

    public void refreshSession(VirtualFile file) {
        ValsadexSession session = file.getUserData(ValsadexSession.sessionKey);
        if (session == null) return;

        // Re-profiles the file's session; without a session this is a no-op.
        session.profile();
    }

    /**
     * Exact marker links are checked first and the mute marker last, by prefix, because mute links
     * carry an id suffix; any other non-null link is opened in the browser. Both callbacks may be
     * null.
     */
    private void showNotification(String text, NotificationType notificationType, Runnable onSwitchVersion, Runnable onContinueTrial) {
        ValsadexSession.notificationGroup.createNotification("Valsadex", XmlStringUtil.wrapInHtml(text), notificationType, (notification, event) -> {
            String link = event.getURL().toString();
            if (PRO_LINK.equals(link)) {
                notification.expire();
                saveEdition(true);
                if (onSwitchVersion != null) {
                    onSwitchVersion.run();
                }
            } else if (FREE_LINK.equals(link)) {
                notification.expire();
                saveEdition(false);
                if (onSwitchVersion != null) {
                    onSwitchVersion.run();
                }
            } else if (CONTINUE_LINK.equals(link)) {
                notification.expire();
                if (onContinueTrial != null) {
                    onContinueTrial.run();
                }
            } else if (ACTIVATE_LINK.equals(link)) {
                notification.expire();
                showLicenseDialog();
            } else if (StringUtil.notNullize(link).startsWith(MUTE_LINK)) {
                notification.expire();
                // Skips the marker and its one separator character, so the marker followed by
                // "-abc" yields the id "abc".
                String id = StringUtil.notNullize(link).substring(MUTE_LINK.length() + 1);
                muteNotification(id);
            } else if (link != null) {
                BrowserLauncher.getInstance().open(link);
            }
        }).notify(project);
    }

    /**
     * Muting is delegated to the first session in the set; the iteration order of the concurrent
     * set is unspecified, and when there are no sessions nothing is muted.
     */
    private void muteNotification(@NotNull String id) {
        ValsadexSession[] activeSessions = sessions.toArray(new ValsadexSession[sessions.size()]);
        if (activeSessions.length <= 0) return;

        activeSessions[0].muteNotification(id);
    }

    /**
     * The file is read on every call, so edits take effect without a restart. A missing file
     * leaves text empty and falls back to defaults silently; a non-empty file that fails to parse
     * also shows a warning.
     */
    private ValsadexGlobalConfig loadConfig() {
        String text = "";
        try {
            // Lines are joined with no separator, so the JSON must still be valid once its line
            // breaks are removed.
            text = StringUtil.join(FileUtilRt.loadLines(new File(valsadexDir + File.separator + "config.json")), "");
            ValsadexGlobalConfig config = new GsonBuilder().create().fromJson(text, ValsadexGlobalConfig.class);
            // Gson returns null for empty or whitespace-only input, so default settings are used
            // in that case.
            return config != null ? config : new ValsadexGlobalConfig();
        } catch (Exception e) {
            if (StringUtil.isNotEmpty(text)) {
                showNotification("Looks like your valsadex config.json file has invalid syntax, it should be a valid JSON file.",
                        NotificationType.WARNING, null, null);
            }
        }

        return new ValsadexGlobalConfig();
    }

    /**
     * Sets only the "pro" property and keeps the other keys in the file. If the file is missing or
     * is not a JSON object, it is replaced by a minimal object and any other content is lost.
     */
    private void saveEdition(boolean pro) {
        LOG.debug("Saving selected version");
        try {
            JsonParser parser = new JsonParser();
            File configFile = new File(valsadexDir + File.separator + "config.json");

            try {
                JsonElement json = parser.parse(StringUtil.join(FileUtilRt.loadLines(configFile), ""));

                json.getAsJsonObject().addProperty("pro", pro);

                FileUtil.writeToFile(configFile, json.toString());
            } catch (Exception ex) {
                LOG.debug("Creating a new config file");
                FileUtil.writeToFile(configFile, pro ? "{\"pro\":true}" : "{\"pro\":false}");
            }

            // Choosing 'Pro' tears down the license manager that initComponent started for the
            // 'Community' edition; choosing 'Community' leaves it as it is.
            if (pro) {
                if (licenseManager != null) {
                    licenseManager.clearState();
                    licenseManager.dispose();
                    licenseManager = null;
                }
            }
        } catch (Exception ex) {
            LOG.warn(ex);
        }
    }

    /**
     * The real extension wins; otherwise the extension inferred by trackEditor is used; otherwise
     * the result is "", never null.
     */
    @NotNull
    public static String getExtension(@NotNull VirtualFile virtualFile) {
        String extension = virtualFile.getExtension();
        if (!StringUtil.isEmpty(extension)) return extension;

        return StringUtil.notNullize(virtualFile.getUserData(EXTENSION_KEY));
    }

    private String loadLicenseKey() {
        try {
            String text = StringUtil.join(FileUtilRt.loadLines(licenseFile), "");
            // File contents count as a key only when longer than 100 characters; shorter contents,
            // like a missing or unreadable file, yield "".
            return text.length() > 100 ? text : "";
        } catch (IOException ex) {
            LOG.info(ex);
        }

        return "";
    }

    /**
     * An empty email deletes the file. Otherwise the Base64-encoded JSON is decoded, its
     * valsadexEmail and lastUpdate (epoch milliseconds) fields are set with other keys kept, and
     * the result is re-encoded with the platform default charset.
     */
    private void saveOnlineLicenseEmail(String email) {
        try {
            if (email.length() == 0) {
                if (wallabyLicenseFile.exists() == true) {
                    wallabyLicenseFile.delete();
                }
                return;
            }

            String text = "{}";
            if (wallabyLicenseFile.exists() == true) {
                text = new String(Base64.decode(StringUtil.join(FileUtilRt.loadFile(wallabyLicenseFile))));
            }

            JsonParser parser = new JsonParser();
            JsonElement json = parser.parse(text);

            json.getAsJsonObject().addProperty("valsadexEmail", email);
            json.getAsJsonObject().addProperty("lastUpdate", new Date().getTime());

            FileUtil.writeToFile(wallabyLicenseFile, Base64.encode(json.toString().getBytes()));
        } catch (Exception ex) {
            LOG.warn(ex);
        }
    }

    /**
     * Returns "" when the file is missing, when valsadexEmail is absent, or when decoding or
     * parsing fails.
     */
    @NotNull
    public String getOnlineLicenseEmail() {
        try {
            if (wallabyLicenseFile.exists() == false) return "";

            String text = new String(Base64.decode(StringUtil.join(FileUtilRt.loadFile(wallabyLicenseFile))));

            JsonParser parser = new JsonParser();
            JsonElement json = parser.parse(text);

            if (json.getAsJsonObject().has("valsadexEmail") == false) return "";

            return json.getAsJsonObject().get("valsadexEmail").getAsString();
        } catch (Exception ex) {
            LOG.info(ex);
        }

        return "";
    }

    /**
     * The single text area takes either an email, for online activation, or an encoded license
     * key, for offline activation; the email pattern decides which mode applies.
     */
    public void showLicenseDialog() {
        final Pattern pattern = Pattern.compile("^[a-zA-Z0-9_+&*-]+(?:\\.[a-zA-Z0-9_+&*-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-z" +
                "A-Z]{2,63}$");
        JPanel panel = new JPanel(new BorderLayout());
        panel.setPreferredSize(new Dimension(400, 330));
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 1, 5));

        JBPopup popup = JBPopupFactory.getInstance()
                .createComponentPopupBuilder(panel, null)
                .setCancelOnClickOutside(false)
                .setCancelKeyEnabled(true)
                .setModalContext(true)
                .setRequestFocus(true)
                .setResizable(true)
                .setMovable(true)
                .setCancelButton(new IconButton("Close", AllIcons.Actions.Close, AllIcons.Actions.CloseHovered))
                .setTitle("Valsadex.js License")
                .createPopup();

        final JTextArea textArea = new JTextArea();
        textArea.setLineWrap(true);
        textArea.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(UIUtil.isUnderDarcula() ? new JBColor(Gray._135.brighter(), Gray._75) : Gray._135),
                BorderFactory.createEmptyBorder(2, 5, 2, 5)));

        panel.add(textArea, BorderLayout.CENTER);

        final JLabel registeredToLabel = new JLabel();
        registeredToLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
        panel.add(registeredToLabel, BorderLayout.NORTH);

        final JButton activateButton = new JButton("Activate License");

        panel.add(activateButton, BorderLayout.SOUTH);

        // Recomputed on every edit: an email always enables the button, while other text enables
        // it only when it decodes to a valid key.
        final Runnable refreshRegisteredToLabel = () -> {
            if (pattern.matcher(textArea.getText()).matches()) {
                activateButton.setEnabled(true);
                registeredToLabel.setText(String.format("<html>Registered to <b>%s</b><br/>Expiry date will be updated after activation.</html>", textArea.getText()));
            } else {
                LicenseKey license = new LicenseKey(textArea.getText());
                registeredToLabel.setText(license.isValid() ? String.format("<html>Registered to <b>%s</b><br/>Free upgrades until <b>%s</b></html>", license.getName(), license.getExpirationDate()) : "<html>&nbsp;<br/>&nbsp;</html>");
                activateButton.setEnabled(license.isValid());
            }
        };

        activateButton.addActionListener(ev -> {
            String key = textArea.getText();

            // Email path: the email is stored, the 'Pro' edition is applied and sessions
            // restarted, then a license-check session replaces any earlier one.
            if (pattern.matcher(key).matches()) {
                saveOnlineLicenseEmail(key);
                applyEdition(true);

                if (proSession != null) {
                    proSession.dispose();
                }

                // loadConfig runs after applyEdition, so the check session already sees pro set to
                // true.
                proSession = ValsadexSession.createLicenseCheckSession(project, loadConfig(), (notification) -> {
                    // The incoming text uses placeholder anchors; swapping them for the marker
                    // links is what lets showNotification route the clicks.
                    String text = notification.getText()
                            .replace("href=\"#\" class=\"activate-link\"", "href=\"" + ACTIVATE_LINK + "\"")
                            .replace("href=\"#\" class=\"continue-trial-link\"", "href=\"" + CONTINUE_LINK + "\"")
                            .replace("href=\"#\" class=\"use-community-link\"", "href=\"" + FREE_LINK + "\"");

                    if (text.contains("purchase")) {
                        text += "<br/>You may also <a href=\"" + FREE_LINK + "\">switch to 'Community' edition</a>.";
                    }

                    NotificationType type = notification.getType().equals("warning") ? NotificationType.WARNING :
                            notification.getType().equals("error") ? NotificationType.ERROR : NotificationType.INFORMATION;

                    if (notification.isSuggestProEdition()) {
                        text += "<br/><a href=\"" + PRO_LINK + "\">Switch to 'Pro'</a> or <a href=\"https://editions.example/pro\">Read more</a> about it.";
                    }
                    if (notification.isAllowMuting()) {
                        // Builds the mute marker, a dash and the notification id, which
                        // showNotification strips again by marker length plus one.
                        text += "<br/><a href=\"" + MUTE_LINK + "-" + notification.getId() + "\">Do not show again</a>";
                    }

                    // Empty callbacks, so edition links in these notifications only save the
                    // choice.
                    showNotification(text, type, () -> {
                    }, () -> {
                    });
                });

                popup.closeOk(null);
            } else {
                // Clearing the stored email matters because the dialog shows a stored email before
                // a stored key the next time it opens.
                saveOnlineLicenseEmail("");

                LicenseKey license = new LicenseKey(key);
                if (license.isValid()) {
                    try {
                        // Write failures are only logged, and the 'Pro' edition is still applied.
                        FileUtil.writeToFile(licenseFile, key);

                        if (license.isWallabyBundle()) {
                            File wallabyPath = new File(SystemProperties.getUserHome() + File.separator + ".wallaby");
                            // Shadows the wallabyLicenseFile field; this writes a separate key.lic
                            // file and leaves the .ol file untouched.
                            File wallabyLicenseFile = new File(wallabyPath + File.separator + "key.lic");

                            FileUtilRt.createDirectory(wallabyPath);

                            FileUtil.writeToFile(wallabyLicenseFile, key);
                        }

                    } catch (IOException ex) {
                        LOG.warn(ex);
                    }

                    // An invalid key does nothing and the popup stays open, although the disabled
                    // button normally prevents reaching this point.
                    applyEdition(true);
                    popup.closeOk(null);
                }
            }
        });

        popup.addListener(new PopupDisposer(this, popup));

        String email = getOnlineLicenseEmail();
        String licenseKey = loadLicenseKey();

        // A stored email takes precedence over a stored key as the initial text.
        if (email.length() > 0) {
            textArea.setText(email);
            activateButton.setEnabled(true);
        } else {
            textArea.setText(licenseKey);
        }

        LicenseKey license = new LicenseKey(licenseKey);
        // Email mode is used only when the stored key is invalid; with a valid stored key the
        // label describes the key owner even when an email is shown.
        if (pattern.matcher(textArea.getText()).matches() && !license.isValid()) {
            activateButton.setEnabled(true);
            registeredToLabel.setText(String.format("<html>Registered to <b>%s</b><br/>Expiry date will be updated after activation.</html>", textArea.getText()));
        } else {
            registeredToLabel.setText(license.isValid() ? String.format("<html>Registered to <b>%s</b><br/>Free upgrades until <b>%s</b></html>", license.getName(), license.getExpirationDate()) : "<html>&nbsp;<br/>&nbsp;</html>");
            activateButton.setEnabled(license.isValid());
        }

        // Attached after the initial text is set, so initial population relies on the block above,
        // not on this listener.
        textArea.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            protected void textChanged(@NotNull DocumentEvent e) {
                refreshRegisteredToLabel.run();
            }
        });

        popup.showCenteredInCurrentWindow(project);

        // Focus is requested after showing, since the text area must be displayed to receive it.
        IdeFocusManager.getInstance(project).requestFocus(textArea, true);
    }

    /**
     * Only the first session's file is restarted, in that session's mode; sessions on other files
     * are stopped and not restarted. With no sessions it only saves the edition.
     */
    public void applyEdition(boolean pro) {
        saveEdition(pro);

        ValsadexSession[] activeSessions = sessions.toArray(new ValsadexSession[sessions.size()]);
        VirtualFile file = null;
        ValsadexSession.RunMode mode = ValsadexSession.RunMode.AUTOMATIC;
        if (activeSessions.length > 0) {
            file = activeSessions[0].getFile();
            mode = activeSessions[0].getRunMode();
        }

        for (ValsadexSession session : activeSessions) {
            stop(session.getFile());
        }

        if (file != null) {
            start(file, mode);
        }
    }

    /**
     * Only an unset edition blocks the feature; both true and false pass, and the config is
     * re-read on every call.
     */
    public boolean requireProEdition() {
        ValsadexGlobalConfig config = loadConfig();

        if (config.pro == null) {
            showNotification(
                    "This feature is only available when using <a href=\"https://editions.example/pro\">Valsadex.js 'Pro'</a> edition.",
                    NotificationType.WARNING, null, null);
            return false;
        }

        return true;
    }

    private PsiFile getPsiFileFromEditor(@NotNull Editor editor) {
        // PSI access needs a read action; a disposed project yields null before the lookup.
        PsiFile psiFile = ApplicationManager.getApplication().runReadAction((Computable<PsiFile>) () -> {
            if (project.isDisposed()) return null;

            return PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        });

        // Non-physical PSI files, such as in-memory ones, are treated as having no file.
        if (psiFile == null || !psiFile.isPhysical()) return null;

        return psiFile;
    }

    public class JBPopupListenerAdapter implements JBPopupListener {
        JBPopupListenerAdapter() {
        }

        @Override
        public void beforeShown(@NotNull LightweightWindowEvent event) {
        }

        @Override
        public void onClosed(@NotNull LightweightWindowEvent event) {
        }
    }

    /**
     * Start requests run on the Swing thread. pendingRequests keeps at most one queued request per
     * editor, and the instance lock guards that map separately from the static LOCK.
     */
    private class ValsadexEditorFactoryListener implements EditorFactoryListener {
        private final Alarm alarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD, project);
        private final Map<Editor, Runnable> pendingRequests = new HashMap<>();
        private final Object lock = new Object();

        /**
         * Automatic and not forced, so only scratch files start a session on their own.
         */
        public void editorCreated(@NotNull EditorFactoryEvent event) {
            synchronized (LOCK) {
                if (projectClosing) return;
            }

            trackEditor(event.getEditor(), false, ValsadexSession.RunMode.AUTOMATIC);
        }

        /**
         * Order matters: an extension must be inferred before isSupportedFile, because
         * getExtension reads the inferred value. The actual start is then queued behind a 100 ms
         * per-editor debounce.
         */
        private void trackEditor(@NotNull Editor editor, boolean forceStart, ValsadexSession.RunMode mode) {
            if (!ValsadexSession.isCoreAvailable()) {
                showNotification("Please restart your IDE for a new trial session of Valsadex.js 'Pro'.", NotificationType.WARNING, null, null);
                return;
            }

            // The factory listener sees editors of every open project, so editors of other
            // projects are ignored here.
            if (editor.getProject() != project) return;

            final PsiFile psiFile = getPsiFileFromEditor(editor);
            if (psiFile == null) return;

            final VirtualFile virtualFile = psiFile.getVirtualFile();

            if (StringUtil.isEmpty(virtualFile.getExtension())) {
                String extension = null;
                final Language language = psiFile.getLanguage();

                // Inference trace: a JavaScript-kind language gives "js", an ID containing
                // TypeScript overrides it with "ts", and an ID also containing JSX appends "x", so
                // a TypeScript JSX language gives "tsx".
                if (language.isKindOf(Language.findLanguageByID("JavaScript"))) {
                    extension = "js";
                }

                if (language.getID().contains("TypeScript")) {
                    extension = "ts";
                }

                if (language.getID().contains("JSX")) {
                    extension = extension + "x";
                }

                if (!StringUtil.isEmpty(extension)) {
                    virtualFile.putUserData(EXTENSION_KEY, extension);
                }
            }

            // Regular files need forceStart; scratch files may start automatically.
            if (!isScratchFile(virtualFile) && !forceStart) return;
            if (!isSupportedFile(virtualFile)) return;

            final ValsadexGlobalConfig config = loadConfig();

            if (isScratchFile(virtualFile) && !forceStart) {
                // Only an explicit false disables scratch auto-start; a missing setting counts as
                // enabled.
                if (config.scratchAutoStart != null && !config.scratchAutoStart) return;
            }

            Runnable r = () -> {
                synchronized (lock) {
                    // The request removes itself from the map first, so a later request for the
                    // same editor queues normally instead of cancelling a task that is already
                    // running.
                    pendingRequests.remove(editor);
                }

                if (project.isDisposed()) return;

                final ValsadexSession existingSession = virtualFile.getUserData(ValsadexSession.sessionKey);

                // When an edition link is clicked, the switch callback re-tracks the editor in
                // AUTOMATIC mode and otherwise disposes the session captured before creation. The
                // continue-trial callback looks up the file's session at click time.
                final Runnable createSession = () -> {
                    if (statusWidget == null) {
                        addStatusWidget();
                    }

                    sessions.add(ValsadexSession.create(project, virtualFile, editor, config, (notification) -> {
                        String text = notification.getText()
                                .replace("href=\"#\" class=\"activate-link\"", "href=\"" + ACTIVATE_LINK + "\"")
                                .replace("href=\"#\" class=\"continue-trial-link\"", "href=\"" + CONTINUE_LINK + "\"")
                                .replace("href=\"#\" class=\"use-community-link\"", "href=\"" + FREE_LINK + "\"");

                        if (text.contains("purchase")) {
                            text += "<br/>You may also <a href=\"" + FREE_LINK + "\">switch to 'Community' edition</a>.";
                        }

                        NotificationType type = notification.getType().equals("warning") ? NotificationType.WARNING :
                                notification.getType().equals("error") ? NotificationType.ERROR : NotificationType.INFORMATION;

                        if (notification.isSuggestProEdition()) {
                            text += "<br/><a href=\"" + PRO_LINK + "\">Switch to 'Pro'</a> or <a href=\"https://editions.example/pro\">Read more</a> about it.";
                        }
                        if (notification.isAllowMuting()) {
                            text += "<br/><a href=\"" + MUTE_LINK + "-" + notification.getId() + "\">Do not show again</a>";
                        }

                        showNotification(text, type, () -> {
                            if (!editor.isDisposed()) {
                                if (mode == ValsadexSession.RunMode.AUTOMATIC) {
                                    trackEditor(editor, forceStart, mode);
                                } else {
                                    existingSession.dispose();
                                    sessions.remove(existingSession);
                                }
                            }
                        }, () -> {
                            final ValsadexSession session = virtualFile.getUserData(ValsadexSession.sessionKey);
                            if (session == null) return;

                            session.continueTrial();
                        });
                    }, mode, statusWidget));
                };

                // Decision: with no session, create one. If the session already covers this
                // editor, a repeated ONCE run reruns it and any other combination disposes and
                // recreates it. If it covers only other editors, this editor is attached.
                if (existingSession == null) {
                    LOG.debug("Creating new session");
                    createSession.run();
                } else {
                    LOG.debug("Restarting/reusing existing session");

                    if (existingSession.isRunningForEditor(editor)) {
                        if (mode == ValsadexSession.RunMode.ONCE && existingSession.getRunMode() == ValsadexSession.RunMode.ONCE) {
                            existingSession.onRunOnce();
                        } else {
                            existingSession.dispose();
                            sessions.remove(existingSession);
                            createSession.run();
                        }
                    } else {
                        existingSession.addEditor(editor);
                    }
                }
            };

            synchronized (lock) {
                // A newer request for the same editor replaces and cancels the older one, so only
                // the last call within 100 ms runs.
                Runnable previous = pendingRequests.put(editor, r);
                if (previous != null) {
                    alarm.cancelRequest(previous);
                }
                alarm.addRequest(r, 100);
            }
        }

        /**
         * Detaches the editor and drops the session from the set once that leaves it disposed. The
         * finally block cancels any queued start for this editor even after the early returns.
         */
        public void editorReleased(@NotNull final EditorFactoryEvent event) {
            Editor editor = event.getEditor();
            if (editor.getProject() != project) return;

            try {
                VirtualFile file = FileDocumentManager.getInstance().getFile(editor.getDocument());
                if (file == null) return;

                ValsadexSession session = file.getUserData(ValsadexSession.sessionKey);
                if (session == null) return;

                session.removeEditor(editor);

                if (session.isDisposed()) {
                    sessions.remove(session);
                }
            } finally {
                synchronized (lock) {
                    Runnable queuedTask = pendingRequests.remove(editor);
                    if (queuedTask != null) {
                        alarm.cancelRequest(queuedTask);
                    }
                }
            }
        }
    }

    /**
     * The decoded key is newline-separated text: a name, a comma list whose second item names the
     * product, and a day/month/two-digit-year date. Any failure, such as bad Base64, fewer than
     * three lines or an unparsable date, leaves valid false and may leave fields null.
     */
    private class LicenseKey {
        private boolean valid;
        private String name;
        private String expirationDate;
        private boolean wallabyBundle;

        LicenseKey(@NotNull String encodedKey) {
            try {
                String[] lines = (new String(Base64.decode(encodedKey))).split("\n");

                name = lines[0];
                String valsadexReq = null;
                String[] products = lines[1].split(",");
                if (products.length >= 2) {
                    valsadexReq = products[1];
                }
                String untilReq = lines[2];

                // SimpleDateFormat is lenient by default, so out-of-range days roll over into the
                // next month instead of failing.
                Date dt = new SimpleDateFormat("dd/MM/yy").parse(untilReq);

                // Reformatted with the full month name, day and four-digit year for display.
                expirationDate = new SimpleDateFormat("MMMM d, yyyy").format(dt);
                // Validity needs a product item containing "Valsadex", a non-empty name and a
                // formatted date; a single-item product list leaves valsadexReq null and the key
                // invalid.
                valid = valsadexReq != null && valsadexReq.contains("Valsadex") && !StringUtil.isEmpty(name) && !StringUtil.isEmpty(expirationDate);
                // Marks keys whose product item starts with the combined two-product prefix; the
                // dialog then also copies the key to key.lic.
                wallabyBundle = valsadexReq != null && valsadexReq.startsWith("Wallaby.js + Valsadex.js");

            } catch (Exception ex) {
                valid = false;
            }
        }

        private boolean isValid() {
            return valid;
        }

        @NotNull
        String getName() {
            String result = name;
            return result;
        }

        @NotNull
        String getExpirationDate() {
            String result = expirationDate;
            return result;
        }

        boolean isWallabyBundle() {
            return wallabyBundle;
        }
    }

    /**
     * Wraps the IDE Escape action. When the file's session has errors it clears logs first, and
     * the original handler always runs afterwards, so normal Escape behaviour is kept.
     */
    private final class EscapeHandler extends EditorActionHandler {
        private final EditorActionHandler delegate;

        private EscapeHandler(EditorActionHandler delegate) {
            this.delegate = delegate;
        }

        /**
         * Shared by all editors, because one handler is installed per JVM; null means no first
         * press is pending.
         */
        private Long lastEscapeTime;

        protected void doExecute(@NotNull Editor editor, Caret caret, DataContext dataContext) {
            VirtualFile file = FileDocumentManager.getInstance().getFile(editor.getDocument());
            if (file != null) {
                ValsadexSession session = file.getUserData(ValsadexSession.sessionKey);
                if (session != null) {
                    DocumentInEditor binding = session.getEditorBinding();
                    if (binding != null && binding.hasErrors()) {
                        DocumentLine documentLine = binding.findMarkerAtOffset(editor.getCaretModel().getOffset());
                        // On an error-path line a single press clears that line's logs and resets
                        // the double-press timer.
                        if (documentLine != null && documentLine.getErrorPath()) {
                            lastEscapeTime = null;
                            session.removeLogs(documentLine.getLineNumber());
                        } else {
                            long time = System.currentTimeMillis();

                            // a second Escape within 500 ms clears the logs of the whole file
                            if (lastEscapeTime == null) {
                                lastEscapeTime = time;
                            } else if (time - lastEscapeTime <= 500) {
                                lastEscapeTime = null;
                                session.removeLogs(null);
                            } else {
                                lastEscapeTime = null;
                            }
                        }
                    }
                }
            }

            delegate.execute(editor, caret, dataContext);
        }

        /**
         * Enabled whenever the session has errors, even where the delegate would be disabled, so
         * doExecute gets to clear logs; otherwise the delegate decides.
         */
        protected boolean isEnabledForCaret(@NotNull Editor editor, @NotNull Caret caret, DataContext dataContext) {
            final VirtualFile file = FileDocumentManager.getInstance().getFile(editor.getDocument());
            if (file != null) {
                ValsadexSession session = file.getUserData(ValsadexSession.sessionKey);
                if (session != null) {
                    DocumentInEditor binding = session.getEditorBinding();
                    if (binding != null && binding.hasErrors()) {
                        return true;
                    }
                }
            }

            return delegate.isEnabled(editor, caret, dataContext);
        }
    }
}
