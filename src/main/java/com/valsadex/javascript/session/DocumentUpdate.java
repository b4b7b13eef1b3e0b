/*
 * Holds the per-line data of an update and returns it as an array; an unset list gives an empty
 * array, not null.
 */
package com.valsadex.javascript.session;

import com.valsadex.javascript.RuntimeTypeTag;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

@RuntimeTypeTag
public class DocumentUpdate {
    private ArrayList<LineData> lines;

    @NotNull
    public LineData[] getLines() {
        if (lines == null)
            return new LineData[0];
        else
            return lines.toArray(new LineData[lines.size()]);
    }
}
