/*
 * Holds one run error as read from the core's JSON: a message, source locations, an assertion's
 * expected and actual text, and hints about a missing package, module or global. The getters turn
 * absent fields into empty strings or an empty array, so callers need no null checks. equals and
 * hashCode read the raw fields instead, so an absent field and an empty string count as different
 * even though their getters return the same value.
 */
package com.valsadex.javascript.session;

import com.intellij.openapi.util.text.StringUtil;
import com.valsadex.javascript.RuntimeTypeTag;
import org.jetbrains.annotations.NotNull;

import java.util.Arrays;

/**
 * One error of a run, an item of the stats' errors list; every field may be absent.
 */
@RuntimeTypeTag
public class Error {

    private String message;
    /**
     * Stays null when the JSON had no locations.
     */
    private Location[] locations;
    private String expected;
    private String actual;
    private String packageToInstall;
    private String missingModule;
    private String globalName;

    @NotNull
    public String getMessage() {
        return StringUtil.notNullize(message);
    }

    @NotNull
    public Location[] getLocations() {
        // Returns a new zero-length array on each call when absent, and otherwise the stored array
        // itself, so a caller that writes into it changes this error.
        return locations == null ? new Location[0] : locations;
    }

    @NotNull
    public String getExpected() {
        return StringUtil.notNullize(expected);
    }

    @NotNull
    public String getActual() {
        return StringUtil.notNullize(actual);
    }

    @NotNull
    public String getPackageToInstall() {
        return StringUtil.notNullize(packageToInstall);
    }

    @NotNull
    public String getMissingModule() {
        return StringUtil.notNullize(missingModule);
    }

    @NotNull
    public String getGlobalName() {
        return StringUtil.notNullize(globalName);
    }

    /**
     * Compares every field by value, so the panel reprints only when an error really differs.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Error error = (Error)o;

        if (message != null ? !message.equals(error.message) : error.message != null) return false;
        // Arrays.equals compares element by element with each Location's equals, and treats two
        // null arrays as equal.
        if (!Arrays.equals(locations, error.locations)) return false;
        if (expected != null ? !expected.equals(error.expected) : error.expected != null) return false;
        if (actual != null ? !actual.equals(error.actual) : error.actual != null) return false;
        if (packageToInstall != null ? !packageToInstall.equals(error.packageToInstall) : error.packageToInstall != null) return false;
        if (missingModule != null ? !missingModule.equals(error.missingModule) : error.missingModule != null) return false;
        return globalName != null ? globalName.equals(error.globalName) : error.globalName == null;

    }

    @Override
    public int hashCode() {
        int result = message != null ? message.hashCode() : 0;
        // Arrays.hashCode gives 0 for a null array. Together with the other null-to-0 terms, this
        // keeps hashCode consistent with equals over the same seven raw fields.
        result = 31 * result + Arrays.hashCode(locations);
        result = 31 * result + (expected != null ? expected.hashCode() : 0);
        result = 31 * result + (actual != null ? actual.hashCode() : 0);
        result = 31 * result + (packageToInstall != null ? packageToInstall.hashCode() : 0);
        result = 31 * result + (missingModule != null ? missingModule.hashCode() : 0);
        result = 31 * result + (globalName != null ? globalName.hashCode() : 0);
        return result;
    }
}
