/*
 * Runs a node core for one editor file, or for a file-less license check, and links it to the
 * editor UI. startCore launches the process and watches its output for a start marker, then
 * connect opens a WebSocket client on its own thread. Incoming JSON is sorted by its "type" field
 * and parsed with adapters that unwrap the payload. A serial receive queue then hands each message
 * to listener lists that update the panel, status bar, editor markers and navigation. Editor
 * events, selections and panel actions become small command objects sent through
 * scheduleOutgoingRequest, which holds them until the socket is open and the core reports "live".
 * dispose tears everything down once and is reached from editor removal, process exit or a
 * "stopped" message.
 */
package com.valsadex.javascript.session;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.configurations.PathEnvironmentVariableUtil;
import com.intellij.execution.process.KillableColoredProcessHandler;
import com.intellij.execution.process.ProcessAdapter;
import com.intellij.execution.process.ProcessEvent;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.execution.process.ProcessTerminatedListener;
import com.intellij.ide.browsers.BrowserLauncher;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.application.ex.ApplicationInfoEx;
import com.intellij.openapi.application.impl.ApplicationInfoImpl;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.event.SelectionEvent;
import com.intellij.openapi.editor.event.SelectionListener;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.CharsetToolkit;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Alarm;
import com.intellij.util.Consumer;
import com.intellij.util.SystemProperties;
import com.intellij.util.concurrency.QueueProcessor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.BaseOutputReader;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.xml.util.XmlStringUtil;
import com.valsadex.javascript.DocumentInEditor;
import com.valsadex.javascript.DocumentLine;
import com.valsadex.javascript.ValsadexController;
import com.valsadex.javascript.ValsadexGlobalConfig;
import com.valsadex.javascript.ValsadexPanel;
import com.valsadex.javascript.ValsadexStatusBarWidget;
import com.valsadex.javascript.ValsadexView;
import com.valsadex.javascript.RuntimeTypeTag;
import com.valsadex.javascript.settings.ColorSettingsListener;
import com.valsadex.javascript.settings.ValsadexColorSettingsPage;
import com.valsadex.javascript.valueexplorer.RequestData;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;

import javax.swing.event.HyperlinkEvent;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One session per Valsadex file: it starts a node core process, talks to it over a WebSocket on a
 * free local port, and fans incoming messages out to typed listener lists. Outgoing commands are
 * parked until the socket opens and until the core reports "live", then replayed in order.
 */
public class ValsadexSession implements Disposable {

  /**
   * Key under which the file-session constructor stores the session in the file's user data;
   * dispose sets it back to null.
   */
  public static final Key<ValsadexSession> sessionKey = new Key<ValsadexSession>("SessionKey");

  /**
   * Sticky-balloon group that startCore uses for node start failures.
   */
  public static final NotificationGroup notificationGroup = new NotificationGroup("Valsadex Notifications", NotificationDisplayType.STICKY_BALLOON, true);

  private Project project;

  /**
   * Working directory for node; it starts as the project base path and, for a file that is not a
   * scratch file, becomes the nearest ancestor holding an .idea folder.
   */
  @NotNull
  private String basePath;

  /**
   * Wrapped requests made while the socket is null or not open; onOpen moves them into
   * pendingUntilReady.
   */
  @Nullable
  private List<Runnable> pendingUntilOpen = new ArrayList<Runnable>();

  /**
   * Requests waiting for the core's "live" message; flushPendingRequests replays them into
   * sendQueue and clears the list.
   */
  @Nullable
  private List<Runnable> pendingUntilReady = new ArrayList<Runnable>();

  private ValsadexGlobalConfig config;

  /**
   * Copied from each ConfigChange and read through isPro.
   */
  private boolean pro;

  /**
   * Updated from ConfigChange; while false, the selection listener evaluates nothing.
   */
  private boolean enabled = true;

  /**
   * Local mirror of the core's auto-log state: toggleAutoLog flips it at once and the next
   * ConfigChange overwrites it.
   */
  private boolean autoLogEnabled = false;

  /**
   * Path by which the core knows the file, sent in most commands. For a project file it is
   * relative to basePath: basePath /work/app and file /work/app/src/a.js give "src/a.js".
   * DocumentUpdateDeserializer also uses it as its lookup key.
   */
  @NotNull
  private String fileName;

  /**
   * Each list from here on gets the messages of one type from onMessage through dispatchMessage,
   * in the order the consumers were added by the constructors.
   */
  @NotNull
  private List<Consumer<Notification>> notifyListeners = new ArrayList<Consumer<Notification>>();

  @NotNull
  private List<Consumer<BusyNotification>> busyListeners = new ArrayList<Consumer<BusyNotification>>();

  @NotNull
  private List<Consumer<LiveNotification>> liveListeners = new ArrayList<Consumer<LiveNotification>>();

  @NotNull
  private List<Consumer<StartedNotification>> startedListeners = new ArrayList<Consumer<StartedNotification>>();

  /**
   * Run at the end of dispose; the first entry calls dispose again, which returns at once because
   * disposed is already set.
   */
  @NotNull
  private List<Runnable> disposables = new ArrayList<Runnable>();

  @NotNull
  private List<Consumer<ConsoleOutput>> consoleListeners = new ArrayList<Consumer<ConsoleOutput>>();

  @NotNull
  private List<Consumer<DocumentUpdate>> documentListeners = new ArrayList<Consumer<DocumentUpdate>>();

  @NotNull
  private List<Consumer<StatsNotification>> statsListeners = new ArrayList<Consumer<StatsNotification>>();

  @NotNull
  private List<Consumer<ConfigChange>> configListeners = new ArrayList<Consumer<ConfigChange>>();

  @NotNull
  private List<Consumer<NavigationNotification>> navigationListeners = new ArrayList<Consumer<NavigationNotification>>();

  /**
   * Added to each editor in addEditor and removed in removeEditor; it turns a non-empty selection
   * into an evaluateExpressionInEditor request.
   */
  @NotNull
  private SelectionListener selectionListener;

  /**
   * Editors showing the file; when removeEditor empties the set, the session is disposed.
   */
  @NotNull
  private final HashSet<Editor> editors = new HashSet<Editor>();

  /**
   * Holds the three custom adapters and parses all incoming messages.
   */
  @NotNull
  private final Gson gson;

  /**
   * Has no custom adapters and serializes the outgoing commands, so their field names become JSON
   * keys and null fields are left out.
   */
  @NotNull
  private final Gson plainGson;

  /**
   * Serial queue on which incoming messages and the pending-request handoffs run one at a time, in
   * arrival order.
   */
  @NotNull
  private final QueueProcessor<Runnable> receiveQueue;

  /**
   * Serial queue on which each socket.send runs, so commands go out in the order they reached it.
   */
  @NotNull
  private final QueueProcessor<Runnable> sendQueue;

  /**
   * Stays null until connect runs after the core's start marker; scheduleOutgoingRequest treats
   * null like a closed socket.
   */
  @NotNull
  private WebSocketClient socket;

  /**
   * Set first thing in dispose, and checked before scheduling, before replaying and before
   * dispatching incoming messages.
   */
  private boolean disposed;

  /**
   * Null for the license-check session.
   */
  @Nullable
  private VirtualFile file;

  private RunMode runMode;

  @Nullable
  private KillableColoredProcessHandler process;

  /**
   * Lets onTextAvailable drop the first SYSTEM output line.
   */
  private boolean systemOutputSeen;

  /**
   * Created for the first editor's document in addEditor and shared by later editors of the same
   * file; null until then and in the license-check session.
   */
  @Nullable
  private DocumentInEditor editorBinding;

  /**
   * Set on the event thread after the constructor posts addOutputPanel. Listeners that find it
   * null post their work there, behind that creation.
   */
  @Nullable
  private ValsadexPanel panel;

  @Nullable
  private final ValsadexView view;

  /**
   * Timer tied to this Disposable; busy starts a 3500 ms request on it and stats cancels it.
   */
  @NotNull
  private Alarm alarm;

  /**
   * Milliseconds used by onRunOnce. Each content or evaluate send sets both fields to the same
   * value, while an edit moves only lastChangeTime.
   */
  private long lastChangeTime = 0;

  private long lastRunTime = 0;

  /**
   * Becomes true once the start marker appears in node's output; the termination handler shows the
   * start error only while it is false.
   */
  private boolean coreReady = false;

  /**
   * Becomes true once "live" has been handled; from then on, scheduleOutgoingRequest passes
   * requests straight to sendQueue.
   */
  private boolean connected;

