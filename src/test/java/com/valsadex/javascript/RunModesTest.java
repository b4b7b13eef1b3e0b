/*
 * Checks the ways a session starts and reruns: automatically on each edit, on save, once per
 * action, and by itself for a scratch file unless the user config turns that off. Stop is checked
 * too, including that the node core process ends. Each test types commands into its own IDE with a
 * fresh project and home, and reads the window text.
 */
package com.valsadex.javascript;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** The run modes, scratch files' own start and Stop. */
class RunModesTest {
    /**
     * The tool window's text while no session is running.
     */
    static final String WELCOME = "open an existing file and use the opened editor context menu to start valsadex";

    @Test
    void runAutomaticallyShowsValuesCoverageConsoleAndTimeAndRerunsOnEdit(@TempDir Path project, @TempDir Path home) throws Exception {
        try (Ide ide = new Ide(project, home)) {
            ide.write("a.js", "const a = 1 + 1;\nconsole.log(a);\nconsole.log(\"x\" + a);\n");
            ide.run("open a.js", "action RunValsadexOnFileAutomatically");
            // The status and the last value arrive apart from each other, so show is polled until
            // both are present.
            String shown = ide.until("show", s -> s.contains("status: ✔") && s.contains("a);  x2\n"));
            assertTrue(shown.contains("+ 1| const a = 1 + 1;\n"), shown);
            assertTrue(shown.contains("+ 2| console.log(a);  2\n"), shown);
            assertTrue(shown.contains("+ 3| console.log(\"x\" + a);  x2\n"), shown);
            assertTrue(shown.contains("\n2 at [1]a.js:2:0\n\nx2 at [2]a.js:3:0\n"), shown);
            assertTrue(shown.matches("(?s).*\nstatus: ✔ \\d+ms\n.*"), shown);

            // Column 16 sits just before the ';' of "1 + 1", so typing 0 makes it 1 + 10 and a
            // becomes 11.
            ide.run("caret 1:16", "type 0");
            ide.await("11 at [1]a.js:2:0"); // the console and the editor's marks come apart
            ide.await("+ 2| console.log(a);  11");
        }
    }

    /** Run on Save and Run Once: an edit doesn't run (its values go), a save / the action again does. */
    @ParameterizedTest
    @CsvSource({"RunValsadexOnFileSave, save", "RunValsadexOnFileOnce, action RunValsadexOnFileOnce"})
    void runOnSaveAndRunOnceDontRunOnEdit(String start, String rerun, @TempDir Path project, @TempDir Path home) throws Exception {
        try (Ide ide = new Ide(project, home)) {
            ide.write("b.js", "const a = 1 + 1;\nconsole.log(\"x\" + a);\n");
            ide.run("open b.js", "action " + start);
            ide.await("x2");
            ide.run("caret 1:16", "type 0");
            // After 1.5 s with no rerun, the edited file's line has lost both its mark and its
            // value.
            String shown = ide.run("wait 1500", "show");
            assertTrue(shown.contains("  2| console.log(\"x\" + a);\n"), shown);
            assertFalse(shown.contains("x11"), shown);

            // A save, or the same action again, runs the edited file, and the output becomes x11.
            ide.run(rerun);
            ide.await("+ 2| console.log(\"x\" + a);  x11");
        }
    }

    @Test
    void scratchFileStartsByItself(@TempDir Path project, @TempDir Path home) throws Exception {
        try (Ide ide = new Ide(project, home)) {
            ide.run("scratch s.js", "type console.log(\"s\" + 7);");
            String shown = ide.await("1| console.log(\"s\" + 7);  s7");
            assertTrue(shown.contains("+ 1| console.log(\"s\" + 7);  s7\n"), shown);
            assertTrue(shown.contains("tab * s.js\n"), shown);
        }
    }

    @Test
    void scratchFileDoesntStartWhenConfigSaysNo(@TempDir Path project, @TempDir Path home) throws Exception {
        Files.createDirectories(home.resolve(".valsadex"));
        // The home's config turns off the scratch auto start, so typing in the scratch file must
        // not run it.
        Files.writeString(home.resolve(".valsadex/config.json"), "{\"scratchAutoStart\": false}");
        try (Ide ide = new Ide(project, home)) {
            String shown = ide.run("scratch s.js", "type console.log(\"s\" + 7);", "wait 1500", "show");
            assertTrue(shown.contains("  1| console.log(\"s\" + 7);\n"), shown);
            assertFalse(shown.contains("s7"), shown);
            assertTrue(shown.contains(WELCOME), shown);
        }
    }

    @Test
    void stopEndsTheSessionAndItsTab(@TempDir Path project, @TempDir Path home) throws Exception {
        try (Ide ide = new Ide(project, home)) {
            ide.write("c.js", "console.log(\"c\" + 1);\n");
            ide.run("open c.js", "action RunValsadexOnFileAutomatically");
            ide.await("✔");
            assertEquals(1, cores(home));

            ide.run("action StopValsadexOnFile");
            String shown = ide.await(WELCOME);
            assertFalse(shown.contains("tab * c.js"), shown);
            assertTrue(shown.contains("  1| console.log(\"c\" + 1);\n"), shown);
            // The core is a separate process and may outlive Stop for a while, so the count is
            // polled for up to 15 s.
            for (long end = System.currentTimeMillis() + 15000; cores(home) > 0 && System.currentTimeMillis() < end; ) {
                Thread.sleep(100);
            }
            assertEquals(0, cores(home));
        }
    }

    /** The node cores running for this home. */
    private static long cores(Path home) {
        // Counts the processes under the test JVM whose command line names this home, and each
        // test has its own temporary home.
        return ProcessHandle.current().descendants()
                .filter(p -> p.info().commandLine().orElse("").contains("--homeDir=" + home)).count();
    }
}
