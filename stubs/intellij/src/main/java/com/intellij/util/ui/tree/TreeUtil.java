// Stand-in for the IDE's com.intellij.util.ui.tree.TreeUtil: the tree path from the root down to
// a node.
package com.intellij.util.ui.tree;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class TreeUtil {
    public static TreePath getPathFromRoot(TreeNode node) {
        List<TreeNode> nodes = new ArrayList<>();
        for (TreeNode n = node; n != null; n = n.getParent()) {
            nodes.add(0, n);
        }
        return new TreePath(nodes.toArray());
    }
}
