// Stand-in for the IDE's com.intellij.ui.content.Content: a tab of a tool window, its component
// and name (the stand-in is ContentImpl).
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

public interface Content extends Disposable {
    JComponent getComponent();

    void setComponent(JComponent component);

    /** The tab's name, which the stand-in IDE prints. */
    String getDisplayName();
}
