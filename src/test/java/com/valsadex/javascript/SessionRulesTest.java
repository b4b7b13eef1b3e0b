package com.valsadex.javascript;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The session's rules, through the plug-in and a scripted core (src/test/resources/scripted-core.js) that
 * answers from a script and logs what the plug-in sent: when requests go out, how messages are read, and
 * how line updates become editor marks.
 */
class SessionRulesTest {
    /**
     * Found from the module folder; passed to the IDE in place of the stub core.
     */
    static final Path SCRIPTED_CORE = Ide.ROOT.resolve("src/test/resources/scripted-core.js");
    /**
     * The core's first messages on connect: live, then a config with node version 1, shown as
     * "node: 1" in the console title.
     */
    static final String LIVE = "{type: 'live'}, {type: 'configChanged', nodeVersion: '1'}";

    /** Starts the IDE with the scripted core, which plays the script (JSON with ' for "). */
    static Ide scripted(Path project, Path home, String script) throws IOException {
        // Parsing checks the script as JSON before the core reads it; because every ' becomes ",
        // script texts cannot hold an apostrophe.
        Files.writeString(project.resolve("script.json"), JsonParser.parseString(script.replace('\'', '"')).toString());
        return new Ide(project, home, SCRIPTED_CORE);
    }

    /** The scripted core's log: the type of each message it got, "sent:<type>" for each it sent, "connected". */
    static List<String> log(Path project) throws IOException {
        List<String> entries = new ArrayList<>();
        Path log = project.resolve("received.log");
        // No log file yet, because nothing has connected, gives an empty list.
        for (String line : Files.exists(log) ? Files.readAllLines(log) : List.<String>of()) {
            JsonObject o = JsonParser.parseString(line).getAsJsonObject();
            // A line with neither type nor sent is the connection record.
            entries.add(o.has("type") ? o.get("type").getAsString() : o.has("sent") ? "sent:" + o.get("sent").getAsString() : "connected");
        }
        return entries;
    }

