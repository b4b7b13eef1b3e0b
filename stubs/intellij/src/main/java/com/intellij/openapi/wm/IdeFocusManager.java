// Stand-in for the IDE's com.intellij.openapi.wm.IdeFocusManager: the project service that moves the
// keyboard focus.
package com.intellij.openapi.wm;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ActionCallback;
import org.jetbrains.annotations.NotNull;

import java.awt.Component;

public abstract class IdeFocusManager {
    public static IdeFocusManager getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, IdeFocusManager.class);
    }

    @NotNull
    public abstract ActionCallback requestFocus(@NotNull Component c, boolean forced);
}
