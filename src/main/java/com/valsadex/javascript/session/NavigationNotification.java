/*
 * Carries a file and a "line:column" text to navigate to; a null file reads as empty and a null
 * position as 0.
 */
package com.valsadex.javascript.session;

import com.intellij.openapi.util.text.StringUtil;
import com.valsadex.javascript.RuntimeTypeTag;

@RuntimeTypeTag
public class NavigationNotification {

    private String file;
    private String loc;

    public String getFile() {
        return StringUtil.notNullize(file);
    }

    public int getLine() {
        if (loc == null) return 0;
        // There is no part-count check here, so "12" alone still gives 12.
        return Integer.parseInt(loc.split(":")[0]);
    }

    public int getColumn() {
        if (loc == null) return 0;
        String[] locStrings = loc.split(":");
        if (locStrings.length != 2) return 0;
        return Integer.parseInt(locStrings[1]);
    }

}
