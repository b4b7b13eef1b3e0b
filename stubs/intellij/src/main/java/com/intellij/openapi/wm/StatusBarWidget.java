// Stand-in for the IDE's com.intellij.openapi.wm.StatusBarWidget: a widget that the status bar shows, known by
// its ID.
package com.intellij.openapi.wm;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface StatusBarWidget {
    enum PlatformType {
    }

    // How the status bar draws a widget that has no component of its own.
    interface WidgetPresentation {
    }

    @NotNull
    String ID();

    @Nullable
    WidgetPresentation getPresentation(@NotNull PlatformType type);

    void install(@NotNull StatusBar statusBar);
}
