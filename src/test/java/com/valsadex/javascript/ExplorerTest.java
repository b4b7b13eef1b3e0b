/*
 * Opens a script whose logged object nests deeper than the log sends, then drives the value
 * explorer's tree by row number: it expands rows, waits for props fetched on a later run, and
 * checks the Copy Path, Copy Data and Go to Source row actions.
 */
package com.valsadex.javascript;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class ExplorerTest {
    @Test
    void loggedObjectShowsAsTreeFetchesUnsentPropsAndRunsTheRowActions(@TempDir Path project, @TempDir Path home) throws Exception {
        try (Ide ide = new Ide(project, home)) {
            ide.write("a.js", "const obj = {a: 1, inner: {deep: {x: 5}}};\nconsole.log(obj);\n");
            ide.run("open a.js", "action RunValsadexOnFileAutomatically");
            // Row 0 is the logged value, and "+" marks it as expandable; deep shows only as
            // [Object] because its props were not sent.
            ide.await("0 + obj: { a: 1, inner: { deep: [Object] } }");
            ide.run("expand 0");
            String tree = ide.run("tree");
            // After row 0 is expanded, its props take rows 1 and 2, and inner's label already
            // gives deep's value.
            assertTrue(tree.contains("1     a: 1\n2   + inner: { deep: { x: 5 } }\n"), tree);
            // inner's props were not sent with the log: expanding it asks the core for them on the next run
            ide.run("expand 2");
            // Row 3 exists only once the fetched props arrive, so its text is awaited rather than
            // read.
            String shown = ide.await("3     + deep: { x: 5 }");
            assertTrue(shown.contains("2   - inner: { deep: { x: 5 } }\n3     + deep: { x: 5 }\n"), shown);
            ide.run("tree-action 3 Copy Path");
            ide.await("INFORMATION: Copied: obj.inner.deep");
            ide.run("tree-action 2 Copy Data");
            ide.await("INFORMATION: Copied: { \"deep\": \"{ x: 5 }\" }");
            ide.run("caret 1:5", "tree-action 0 Go to Source");
            ide.await("editor * a.js (caret 2:1)");
        }
    }
}
