// Stand-in for the IDE's com.intellij.openapi.keymap.KeymapUtil: the stand-in IDE has no keymap,
// so no action has a keyboard shortcut and its text is empty.
package com.intellij.openapi.keymap;

public class KeymapUtil {
    public static String getFirstKeyboardShortcutText(String actionId) {
        return "";
    }
}
