// Stand-in for the IDE's com.intellij.openapi.fileEditor.FileEditorManager: the project service that knows the
// open file editors and opens files.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class FileEditorManager {
    public static FileEditorManager getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, FileEditorManager.class);
    }

    @NotNull
    public abstract FileEditor[] getAllEditors(@NotNull VirtualFile file);

    @Nullable
    public abstract FileEditor getSelectedEditor(@NotNull VirtualFile file);

    // Opens (or selects) a text editor for the descriptor's file; OpenFileDescriptor.navigate moves its caret.
    @Nullable
    public abstract Editor openTextEditor(@NotNull OpenFileDescriptor descriptor, boolean focusEditor);
}
