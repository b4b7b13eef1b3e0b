package com.valsadex.javascript;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import static com.valsadex.javascript.SessionRulesTest.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * When the session's tab prints its console again, and the value explorer's requests, through the plug-in
 * and the scripted core; each step is the core's answer to the n-th edit.
 */
class PanelRulesTest {
    /**
     * One log "first" at a.js:1:0, reused so that steps 1, 3 and 6 answer with the same stats.
     */
    private static final String STATS = "{type: 'stats', data: {time: '1', errors: [], messages: ["
            + "{type: 'log', text: 'first', file: 'a.js', loc: '1:0'}]}}";

    private static String console(String shown) {
        // "console:\n" is 9 characters, so this keeps only the console's text up to the explorer
        // section.
        return shown.substring(shown.indexOf("console:\n") + 9, shown.indexOf("explorer:\n"));
    }

    @Test
    void consoleIsReprintedOnlyWhenPendingConfigChangedOrNew(@TempDir Path project, @TempDir Path home) throws Exception {
        // the delay is a real core's start: its configChanged finds the session's tab made
        try (Ide ide = scripted(project, home, "{liveDelay: 500, connect: [" + LIVE + "], on: {fileChangedInEditor: ["
                + "[" + STATS + ", " + note("step1") + "],"
                + "[{type: 'configChanged', nodeVersion: '2'}, " + note("step2") + "],"
                + "[" + STATS + ", " + note("step3") + "],"
                + "[{stderr: 'oops'}, {wait: 500}, {stderr: 'oops'}, {wait: 1000}, " + note("step4") + "],"
                + "[{type: 'consoleOutput', messages: [{type: 'log', text: 'later', file: 'a.js', loc: '2:0'}]}, " + note("step5") + "],"
                + "[" + STATS + ", " + note("step6") + "]]}}")) {
            ide.write("a.js", "console.log('first');\n");
            ide.run("open a.js", "action RunValsadexOnFileAutomatically");
            assertEquals("a.js (node: 1)\n\nfirst at [1]a.js:1:0\n", console(step(ide, "step1")));
            ide.run("caret 2:1", "type x");
            // a config change only prepares the title ...
            assertEquals("a.js (node: 1)\n\nfirst at [1]a.js:1:0\n", console(step(ide, "step2")));
            ide.run("type x");
            // ... which the same stats then print again
            assertEquals("a.js (node: 2)\n\nfirst at [1]a.js:1:0\n", console(step(ide, "step3")));
            ide.run("type x");
            // the core's stderr is appended, and the same text again is not
            assertEquals("a.js (node: 2)\n\nfirst at [1]a.js:1:0\noops\n", console(step(ide, "step4")));
            ide.run("type x");
            // output after a run starts a pending console; the next stats print in full
            assertEquals("a.js (node: 2)\n\nlater at [1]a.js:2:0\n", console(step(ide, "step5")));
            ide.run("type x");
            assertEquals("a.js (node: 2)\n\nfirst at [1]a.js:1:0\n", console(step(ide, "step6")));
        }
    }

    @Test
    void expandingTheSameNodeAgainSendsNoSecondRequest(@TempDir Path project, @TempDir Path home) throws Exception {
        // obj's props are sent but a's are not (hasProps without props), so opening a asks the
        // core for them.
        String stats = "{type: 'stats', data: {time: '1', errors: [], messages: [{type: 'log', text: '{ a: [Object] }', file: 'a.js', loc: '1:0',"
                + " valueBag: {value: {name: 'obj', value: '{ a: [Object] }', type: 'object', hasProps: true,"
                + " props: [{name: 'a', value: '{ b: 1 }', type: 'object', hasProps: true}]}}}]}}";
        try (Ide ide = scripted(project, home, "{connect: [" + LIVE + "], on: {fileChangedInEditor: [[" + stats + ", " + note("step1") + "]],"
                + " runTests: [[" + stats + ", " + note("step2") + "]]}}")) {
            ide.write("a.js", "console.log(obj);\n");
            ide.run("open a.js", "action RunValsadexOnFileAutomatically");
            step(ide, "step1");
            // Row 0 is obj and row 1 is a; expanding row 1 sends the request.
            ide.run("expand 0", "expand 1");
            // the run after the request rebuilds the tree and opens the node again, which asks for the same props
            String shown = step(ide, "step2");
            // The rebuilt node shows loading... because the request already sent is still the one
            // awaited.
            assertTrue(shown.contains("1   - a: { b: 1 }\n2       loading...\n"), shown);
            // Gives a second request time to reach the log before the counts are taken.
            Thread.sleep(500);
            List<String> log = log(project);
            // One expressionsToEvaluate, though step2 opened the node again.
            assertEquals(1, Collections.frequency(log, "expressionsToEvaluate"), log.toString());
            // One run follows the request.
            assertEquals(1, Collections.frequency(log, "runTests"), log.toString());
        }
    }
}
