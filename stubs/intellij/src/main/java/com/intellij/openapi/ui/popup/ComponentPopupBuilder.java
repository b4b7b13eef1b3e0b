// Stand-in for the IDE's com.intellij.openapi.ui.popup.ComponentPopupBuilder: builds a popup around a
// component (JBPopupFactory.createComponentPopupBuilder).
package com.intellij.openapi.ui.popup;

import org.jetbrains.annotations.NotNull;

public interface ComponentPopupBuilder {
    @NotNull
    ComponentPopupBuilder setTitle(String title);

    @NotNull
    ComponentPopupBuilder setResizable(boolean forceResizable);

    @NotNull
    ComponentPopupBuilder setMovable(boolean forceMovable);

    @NotNull
    ComponentPopupBuilder setRequestFocus(boolean requestFocus);

    @NotNull
    ComponentPopupBuilder setCancelOnClickOutside(boolean cancel);

    @NotNull
    ComponentPopupBuilder setCancelKeyEnabled(boolean enabled);

    @NotNull
    ComponentPopupBuilder setModalContext(boolean modal);

    @NotNull
    ComponentPopupBuilder setCancelButton(@NotNull IconButton cancelButton);

    @NotNull
    JBPopup createPopup();
}
