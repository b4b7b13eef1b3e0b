// Stand-in for the IDE's com.intellij.openapi.ui.SimpleToolWindowPanel: a tool window panel with a toolbar
// (at the left when vertical, else at the top) and a content component in the centre.
package com.intellij.openapi.ui;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;

public class SimpleToolWindowPanel extends JPanel {
    private final boolean vertical;

    public SimpleToolWindowPanel(boolean vertical) {
        super(new BorderLayout());
        this.vertical = vertical;
    }

    public void setContent(JComponent content) {
        // Earlier content stays a child here; the IDE removes it.
        add(content, BorderLayout.CENTER);
    }

    public void setToolbar(JComponent toolbar) {
        add(toolbar, vertical ? BorderLayout.WEST : BorderLayout.NORTH);
    }
}
