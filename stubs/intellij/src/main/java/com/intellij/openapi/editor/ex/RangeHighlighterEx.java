// Stand-in for the IDE's com.intellij.openapi.editor.ex.RangeHighlighterEx: the highlighters that
// MarkupModelEx hands out.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.markup.RangeHighlighter;

public interface RangeHighlighterEx extends RangeHighlighter {
}
