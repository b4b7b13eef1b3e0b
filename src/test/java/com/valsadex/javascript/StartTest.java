/*
 * Starts the IDE with the plug-in and no session, and checks that the tool window, the welcome
 * text and the edition notification with its link appear.
 */
package com.valsadex.javascript;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class StartTest {
    @Test
    void loadingThePluginMakesToolWindowIntentionsAndEditionNotification(@TempDir Path project, @TempDir Path home) throws Exception {
        try (Ide ide = new Ide(project, home)) {
            String shown = ide.run("show");
            assertTrue(shown.contains("toolwindow Valsadex"), shown);
            assertTrue(shown.contains("open an existing file and use the opened editor context menu to start valsadex"), shown);
            assertTrue(shown.contains("notification 1 INFORMATION: You are using Valsadex.js 'Community' edition"), shown);
            assertTrue(shown.contains("link http://pro"), shown);
        }
    }
}
