// Stand-in for the IDE's com.intellij.openapi.wm.WindowManager: the application service that knows each
// project window's status bar.
package com.intellij.openapi.wm;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WindowManager {
    public static WindowManager getInstance() {
        return ServiceManager.getService(WindowManager.class);
    }

    @Nullable
    public abstract StatusBar getStatusBar(@NotNull Project project);
}
