/*
 * Keeps a Swing tree model in step with a RootElementProvider. Each rebuild clears the root's
 * children and asks the provider for a fresh root element. It then copies that element's
 * TreeNodeBase children recursively into DefaultMutableTreeNodes, sorting them when a comparator
 * is given. Finally it notifies the model and expands the rows whose ValueNodes ask for it. A
 * listener added in the constructor and removed in dispose passes row expansions to
 * ValueNode.onExpand, which requests props the core has not sent. NodeBuilder finds an element's
 * row after a rebuild.
 */
package com.valsadex.javascript.tree;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.valsadex.javascript.valueexplorer.ValueNode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Fills a JTree's DefaultTreeModel from a RootElementProvider; each tree node holds one element as
 * its user object. A value whose props were not sent yet gets a placeholder child without an
 * element, so that its row can be expanded, and expanding it asks for the props.
 */
public class ExpressionTreeBuilder implements Disposable {
    private final JTree tree;
    private final DefaultTreeModel model;
    private final RootElementProvider provider;
    @Nullable
    private final Comparator<? super TreeNodeBase> comparator;
    private final NodeBuilder nodeBuilder = new NodeBuilder();
    /**
     * Stays true from the clearing of the old rows through the model notification and automatic
     * expansion, and is reset before the after callback runs.
     */
    private boolean busy;

    private final TreeExpansionListener expansionListener = new TreeExpansionListener() {
        @Override
        public void treeExpanded(TreeExpansionEvent event) {
            // Placeholder rows have a null user object, so the instanceof check skips them.
            // Expanding a row whose props are loaded calls onExpand, which returns at once.
            Object element = ((DefaultMutableTreeNode) event.getPath().getLastPathComponent()).getUserObject();
            if (element instanceof ValueNode) {
                ((ValueNode) element).onExpand();
            }
        }

        @Override
        public void treeCollapsed(TreeExpansionEvent event) {
        }
    };

    public ExpressionTreeBuilder(@NotNull JTree tree, @NotNull DefaultTreeModel model, @NotNull RootElementProvider provider, @Nullable Comparator<? super TreeNodeBase> comparator) {
        this.tree = tree;
        this.model = model;
        this.provider = provider;
        this.comparator = comparator;
        // The listener stays on the tree until dispose removes it.
        tree.addTreeExpansionListener(expansionListener);
    }

    public void build() {
        updateNodes();
    }

    public void updateNodes() {
        applyToTree(getRootNode(), null);
    }

    /**
     * Automatic expansion of the nodes that allow it; a subclass turns it off by returning false.
     */
    protected boolean isExpandAllowed() {
        return true;
    }

    @NotNull
    public DefaultMutableTreeNode getRootNode() {
        return (DefaultMutableTreeNode) model.getRoot();
    }

    @NotNull
    public JTree getTree() {
        return tree;
    }

    public boolean isBusy() {
        return busy;
    }

    @NotNull
    public NodeBuilder getNodeBuilder() {
        return nodeBuilder;
    }

    /**
     * Puts the elements that the provider gives now under rootNode, refreshes the model and then
     * runs after, all on the UI thread.
     */
    public void applyToTree(@NotNull final DefaultMutableTreeNode rootNode, @Nullable final Runnable after) {
        Runnable apply = new Runnable() {
            @Override
            public void run() {
                busy = true;
                // ValueNode.getChildren builds new ValueNode objects on every call, so old tree
                // nodes are dropped and rebuilt rather than matched up.
                rootNode.removeAllChildren();
                Object root = provider.getRootElement();
                // A root element that is not a TreeNodeBase still becomes the root's user object,
                // but the root gets no children.
                rootNode.setUserObject(root);
                if (root instanceof TreeNodeBase) {
                    addChildren(rootNode, (TreeNodeBase) root);
                }
                // Tells the JTree the whole subtree under rootNode changed. Without it the view
                // keeps showing the removed rows.
                model.nodeStructureChanged(rootNode);
                if (isExpandAllowed()) {
                    expandAutomatically(rootNode);
                }
                busy = false;
                if (after != null) {
                    after.run();
                }
            }
        };
        // On the UI thread this rebuilds at once. Otherwise invokeLater queues it, so the caller
        // returns before the rows and after run.
        if (SwingUtilities.isEventDispatchThread()) {
            apply.run();
        } else {
            ApplicationManager.getApplication().invokeLater(apply);
        }
    }

    private void addChildren(@NotNull DefaultMutableTreeNode treeNode, @NotNull TreeNodeBase element) {
        TreeNodeBase[] children = element.getChildren();
        if (comparator != null) {
            // Sorts the returned array in place. ValueNode hands out a new array each call, so
            // this leaves no shared state changed.
            Arrays.sort(children, comparator);
        }
        for (TreeNodeBase child : children) {
            DefaultMutableTreeNode childNode = new DefaultMutableTreeNode(child);
            treeNode.add(childNode);
            addChildren(childNode, child);
        }
        // The placeholder comes after any real children. For example, a ValueNode whose value has
        // props but none were sent gets only the "loading..." child, which gives its row an expand
        // handle.
        if (element instanceof ValueNode && ((ValueNode) element).hasUnloadedProps()) {
            treeNode.add(new DefaultMutableTreeNode() {
                @Override
                public String toString() {
                    return "loading...";
                }
            });
        }
    }

    /**
     * Recurses only into rows it expanded, so the descendants of a row that stays collapsed are
     * never expanded here. Whether a row opens is decided by its ValueNode, which asks the context
     * by id.
     */
    private void expandAutomatically(@NotNull DefaultMutableTreeNode treeNode) {
        for (int i = 0; i < treeNode.getChildCount(); i++) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) treeNode.getChildAt(i);
            if (child.getUserObject() instanceof ValueNode && ((ValueNode) child.getUserObject()).isAutoExpand()) {
                // This expansion also fires the listener, but onExpand returns at once here
                // because isAutoExpand requires props that were already sent.
                tree.expandPath(new TreePath(child.getPath()));
                expandAutomatically(child);
            }
        }
    }

    @Override
    public void dispose() {
        tree.removeTreeExpansionListener(expansionListener);
    }

    public class NodeBuilder {
        /**
         * The tree node that shows element: the same instance when exact, else the node whose value
         * node has the same id, so that a rebuilt element finds its row.
         */
        @Nullable
        public DefaultMutableTreeNode findTreeNode(@NotNull Object element, boolean exact) {
            // The enumeration is breadth-first and includes the root, so the shallowest matching
            // row wins.
            Enumeration<?> nodes = getRootNode().breadthFirstEnumeration();
            while (nodes.hasMoreElements()) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
                Object userObject = node.getUserObject();
                // && binds tighter than ||, so this reads: the same instance, or, when exact is
                // false, two ValueNodes with equal ids. This lets an element from before a rebuild
                // find its new row.
                if (userObject == element || !exact && userObject instanceof ValueNode && element instanceof ValueNode
                    && ((ValueNode) userObject).getId().equals(((ValueNode) element).getId())) {
                    return node;
                }
            }
            // Null when no row shows the element, for example when the latest rebuild dropped it.
            return null;
        }
    }
}
