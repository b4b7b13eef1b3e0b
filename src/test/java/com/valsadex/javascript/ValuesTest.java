/*
 * Covers the value actions and their matching intentions on a selection or caret: copy value, show
 * value, line values, line timings, and auto log for bare expressions.
 */
package com.valsadex.javascript;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

class ValuesTest {
    @Test
    void showValueAndCopyValueOfASelectionByActionAndIntention(@TempDir Path project, @TempDir Path home) throws Exception {
        try (Ide ide = new Ide(project, home)) {
            ide.write("a.js", "const a = 1 + 1;\nconst b = a * 3;\nconsole.log(b + 1);\n");
            ide.run("open a.js", "action RunValsadexOnFileAutomatically");
            ide.await("3| console.log(b + 1);  7");
            ide.run("select 1:11 1:16", "action CopyValueAction");
            ide.await("INFORMATION: Copied: 2");
            ide.run("select 2:11 2:16", "action ShowValueAction");
            ide.await("2| const b = a * 3;  6");
            ide.run("select 2:11 2:16", "intention Copy value"); // the shown selection copied
            ide.await("INFORMATION: Copied: 6");
            ide.run("select 1:11 1:16", "intention Show value");
            // Show value also logs to the console at the selection start, which is column 10
            // counted from 0.
            ide.await("2 at [1]a.js:1:10"); // the console and the editor's marks come apart
            ide.await("1| const a = 1 + 1;  2");
        }
    }

    @Test
    void showLineValuesAndLineTimingsByActionAndIntention(@TempDir Path project, @TempDir Path home) throws Exception {
        try (Ide ide = new Ide(project, home)) {
            ide.write("a.js", "const a = [1, 2];\nlet n = a.length;\nn += 40;\nn *= 2;\nconsole.log(n);\n");
            ide.run("open a.js", "action RunValsadexOnFileAutomatically");
            ide.await("5| console.log(n);  84");
            ide.run("caret 1:1", "action ShowLineValuesAction");
            ide.await("1| const a = [1, 2];  [ 1, 2 ]");
            ide.run("caret 3:1", "action ShowLineTimingsAction");
            // Timings are shown in milliseconds with two decimals; their values vary, so a pattern
            // is polled for instead of a fixed text.
            ide.until("show", s -> Pattern.compile("3\\| n \\+= 40;  \\d+\\.\\d\\dms").matcher(s).find());
            ide.run("select 2:1 2:4", "intention Show line value(s)"); // the intentions take a selection
            ide.await("2| let n = a.length;  2");
            ide.run("select 4:1 4:4", "intention Show line timing(s)");
            ide.until("show", s -> Pattern.compile("4\\| n \\*= 2;  \\d+\\.\\d\\dms").matcher(s).find());
        }
    }

    @Test
    void toggleAutoLogShowsBareExpressionValuesAndTogglesBack(@TempDir Path project, @TempDir Path home) throws Exception {
        try (Ide ide = new Ide(project, home)) {
            ide.write("a.js", "const n = 3;\nn * 10\nconsole.log(n);\n");
            ide.run("open a.js", "action RunValsadexOnFileAutomatically");
            ide.await("3| console.log(n);  3");
            ide.run("action ToggleAutoLogAction");
            ide.await("2| n * 10  30");
            // The intention turns auto log off again; column 14 is just before ')', so the edit
            // makes console.log(n + 1).
            ide.run("intention Toggle Auto Log", "caret 3:14", "type  + 1");
            String shown = ide.await("3| console.log(n + 1);  4");
            assertTrue(shown.contains("2| n * 10\n"), shown);
        }
    }
}
