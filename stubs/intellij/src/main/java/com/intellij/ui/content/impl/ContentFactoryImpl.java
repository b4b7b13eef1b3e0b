// Stand-in for the IDE's com.intellij.ui.content.impl.ContentFactoryImpl: makes ContentImpl tabs.
package com.intellij.ui.content.impl;

import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;

import javax.swing.JComponent;

public class ContentFactoryImpl implements ContentFactory {
    /** Tabs can't be locked in the stand-in IDE, so isLockable is not kept. */
    @Override
    public Content createContent(JComponent component, String displayName, boolean isLockable) {
        return new ContentImpl(component, displayName);
    }
}
