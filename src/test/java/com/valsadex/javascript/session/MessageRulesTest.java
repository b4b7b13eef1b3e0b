package com.valsadex.javascript.session;

import com.google.gson.Gson;
import com.valsadex.javascript.CoverageState;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules that the core's messages are read by: line states and "line:column" parsing.
 */
class MessageRulesTest {
    private final Gson gson = new Gson();

    private <T> T parse(String json, Class<T> type) {
        // Gson's fromJson(String) reads leniently, so the unquoted keys and single quotes in these
        // tests parse.
        return gson.fromJson(json, type);
    }

    /** States 2 to 5 are covered through the session (SessionRulesTest); 0 and unknown states are not covered. */
    @Test
    void lineStatesMapToCoverage() {
        for (int state : new int[] {0, 1, 6}) {
            assertEquals(CoverageState.NOT_COVERED, parse("{num: 1, state: " + state + "}", LineData.class).getCoverageState(), "state " + state);
        }
    }

    @Test
    void locationsParseLineAndColumn() {
        Location location = parse("{file: 'a.js', loc: '12:7'}", Location.class);
        assertEquals(12, location.getLine());
        assertEquals(7, location.getColumn());
        assertEquals(0, parse("{loc: '5'}", Location.class).getLine());
        // No loc at all gives 0.
        assertEquals(0, parse("{}", Location.class).getColumn());

        NavigationNotification navigation = parse("{file: 'a.js', loc: '5'}", NavigationNotification.class);
        assertEquals(5, navigation.getLine());
        assertEquals(0, navigation.getColumn());
        assertEquals(3, parse("{loc: '4:3'}", NavigationNotification.class).getColumn());
    }
}
