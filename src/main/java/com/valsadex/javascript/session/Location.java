/*
 * Holds a source position as three strings: a file, a "line:column" text and a context. No code
 * here assigns them. Getters turn null into empty strings and parse the position text on every
 * call. equals and hashCode use all three fields, with null matching null.
 */
package com.valsadex.javascript.session;

import com.intellij.openapi.util.text.StringUtil;
import com.valsadex.javascript.RuntimeTypeTag;
import org.jetbrains.annotations.NotNull;

@RuntimeTypeTag
public class Location {

    private String file;
    private String loc;
    private String context;

    /**
     * Expects exactly two colon-separated parts. "12:5" gives 12, but "12" or "12:" give 0, since
     * split drops the trailing empty part. A non-numeric part makes parseInt throw.
     */
    public int getLine() {
        if (loc == null) return 0;
        String[] locStrings = loc.split(":");
        if (locStrings.length != 2) return 0;
        return Integer.parseInt(locStrings[0]);
    }

    /**
     * Uses the same two-part check as getLine, so "12:5" gives 5.
     */
    public int getColumn() {
        if (loc == null) return 0;
        String[] locStrings = loc.split(":");
        if (locStrings.length != 2) return 0;
        return Integer.parseInt(locStrings[1]);
    }

    @NotNull
    public String getLocation() {
        return StringUtil.notNullize(loc);
    }

    @NotNull
    public String getFile() {
        return StringUtil.notNullize(file);
    }

    @NotNull
    public String getContext() {
        return StringUtil.notNullize(context);
    }


    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Location location = (Location)o;

        if (file != null ? !file.equals(location.file) : location.file != null) return false;
        if (loc != null ? !loc.equals(location.loc) : location.loc != null) return false;
        return context != null ? context.equals(location.context) : location.context == null;

    }

    @Override
    public int hashCode() {
        int result = file != null ? file.hashCode() : 0;
        result = 31 * result + (loc != null ? loc.hashCode() : 0);
        result = 31 * result + (context != null ? context.hashCode() : 0);
        return result;
    }
}
