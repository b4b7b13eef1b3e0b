// Stand-in for the IDE's com.intellij.ui.PopupHandler: there is no mouse here, so the context menu
// group is kept on the component as client property PopupHandler.class, where the stand-in IDE
// reads it to list (and run) the actions of the selected row.
package com.intellij.ui;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;

import javax.swing.JComponent;

public class PopupHandler {
    public static void installPopupHandler(JComponent component, ActionGroup group, String place, ActionManager actionManager) {
        component.putClientProperty(PopupHandler.class, group);
    }
}
