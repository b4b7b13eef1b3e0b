// Stand-in for the IDE's com.intellij.openapi.wm.StatusBar: the status bar of a project's window.
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import org.jetbrains.annotations.NotNull;

public interface StatusBar {
    // Adds the widget (anchor such as "before Position") and installs it; it goes when parentDisposable is
    // disposed.
    void addWidget(@NotNull StatusBarWidget widget, @NotNull String anchor, @NotNull Disposable parentDisposable);

    void updateWidget(@NotNull String id);
}
