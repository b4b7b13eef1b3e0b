// Stand-in for the IDE's com.intellij.openapi.ui.popup.JBPopupListener: told before a popup is shown and
// after it is closed.
package com.intellij.openapi.ui.popup;

import org.jetbrains.annotations.NotNull;

public interface JBPopupListener {
    void beforeShown(@NotNull LightweightWindowEvent event);

    void onClosed(@NotNull LightweightWindowEvent event);
}
