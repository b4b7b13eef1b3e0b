/*
 * Carries one line's number, a numeric state code, log and error text, and optional metadata. The
 * string getters turn null into empty strings, and the code is mapped to a CoverageState.
 */
package com.valsadex.javascript.session;

import com.intellij.openapi.util.text.StringUtil;
import com.valsadex.javascript.CoverageState;
import com.valsadex.javascript.RuntimeTypeTag;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@RuntimeTypeTag
public class LineData {
    private int num;
    private int state;
    private String log;
    private String err;
    private LineMetadata meta;

    public int getLineNumber() {
        return num;
    }

    @NotNull
    public CoverageState getCoverageState() {
        // Codes 1 to 5 map to the five states in order, so 3 gives PARTIAL_COVERAGE and 4 gives
        // ERROR_SOURCE. Zero, negative or unknown codes fall back to NOT_COVERED, the same as 1.
        switch (state) {
            case 1:
                return CoverageState.NOT_COVERED;
            case 2:
                return CoverageState.FULL_COVERAGE;
            case 3:
                return CoverageState.PARTIAL_COVERAGE;
            case 4:
                return CoverageState.ERROR_SOURCE;
            case 5:
                return CoverageState.ERROR_PATH;
            default:
                return CoverageState.NOT_COVERED;
        }
    }

    @NotNull
    public String getLog() {
        return StringUtil.notNullize(log);
    }

    @NotNull
    public String getError() {
        return StringUtil.notNullize(err);
    }

    /**
     * Unlike the string getters, this can return null, so callers must check it.
     */
    @Nullable
    public LineMetadata getMetadata() {
        return meta;
    }

}
