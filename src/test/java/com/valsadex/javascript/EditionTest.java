/*
 * Tests switching between the Community and Pro editions and the licence dialog, driving an Ide
 * over temporary directories. It checks that config.json holds exactly the chosen pro flag after
 * notification links and switch actions. It also checks that a switch restarts the session and
 * drops the values shown. The licence button must be enabled only for input that passes the
 * dialog's check. The profile action must stay hidden until the core reports a Pro config.
 */
package com.valsadex.javascript;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class EditionTest {
    static String config(Path home) throws Exception {
        // Reads the whole file as UTF-8 text, so assertions compare the exact compact JSON with no
        // spaces.
        return new String(Files.readAllBytes(home.resolve(".valsadex/config.json")), "UTF-8");
    }

    @Test
    void firstStartLinksAndSwitchActionsSaveTheEditionAndRestartTheSession(@TempDir Path project, @TempDir Path home) throws Exception {
        try (Ide ide = new Ide(project, home)) {
            ide.write("a.js", "const x = 5;\nconsole.log(x + 1);\n");
            ide.run("open a.js", "action RunValsadexOnFileAutomatically");
            ide.await("2| console.log(x + 1);  6");
            ide.run("click 1 http://pro");
            // The exact match means a first-start link writes a config holding only the pro key.
            assertEquals("{\"pro\":true}", config(home));
            ide.run("click 1 http://free");
            assertEquals("{\"pro\":false}", config(home));
            ide.run("caret 1:1", "action ShowLineValuesAction");
            ide.await("1| const x = 5;  5");
            ide.run("action SwitchToProEditionAction");
            // the restarted session's core reads the saved edition and asks for a licence
            ide.await("WARNING: No Valsadex 'Pro' licence was found");
            assertEquals("{\"pro\":true}", config(home));
            ide.run("action ShowLineValuesAction");
            ide.await("1| const x = 5;  5");
            ide.run("action SwitchToCommunityEditionAction");
            assertEquals("{\"pro\":false}", config(home));
            // Caret 2:18 sits just before the closing parenthesis of console.log(x + 1);, so
            // typing " + 1" gives x + 1 + 1, which logs 7.
            ide.run("caret 2:18", "type  + 1");
            String shown = ide.await("2| console.log(x + 1 + 1);  7");
            assertTrue(shown.contains("1| const x = 5;\n"), "a new session has no shown values:\n" + shown);
        }
    }

    @Test
    void licenceDialogRefusesJunkAndEmailActivationIsRefusedByTheLicenceCheck(@TempDir Path project, @TempDir Path home) throws Exception {
        try (Ide ide = new Ide(project, home)) {
            ide.write("a.js", "console.log(41 + 1);\n");
            ide.run("open a.js", "action RunValsadexOnFileAutomatically");
            ide.await("1| console.log(41 + 1);  42");
            // Free text leaves the Activate button disabled, and pressing it reports disabled. An
            // email address enables the button.
            ide.run("action ShowLicenseAction", "popup-type not a licence key");
            String popup = ide.run("popup");
            assertTrue(popup.contains("popup: Valsadex.js License") && popup.contains("button: Activate License (disabled)"), popup);
            assertTrue(ide.run("popup-press Activate License").contains("Activate License: disabled"));
            ide.run("popup-type me@example.com");
            assertTrue(ide.run("popup").contains("button: Activate License (enabled)"));
            ide.run("popup-press Activate License");
            // Activating with the email is expected to fail verification, close the popup and
            // still leave pro true in the config.
            ide.await("ERROR: The Valsadex licence could not be verified");
            // Drops the echoed command line so that only the popup state is compared.
            assertEquals("popup: none\n", ide.run("popup").replaceFirst("> popup\n", ""));
            assertEquals("{\"pro\":true}", config(home));
            ide.await("WARNING: No Valsadex 'Pro' licence was found");
            // With the licence refused, the profile action must be hidden.
            String profile = ide.run("action ProfileValsadexFile");
            assertTrue(profile.contains("action ProfileValsadexFile: hidden"), profile);
        }
    }

    /** Profile is offered to a Pro session alone, in the editor's menu and in the tool window's toolbar. */
    @Test
    void profileIsOfferedToAProSessionAloneAndSendsTheProfileRun(@TempDir Path project, @TempDir Path home) throws Exception {
        try (Ide ide = new Ide(project, home)) {
            ide.write("a.js", "console.log(1);\n");
            ide.run("open a.js", "action RunValsadexOnFileAutomatically");
            ide.await("✔");
            assertTrue(ide.run("action ProfileValsadexFile").contains("action ProfileValsadexFile: hidden"));
            assertTrue(ide.run("toolbar").contains("\n0 Profile Code (hidden)\n"));
        }
        // A second Ide reuses the same project and its a.js, this time with a scripted core that
        // reports a Pro config on connect.
        try (Ide ide = SessionRulesTest.scripted(project, home, "{connect: [{type: 'live'}, {type: 'configChanged', pro: true}]}")) {
            ide.run("open a.js", "action RunValsadexOnFileAutomatically");
            // Polls the toolbar until button 0 shows Profile Code without the hidden mark.
            ide.until("toolbar", s -> s.contains("\n0 Profile Code\n"));
            ide.run("action ProfileValsadexFile", "toolbar 0");
            SessionRulesTest.awaitLog(project, "runTests", 2);
            // Both the menu action and toolbar button 0 start a run, and every runTests line in
            // received.log must carry profileRun devtools.
            for (String line : Files.readAllLines(project.resolve("received.log"))) {
                if (line.contains("\"runTests\"")) assertTrue(line.contains("\"profileRun\":\"devtools\""), line);
            }
        }
    }
}
