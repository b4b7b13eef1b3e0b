/*
 * Runs the plugin on a temporary project and home and checks two things the core starts. One is
 * the missing Pro licence warning with its four links, whose clicks repeat the check or mute it.
 * The other is navigation requests that move the editor caret. The second test uses a scripted
 * core from SessionRulesTest that answers each editor change with the next navigation message plus
 * a note marking the step.
 */
package com.valsadex.javascript;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** What the core starts: its notifications with their links, and navigation to a file's line. */
class CoreMessagesTest {
    @Test
    void licenceNotificationLinksContinueTheTrialAndMuteIt(@TempDir Path project, @TempDir Path home) throws Exception {
        Files.createDirectories(home.resolve(".valsadex"));
        // With pro set to true, the test expects the licence warning as notification 1 once the
        // file runs.
        Files.writeString(home.resolve(".valsadex/config.json"), "{\"pro\": true}");
        try (Ide ide = new Ide(project, home)) {
            ide.write("a.js", "console.log(1);\n");
            ide.run("open a.js", "action RunValsadexOnFileAutomatically");
            // the core's activate, continue-trial and use-community links and its muting, as the IDE's links
            String shown = ide.await("notification 1 WARNING: No Valsadex 'Pro' licence");
            for (String link : new String[] {"http://activate", "http://continue", "http://free", "http://mute-pro-licence"}) {
                // Each link is matched with its leading newline, indent and trailing space, so a
                // link that is only a prefix of another can't pass.
                assertTrue(shown.contains("\n  link " + link + " "), shown);
            }
            // continueTrial: the licence stand-in refuses again
            ide.run("click 1 http://continue");
            ide.await("notification 2 WARNING: No Valsadex 'Pro' licence");
            // The mute is clicked, the session stopped and restarted, and the finished run must
            // show no third notification, so the mute outlasts the restart.
            ide.run("click 2 http://mute-pro-licence", "action StopValsadexOnFile");
            ide.await(RunModesTest.WELCOME);
            ide.run("action RunValsadexOnFileAutomatically");
            shown = ide.await("status: ✔");
            assertFalse(shown.contains("notification 3"), shown);
        }
    }

    @Test
    void navigationRequestOpensTheFileAtTheLineAndColumn(@TempDir Path project, @TempDir Path home) throws Exception {
        // Each fileChangedInEditor event takes the next reply group: opening a.js gets the first,
        // and the later typing gets the second.
        try (Ide ide = SessionRulesTest.scripted(project, home, "{connect: [" + SessionRulesTest.LIVE + "], on: {fileChangedInEditor: ["
                + "[{type: 'navigationRequested', file: 'a.js', loc: '2:3'}, " + SessionRulesTest.note("step1") + "],"
                + "[{type: 'navigationRequested', file: 'lib/b.js', loc: '3:1'}, " + SessionRulesTest.note("step2") + "]]}}")) {
            ide.write("a.js", "one;\ntwo;\n");
            ide.write("lib/b.js", "1;\n2;\n3;\n");
            ide.run("open a.js", "action RunValsadexOnFileAutomatically");
            String shown = SessionRulesTest.step(ide, "step1");
            // The core's loc 2:3 shows as caret 2:4, one column higher, and 3:1 for lib/b.js
            // likewise becomes 3:2.
            assertTrue(shown.contains("editor * a.js (caret 2:4)"), shown);

            // Typing changes the file, which draws the second navigation reply.
            ide.run("type x");
            shown = SessionRulesTest.step(ide, "step2");
            assertTrue(shown.contains("editor * lib/b.js (caret 3:2)"), shown);
        }
    }
}
