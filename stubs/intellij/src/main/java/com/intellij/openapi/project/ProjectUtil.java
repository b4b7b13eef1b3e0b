// Stand-in for the IDE's com.intellij.openapi.project.ProjectUtil: guesses a project's folder (its base dir).
package com.intellij.openapi.project;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectUtil {
    @Nullable
    public static VirtualFile guessProjectDir(@NotNull Project project) {
        // Only the base dir is tried here, unlike the IDE.
        return project.getBaseDir();
    }
}
