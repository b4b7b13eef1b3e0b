// Stand-in for the IDE's com.intellij.util.ui.AsyncProcessIcon: the "busy" spinner, here a plain
// component without animation that the stand-in IDE recognizes by its type.
package com.intellij.util.ui;

import javax.swing.JComponent;

public class AsyncProcessIcon extends JComponent {
    public AsyncProcessIcon(String name) {
        setName(name);
    }

    /** Nothing animates, so there is nothing to stop. */
    public void dispose() {
    }
}