  /**
   * Set on creation, on busy and on install sends, and cleared by stats, by an edit outside
   * AUTOMATIC mode and by dispose; runOnExternalFileChange does nothing while it is set.
   */
  private boolean running = false;

  /**
   * 200 slots shared by all sessions, with 0 meaning free; slot i holds id i+1 while it is in use.
   */
  private static List<Integer> sessionIds = new ArrayList<Integer>(Collections.nCopies(200, 0));

  @Nullable
  private ValsadexStatusBarWidget statusBarWidget;

  /**
   * The session last created through create or last reported busy; getCurrent returns it.
   */
  @Nullable
  private static ValsadexSession currentSession;

  static String host = "localhost";

  /**
   * Taken from the latest stats by the second stats listener; both this and missingModule are
   * reset on every stats message, so a clean run clears them.
   */
  @Nullable
  private String packageToInstall;

  @Nullable
  private String missingModule;

  /**
   * True only for the session built by createLicenseCheckSession; it reaches the core as the --ol
   * argument.
   */
  private final boolean licenseCheck;

  /**
   * Runs the WebSocket client's blocking loop; dispose interrupts it after closing the socket.
   */
  Thread socketThread;

  /**
   * Receives each notification through notifyListeners; dispose sets it to null.
   */
  private Consumer<Notification> notifier;

  /**
   * Comes from allocateSessionId, so it lies in 1 to 200; releaseSessionId frees slot sessionId -
   * 1.
   */
  private final int sessionId;

  /**
   * Message bus link for color settings; it is connected with this session as parent and is also
   * disposed in dispose.
   */
  @Nullable
  private MessageBusConnection busConnection;

  /**
   * Holds every expression path requested through addExpressionToEvaluate; each new
   * SetExpressionsToEvaluateCommand adds to it and sends the whole tree.
   */
  private JsonObject expressionTree = new JsonObject();

  /**
   * Static, so once a "stopped" message asks to deactivate, isCoreAvailable returns false for
   * every session; nothing in this class sets it back.
   */
  private static boolean coreStopped = false;

  /**
   * Session without a file, used for the license check. It has no view, panel, status bar or
   * editors, and the file name on its command line is "valsadex.js". On "live" it only replays
   * pending requests.
   */
  private ValsadexSession(@NotNull final Project project, @NotNull final ValsadexGlobalConfig config, @NotNull final Consumer<Notification> notify) {
    this.licenseCheck = true;

    this.project = project;
    this.notifier = notify;
    // The id is taken before anything else, and dispose gives it back.
    this.sessionId = allocateSessionId();

    {
      this.project = project;
      this.config = config;
      this.runMode = RunMode.AUTOMATIC;
      view = null;
      statusBarWidget = null;
      // Runs its requests on a pooled thread and is disposed along with this session, which is
      // passed as its parent.
      alarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, this);
      receiveQueue = QueueProcessor.createRunnableQueueProcessor();
      sendQueue = QueueProcessor.createRunnableQueueProcessor();
      basePath = this.project.getBasePath();
      fileName = "valsadex.js";

      liveListeners.add(new Consumer<LiveNotification>() {
        public void consume(LiveNotification notification) {
          flushPendingRequests();
        }
      });

      disposables.add(new Runnable() {
        public void run() {
          dispose();
        }
      });

      notifyListeners.add(new Consumer<Notification>() {
        public void consume(Notification notification) {
          notifier.consume(notification);
        }
      });
    }

