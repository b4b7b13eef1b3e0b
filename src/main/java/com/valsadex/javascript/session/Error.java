package com.valsadex.javascript.session;

import com.intellij.openapi.util.text.StringUtil;
import com.valsadex.javascript.RuntimeTypeTag;
import org.jetbrains.annotations.NotNull;

import java.util.Arrays;
import java.util.Objects;

/**
 * One error of a run, an item of the stats' errors list; every field may be absent.
 */
@RuntimeTypeTag
public class Error {

    private String message;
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

        return Objects.equals(message, error.message) && Arrays.equals(locations, error.locations)
            && Objects.equals(expected, error.expected) && Objects.equals(actual, error.actual)
            && Objects.equals(packageToInstall, error.packageToInstall)
            && Objects.equals(missingModule, error.missingModule) && Objects.equals(globalName, error.globalName);
    }

    @Override
    public int hashCode() {
        return 31 * Objects.hash(message, expected, actual, packageToInstall, missingModule, globalName) + Arrays.hashCode(locations);
    }
}
