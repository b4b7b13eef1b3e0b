package com.valsadex.javascript.session;

import com.google.gson.Gson;
import com.valsadex.javascript.CoverageState;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules that the core's messages are read by: line states, "line:column" parsing and the
 * config change defaults.
 */
class MessageRulesTest {
    private final Gson gson = new Gson();

    private <T> T parse(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    @Test
    void lineStatesMapToCoverage() {
        CoverageState[] expected = {CoverageState.NOT_COVERED, CoverageState.NOT_COVERED, CoverageState.FULL_COVERAGE,
                CoverageState.PARTIAL_COVERAGE, CoverageState.ERROR_SOURCE, CoverageState.ERROR_PATH, CoverageState.NOT_COVERED};
        for (int state = 0; state < expected.length; state++) {
            assertEquals(expected[state], parse("{num: 1, state: " + state + "}", LineData.class).getCoverageState(), "state " + state);
        }
    }

    @Test
    void locationsParseLineAndColumn() {
        Location location = parse("{file: 'a.js', loc: '12:7'}", Location.class);
        assertEquals(12, location.getLine());
        assertEquals(7, location.getColumn());
        assertEquals(0, parse("{loc: '5'}", Location.class).getLine());
        assertEquals(0, parse("{}", Location.class).getColumn());
        assertThrows(NumberFormatException.class, () -> parse("{loc: 'a:1'}", Location.class).getLine());

        NavigationNotification navigation = parse("{file: 'a.js', loc: '5'}", NavigationNotification.class);
        assertEquals(5, navigation.getLine());
        assertEquals(0, navigation.getColumn());
        assertEquals(3, parse("{loc: '4:3'}", NavigationNotification.class).getColumn());
    }

    @Test
    void configChangeDefaultsAndSelectionRules() {
        ConfigChange empty = parse("{}", ConfigChange.class);
        assertTrue(empty.isEnabled());
        assertFalse(empty.isAutoLogEnabled());
        assertFalse(empty.isPro());
        assertTrue(empty.isShowValueOnSelection());
        assertFalse(empty.isShowValueOnSelectionEnabled());
        assertEquals("", empty.getPlugins());

        ConfigChange off = parse("{showValueOnSelection: 'false', autoLog: 'true', enabled: false}", ConfigChange.class);
        assertFalse(off.isShowValueOnSelection());
        assertTrue(off.isAutoLogEnabled());
        assertFalse(off.isEnabled());
        ConfigChange other = parse("{showValueOnSelection: 'yes'}", ConfigChange.class);
        assertTrue(other.isShowValueOnSelection());
        assertFalse(other.isShowValueOnSelectionEnabled());
        assertTrue(parse("{showValueOnSelection: 'true'}", ConfigChange.class).isShowValueOnSelectionEnabled());

        assertEquals("a, b, b", parse("{plugins: ['b'], builtInPlugins: ['b', 'a']}", ConfigChange.class).getPlugins());
    }
}
