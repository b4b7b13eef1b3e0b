// Stand-in for the IDE's com.intellij.ui.content.impl.ContentImpl: a tab holding its component
// and name; disposing it disposes a Disposable component, as the IDE does.
package com.intellij.ui.content.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.content.Content;

import javax.swing.JComponent;

public class ContentImpl implements Content {
    private JComponent component;
    private final String displayName;

    public ContentImpl(JComponent component, String displayName) {
        this.component = component;
        this.displayName = displayName;
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public void setComponent(JComponent component) {
        this.component = component;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void dispose() {
        if (component instanceof Disposable) {
            Disposer.dispose((Disposable) component);
        }
        component = null;
    }
}
