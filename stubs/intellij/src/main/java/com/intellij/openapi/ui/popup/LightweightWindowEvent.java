// Stand-in for the IDE's com.intellij.openapi.ui.popup.LightweightWindowEvent: a popup was shown or closed
// (ok: closed as accepted rather than cancelled).
package com.intellij.openapi.ui.popup;

import org.jetbrains.annotations.NotNull;

public class LightweightWindowEvent {
    private final JBPopup popup;
    private final boolean ok;

    public LightweightWindowEvent(@NotNull JBPopup popup, boolean ok) {
        this.popup = popup;
        this.ok = ok;
    }

    public JBPopup asPopup() {
        return popup;
    }

    public boolean isOk() {
        return ok;
    }
}
