// Stand-in for the IDE's com.intellij.ui.content.ContentFactory: makes tool window tabs; the
// SERVICE gives the stand-in ContentFactoryImpl.
package com.intellij.ui.content;

import com.intellij.ui.content.impl.ContentFactoryImpl;

import javax.swing.JComponent;

public interface ContentFactory {
    Content createContent(JComponent component, String displayName, boolean isLockable);

    final class SERVICE {
        private SERVICE() {
        }

        /**
         * A new factory on each call, not the IDE's one shared service.
         */
        public static ContentFactory getInstance() {
            return new ContentFactoryImpl();
        }
    }
}
