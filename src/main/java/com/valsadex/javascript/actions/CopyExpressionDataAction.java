/*
 * Context-menu action for one value explorer row that hands the row's ExpressionNode to the row's
 * tree context to put on the clipboard.
 */
package com.valsadex.javascript.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.valsadex.javascript.valueexplorer.ValueNode;
import org.jetbrains.annotations.NotNull;

/**
 * Value explorer action: the core copies the node's value.
 */
public class CopyExpressionDataAction extends AnAction {
    /**
     * The row is fixed when the action is built, so each row needs its own action instance.
     */
    private final ValueNode node;

    public CopyExpressionDataAction(@NotNull ValueNode node) {
        super("Copy Data");
        this.node = node;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        node.getContext().copyToClipboard(node.getExpressionNode());
    }
}
