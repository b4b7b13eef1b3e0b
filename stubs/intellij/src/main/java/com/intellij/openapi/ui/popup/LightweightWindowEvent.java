// Stand-in for the IDE's com.intellij.openapi.ui.popup.LightweightWindowEvent: a popup was shown or closed
// (ok: closed as accepted rather than cancelled).
package com.intellij.openapi.ui.popup;

import org.jetbrains.annotations.NotNull;

public class LightweightWindowEvent {
    /**
     * Keeps neither argument, unlike the IDE's event, which gives both back.
     */
    public LightweightWindowEvent(@NotNull JBPopup popup, boolean ok) {
    }
}
