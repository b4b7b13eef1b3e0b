/*
 * Tests how a failing run is shown and how shown values are cleared. errorSession opens e.js,
 * waits for the failed status and the error-path mark, and returns the open Ide for the caller to
 * close. showValues then adds two show requests for the clearing tests. The tests check the error
 * text on its line, console stack links that move the caret, an assertion's diff, and that each
 * clear action, intention or escape drops the values it targets.
 */
package com.valsadex.javascript;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Errors (the error on its line, the console's links, an assertion's diff) and clearing values. */
class ErrorsTest {
    // line 2 throws (error source), line 5 calls it (error path), line 4 runs
    static final String ERROR_JS = "function f(o) {\n  return o.y.z;\n}\nconst n = 6 * 7;\nf({n});\n";
    /**
     * Each constant includes the shown value, so a test knows a value was cleared when its
     * constant no longer appears while the bare line stays.
     */
    static final String LINE_4 = "+ 4| const n = 6 * 7;  42\n", LINE_5 = "! 5| f({n});  { n: 42 }\n";

    /**
     * The caller owns the returned Ide and must close it, which the tests do through
     * try-with-resources.
     */
    static Ide errorSession(Path project, Path home) throws Exception {
        Ide ide = new Ide(project, home);
        ide.write("e.js", ERROR_JS);
        // o.js gives another file to switch to, so following a link must reopen e.js.
        ide.write("o.js", "let other;\n");
        ide.run("open e.js", "action RunValsadexOnFileAutomatically");
        ide.await("✗");
        ide.await("! 5| f({n});");
        return ide;
    }

    @Test
    void errorShowsOnItsLineAndInTheConsoleWhoseLinkOpensTheFileThere(@TempDir Path project, @TempDir Path home) throws Exception {
        try (Ide ide = errorSession(project, home)) {
            String shown = ide.run("show");
            assertTrue(shown.contains("X 2|   return o.y.z;  Cannot read properties of undefined (reading 'z')\n"), shown);
            assertTrue(shown.contains("! 5| f({n});\n"), shown);
            // Each stack line has a numbered link, and the link commands below use those numbers.
            assertTrue(shown.contains("\nTypeError: Cannot read properties of undefined (reading 'z')\n\tat [1]e.js:2:13\n\tat [2]e.js:5:0\n"), shown);

            shown = ide.run("open o.js", "link 1", "show");
            // Link 1 points at e.js:2:13 and lands at caret 2:14, one column higher. Link 2 points
            // at 5:0 and lands at 5:1.
            assertTrue(shown.contains("editor * e.js (caret 2:14)"), shown);
            shown = ide.run("link 2", "show");
            assertTrue(shown.contains("editor * e.js (caret 5:1)"), shown);

            // expected "3" and actual "2": the diff prints the removed 3 and the added 2
            ide.write("t.js", "require('assert').strictEqual(1 + 1, 3);\n");
            ide.run("open t.js", "action RunValsadexOnFileAutomatically");
            ide.until("show", s -> s.contains("\n32\nAssertionError: Expected values to be strictly equal:\n\n2 !== 3\n\tat [1]t.js:1:"));
        }
    }

    /** Shows line 5's selected {n} and line 4's value, as show requests that Clear can drop. */
    static void showValues(Ide ide) throws Exception {
        ide.run("select 5:3 5:6", "action ShowValueAction");
        ide.await("{n});  { n: 42 }");
        ide.run("select 4:1 4:17", "action ShowLineValuesAction");
        ide.await("7;  42");
    }

    @Test
    void clearValueOnAnErrorPathLineDropsItsValue(@TempDir Path project, @TempDir Path home) throws Exception {
        try (Ide ide = errorSession(project, home)) {
            showValues(ide);
            String offered = ide.run("caret 5:1", "intentions");
            assertTrue(offered.contains("intention: Clear value\n") && !offered.contains("Clear file values"), offered);
            offered = ide.run("caret 4:1", "intentions");
            assertTrue(offered.contains("intention: Clear file values\n") && !offered.contains("Clear value\n"), offered);

            // After each way of clearing, {n} is shown again, so the next way has a value to
            // clear.
            for (String clear : new String[] {"action ClearValueAction", "intention Clear value", "escape"}) {
                ide.run("caret 5:1", clear);
                String shown = ide.until("show", s -> !s.contains(LINE_5));
                assertTrue(shown.contains("! 5| f({n});\n"), clear + ":\n" + shown);
                assertTrue(shown.contains(LINE_4), clear + ":\n" + shown);
                ide.run("select 5:3 5:6", "action ShowValueAction");
                ide.await("{n});  { n: 42 }");
            }
        }
    }

    @Test
    void clearFileValuesDropsAllShownValues(@TempDir Path project, @TempDir Path home) throws Exception {
        try (Ide ide = errorSession(project, home)) {
            for (String[] clear : new String[][] {{"action ClearFileValuesAction"}, {"intention Clear file values"}, {"escape", "escape"}}) {
                showValues(ide);
                ide.run("caret 4:1");
                ide.run(clear);
                String shown = ide.until("show", s -> !s.contains(LINE_4) && !s.contains(LINE_5));
                assertTrue(shown.contains("+ 4| const n = 6 * 7;\n") && shown.contains("! 5| f({n});\n"), clear[0] + ":\n" + shown);
            }
        }
    }
}
