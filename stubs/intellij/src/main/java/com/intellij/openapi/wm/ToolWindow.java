// Stand-in for the IDE's com.intellij.openapi.wm.ToolWindow: a tool window with its contents; activate shows
// it and then runs the given Runnable.
package com.intellij.openapi.wm;

import com.intellij.ui.content.ContentManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;

public interface ToolWindow {
    @NotNull
    ContentManager getContentManager();

    void activate(@Nullable Runnable runnable, boolean autoFocusContents);

    void setIcon(@NotNull Icon icon);
}
