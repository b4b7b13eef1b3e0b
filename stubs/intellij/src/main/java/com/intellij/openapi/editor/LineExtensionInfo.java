// Stand-in for the IDE's com.intellij.openapi.editor.LineExtensionInfo: one piece of text that a line painter
// draws after a line (the stand-in IDE prints the text; colour and effects are not drawn).
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.markup.EffectType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Color;

public class LineExtensionInfo {
    private final String text;

    public LineExtensionInfo(@NotNull String text, @Nullable Color color, @Nullable EffectType effectType, @Nullable Color effectColor, int fontType) {
        this.text = text;
    }

    @NotNull
    public String getText() {
        return text;
    }
}
