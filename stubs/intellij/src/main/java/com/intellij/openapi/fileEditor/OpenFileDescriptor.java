// Stand-in for the IDE's com.intellij.openapi.fileEditor.OpenFileDescriptor: a place in a file (0-based line
// and column); navigate opens the file in an editor and puts the caret there.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class OpenFileDescriptor {
    private final Project project;
    private final VirtualFile file;
    private final int line;
    private final int column;

    public OpenFileDescriptor(@NotNull Project project, @NotNull VirtualFile file, int line, int column) {
        this.project = project;
        this.file = file;
        this.line = line;
        this.column = column;
    }

    public void navigate(boolean requestFocus) {
        Editor editor = FileEditorManager.getInstance(project).openTextEditor(this, requestFocus);
        // The caret moves here but, unlike the IDE, nothing scrolls to it.
        if (editor != null)
            editor.getCaretModel().moveToLogicalPosition(new LogicalPosition(line, column));
    }

    @NotNull
    public VirtualFile getFile() {
        return file;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }
}
