// Stand-in for the IDE's com.intellij.openapi.editor.ex.EditorEx: an editor that can repaint a range of its
// document.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Editor;

public interface EditorEx extends Editor {
    void repaint(int startOffset, int endOffset);
}
