/*
 * Action that moves the editor to the source line of the message a value explorer row came from,
 * by passing that line to the row's tree context.
 */
package com.valsadex.javascript.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.valsadex.javascript.valueexplorer.ValueNode;
import org.jetbrains.annotations.NotNull;

/**
 * Value explorer action: opens the line that logged the value.
 */
public class GoToExpressionSourceAction extends AnAction {
    private final ValueNode node;

    public GoToExpressionSourceAction(@NotNull ValueNode node) {
        super("Go to Source");
        this.node = node;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // Every ValueNode built under one logged value shares that value's Message, so this line
        // is the logging line.
        node.getContext().navigateToLine(node.getMessage().getLine());
    }
}
