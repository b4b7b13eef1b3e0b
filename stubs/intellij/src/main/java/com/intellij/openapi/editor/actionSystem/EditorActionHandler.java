// Stand-in for the IDE's com.intellij.openapi.editor.actionSystem.EditorActionHandler: the handler of an
// editor action (such as Escape); execute runs doExecute and isEnabled asks isEnabledForCaret.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.Editor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class EditorActionHandler {
    protected abstract void doExecute(@NotNull Editor editor, @Nullable Caret caret, DataContext dataContext);

    protected boolean isEnabledForCaret(@NotNull Editor editor, @NotNull Caret caret, DataContext dataContext) {
        return true;
    }

    public final void execute(@NotNull Editor editor, @Nullable Caret contextCaret, DataContext dataContext) {
        doExecute(editor, contextCaret, dataContext);
    }

    // Without a caret, the editor's current caret is asked.
    public final boolean isEnabled(@NotNull Editor editor, @Nullable Caret caret, DataContext dataContext) {
        return isEnabledForCaret(editor, caret != null ? caret : editor.getCaretModel().getCurrentCaret(), dataContext);
    }
}
