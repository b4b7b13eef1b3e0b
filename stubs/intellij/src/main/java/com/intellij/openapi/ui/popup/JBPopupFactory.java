// Stand-in for the IDE's com.intellij.openapi.ui.popup.JBPopupFactory: the application service that makes
// popups.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.components.ServiceManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;

public abstract class JBPopupFactory {
    public static JBPopupFactory getInstance() {
        return ServiceManager.getService(JBPopupFactory.class);
    }

    @NotNull
    public abstract ComponentPopupBuilder createComponentPopupBuilder(@NotNull JComponent content, @Nullable JComponent preferableFocusComponent);
}
