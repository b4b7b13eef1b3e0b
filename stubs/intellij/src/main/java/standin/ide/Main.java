// Stand-in for the IDE itself (its launcher and project frame): starts Debian's headless IntelliJ core on a
// project folder, registers the stand-in services (Services, Editors), loads the plug-in from its
// META-INF/plugin.xml as the IDE does (PluginXml) and then takes the user's gestures as commands on standard
// input (Commands). Usage: java -DValsadexServerPath=<core.js> standin.ide.Main <project folder>
package standin.ide;

import com.intellij.core.CoreApplicationEnvironment;
import com.intellij.core.CoreProjectEnvironment;
import com.intellij.mock.MockApplication;
import com.intellij.mock.MockProject;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.DefaultLogger;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.fileTypes.PlainTextParserDefinition;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import org.picocontainer.PicoContainer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;

import javax.swing.SwingUtilities;

public final class Main {
    static CoreApplicationEnvironment appEnv;
    static MockProject project;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        File folder = new File(args[0]).getCanonicalFile();
        String home = System.getProperty("user.home") + "/.standin-ide";
        for (String[] p : new String[][]{{"idea.home.path", home}, {"idea.config.path", home + "/config"}, {"idea.system.path", home + "/system"}}) {
            if (System.getProperty(p[0]) == null) System.setProperty(p[0], p[1]);
        }
        Logger.setFactory(StderrLogger::new);

        Disposable root = Disposer.newDisposable();
        appEnv = new CoreApplicationEnvironment(root, false) {
            @Override
            protected MockApplication createApplication(Disposable parent) {
                return new SwingApplication(parent);
            }
        };
        // The plug-in only needs a physical PSI file with the file's extension, so its sources are plain text here.
        for (String ext : new String[]{"js", "ts", "jsx", "tsx", "es6", "cts", "mts"}) {
            appEnv.registerFileType(PlainTextFileType.INSTANCE, ext);
        }
        appEnv.registerParserDefinition(new PlainTextParserDefinition());
        CoreProjectEnvironment projectEnv = new CoreProjectEnvironment(root, appEnv) {
            @Override
            protected MockProject createProject(PicoContainer parent, Disposable parentDisposable) {
                return new OpenProject(parent, parentDisposable, folder);
            }
        };
        project = projectEnv.getProject();
        project.setBaseDir(appEnv.getLocalFileSystem().findFileByIoFile(folder));
        SwingUtilities.invokeAndWait(() -> {
            Services.register(appEnv, project);
            try {
                PluginXml.load(project);
            } catch (Exception e) {
                throw new RuntimeException("cannot load the plug-in", e);
            }
        });
        new Commands(project).run();
    }

    /** MockApplication drops invokeLater; the IDE runs it on the Swing thread, and so does this one. */
    private static class SwingApplication extends MockApplication {
        SwingApplication(Disposable parent) {
            super(parent);
        }

        @Override
        public boolean isDispatchThread() {
            return SwingUtilities.isEventDispatchThread();
        }

        @Override
        public boolean isUnitTestMode() {
            // MockApplication reports unit-test mode; this one reports false, as a running IDE
            // does.
            return false;
        }

        @Override
        public void invokeLater(Runnable runnable) {
            SwingUtilities.invokeLater(runnable);
        }

        @Override
        public void invokeLater(Runnable runnable, ModalityState state) {
            // The modality state is ignored, so every runnable is queued in call order, unlike the
            // IDE, which holds back those of a lower modality while a modal dialog is open.
            SwingUtilities.invokeLater(runnable);
        }

        @Override
        public void invokeAndWait(Runnable runnable, ModalityState state) {
            if (SwingUtilities.isEventDispatchThread()) {
                runnable.run();
                return;
            }
            try {
                SwingUtilities.invokeAndWait(runnable);
            } catch (InterruptedException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A MockProject that is open, named after its folder, with the folder as its base path. */
    private static class OpenProject extends MockProject {
        private final File folder;

        OpenProject(PicoContainer parent, Disposable parentDisposable, File folder) {
            super(parent, parentDisposable);
            this.folder = folder;
        }

        @Override
        public boolean isOpen() {
            return !isDisposed();
        }

        @Override
        public String getName() {
            return folder.getName();
        }

        @Override
        public String getBasePath() {
            return folder.getPath();
        }
    }

    /** The IDE logs errors to idea.log; Debian's DefaultLogger throws them instead, the stand-in prints them. */
    private static class StderrLogger extends DefaultLogger {
        private final String category;

        StderrLogger(String category) {
            super(category);
            this.category = category;
        }

        @Override
        public void error(String message, Throwable t, String... details) {
            // Debian's jars ship none of the IDE's own icons (AllIcons), so their absence is expected here.
            if (category.endsWith("IconLoader")) return;
            System.err.println("ERROR [" + category + "] " + message);
            // A plain Throwable only carries the trace of the logging call itself (Logger.error(message)).
            if (t != null && t.getClass() != Throwable.class) t.printStackTrace();
        }
    }

    static String relativePath(VirtualFile file) {
        String base = project.getBasePath() + "/";
        return file.getPath().startsWith(base) ? file.getPath().substring(base.length()) : file.getPath();
    }
}
