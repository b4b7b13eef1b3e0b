// Stand-in for the IDE's com.intellij.openapi.editor.EditorLinePainter: an editor asks its line painters
// for the text to draw after each line.
package com.intellij.openapi.editor;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;

public abstract class EditorLinePainter {
    @Nullable
    public abstract Collection<LineExtensionInfo> getLineExtensions(@NotNull Project project, @NotNull VirtualFile file, int lineNumber);
}
