/*
 * Builds a JavaScript accessor path for a value explorer row and copies it through the row's tree
 * context. It walks parent links from the row up to the logged value and adds one segment per
 * level.
 */
package com.valsadex.javascript.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.valsadex.javascript.valueexplorer.ValueNode;
import org.jetbrains.annotations.NotNull;

/**
 * Value explorer action: copies the node's property path, such as obj.items[2].name, from the
 * logged value's name down; range nodes only group items and add nothing.
 */
public class CopyExpressionPathAction extends AnAction {
    private final ValueNode node;

    public CopyExpressionPathAction(@NotNull ValueNode node) {
        super("Copy Path");
        this.node = node;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        StringBuilder path = new StringBuilder();
        // The walk goes from child to root, so each segment is inserted at index 0. For example,
        // root obj with children items, 2 and "first name" gives obj.items[2]["first name"].
        for (ValueNode n = node; n != null; n = n.getParent()) {
            String name = n.getExpressionNode().getName();
            // The root test comes before the range test, so the root's name always goes in bare,
            // even on a range node.
            if (n.getParent() == null) {
                path.insert(0, name);
            } else if (n.getExpressionNode().isRangeNode()) {
                continue;
            } else if (name.matches("\\d+")) {
                path.insert(0, "[" + name + "]");
            } else if (name.matches("[A-Za-z_$][\\w$]*")) {
                path.insert(0, "." + name);
            } else {
                // Names that are neither all digits nor identifiers are quoted, with backslashes
                // escaped before quotes so the added escapes aren't doubled.
                path.insert(0, "[\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"]");
            }
        }
        node.getContext().copyToClipboard(path.toString());
    }
}
