/*
 * Holds a notification's type, text and id, each read as empty when null, and two optional flags.
 */
package com.valsadex.javascript.session;

import com.intellij.openapi.util.text.StringUtil;
import com.valsadex.javascript.RuntimeTypeTag;
import org.jetbrains.annotations.NotNull;

@RuntimeTypeTag
public class Notification {

    private String type;
    private String text;
    private Boolean suggestProEdition;
    private Boolean allowMuting;
    private String id;


    @NotNull
    public String getType() {
        return StringUtil.notNullize(type);
    }

    @NotNull
    public String getText() {
        return StringUtil.notNullize(text);
    }

    @NotNull
    public String getId() {
        return StringUtil.notNullize(id);
    }

    public boolean isSuggestProEdition() {
        // An absent (null) flag counts as false, so only an explicit true enables it; allowMuting
        // works the same way.
        return suggestProEdition != null && suggestProEdition;
    }

    public boolean isAllowMuting() {
        return allowMuting != null && allowMuting;
    }
}
