package com.valsadex.javascript.tree;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The value explorer's JTree over a DefaultTreeModel whose nodes hold the elements as user objects.
 */
public class ExpressionTree extends JTree {
    public ExpressionTree() {
        // The root starts with no user object. ExpressionTreeBuilder sets it on each rebuild.
        super(new DefaultTreeModel(new DefaultMutableTreeNode()));
    }

    public DefaultTreeModel getTreeModel() {
        // The cast holds only while the DefaultTreeModel installed by the constructor is in place.
        return (DefaultTreeModel) getModel();
    }

    /**
     * The element of the selected row, or null when nothing is selected.
     */
    public Object getSelectedNode() {
        TreePath path = getSelectionPath();
        // The loading placeholder has no user object, so selecting it also gives null.
        return path == null ? null : ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
    }
}
