// Stand-in for the IDE's com.intellij.openapi.ui.popup.JBPopup: a popup window that tells its listeners when
// it is shown and closed.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.event.InputEvent;

public interface JBPopup extends Disposable {
    void showCenteredInCurrentWindow(@NotNull Project project);

    void addListener(@NotNull JBPopupListener listener);

    // Closes the popup as accepted.
    void closeOk(@Nullable InputEvent e);
}
