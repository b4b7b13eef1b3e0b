// Stand-in for the IDE's com.intellij.openapi.options.colors.ColorDescriptor: a colour entry of a
// colour settings page, its name and colour key, which the stand-in IDE lists.
package com.intellij.openapi.options.colors;

import com.intellij.openapi.editor.colors.ColorKey;

public class ColorDescriptor {
    /**
     * Only BACKGROUND here; the IDE's enum also has FOREGROUND kinds.
     */
    public enum Kind { BACKGROUND }

    private final String displayName;
    private final ColorKey key;

    /** The kind only steers the IDE's colour editor, so it is not kept. */
    public ColorDescriptor(String displayName, ColorKey key, Kind kind) {
        this.displayName = displayName;
        this.key = key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ColorKey getKey() {
        return key;
    }
}
