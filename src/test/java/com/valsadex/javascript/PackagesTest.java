/*
 * Lets the plug-in install a package that a script lacks, with npm, either for the file or into
 * the project, and then checks the rerun value and the node_modules folder the package landed in.
 * It also covers adding a require or import line for a package that only the project has, and
 * installing the browser plug-in a DOM global needs. Each test waits for the offer in the window
 * or in the intentions, picks it, and awaits the value that appears once the rerun succeeds.
 */
package com.valsadex.javascript;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Installs hit the npm registry: one small package, once for the file and once into the project. */
class PackagesTest {
    /**
     * Requires a package that neither the project nor the core home holds, so the first run fails
     * and the install offers appear.
     */
    static final String MISSING = "const isNumber = require('is-number');\nconsole.log(isNumber(5));\n";

    /**
     * Like Ide.await but with a 180 s limit, because an install downloads from the registry before
     * the file runs again.
     */
    static String awaitInstall(Ide ide, String text) throws Exception {
        String shown = ide.run("await " + text + " 180000");
        assertFalse(shown.contains("await: timeout"), shown);
        return shown;
    }

    @Test
    void installIntentionInstallsTheMissingPackageForTheFile(@TempDir Path project, @TempDir Path home) throws Exception {
        try (Ide ide = new Ide(project, home)) {
            ide.write("a.js", MISSING);
            ide.run("open a.js", "action RunValsadexOnFileAutomatically");
            ide.await("[1]Install \"is-number\" package for the current valsadex file");
            // The intentions come apart from the console, so the list is polled; the test waits
            // for the project offer and then picks the file offer, which shows that both are
            // listed.
            ide.until("intentions", s -> s.contains("intention: Install the missing package into the project"));
            ide.run("intention Install the missing package for the Valsadex file");
            awaitInstall(ide, "2| console.log(isNumber(5));  true");
            // A file install goes under the user home's core folder and leaves the project without
            // node_modules.
            assertTrue(Files.isDirectory(home.resolve(".valsadex/core/node_modules/is-number")));
            assertFalse(Files.exists(project.resolve("node_modules")));
        }
    }

    @Test
    void consoleLinkInstallsTheMissingPackageIntoTheProject(@TempDir Path project, @TempDir Path home) throws Exception {
        try (Ide ide = new Ide(project, home)) {
            ide.write("a.js", MISSING);
            ide.run("open a.js", "action RunValsadexOnFileAutomatically");
            ide.await("[2]Install \"is-number\" package into the project");
            ide.run("link 2");
            awaitInstall(ide, "2| console.log(isNumber(5));  true");
            assertTrue(Files.isDirectory(project.resolve("node_modules/is-number")));
            assertFalse(Files.exists(home.resolve(".valsadex/core/node_modules")));
        }
    }

    @Test
    void addRequireAndAddImportInsertTheLineForAnUndefinedProjectPackage(@TempDir Path project, @TempDir Path home) throws Exception {
        try (Ide ide = new Ide(project, home)) {
            // A local package in the project's node_modules that neither script requires, so greet
            // is undefined in both.
            ide.write("node_modules/greet/index.js", "module.exports = (n) => 'hi ' + n;\n");
            ide.write("b.js", "const v = 1;\nconsole.log(greet(v));\n");
            ide.write("c.js", "const v = 2;\nconsole.log(greet(v));\n");
            ide.run("open b.js", "action RunValsadexOnFileAutomatically");
            ide.until("intentions", s -> s.contains("intention: Add \"const greet = require('greet');\""));
            ide.run("intention Add \"const greet = require('greet');\"");
            String shown = ide.await("3| console.log(greet(v));  hi 1");
            assertTrue(shown.contains("1| const greet = require('greet');\n"), shown);
            ide.run("open c.js", "action RunValsadexOnFileAutomatically");
            // The console title for c.js shows the session has moved to the new file before its
            // intentions are polled.
            ide.await("c.js (node");
            ide.until("intentions", s -> s.contains("intention: Add \"import greet from 'greet';\""));
            ide.run("intention Add \"import greet from 'greet';\"");
            shown = ide.await("3| console.log(greet(v));  hi 2");
            assertTrue(shown.contains("1| import greet from 'greet';\n"), shown);
        }
    }

    @Test
    void browserGlobalOffersThePluginWhoseInstallMakesDocumentWork(@TempDir Path project, @TempDir Path home) throws Exception {
        try (Ide ide = new Ide(project, home)) {
            ide.write("a.js", "document.title = 'T';\nconsole.log(document.title + '!');\n");
            ide.run("open a.js", "action RunValsadexOnFileAutomatically");
            ide.await("\"document\" looks like a browser global");
            ide.await("[1]Install and use valsadex browser plugin");
            ide.run("link 1");
            String shown = awaitInstall(ide, "2| console.log(document.title + '!');  T!");
            // The window lists the plug-in that the run now uses.
            assertTrue(shown.contains("plugins: jsdom"), shown);
            assertTrue(Files.isDirectory(home.resolve(".valsadex/core/node_modules/jsdom")));
        }
    }
}
