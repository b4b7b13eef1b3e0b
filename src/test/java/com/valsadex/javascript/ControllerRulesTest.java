/*
 * Tests the plugin's handling of files under a temporary home's .valsadex folder. Each test writes
 * a config or state file with the config helper, starts an Ide on a temporary project and that
 * home, drives it with text commands, and checks the output or the files left on disk. The cases
 * are a warning for malformed config.json, saving the edition while keeping the other keys,
 * refusing a key for other products, and removing the sale state file.
 */
package com.valsadex.javascript;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The controller's rules for the user's config (<home>/.valsadex), licence keys and the sale offer, with
 * no file started.
 */
class ControllerRulesTest {
    /**
     * Creates the .valsadex folder when needed and returns the written path, so a test can read
     * the file again or check it still exists.
     */
    private static Path config(Path home, String name, String text) throws Exception {
        Path file = home.resolve(".valsadex").resolve(name);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    @Test
    void invalidConfigWarns(@TempDir Path project, @TempDir Path home) throws Exception {
        // The JSON is cut off after a key, so parsing it fails.
        config(home, "config.json", "{\"node\": ");
        try (Ide ide = new Ide(project, home)) {
            String shown = ide.run("show");
            assertTrue(shown.contains("WARNING: Looks like your valsadex config.json file has invalid syntax"), shown);
        }
    }

    @Test
    void choosingTheEditionKeepsTheOtherSettings(@TempDir Path project, @TempDir Path home) throws Exception {
        Path config = config(home, "config.json", "{\"node\": \"node\", \"scratchAutoStart\": false}");
        try (Ide ide = new Ide(project, home)) {
            // Clicking the pro link of notification 1 rewrites config.json, and the node and
            // scratchAutoStart keys are expected to survive next to the new pro flag.
            ide.run("click 1 http://pro");
            JsonObject saved = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
            assertEquals("node", saved.get("node").getAsString());
            assertFalse(saved.get("scratchAutoStart").getAsBoolean());
            assertTrue(saved.get("pro").getAsBoolean());
        }
    }

    @Test
    void licenceDialogRefusesKeysThatAreNotValid(@TempDir Path project, @TempDir Path home) throws Exception {
        // a key of the right shape (name, products, date) whose products don't include this product
        String otherProduct = Base64.getEncoder().encodeToString("Someone\nTool, Other Tool\n31/12/30".getBytes(StandardCharsets.UTF_8));
        try (Ide ide = new Ide(project, home)) {
            assertTrue(ide.run("action ShowLicenseAction", "popup").contains("button: Activate License (disabled)"));
            // Types the key, reads the popup and presses the button in one go, so the output shows
            // both the button state and the result of the press.
            String popup = ide.run("popup-type " + otherProduct, "popup", "popup-press Activate License");
            assertTrue(popup.contains("button: Activate License (disabled)"), popup);
            assertFalse(popup.contains("Registered to"), popup);
            assertTrue(popup.contains("popup-press Activate License: disabled"), popup);
            // A refused key must leave no .qlc file under .valsadex.
            assertFalse(Files.exists(home.resolve(".valsadex/.qlc")));
        }
    }

    @Test
    void passedSaleClearsItsState(@TempDir Path project, @TempDir Path home) throws Exception {
        config(home, "config.json", "{\"pro\": false}");
        // The state file is written next to a config with pro false, and the test expects it to be
        // deleted once the panel is shown.
        Path state = config(home, "state.bin", "1");
        try (Ide ide = new Ide(project, home)) {
            ide.run("show");
            assertFalse(Files.exists(state));
        }
    }
}
