// Stand-in for the IDE's com.intellij.openapi.ui.popup.IconButton: a popup's icon button (such as its close
// button); the stand-in IDE draws no icons and knows it by its tooltip.
package com.intellij.openapi.ui.popup;

import javax.swing.Icon;

public class IconButton {
    private final String tooltip;

    public IconButton(String tooltip, Icon regular, Icon hovered) {
        this.tooltip = tooltip;
    }

    public String getTooltip() {
        return tooltip;
    }
}