    /** Waits until the log has the entry (count times) and returns the log. */
    static List<String> awaitLog(Path project, String entry, int count) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            // At least count entries, so later extra entries don't fail the wait.
            if (log(project).stream().filter(entry::equals).count() >= count) return log(project);
        }
        // fail throws; its generic return only satisfies the compiler.
        return fail("no " + count + " x " + entry + " in " + log(project));
    }

    @Test
    void requestsWaitForTheSocketAndForLive(@TempDir Path project, @TempDir Path home) throws Exception {
        // The core goes live 2 s after connecting, a window in which the typed edit is made.
        try (Ide ide = scripted(project, home, "{liveDelay: 2000, connect: [" + LIVE + "]}")) {
            ide.write("a.js", "const a = 1;\n");
            ide.run("open a.js", "action RunValsadexOnFileAutomatically");
            // the editor's fileOpenedInEditor is parked before the socket opens; an edit made while the
            // socket is open but the core not yet live waits too
            awaitLog(project, "connected", 1);
            ide.run("type // x");
            List<String> log = awaitLog(project, "fileOpenedInEditor", 2);
            // Nothing reaches the core before it has sent live and configChanged.
            assertEquals(List.of("connected", "sent:live", "sent:configChanged", "fileOpenedInEditor",
                    "fileChangedInEditor", "fileChangedInEditor", "fileOpenedInEditor"), log);
            // received.log has one line per log entry, so index 4 is the first
            // fileChangedInEditor; it already holds the typed text.
            String first = Files.readAllLines(project.resolve("received.log")).get(4);
            // The caret starts at 1:1, so "// x" is typed before the file's first line.
            assertEquals("// xconst a = 1;\n", JsonParser.parseString(first).getAsJsonObject().get("content").getAsString());
        }
    }

    @Test
    void statsWithoutDataOrWithAnErrorTextAndUpdatesForAnotherFile(@TempDir Path project, @TempDir Path home) throws Exception {
        String stats = "{type: 'stats', data: {time: '5', errors: [], messages: [{type: 'log', text: 'one', file: 'a.js', loc: '1:0'}]}}";
        // Each inner list is the core's answer to the n-th fileChangedInEditor.
        try (Ide ide = scripted(project, home, "{liveDelay: 500, connect: [" + LIVE + "], on: {fileChangedInEditor: ["
                + "[{type: 'documentUpdates', updates: {'a.js': {lines: [{num: 1, state: 2, log: 'one'}]}}}, " + stats + ", " + note("step1") + "],"
                + "[{type: 'stats'}, {type: 'documentUpdates', updates: {'b.js': {lines: [{num: 1, state: 4, err: 'other'}]}}}, " + note("step2") + "],"
                + "[{type: 'stats', data: 'Top level failure'}, " + note("step3") + "]]}}")) {
            ide.write("a.js", "console.log('one');\n");
            ide.run("open a.js", "action RunValsadexOnFileAutomatically");
            String shown = step(ide, "step1");
            assertTrue(shown.contains("+ 1| console.log('one');  one\n"), shown);
            assertTrue(shown.contains("one at [1]a.js:1:0"), shown);
            assertTrue(shown.contains("status: ✔ 5ms"), shown);

            ide.run("caret 2:1", "type x");
            shown = step(ide, "step2");
            // stats without data: the previous output stays, no time is shown
            assertTrue(shown.contains("one at [1]a.js:1:0"), shown);
            assertFalse(shown.contains("✔"), shown);
            // the other file's lines are not applied to this one
            assertFalse(shown.contains("X 1|"), shown);
            assertFalse(shown.contains("other"), shown);

            ide.run("type x");
            shown = step(ide, "step3");
            // a text as data is a top-level error that replaces the output
            assertTrue(shown.contains("console:\na.js (node: 1)\n\nTop level failure\n"), shown);
            assertFalse(shown.contains("one at"), shown);
            assertTrue(shown.contains("status: ✗"), shown);
        }
    }

    @Test
    void lineUpdatesReuseAddAndDisposeMarks(@TempDir Path project, @TempDir Path home) throws Exception {
        // Per the window: state 2 shows "+", 3 "~", 4 "X" and 5 "!"; an err or log text follows
        // the line.
        try (Ide ide = scripted(project, home, "{connect: [" + LIVE + "], on: {fileChangedInEditor: ["
                + "[" + lines("{num: 1, state: 2}, {num: 2, state: 2}, {num: 3, state: 4, err: 'bad'}") + ", " + note("step1") + "],"
                + "[" + lines("{num: 2, state: 3}, {num: 3, state: 2, log: 'fine'}, {num: 4, state: 5}") + ", " + note("step2") + "]]}}")) {
            ide.write("a.js", "one;\ntwo;\nthree;\nfour;\n");
            ide.run("open a.js", "action RunValsadexOnFileAutomatically");
            String shown = step(ide, "step1");
            assertTrue(shown.contains("+ 1| one;\n+ 2| two;\nX 3| three;  bad\n  4| four;\n"), shown);

            ide.run("caret 5:1", "type x");
            shown = step(ide, "step2");
            // line 1 is gone, 2 and 3 keep their marks with the new states and texts, 4 is new
            assertTrue(shown.contains("  1| one;\n~ 2| two;\n+ 3| three;  fine\n! 4| four;\n"), shown);
        }
    }

    @Test
    void marksThatAnUpdateDropsAreDisposedWhenTheSessionStopsBeforeTheSwingThreadGetsToThem(@TempDir Path project, @TempDir Path home) throws Exception {
        // the core drops line 1 and then stops 300 ms after the edit reached it, while a show of the long file
        // keeps the Swing thread busy
        String all = IntStream.rangeClosed(1, 1500).mapToObj(n -> "{num: " + n + ", state: 2}").collect(Collectors.joining(", "));
        try (Ide ide = scripted(project, home, "{connect: [" + LIVE + "], on: {fileChangedInEditor: ["
                + "[" + lines(all) + ", " + note("step1") + "],"
                + "[{wait: 300}, " + lines(all.substring(all.indexOf("{num: 2,"))) + ", {type: 'stopped'}]]}}")) {
            ide.write("a.js", "x;\n".repeat(1500));
            ide.run("open a.js", "action RunValsadexOnFileAutomatically");
            assertTrue(step(ide, "step1").contains("+ 1| x;\n+ 2| x;\n"));

            ide.run("type y");
            awaitLog(project, "fileChangedInEditor", 2);
            ide.run("show");
            // The tab going away shows the session has stopped.
            String shown = ide.until("show", s -> !s.contains("tab * a.js"));
            assertTrue(shown.contains("  1| yx;\n  2| x;\n"), shown);
        }
    }

    /**
     * Waits for the scripted core's notification with the text, then shows the window: a show that starts
     * after the notification also shows what the messages before it queued on the Swing thread.
     */
    static String step(Ide ide, String text) throws IOException {
        ide.await("INFORMATION: " + text);
        return ide.run("show");
    }

    /**
     * An info notification whose text is the step name; step() awaits "INFORMATION: " followed by
     * it.
     */
    static String note(String text) {
        return "{type: 'notification', notification: {type: 'info', text: '" + text + "', id: '" + text + "'}}";
    }

    private static String lines(String lines) {
        // Updates for a.js only, the file every test here opens.
        return "{type: 'documentUpdates', updates: {'a.js': {lines: [" + lines + "]}}}";
    }
}
