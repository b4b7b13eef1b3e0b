// Stand-in for the IDE's com.intellij.openapi.wm.CustomStatusBarWidget: a status-bar widget that is its own
// Swing component.
package com.intellij.openapi.wm;

import javax.swing.JComponent;

public interface CustomStatusBarWidget extends StatusBarWidget {
    JComponent getComponent();
}
