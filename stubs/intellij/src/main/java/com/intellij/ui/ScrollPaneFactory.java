// Stand-in for the IDE's com.intellij.ui.ScrollPaneFactory: makes a plain Swing scroll pane.
package com.intellij.ui;

import javax.swing.JScrollPane;

public class ScrollPaneFactory {
    public static JScrollPane createScrollPane() {
        return new JScrollPane();
    }
}
