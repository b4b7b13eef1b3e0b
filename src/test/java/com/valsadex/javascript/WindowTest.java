/*
 * Drives an Ide through text commands and checks what it prints: line marks and values in the
 * editor, and the console tabs with the selected one starred. Each test writes files, starts an
 * automatic session on a file, waits with await for text that shows the run finished, changes
 * something (a colour, the text at the caret, another file) and checks the text shown afterwards.
 */
package com.valsadex.javascript;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class WindowTest {
    /**
     * Keeps the text from the first "editor " up to the first "toolwindow"; substring throws if
     * either is missing.
     */
    static String editor(String shown) {
        return shown.substring(shown.indexOf("editor "), shown.indexOf("toolwindow"));
    }

    /** A colour set on the page reaches the session's gutter icons: `show` prints `?` for an icon of an old colour. */
    @Test
    void changedCoverageColourRepaintsTheGutterMarks(@TempDir Path project, @TempDir Path home) throws Exception {
        try (Ide ide = new Ide(project, home)) {
            ide.write("a.js", "const a = 1;\nif (a > 5) console.log('no');\n");
            ide.run("open a.js", "action RunValsadexOnFileAutomatically");
            String before = editor(ide.await("~ 2| if (a > 5)"));
            assertTrue(before.contains("+ 1| const a = 1;"), before);
            String colors = ide.run("colors VALSADEX.FULL_COVERAGE #1020f0");
            assertTrue(colors.contains("color Full coverage: VALSADEX.FULL_COVERAGE #1020f0\n"), colors);
            // The editor text must match exactly, so no mark may be lost or printed as "?" after
            // the colour change.
            assertEquals(before, editor(ide.run("show")));
        }
    }

    @Test
    void statusBarWidgetOpensTheTabOfTheSessionThatRanLast(@TempDir Path project, @TempDir Path home) throws Exception {
        try (Ide ide = new Ide(project, home)) {
            ide.write("a.js", "console.log(1 + 1);\n");
            ide.write("b.js", "console.log('b');\n");
            ide.run("open a.js", "action RunValsadexOnFileAutomatically");
            ide.await("1| console.log(1 + 1);  2");
            ide.run("open b.js", "action RunValsadexOnFileAutomatically");
            ide.await("b at [1]b.js:1:0");
            // Typing into a.js reruns its session, which makes a.js the last session to run while
            // b.js stays the selected tab.
            ide.run("open a.js", "caret 1:18", "type  + 3");
            String shown = ide.await("1| console.log(1 + 1 + 3);  5");
            assertTrue(shown.contains("tab a.js\ntab * b.js\n"), shown);
            ide.run("status");
            // Clicking the status widget selects the tab of a.js, the last session to run, rather
            // than b.js.
            shown = ide.await("tab * a.js");
            assertTrue(shown.contains("tab * a.js\ntab b.js\nconsole:\na.js (node"), shown);
        }
    }

    @Test
    void changeToAnotherProjectFileRerunsAnAutomaticSession(@TempDir Path project, @TempDir Path home) throws Exception {
        try (Ide ide = new Ide(project, home)) {
            ide.write("a.js", "const o = require('./other.js');\nconsole.log(o.v * 2);\n");
            ide.write("other.js", "module.exports = {v: 1};\n");
            ide.run("open a.js", "action RunValsadexOnFileAutomatically");
            ide.await("2| console.log(o.v * 2);  2");
            ide.write("other.js", "module.exports = {v: 21};\n");
            // "touch" tells the IDE that other.js changed; the line then shows 21 * 2 = 42, though
            // a.js itself was not edited.
            ide.run("touch other.js");
            ide.await("2| console.log(o.v * 2);  42");
        }
    }
}