    // setup object marshalling
    final GsonBuilder builder = new GsonBuilder();
    builder.registerTypeAdapter(Notification.class, new NotificationDeserializer());
    builder.registerTypeAdapter(DocumentUpdate.class, new DocumentUpdateDeserializer());
    builder.registerTypeAdapter(StatsNotification.class, new StatsDeserializer());
    gson = builder.create();
    plainGson = new GsonBuilder().create();
  }

  /**
   * Session for one editor file. It registers itself on the file and derives fileName and
   * basePath. It posts creation of the output panel to the event thread, then fills the listener
   * lists that turn core messages into panel, status bar, marker and navigation updates.
   */
  private ValsadexSession(@NotNull final Project project, @NotNull final VirtualFile file, @NotNull final ValsadexGlobalConfig config, @NotNull final Consumer<Notification> notify, @NotNull final RunMode runMode, @Nullable final ValsadexStatusBarWidget statusBarWidget) {
    this.licenseCheck = false;

    this.notifier = notify;
    this.sessionId = allocateSessionId();

    {
      this.project = project;
      this.file = file;
      this.config = config;
      this.runMode = runMode;
      this.statusBarWidget = statusBarWidget;
      alarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, this);
      receiveQueue = QueueProcessor.createRunnableQueueProcessor();
      sendQueue = QueueProcessor.createRunnableQueueProcessor();
      basePath = this.project.getBasePath();
      // Lets code holding the file find this session; dispose clears the entry.
      this.file.putUserData(sessionKey, this);
      // Scratch files get a synthetic name such as "valsadex.ts" because their path lies outside the
      // project tree.
      if (ValsadexController.isScratchFile(file)) {
        fileName = "valsadex." + ValsadexController.getExtension(file);
      } else {
        // use the nearest ancestor that holds an .idea folder as the working directory
        try {
          // Any exception during this walk leaves basePath as the project base path.
          VirtualFile dir = this.file.getParent();
          while (dir != null && !isProjectDirectory(dir)) {
            dir = dir.getParent();
          }
          if (dir != null) {
            basePath = dir.getPath();
          }
        } catch (Exception ex) {}
        File baseDir = new File(basePath);
        // If the file lies outside basePath, URI.relativize returns the file URI unchanged, and
        // its full path is used instead.
        String relativePath = baseDir.toURI().relativize(new File(file.getPath()).toURI()).getPath();
        fileName = StringUtil.trimLeading(FileUtilRt.toSystemIndependentName(relativePath));
      }
      view = ServiceManager.getService(project, ValsadexView.class);

      // On "live", flushPendingRequests only queues the replay on receiveQueue, and that runs
      // after this dispatch ends. The two sends below therefore still land in pendingUntilReady.
      // The final order is: earlier requests, then file content, then file opened.
      liveListeners.add(new Consumer<LiveNotification>() {
        public void consume(LiveNotification notification) {
          flushPendingRequests();
          sendFileChanged();
          sendFileOpened();
        }
      });
      documentListeners.add(new Consumer<DocumentUpdate>() {
        public void consume(DocumentUpdate notification) {
          // Receives the update for this file, which DocumentUpdateDeserializer has already picked
          // out, and passes it to the editor binding.
          editorBinding.update(notification);
        }
      });

      disposables.add(new Runnable() {
        public void run() {
          dispose();
        }
      });

      ApplicationManager.getApplication().invokeLater(new Runnable() {
        public void run() {
          // addOutputPanel runs later on the event thread, and panel stays null until it does.
          panel = view.addOutputPanel(file.getName(), ValsadexSession.this);
        }
      });

      // enabled and autoLogEnabled follow the core's config. The panel update runs at once if the
      // panel exists; otherwise it is posted behind the panel's creation.
      configListeners.add(new Consumer<ConfigChange>() {
        public void consume(final ConfigChange configChange) {
          enabled = configChange.isEnabled();
          autoLogEnabled = configChange.isAutoLogEnabled();
          Runnable runnable = new Runnable() {
            public void run() {
              panel.configChanged(configChange);
            }
          };
          if (panel != null) {
            runnable.run();
          } else {
            ApplicationManager.getApplication().invokeLater(runnable);
          }
          pro = configChange.isPro();
        }
      });

      statsListeners.add(new Consumer<StatsNotification>() {
        public void consume(final StatsNotification stats) {
          // Cancels the timer set by busy, so a run that reports stats within 3500 ms never marks
          // the panel pending or drops the markers.
          alarm.cancelAllRequests();
          Runnable runnable = new Runnable() {
            public void run() {
              panel.statsUpdated(stats);
            }
          };
          if (panel != null) {
            runnable.run();
          } else {
            ApplicationManager.getApplication().invokeLater(runnable);
          }
        }
      });

      // The first error with a package to install and the first with a missing module drive the
      // install and import actions. Both fields are cleared first, so they reflect only this run.
      statsListeners.add(new Consumer<StatsNotification>() {
        public void consume(final StatsNotification stats) {
          packageToInstall = null;
          missingModule = null;
          final Error errorToInstall = ContainerUtil.find(stats.getErrors(), new Condition<Error>() {
            public boolean value(Error error) {
              return !StringUtil.isEmpty(error.getPackageToInstall());
            }
          });
          if (errorToInstall != null) {
            packageToInstall = errorToInstall.getPackageToInstall();
          }
          final Error errorForMissingModule = ContainerUtil.find(stats.getErrors(), new Condition<Error>() {
            public boolean value(Error error) {
              return !StringUtil.isEmpty(error.getMissingModule());
            }
          });
          if (errorForMissingModule != null) {
            missingModule = errorForMissingModule.getMissingModule();
          }
        }
      });

      notifyListeners.add(new Consumer<Notification>() {
        public void consume(Notification notification) {
          notifier.consume(notification);
        }
      });

      // On busy, the session is marked running and current and the spinner shows. A 3500 ms timer
      // starts; if no stats cancel it, it marks the panel pending and removes the editor markers.
      busyListeners.add(new Consumer<BusyNotification>() {
        public void consume(BusyNotification busy) {
          running = true;
          if (statusBarWidget != null) {
            statusBarWidget.showSpinner();
          }
          currentSession = ValsadexSession.this;
          alarm.cancelAllRequests();
          alarm.addRequest(new Runnable() {
            public void run() {
              if (panel != null && !panel.isPending()) {
                panel.markPending();
              }
              editorBinding.disposeMarkers();
            }
          }, 3500);
          Runnable runnable = new Runnable() {
            public void run() {
              if (panel != null) {
                panel.clearPending();
              }
            }
          };
          // Posted to the event thread; clears the panel's pending state when a run begins.
          ApplicationManager.getApplication().invokeLater(runnable);
        }
      });

      consoleListeners.add(new Consumer<ConsoleOutput>() {
        public void consume(final ConsoleOutput output) {
          Runnable runnable = new Runnable() {
            public void run() {
              // Console output marks the panel pending before printing, unless it already is.
              if (!panel.isPending()) {
                panel.markPending();
              }
              panel.printMessages(output.getMessages());
            }
          };
          if (panel != null) {
            runnable.run();
          } else {
            ApplicationManager.getApplication().invokeLater(runnable);
          }
        }
      });

      // Second dispose callback: clears running and the status bar text.
      disposables.add(new Runnable() {
        public void run() {
          running = false;
          if (statusBarWidget != null) {
            statusBarWidget.clearStatus();
          }
        }
      });

      // Third stats listener: stops the spinner and, when the stats carry data, shows a mark and
      // the time. Windows gets ASCII "x " or "v " instead of the cross and check marks. For
      // example, an error run with time "42" shows "x 42ms" on Windows, and an empty time gets no
      // "ms".
      statsListeners.add(new Consumer<StatsNotification>() {
        public void consume(final StatsNotification stats) {
          running = false;
          if (statusBarWidget != null) {
            statusBarWidget.clearStatus();
            if (stats.hasData()) {
              running = false;
              String statusLabel = stats.hasError() ?
                  (SystemInfo.isWindows ? "x " : "\u2717 ") :
                  (SystemInfo.isWindows ? "v " : "\u2714 ");
              statusBarWidget.updateStatus(statusLabel + stats.getTime() + (stats.getTime().isEmpty() ? "" : "ms"));
            }
          }
        }
      });

      navigationListeners.add(new Consumer<NavigationNotification>() {
        public void consume(final NavigationNotification navigationRequest) {
          final VirtualFile vFile;
          // The core sends the Valsadex file name for the session's own file and a project-relative
          // path for any other file.
          if (navigationRequest.getFile().equals(getValsadexFileName())) {
            vFile = getFile();
          } else {
            final VirtualFile rootDir = ProjectUtil.guessProjectDir(project);
            // note, path is relative to project, not the overall basePath
            vFile = rootDir.findFileByRelativePath(navigationRequest.getFile());
          }
          if (vFile == null) {
            return;
          }
          ApplicationManager.getApplication().invokeLater(new Runnable() {
            public void run() {
              final OpenFileDescriptor openFileDescriptor = new OpenFileDescriptor(project, vFile, navigationRequest.getLine() - 1, navigationRequest.getColumn());
              try {
                openFileDescriptor.navigate(true);
              } catch (Exception ex) {
                ValsadexController.LOG.warn(ex);
              }
            }
          });
        }
      });

      // setup object marshalling
      final GsonBuilder builder = new GsonBuilder();
      builder.registerTypeAdapter(Notification.class, new NotificationDeserializer());
      builder.registerTypeAdapter(DocumentUpdate.class, new DocumentUpdateDeserializer());
      builder.registerTypeAdapter(StatsNotification.class, new StatsDeserializer());
      gson = builder.create();
      plainGson = new GsonBuilder().create();

      // refresh icons, colors and markers when the color settings change
      try {
        // The connection has this session as parent; a failure to subscribe is only logged.
        busConnection = ApplicationManager.getApplication().getMessageBus().connect(this);
        busConnection.subscribe(ValsadexColorSettingsPage.NOTIFICATIONS_TOPIC, new ColorSettingsListener() {
          public void colorSettingsChanged() {
            try {
              DocumentLine.ValsadexIconRenderer.refreshIcons();
              ValsadexPanel.refreshColors();
              editorBinding.refreshMarkers();
            } catch (Exception ex) {
              ValsadexController.LOG.warn(ex);
            }
          }
        });
      } catch (Exception ex) {
        ValsadexController.LOG.warn(ex);
      }

      // The session counts as running from creation until the first stats, so the spinner shows
      // during startup.
      running = true;
      if (statusBarWidget != null) {
        statusBarWidget.showSpinner();
      }
    }

    selectionListener = new SelectionListener() {
      @Override
      public void selectionChanged(@NotNull SelectionEvent selectionEvent) {
        // Selections are evaluated only when config.pro is true, the run mode is AUTOMATIC and the
        // core has not disabled the session.
        if (config.pro == null || !config.pro) {
          return;
        }
        if (runMode != ValsadexSession.RunMode.AUTOMATIC) {
          return;
        }
        if (!enabled) {
          return;
        }

        final TextRange range = selectionEvent.getNewRange();
        final int startOffset = range.getStartOffset();
        final int endOffset = range.getEndOffset();
        // A caret move with no selection sends nothing.
        if (startOffset == endOffset) {
          return;
        }

        final Editor activeEditor = selectionEvent.getEditor();
        if (activeEditor == null) {
          return;
        }
        // LogicalPosition lines are 0-based, while the core gets 1-based lines and 0-based
        // columns: selecting columns 4 to 7 of the first line sends [1, 4, 1, 7]. Multi-line
        // selections other than one full line send nothing.
        final LogicalPosition selectionStart = activeEditor.offsetToLogicalPosition(startOffset);
        final LogicalPosition selectionEnd = activeEditor.offsetToLogicalPosition(endOffset);
        if (selectionStart.line == selectionEnd.line) {
          // simple single line selection
          evaluateExpressionInEditor(new int[] {selectionStart.line + 1, selectionStart.column, selectionEnd.line + 1, selectionEnd.column}, "show");
        } else if ((selectionStart.line == selectionEnd.line - 1) && (selectionEnd.column == 0)) {
          // extra check here to support the case of selecting the full line, which is
          // the case iff the selection now ends at the start of the next line
          final LogicalPosition bareLineStart = activeEditor.offsetToLogicalPosition(endOffset - 1);
          evaluateExpressionInEditor(new int[] {selectionStart.line + 1, selectionStart.column, bareLineStart.line + 1, bareLineStart.column}, "show");
        }
      }
    };
  }

  /**
   * Becomes false for all sessions after the core stops with deactivate set.
   */
  public static boolean isCoreAvailable() {
    return !coreStopped;
  }

  /**
   * Starts the core right away. With no editor, this session is not disposed by removeEditor, only
   * by process exit, a "stopped" message or an explicit dispose.
   */
  public static ValsadexSession createLicenseCheckSession(@NotNull final Project project, @NotNull final ValsadexGlobalConfig config, @NotNull final Consumer<Notification> notify) {
    ValsadexSession session = new ValsadexSession(project, config, notify);
    session.startCore();
    return session;
  }

  /**
   * startCore runs before addEditor, so the file-opened request from addEditor waits in
   * pendingUntilOpen until the socket opens.
   */
  public static ValsadexSession create(@NotNull final Project project, @NotNull final VirtualFile file, @NotNull final Editor editor, @NotNull final ValsadexGlobalConfig config, @NotNull final Consumer<Notification> notify, @NotNull final ValsadexSession.RunMode runMode, @Nullable final ValsadexStatusBarWidget statusBarWidget) {
    ValsadexSession session = new ValsadexSession(project, file, config, notify, runMode, statusBarWidget);
    session.startCore();
    session.addEditor(editor);
    currentSession = session;
    return session;
  }

  @Nullable
  public static ValsadexSession getCurrent() {
    return currentSession;
  }

  /**
   * Shares the session lock with removeEditor and scheduleOutgoingRequest; each added editor sends
   * another file-opened request.
   */
  public synchronized void addEditor(@NotNull Editor editor) {
    if (editorBinding == null) {
      editorBinding = new DocumentInEditor(project, this, file, editor.getDocument());
    }
    editors.add(editor);
    sendFileOpened();
    editor.getSelectionModel().addSelectionListener(selectionListener);
  }

  public synchronized boolean isRunningForEditor(@NotNull final Editor editor) {
    return editors.contains(editor);
  }

  /**
   * The emptiness check runs even when the editor was never added, so the call can dispose a
   * session with no editors.
   */
  public synchronized void removeEditor(@NotNull Editor editor) {
    if (editors.contains(editor)) {
      editor.getSelectionModel().removeSelectionListener(selectionListener);
      editors.remove(editor);
    }
    if (editors.isEmpty()) {
      dispose();
    }
  }

  /**
   * Goes out as {"type":"fileOpenedInEditor","path":fileName}.
   */
  private void sendFileOpened() {
    scheduleOutgoingRequest(new Runnable() {
      public void run() {
        socket.send(plainGson.toJson(new FileOpenedCommand(fileName)));
      }
    });
  }

  /**
   * In AUTOMATIC mode each edit sends the whole content. In the other modes the shown markers no
   * longer match the text, so they are removed and the status is cleared until the next run.
   */
  public void onDocumentEdited() {
    lastChangeTime = new Date().getTime();
    if (runMode == RunMode.AUTOMATIC) {
      sendFileChanged();
    } else {
      editorBinding.disposeMarkers();
      running = false;
      if (statusBarWidget != null) {
        statusBarWidget.clearStatus();
      }
    }
  }

  public void onSave() {
    if (runMode == RunMode.ON_SAVE) {
      sendFileChanged();
    }
  }

  /**
   * In ONCE mode, equal timestamps mean nothing changed since the last send, and a bare run is
   * enough; otherwise the content is sent. For example, content sent at 1200 sets both fields to
   * 1200; an edit at 1500 moves lastChangeTime to 1500, so the next run sends content again.
   */
  public void onRunOnce() {
    if (runMode == RunMode.ONCE) {
      if (lastRunTime == lastChangeTime) {
        sendRun();
      } else {
        sendFileChanged();
      }
    }
  }

  /**
   * The one-argument RunCommand sets externalFileChange to true and gives no path.
   */
  public void sendRun() {
    scheduleOutgoingRequest(new Runnable() {
      public void run() {
        socket.send(plainGson.toJson(new RunCommand(fileName)));
      }
    });
  }

  /**
   * The id goes out as the request field of a muteNotification command.
   */
  public void muteNotification(@NotNull final String id) {
    scheduleOutgoingRequest(new Runnable() {
      public void run() {
        socket.send(plainGson.toJson(new MuteNotificationCommand(id)));
      }
    });
  }

  /**
   * The content is read under a read action on the calling thread, so the request carries the text
   * as it was at the call. The timestamps are set when the request is actually sent, so onRunOnce
   * treats it as the last run. The range uses 1-based lines and 0-based columns, as the selection
   * listener builds it.
   */
  public void evaluateExpressionInEditor(@NotNull final int[] range, @NotNull final String action) {
    if (editorBinding == null) {
      return;
    }
    final Document document = editorBinding.getDocument();
    final String content = ApplicationManager.getApplication().runReadAction(new Computable<String>() {
      public String compute() {
        return StringUtil.notNullize(document.getCharsSequence().toString());
      }
    });
    scheduleOutgoingRequest(new Runnable() {
      public void run() {
        lastChangeTime = new Date().getTime();
        lastRunTime = lastChangeTime;
        socket.send(plainGson.toJson(new EvaluateExpressionInEditorCommand(fileName, content, range, action)));
      }
    });
  }

  /**
   * Like evaluateExpressionInEditor, but for several ranges, which the command wraps as range:
   * {"ranges": [...]} under the same type string.
   */
  public void evaluateExpressionsInEditor(@NotNull final int[][] ranges, @NotNull final String action) {
    if (editorBinding == null) {
      return;
    }
    final Document document = editorBinding.getDocument();
    final String content = ApplicationManager.getApplication().runReadAction(new Computable<String>() {
      public String compute() {
        return StringUtil.notNullize(document.getCharsSequence().toString());
      }
    });
    scheduleOutgoingRequest(new Runnable() {
      public void run() {
        lastChangeTime = new Date().getTime();
        lastRunTime = lastChangeTime;
        socket.send(plainGson.toJson(new EvaluateExpressionsInEditorCommand(fileName, content, ranges, action)));
      }
    });
  }

  /**
   * The local flag flips before the core confirms it.
   */
  public void toggleAutoLog() {
    autoLogEnabled = !autoLogEnabled;
    scheduleOutgoingRequest(new Runnable() {
      public void run() {
        socket.send(plainGson.toJson(new ToggleAutoLogCommand()));
      }
    });
  }

  /**
   * A null line is left out of the JSON, since Gson skips null fields by default.
   */
  public void removeLogs(final Integer line) {
    scheduleOutgoingRequest(new Runnable() {
      public void run() {
        socket.send(plainGson.toJson(new RemoveLogsCommand(line)));
      }
    });
  }

  /**
   * Does nothing until an editor binding exists, and the license-check session never gets one.
   */
  private void sendFileChanged() {
    if (editorBinding == null) {
      return;
    }
    final Document document = editorBinding.getDocument();
    final String content = ApplicationManager.getApplication().runReadAction(new Computable<String>() {
      public String compute() {
        return StringUtil.notNullize(document.getCharsSequence().toString());
      }
    });

    scheduleOutgoingRequest(new Runnable() {
      public void run() {
        lastChangeTime = new Date().getTime();
        lastRunTime = lastChangeTime;
        socket.send(plainGson.toJson(new FileChangedInEditorCommand(fileName, content, null)));
      }
    });
  }

  /**
   * Starts node with the core script and waits for its "valsadex.js started" line before connecting.
   * Any failure shows an error balloon and disposes the session.
   */
  private void startCore() {
    String nodePath = "unknown";
    try {
      nodePath = getNodePath();
      final int port = findFreePort();
      GeneralCommandLine commandLine = createCommandLine(port, getUseWsl(), nodePath, fileName);
      commandLine.withCharset(CharsetToolkit.UTF8_CHARSET);

      // The reader is non-blocking only if both registry keys are off; the first defaults to true,
      // so blocking is the default.
      process = new KillableColoredProcessHandler(commandLine, true) {
        @NotNull
        protected BaseOutputReader.Options readerOptions() {
          return !Registry.is("output.reader.blocking.mode.for.mostly.silent.processes", true) && !Registry.is("output.reader.blocking.mode", false) ? BaseOutputReader.Options.NON_BLOCKING : BaseOutputReader.Options.BLOCKING;
        }
      };
      // Adds a termination message with the exit code to the process output.
      ProcessTerminatedListener.attach(process);
      // Destroying the handler also ends node's child processes.
      process.setShouldDestroyProcessRecursively(true);

      process.addProcessListener(new ProcessAdapter() {
        public void processTerminated(ProcessEvent event) {
          // An exit before the start marker means the core never started, so the error balloon and
          // logs appear. In every case dispose runs, and it returns at once when dispose itself
          // destroyed the process.
          if (!coreReady) {
            ValsadexSession.notificationGroup.createNotification("Valsadex", XmlStringUtil.wrapInHtml("Can not start node.js process (" + ValsadexSession.this.getNodePath() + ").<br/><br/>You may use the <a href=\"https://docs.example/configuration.html#nodejs-version\">\"node\"</a> setting to configure the location of node."), NotificationType.ERROR, new NotificationListener() {
              public void hyperlinkUpdate(@NotNull com.intellij.notification.Notification notification, @NotNull HyperlinkEvent event) {
                String url = event.getURL().toString();
                if (url != null) {
                  BrowserLauncher.getInstance().open(url);
                }
                notification.expire();
              }
            }).notify(ValsadexSession.this.project);
            ValsadexController.LOG.warn("Valsadex core path: " + getCorePath());
            ValsadexController.LOG.warn("Exit code: " + event.getExitCode());
            ValsadexController.LOG.warn("Exit text: " + event.getText());
          }
          dispose();
        }

        public void onTextAvailable(ProcessEvent event, Key outputType) {
          // Output that arrives after dispose is ignored.
          if (event == null || outputType == null || disposed) {
            return;
          }
          // the first system output line is skipped
          if (!systemOutputSeen && outputType.equals(ProcessOutputTypes.SYSTEM)) {
            systemOutputSeen = true;
            return;
          }

          final String text = event.getText();
          if (text == null) {
            return;
          }
          // The start marker is matched case-insensitively on any stream, and connect is called
          // only after it appears.
          if (text.toLowerCase().contains("valsadex.js started")) {
            ValsadexController.LOG.debug("Core started, connecting to it");
            coreReady = true;
            connect(port, host);
          } else if (outputType.equals(ProcessOutputTypes.STDERR)) {
            ValsadexController.LOG.debug("Received error from core: " + text);
            StatsNotification details = new StatsNotification();
            if (text.contains("CreateProcess failed")) {
              details.appendError(text + "\nCan not start node.js process (" + ValsadexSession.this.getNodePath() + ").\n\nThis may indicate that \"node\" is not installed or is not part of your system path.\n\nYou may also use the Valsadex \"node\" setting to configure the location of node (https://docs.example/configuration.html#nodejs-version).");
            } else {
              details.appendError(text);
            }
            for (Consumer<StatsNotification> listener : statsListeners) {
              listener.consume(details);
            }
          }
        }
      });

      // Output is read from here on; the listener above is attached first so the marker line
      // cannot be missed.
      process.startNotify();
      ValsadexController.LOG.debug("Started core process");
    } catch (Exception ex) {
      ValsadexSession.notificationGroup.createNotification("Valsadex", XmlStringUtil.wrapInHtml("Can not start node.js process (" + nodePath + ").<br/><br/>You may use the <a href=\"https://docs.example/configuration.html#nodejs-version\">\"node\"</a> setting to configure the location of node."), NotificationType.ERROR, new NotificationListener() {
        public void hyperlinkUpdate(@NotNull com.intellij.notification.Notification notification, @NotNull HyperlinkEvent event) {
          String url = event.getURL().toString();
          if (url != null) {
            BrowserLauncher.getInstance().open(url);
          }
          notification.expire();
        }
      }).notify(project);
      ValsadexController.LOG.warn("Valsadex core path: " + getCorePath());
      ValsadexController.LOG.warn(ex);
      dispose();
    }
  }

  @NotNull
  private GeneralCommandLine createCommandLine(int port, @NotNull Boolean useWsl, @NotNull String nodePath, @NotNull String valsadexFile) throws Exception {
    final String corePath = getCorePath();
    String userDir = SystemProperties.getUserHome();
    GeneralCommandLine commandLine = new GeneralCommandLine();

    commandLine.withWorkDirectory(basePath);

    String linuxCorePath = corePath;
    String linuxUserDir = userDir;
    // With WSL on Windows, wsl.exe is taken from SystemRoot\system32, or else from sysnative. Node
    // runs inside WSL, so the core path and home folder are converted, while nodePath and the work
    // directory are passed as they are.
    if (useWsl && SystemInfo.isWindows) {
      String systemRoot = System.getenv("SystemRoot");
      String wsl = systemRoot + "\\system32\\wsl.exe";
      if (!new File(wsl).exists()) {
        wsl = systemRoot + "\\sysnative\\wsl.exe";
      }
      commandLine.setExePath(wsl);
      commandLine.addParameter(nodePath);
      linuxCorePath = convertWindowsToWslPath(linuxCorePath);
      linuxUserDir = convertWindowsToWslPath(linuxUserDir);
    } else {
      commandLine.setExePath(nodePath);
    }

    final ApplicationInfoEx info = ApplicationInfoImpl.getShadowInstance();

    commandLine.addParameter("--harmony");
    commandLine.addParameter(linuxCorePath);
    commandLine.addParameter("extended-core-ws");
    commandLine.addParameter("--port=" + port);
    commandLine.addParameter("--client=IntelliJ");
    commandLine.addParameter("--valsadex=" + valsadexFile);
    commandLine.addParameter("--homeDir=" + linuxUserDir);
    commandLine.addParameter("--cv=" + info.getFullApplicationName());
    commandLine.addParameter("--ol=" + (licenseCheck ? "true" : "false"));

    return commandLine;
  }

  /**
   * Runs wsl.exe wslpath -a on the path with backslashes turned into slashes, and returns the
   * first line printed, or null if nothing is printed. It blocks until that process exits. Empty
   * or null input comes back unchanged.
   */
  @NotNull
  private String convertWindowsToWslPath(@Nullable final String path) throws Exception {
    if (StringUtil.isEmpty(path)) {
      return path;
    }
    String systemRoot = System.getenv("SystemRoot");
    String wsl = systemRoot + "\\system32\\wsl.exe";
    if (!new File(wsl).exists()) {
      wsl = systemRoot + "\\sysnative\\wsl.exe";
    }
    String cmd = wsl + " wslpath -a \"" + path.replace('\\', '/') + "\"";
    Process result = Runtime.getRuntime().exec(cmd);
    BufferedReader reader = new BufferedReader(new InputStreamReader(result.getInputStream()));
    String line = reader.readLine();
    result.waitFor();
    reader.close();
    result.getErrorStream().close();
    result.getOutputStream().close();
    return line;
  }

  @NotNull
  private Boolean getUseWsl() {
    // An unset useWsl counts as false.
    return config.useWsl == null ? false : config.useWsl;
  }

  /**
   * A leading ~ becomes the user home, and quoteReplacement stops backslashes in a Windows home
   * from being read as escapes. A bare name with no slash or backslash is looked up on PATH, so
   * "node" may become /usr/local/bin/node. If it is not found, or the value is already a path, it
   * is returned unchanged.
   */
  @NotNull
  private String resolveNodePath(@NotNull String path) {
    String nodePath = path.replaceFirst("^~", Matcher.quoteReplacement(SystemProperties.getUserHome()));
    if (!StringUtil.containsChar(nodePath, '/') && !StringUtil.containsChar(nodePath, '\\')) {
      File nodeExecutable = PathEnvironmentVariableUtil.findInPath(nodePath);
      if (nodeExecutable == null) {
        return nodePath;
      } else {
        return nodeExecutable.getAbsolutePath();
      }
    } else {
      return nodePath;
    }
  }

  /**
   * Looks up plain "node" when config.node is unset.
   */
  private String getNodePath() {
    if (config.node != null) {
      return resolveNodePath(config.node);
    } else {
      return resolveNodePath("node");
    }
  }

  /**
   * A server path set on ValsadexController overrides the bundled server.js in the plugins folder.
   */
  @NotNull
  private String getCorePath() {
    if (!StringUtil.isEmpty(ValsadexController.serverPath)) {
      return ValsadexController.serverPath;
    }
    final File plugins = new File(PathManager.getPluginsPath() + File.separator + "valsadex-intellij" + File.separator + "dist" + File.separator + "server.js");

    return plugins.getAbsolutePath();
  }

  /**
   * Frees the slot so allocateSessionId can hand the id out again.
   */
  private synchronized void releaseSessionId() {
    sessionIds.set(sessionId - 1, 0);
  }

  /**
   * Takes the lowest free slot: with ids 1 and 2 in use and id 3 free, it returns 3. If all 200
   * are taken, it returns 1 and marks nothing.
   */
  private synchronized int allocateSessionId() {
    for (int i = 0; i < sessionIds.size(); i++) {
      if (sessionIds.get(i) == 0) {
        int sessionId = i+1;
        sessionIds.set(i, sessionId);
        return sessionId;
      }
    }

    return 1;
  }

  /**
   * Runs at most once. The flag is set first, so calls reached again from the disposables and from
   * the process termination handler return at once. Order: timer and id, panel and status, editors
   * and binding, bus, file key, pending lists and queues, stop command and socket, process, then
   * callbacks.
   */
  @Override
  public void dispose() {
    if (disposed) {
      return;
    }

    disposed = true;
    alarm.dispose();
    notifier = null;
    releaseSessionId();

    // Panel removal is posted to the event thread.
    if (panel != null) {
      ApplicationManager.getApplication().invokeLater(new Runnable() {
        public void run() {
          view.removePanel(panel);
        }
      });
    }

    running = false;
    if (statusBarWidget != null) {
      statusBarWidget.clearStatus();
    }

    editors.clear();
    if (editorBinding != null) {
      editorBinding.dispose();
    }
    if (busConnection != null) {
      busConnection.dispose();
    }

    if (file != null) {
      file.putUserData(sessionKey, null);
    }

    // Clearing the lists and queues means no request still waiting is sent after this point.
    pendingUntilOpen.clear();
    pendingUntilReady.clear();

    receiveQueue.clear();
    sendQueue.clear();

    // The stop command goes out before the socket closes so the core can shut down. Each step's
    // exception is only logged, so the next step still runs.
    if (socket != null && socket.isOpen()) {
      String stopCommand = plainGson.toJson(new StopCommand());
      try {
        socket.send(stopCommand);
      } catch (Exception ex) {
        ValsadexController.LOG.warn(ex);
      }
      try {
        socket.close();
      } catch (Exception ex) {
        ValsadexController.LOG.warn(ex);
      }
      try {
        socketThread.interrupt();
      } catch (Exception ex) {
        ValsadexController.LOG.warn(ex);
      }
    }

    try {
      // Any exception here is ignored, so the callbacks below still run.
      process.destroyProcess();
    } catch (Exception ex) {

    }

    for (Runnable cb : disposables) {
      cb.run();
    }

  }

  /**
   * Three stages: before the socket opens, requests wait in pendingUntilOpen; after open but
   * before "live", in pendingUntilReady; after that they go straight to sendQueue. Each stage
   * checks disposed again when replayed. The stage is chosen under the session's lock, which the
   * replays on receiveQueue hold too, so no request is added to a list while it is replayed.
   */
  private synchronized void scheduleOutgoingRequest(@NotNull final Runnable request) {
    // After dispose, each new request is dropped.
    if (disposed) {
      return;
    }

    // A replay can come long after scheduling, so disposed is checked again before the request
    // reaches sendQueue.
    Runnable r = new Runnable() {
      public void run() {
        if (disposed) {
          return;
        }
        sendQueue.add(request);
      }
    };

    // socket is null until the core's start marker triggers connect.
    if (socket == null || !socket.isOpen()) {
      pendingUntilOpen.add(r);
    } else if (!connected) {
      pendingUntilReady.add(r);
    } else {
      r.run();
    }
  }

  /**
   * Queued on receiveQueue instead of run inline, so it runs after onOpen's move into
   * pendingUntilReady and after the "live" dispatch that called it. That way nothing queued before
   * "live" is left behind, and requests replay in the order they were scheduled.
   */
  private void flushPendingRequests() {
    receiveQueue.add(new Runnable() {
      public void run() {
        synchronized (ValsadexSession.this) {
          connected = true;
          for (Runnable r : pendingUntilReady) {
            r.run();
          }
          pendingUntilReady.clear();
        }
      }
    });
  }

  /**
   * The client's run loop blocks, so it gets its own thread; a bad URI or start failure is only
   * logged.
   */
  private void connect(final int port, final String host) {
    try {
      socket = new SessionSocketClient(new URI("ws://" + host + ":" + port));

      socketThread = new Thread(new Runnable() {
        public void run() {
          try {
            socket.run();
          } catch (Exception ex) {
            ValsadexController.LOG.warn(ex);
          }
        }
      });
      socketThread.start();
    } catch ( Exception ex ){
      ValsadexController.LOG.warn( ex );
    }
  }

  /**
   * Port 0 lets the OS pick a free port. The socket is closed so node can bind the number passed
   * in --port. If no port can be opened, IllegalStateException is thrown.
   */
  private static int findFreePort() {
    ServerSocket server = null;

    try {
      server = new ServerSocket(0);
      server.setReuseAddress(true);

      int port = server.getLocalPort();

      try {
        server.close();
      } catch (IOException e) {
      }

      return port;
    } catch (IOException e) {
    } finally {
      if (server != null) {
        try {
          server.close();
        } catch (IOException e) {
        }
      }
    }

    throw new IllegalStateException("Could not find a free TCP/IP port to start valsadex");
  }

  @Nullable
  public DocumentInEditor getEditorBinding() {
    return editorBinding;
  }

  public boolean isDisposed() {
    return disposed;
  }

  @NotNull
  public String getValsadexFileName() {
    return fileName;
  }

  @NotNull
  public VirtualFile getFile() {
    return file;
  }

  /**
   * AUTOMATIC sends on every edit, ON_SAVE on save, and ONCE on onRunOnce.
   */
  public enum RunMode {AUTOMATIC, ON_SAVE, ONCE}

  @NotNull
  public RunMode getRunMode() {
    return runMode;
  }

  /**
   * Does nothing until the panel has been created.
   */
  public void showPanel() {
    if (panel != null) {
      view.activate(panel);
    }
  }

  /**
   * Acts only in AUTOMATIC mode while no run is in progress; a change during a run is dropped, not
   * queued.
   */
  public void runOnExternalFileChange(@NotNull final String externalFileChangePath) {
    if (runMode == RunMode.AUTOMATIC && !running) {
      scheduleOutgoingRequest(new Runnable() {
        public void run() {
          socket.send(plainGson.toJson(new RunCommand(fileName, externalFileChangePath)));
        }
      });
    }
  }

  /**
   * The command is built inside the send runnable, so expressionTree is changed on sendQueue's
   * thread, one command at a time.
   */
  public void addExpressionToEvaluate(@NotNull final String[] expression, @NotNull final RequestData requestData) {
    scheduleOutgoingRequest(new Runnable() {
      public void run() {
        socket.send(plainGson.toJson(new SetExpressionsToEvaluateCommand(expression, requestData)));
      }
    });
  }

  /**
   * The node becomes a JSON tree through plainGson and is sent as request.data.
   */
  public void copyToClipboard(@NotNull final ExpressionNode node) {
    scheduleOutgoingRequest(new Runnable() {
      public void run() {
        socket.send(plainGson.toJson(new CopyToClipboardCommand(node)));
      }
    });
  }

  public void copyToClipboard(@NotNull final String data) {
    scheduleOutgoingRequest(new Runnable() {
      public void run() {
        socket.send(plainGson.toJson(new CopyToClipboardCommand(data)));
      }
    });
  }

  public void profile() {
    scheduleOutgoingRequest(new Runnable() {
      public void run() {
        socket.send(plainGson.toJson(new ProfileCommand(fileName)));
      }
    });
  }

  /**
   * Only the type field is read; the message's other fields are ignored here.
   */
  @RuntimeTypeTag
  private static class IncomingMessage {
    private String type;

    String getType() {
      return type;
    }
  }

  /**
   * plainGson serializes this and each command below: every field becomes a JSON key of the same
   * name and null fields are left out, for example {"type":"stop"}.
   */
  @RuntimeTypeTag
  private class StopCommand {
    private String type = "stop";
  }

  @RuntimeTypeTag
  private class FileOpenedCommand {
    private String type;
    private String path;

    private FileOpenedCommand(@NotNull final String path) {
      type = "fileOpenedInEditor";
      this.path = path;
    }
  }

  @RuntimeTypeTag
  private class TransientChange {
    private String type;
    private int[] range;

    private TransientChange(final String type) {
      this.type = type;
    }

    private TransientChange(final String type, final int[] range) {
      this.type = type;
      this.range = range;
    }
  }

  @RuntimeTypeTag
  private class FileChangedInEditorCommand {
    private String type;
    private String path;
    private String content;
    /**
     * Null leaves the key out of the JSON; sendFileChanged passes null.
     */
    private TransientChange transientChange = null;

    private FileChangedInEditorCommand(@NotNull final String path, @NotNull final String content, final TransientChange transientChange) {
      type = "fileChangedInEditor";
      this.path = path;
      this.content = content;
      if (transientChange != null) {
        this.transientChange = transientChange;
      }
    }
  }

  @RuntimeTypeTag
  private class EvaluateExpressionInEditorCommand {

    private String type;
    private String path;
    private String content;
    private int[] range;
    private String action;

    private EvaluateExpressionInEditorCommand(@NotNull final String path, @NotNull final String content, final int[] range, final String action) {
      type = "evaluateExpressionInEditor";
      this.path = path;
      this.content = content;
      this.range = range;
      this.action = action;
    }
  }

  /**
   * Shares the single-range type string, but range holds an object {"ranges": [[l1, c1, l2, c2],
   * ...]} instead of a flat int array.
   */
  @RuntimeTypeTag
  private class EvaluateExpressionsInEditorCommand {

    @RuntimeTypeTag
    private class EvaluateExpressionsInEditorCommandDetails {
      private int[][] ranges;

      private EvaluateExpressionsInEditorCommandDetails(final int[][] ranges) {
        this.ranges = ranges;
      }
    }

    private String type;
    private String path;
    private String content;
    private EvaluateExpressionsInEditorCommandDetails range;
    private String action;

    private EvaluateExpressionsInEditorCommand(@NotNull final String path, @NotNull final String content, final int[][] ranges, final String action) {
      type = "evaluateExpressionInEditor";
      this.path = path;
      this.content = content;
      range = new EvaluateExpressionsInEditorCommandDetails(ranges);
      this.action = action;
    }
  }

  @RuntimeTypeTag
  private class MuteNotificationCommand {
    private String type;
    private String request;

    private MuteNotificationCommand(@NotNull final String id) {
      type = "muteNotification";
      request = id;
    }
  }

  @RuntimeTypeTag
  private class SetExpressionsToEvaluateCommand {

    /**
     * For example, ["a","b"] with startIndex 0 and endIndex 10 turns the tree into
     * {"a":{"b":{"startIndex":0,"endIndex":10}}}. A later ["a","c"] adds a sibling under "a", and
     * both paths go out in expressionsToEvaluate. Indexes and ranges are added only when present,
     * and earlier values on a node stay until they are overwritten.
     */
    public SetExpressionsToEvaluateCommand(@NotNull final String[] expression, @NotNull final RequestData requestData) {
      type = "expressionsToEvaluate";
      // walk down the expression path, creating missing levels of the tree
      JsonObject innerEl = expressionTree;
      for (String prop : expression) {
        if (!innerEl.has(prop)) {
          innerEl.add(prop, new JsonObject());
        }
        innerEl = innerEl.getAsJsonObject(prop);
      }
      Integer startIndex = requestData.getStartIndex();
      if (startIndex != null) {
        innerEl.addProperty("startIndex", startIndex);
      }
      Integer endIndex = requestData.getEndIndex();
      if (endIndex != null) {
        innerEl.addProperty("endIndex", endIndex);
      }
      JsonObject range = requestData.getSerializedRange();
      if (range != null) {
        innerEl.add("ranges", range);
      }
      request = new Request(expressionTree);
    }

    @RuntimeTypeTag
    private class Request {
      private JsonObject expressionsToEvaluate;

      private Request(@NotNull final JsonObject expressionsToEvaluate) {
        this.expressionsToEvaluate = expressionsToEvaluate;
      }
    }

    private String type;
    private Request request;
  }

  @RuntimeTypeTag
  private class CopyToClipboardCommand {
    @RuntimeTypeTag
    private class Request {
      private JsonElement data;

      private Request(@NotNull final JsonElement data) {
        this.data = data;
      }
    }

    /**
     * A string is sent as a JSON string in data.
     */
    public CopyToClipboardCommand(@NotNull final String str) {
      type = "copyToClipboard";
      request = new Request(new JsonPrimitive(str));
    }

    public CopyToClipboardCommand(@NotNull final ExpressionNode node) {
      type = "copyToClipboard";
      request = new Request(plainGson.toJsonTree(node));
    }

    private String type;
    private Request request;
  }

  @RuntimeTypeTag
  private class ProfileCommand {
    @RuntimeTypeTag
    private class Request {
      private String file;
      private String profileRun;

      private Request(@NotNull final String file) {
        this.file = file;
        profileRun = "devtools";
      }
    }

    /**
     * Uses the runTests type, with the file and a profileRun value in its request.
     */
    public ProfileCommand(@NotNull final String valsadexFile) {
      type = "runTests";
      request = new Request(valsadexFile);
    }

    private String type;
    private Request request;
  }

  @RuntimeTypeTag
  private class RunCommand {
    @RuntimeTypeTag
    private class Request {
      private String file;
      private boolean externalFileChange = false;
      private String externalFileChangePath = null;
      private InstallPackage installPackage = null;

      /**
       * This constructor and the next set externalFileChange to true; the install constructors
       * leave it false.
       */
      private Request(@NotNull final String file) {
        this.file = file;
        externalFileChange = true;
      }

      private Request(@NotNull final String file, @NotNull final String externalFileChangePath) {
        this.file = file;
        externalFileChange = true;
        this.externalFileChangePath = externalFileChangePath;
      }

      private Request(@NotNull final String file, @NotNull final String packageToInstall, final boolean installLocally, final boolean isPlugin, final String pluginName) {
        this.file = file;
        installPackage = new InstallPackage(packageToInstall, installLocally, isPlugin, pluginName);
      }

      /**
       * Without a separate plugin name, the package name is used for it. InstallPackage builds the
       * plugin part only when isPlugin is true.
       */
      private Request(@NotNull final String file, @NotNull final String packageToInstall, final boolean installLocally, final boolean isPlugin) {
        this.file = file;
        installPackage = new InstallPackage(packageToInstall, installLocally, isPlugin, packageToInstall);
      }
    }

    @RuntimeTypeTag
    private class InstallPackage {
      private String name;
      private boolean local;
      private InstallPlugin plugin;

      private InstallPackage(@NotNull final String name, final boolean installLocally, final boolean isPlugin, final String pluginName) {
        this.name = name;
        this.local = installLocally;
        if (isPlugin) {
          this.plugin = new InstallPlugin(pluginName);
        }
      }
    }

    @RuntimeTypeTag
    private class InstallPlugin {
      /**
       * editConfig is sent as true for each plugin install.
       */
      private boolean editConfig = true;
      private String name;

      private InstallPlugin(final String pluginName) {
        this.name = pluginName;
      }
    }

    RunCommand(@NotNull final String valsadexFile, @NotNull final String externalFileChangePath) {
      type = "runTests";
      request = new Request(valsadexFile, externalFileChangePath);
    }

    RunCommand(@NotNull final String valsadexFile) {
      type = "runTests";
      request = new Request(valsadexFile);
    }

    /**
     * Package install, local or not, with no plugin part.
     */
    RunCommand(@NotNull final String valsadexFile, @NotNull final String packageToInstall, boolean installLocally) {
      type = "runTests";
      request = new Request(valsadexFile, packageToInstall, installLocally, false);
    }

    /**
     * Plugin install: never local, with the given plugin name.
     */
    RunCommand(@NotNull final String valsadexFile, @NotNull final String packageToInstall, @NotNull final String pluginName) {
      type = "runTests";
      request = new Request(valsadexFile, packageToInstall, false, true, pluginName);
    }

    private String type;
    private Request request;
  }


  @RuntimeTypeTag
  private class ToggleAutoLogCommand {
    private String type = "toggleAutoLog";
  }

  @RuntimeTypeTag
  private class ContinueTrialCommand {
    private String type = "continueTrial";
  }

  @RuntimeTypeTag
  private class RemoveLogsCommand {
    @RuntimeTypeTag
    private class Details {
      /**
       * path is null, so it never appears in the JSON, and a null line leaves data empty:
       * {"type":"removeLogs","data":{}}.
       */
      private final String path = null;
      private final Integer line;

      private Details(@Nullable final Integer line) {
        this.line = line;
      }
    }

    private final String type = "removeLogs";
    private Details data;

    public RemoveLogsCommand(@Nullable final Integer line) {
      data = new Details(line);
    }
  }

  public Project getProject() {
    return project;
  }

  /**
   * Parse target for the inner object; it is a different type from Notification, so the adapter
   * registered for that exact type is not applied again.
   */
  @RuntimeTypeTag
  private class Notify extends Notification {}

  private class NotificationDeserializer implements JsonDeserializer<Notification> {
    public Notification deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
      // Unwraps the "notification" object; a message without one yields an empty Notification.
      JsonElement notificationEl = jsonElement.getAsJsonObject().getAsJsonObject("notification");
      if (notificationEl == null) {
        return new Notification();
      }
      return gson.fromJson(notificationEl, Notify.class);
    }
  }

  @RuntimeTypeTag
  private class Update extends DocumentUpdate {}

  private class DocumentUpdateDeserializer implements JsonDeserializer<DocumentUpdate> {
    public DocumentUpdate deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
      // Only the entry keyed by this session's fileName is used, for example
      // {"updates":{"src/a.js":{...}}} when fileName is "src/a.js". A missing map or entry yields
      // an empty DocumentUpdate.
      JsonElement updateList = jsonElement.getAsJsonObject().getAsJsonObject("updates");
      if (updateList == null) {
        return new DocumentUpdate();
      }
      JsonElement updateEl = updateList.getAsJsonObject().get(fileName);
      if (updateEl == null) {
        return new DocumentUpdate();
      }
      return gson.fromJson(updateEl, Update.class);
    }
  }

  @RuntimeTypeTag
  private class Stats extends StatsNotification {}

  private class StatsDeserializer implements JsonDeserializer<StatsNotification> {
    public StatsNotification deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
      final StatsNotification notification = new StatsNotification();
      if (jsonElement == null) {
        return notification;
      }
      // No "data" key means no data, and a primitive "data" is taken as error text. An object is
      // parsed through the Stats subclass, so this adapter is not reapplied.
      JsonElement data = jsonElement.getAsJsonObject().get("data");
      if (data == null) {
        notification.setNoData();
        return notification;
      }
      String errorText = data.isJsonPrimitive() ? data.getAsString() : null;
      if (errorText != null) {
        notification.setError(errorText);
        return notification;
      }
      return gson.fromJson(data, Stats.class);
    }
  }

  public boolean isPro() {
    return pro;
  }

  /**
   * Reflects only the latest stats, since the stats listener resets the field each time.
   */
  public boolean hasPackageToInstall() {
    return !StringUtil.isEmpty(packageToInstall);
  }

  public boolean hasMissingModule() {
    return !StringUtil.isEmpty(missingModule);
  }

  @Nullable
  public String getMissingModule() {
    return missingModule;
  }

  /**
   * The check runs at send time, so nothing is sent if newer stats have cleared the package.
   * Otherwise the status shows running until the next stats.
   */
  public void runWithPackageInstall() {
    scheduleOutgoingRequest(new Runnable() {
      public void run() {
        if (!hasPackageToInstall()) {
          return;
        }
        running = true;
        if (statusBarWidget != null) {
          statusBarWidget.showSpinner();
        }
        socket.send(plainGson.toJson(new RunCommand(fileName, packageToInstall, false)));
      }
    });
  }

  /**
   * Same as runWithPackageInstall, but asks for a local install.
   */
  public void runWithPackageInstallLocal() {
    scheduleOutgoingRequest(new Runnable() {
      public void run() {
        if (!hasPackageToInstall()) {
          return;
        }
        running = true;
        if (statusBarWidget != null) {
          statusBarWidget.showSpinner();
        }
        socket.send(plainGson.toJson(new RunCommand(fileName, packageToInstall, true)));
      }
    });
  }

  /**
   * Inserts at the start of the document under a write action; for a missing module foo, the text
   * is import foo from 'foo'; followed by a line break.
   */
  public void insertImportStatement() {
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      public void run() {
        if (!hasMissingModule()) {
          return;
        }
        if (editorBinding == null) {
          return;
        }
        final Document document = editorBinding.getDocument();
        document.insertString(0, "import " + missingModule + " from '" + missingModule + "';\n");
      }
    });
  }

  /**
   * Like insertImportStatement, but inserts a require call: const foo = require('foo');
   */
  public void insertRequireStatement() {
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      public void run() {
        if (!hasMissingModule()) {
          return;
        }
        if (editorBinding == null) {
          return;
        }
        final Document document = editorBinding.getDocument();
        document.insertString(0, "const " + missingModule + " = require('" + missingModule + "');\n");
      }
    });
  }

  public void continueTrial() {
    scheduleOutgoingRequest(new Runnable() {
      public void run() {
        socket.send(plainGson.toJson(new ContinueTrialCommand()));
      }
    });
  }

  /**
   * Sends a run that installs missingPackage as a plugin named pluginName, without checking the
   * latest stats.
   */
  public void installPlugin(@NotNull final String missingPackage, @NotNull final String pluginName) {
    scheduleOutgoingRequest(new Runnable() {
      public void run() {
        running = true;
        if (statusBarWidget != null) {
          statusBarWidget.showSpinner();
        }
        socket.send(plainGson.toJson(new RunCommand(fileName, missingPackage, pluginName)));
      }
    });
  }

  /**
   * A folder counts as a project root when it has an .idea subfolder; any error counts as no.
   */
  private static boolean isProjectDirectory(VirtualFile vf) {
    try {
      File ideaDir = new File(FileUtil.toSystemDependentName(vf.getPath()) + File.separator + ".idea");
      return ideaDir.exists();
    } catch (Exception ex) {

    }
    return false;
  }

  class SessionSocketClient extends WebSocketClient {

    SessionSocketClient(final URI uri) {
      super(uri);
    }

    /**
     * Called on the socket thread. The move runs on receiveQueue under the session lock, so it
     * cannot interleave with scheduleOutgoingRequest or with the replay after "live".
     */
    public void onOpen(ServerHandshake serverHandshake) {
      receiveQueue.add(new Runnable() {
        public void run() {
          synchronized (ValsadexSession.this) {
            for (Runnable r : pendingUntilOpen) {
              pendingUntilReady.add(r);
            }
            pendingUntilOpen.clear();
          }
        }
      });
    }

    public void onMessage(final String json) {
      try {
        // The type is read on the socket thread, and handling is queued so messages are processed
        // one at a time in arrival order. A message without a type fails at equals and is only
        // logged.
        IncomingMessage message = gson.fromJson(json, IncomingMessage.class);
        final String type = message.getType();
        if (!type.equals("busy")) {
          ValsadexController.LOG.debug("Server message received: " + type);
        }
        receiveQueue.add(new Runnable() {
          public void run() {
            try {
              if (disposed) {
                return;
              }

              // Unknown types match no case and are ignored.
              switch (type) {
                case "notification":dispatchMessage(json, Notification.class, notifyListeners);
                  break;
                case "started":dispatchMessage(json, StartedNotification.class, startedListeners);
                  break;
                case "live":dispatchMessage(json, LiveNotification.class, liveListeners);
                  break;
                case "busy":dispatchMessage(json, BusyNotification.class, busyListeners);
                  break;
                case "stopped":
                  // dispose runs first, and the message is still parsed afterwards so its
                  // deactivate flag can set coreStopped.
                  dispose();
                  ArrayList<Consumer<StoppedNotification>> stoppedListeners = new ArrayList<Consumer<StoppedNotification>>();
                  stoppedListeners.add(new Consumer<StoppedNotification>() {
                    public void consume(StoppedNotification stoppedNotification) {
                      if (stoppedNotification.isDeactivate()) {
                        coreStopped = true;
                      }
                    }
                  });
                  dispatchMessage(json, StoppedNotification.class, stoppedListeners);
                  break;
                case "consoleOutput":dispatchMessage(json, ConsoleOutput.class, consoleListeners);
                  break;
                case "documentUpdates":dispatchMessage(json, DocumentUpdate.class, documentListeners);
                  break;
                case "stats":dispatchMessage(json, StatsNotification.class, statsListeners);
                  break;
                case "configChanged":dispatchMessage(json, ConfigChange.class, configListeners);
                  break;
                case "navigationRequested":dispatchMessage(json, NavigationNotification.class, navigationListeners);
                  break;
              }
            } catch (Exception ex) {
              ValsadexController.LOG.warn(ex);
            }
          }
        });
      } catch (Exception ex) {
        ValsadexController.LOG.warn(ex);
      }
    }

    /**
     * A message that fails to parse is logged and reaches no listener. Otherwise listeners run in
     * the order they were added; for stats that is panel, then install detection, then status bar.
     */
    private <T> void dispatchMessage(String json, Class<T> clazz, List<Consumer<T>> listeners) {
      T msg = null;
      try {
        msg = gson.fromJson(json, clazz);
      } catch (Exception ex) {
        ValsadexController.LOG.warn(ex);
      }
      if (msg != null) {
        for (Consumer<T> listener : listeners) {
          listener.consume(msg);
        }
      }
    }

    public void onClose(int code, String reason, boolean remote) {
    }

    /**
     * Socket errors are logged at error level.
     */
    public void onError(Exception ex) {
      ValsadexController.LOG.error(ex);
    }
  }
}
