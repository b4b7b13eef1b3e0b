package com.valsadex.javascript;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Test helper: runs the stand-in IDE (stubs/intellij, standin.ide.Main) with the plug-in on a project folder in
 * its own JVM, with its own user home, as the start script stubs/ide does, and types commands into it.
 */
public class Ide implements AutoCloseable {
    /**
     * The working directory's parent: the stubs and the cores are resolved from it, so the tests
     * have to run from a folder one level below it.
     */
    public static final Path ROOT = Paths.get("").toAbsolutePath().getParent();
    public static final Path CORE = ROOT.resolve("stubs/core/core.js");

    private final Process process;
    private final Writer in;
    private final BufferedReader out;
    public final Path project;
    public final Path home;

    public Ide(Path project, Path home) throws IOException {
        this(project, home, CORE);
    }

    public Ide(Path project, Path home, Path core) throws IOException {
        this.project = project;
        this.home = home;
        // Under Surefire the test class path is in its own property; elsewhere the JVM's own class
        // path is used.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-DValsadexServerPath=" + core, "-cp", classPath,
                "standin.ide.Main", project.toString())
                .redirectError(home.resolve("ide.log").toFile())
                .start();
        in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    /** Writes a file of the project (or any absolute path) and returns it. */
    public Path write(String name, String text) throws IOException {
        Path file = project.resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Types the commands and returns what the IDE printed for them (their echo lines included). */
    public String run(String... commands) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String command : commands) {
            // Each command is followed by "wait 0", whose echo "> wait 0" marks where that
            // command's output ends.
            in.write(command + "\nwait 0\n");
            in.flush();
            String line;
            // A null line means the IDE's output has closed; what was read so far is returned.
            while ((line = out.readLine()) != null && !line.equals("> wait 0")) {
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }

    /** Waits until the IDE's window shows the text and returns the window. */
    public String await(String text) throws IOException {
        // The IDE gives up after 30000 ms and prints "await: timeout" rather than hanging.
        String shown = run("await " + text + " 30000");
        assertFalse(shown.contains("await: timeout"), () -> "no \"" + text + "\" in:\n" + shown);
        return shown;
    }

    /** Runs the command until its output passes the test (for state that comes apart from what was awaited). */
    public String until(String command, Predicate<String> test) throws Exception {
        String output = run(command);
        // Polls every 100 ms for up to 30 s; the last output is the one asserted and returned.
        for (long end = System.currentTimeMillis() + 30000; !test.test(output) && System.currentTimeMillis() < end; Thread.sleep(100)) {
            output = run(command);
        }
        assertTrue(test.test(output), output);
        return output;
    }

    @Override
    public void close() throws Exception {
        // Writing quit can fail if the IDE has already exited; the wait below still runs.
        try {
            in.write("quit\n");
            in.flush();
        } catch (IOException ignored) {
        }
        // Children first: force-stopping the IDE's JVM alone would leave the node cores it started
        // running.
        if (!process.waitFor(15, TimeUnit.SECONDS)) {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
        }
    }
}
