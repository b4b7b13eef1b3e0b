// Stand-in for the IDE's com.intellij.openapi.actionSystem.DefaultActionGroup: an action group
// holding the actions added to it, in order.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.List;

public class DefaultActionGroup extends ActionGroup {
    private final List<AnAction> actions = new ArrayList<>();

    public void add(AnAction action) {
        actions.add(action);
    }

    @Override
    public AnAction[] getChildren(AnActionEvent e) {
        return actions.toArray(new AnAction[0]);
    }
}
