/*
 * Holds per-session state for a value tree view: navigation into the session's file, deduplicated
 * expression evaluation, clipboard forwarding and a cap on automatic node expansion. updateTree
 * records the ids of expanded and selected nodes in the current tree and lets the builder rebuild
 * it. Afterwards it re-expands and reselects the nodes whose ValueNode was registered through
 * valueNodeCreated, matching them by id. A restore that runs empties that registry.
 */
package com.valsadex.javascript.valueexplorer;

import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.util.ui.tree.TreeUtil;
import com.valsadex.javascript.ValsadexController;
import com.valsadex.javascript.tree.ExpressionTreeBuilder;
import com.valsadex.javascript.session.ExpressionNode;
import com.valsadex.javascript.session.ValsadexSession;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ValueTreeContext {
    private final ValsadexSession session;

    /**
     * ValueNodes by id, filled by valueNodeCreated and read when expansion and selection are
     * restored.
     */
    private final Map<String, ValueNode> valueNodes;
    /**
     * Every request sent through evaluateExpression; nothing in this class removes entries.
     */
    private final Set<ExpressionEvaluationRequest> evaluationRequests;

    /**
     * Ids granted automatic expansion since the last updateTree.
     */
    private final Set<String> expandableNodeIds;

    public ValueTreeContext(@NotNull ValsadexSession valsadexSession) {
        this.valueNodes = new HashMap<>();
        this.evaluationRequests = new HashSet<>();
        this.expandableNodeIds = new HashSet<>();
        session = valsadexSession;
    }

    /**
     * The caller's line is 1-based, while OpenFileDescriptor counts from 0, hence line - 1; a
     * failed navigation is logged, not thrown.
     */
    public void navigateToLine(int line) {
        Project project = session.getProject();
        OpenFileDescriptor descriptor = new OpenFileDescriptor(project, session.getFile(), line - 1, 0);
        try {
            descriptor.navigate(true);
        } catch (Exception err) {
            ValsadexController.LOG.warn(err);
        }
    }

    public void evaluateExpression(@NotNull String[] expressionQueryPath, @NotNull RequestData requestData) {
        ExpressionEvaluationRequest evaluationRequest = new ExpressionEvaluationRequest(expressionQueryPath, requestData);
        // Set.add returns false for a request equal to one already sent, so the same path with
        // equal RequestData is queued and run only once.
        if (evaluationRequests.add(evaluationRequest)) {
            session.addExpressionToEvaluate(expressionQueryPath, requestData);
            session.sendRun();
        }
    }

    public void copyToClipboard(@NotNull String data) {
        session.copyToClipboard(data);
    }

    public void copyToClipboard(@NotNull ExpressionNode node) {
        session.copyToClipboard(node);
    }

    public void valueNodeCreated(@NotNull ValueNode valueNode) {
        valueNodes.put(valueNode.getId(), valueNode);
    }

    public void updateTree(@NotNull ExpressionTreeBuilder treeBuilder) {
        expandableNodeIds.clear(); // To restart auto-expanding from scratch, to keep behaviour consistent

        final List<String> expandIds = new ArrayList<>();
        final List<String> selectIds = new ArrayList<>();

        DefaultMutableTreeNode rootNode = treeBuilder.getRootNode();
        // With no root there is nothing to record or restore, and valueNodes keeps its entries.
        if (rootNode == null) {
            return;
        }

        final JTree tree = treeBuilder.getTree();
        storeNodeIds(tree, rootNode, expandIds, selectIds);

        // Restore expansion and selection once the rebuilt tree has been applied
        treeBuilder.applyToTree(rootNode, new Runnable() {
            @Override
            public void run() {
                // The restore is skipped while the builder is busy or when no ValueNode is
                // registered; valueNodes then keeps its entries.
                if (treeBuilder.isBusy() || valueNodes.isEmpty()) {
                    return;
                }

                for (final String expandId : expandIds) {
                    final ValueNode node = valueNodes.get(expandId);
                    if (node == null) {
                        continue;
                    }

                    final DefaultMutableTreeNode treeNode = treeBuilder.getNodeBuilder().findTreeNode(node, false);
                    if (treeNode != null) {
                        tree.expandPath(TreeUtil.getPathFromRoot(treeNode));
                    }
                }

                // Cleared first, so only the recorded nodes end up selected.
                tree.clearSelection();
                for (final String selectId : selectIds) {
                    final ValueNode node = valueNodes.get(selectId);
                    if (node == null) {
                        continue;
                    }

                    final DefaultMutableTreeNode treeNode = treeBuilder.getNodeBuilder().findTreeNode(node, false);
                    if (treeNode != null) {
                        TreePath path = new TreePath(treeNode.getPath());
                        tree.addSelectionPath(path);
                    }
                }

                // Later restores see only nodes registered after this point.
                valueNodes.clear();
            }
        });
    }

    /**
     * Depth-first walk that records every selected child, and records and descends into each child
     * that is expanded or has no children. Selections below a collapsed node are not recorded. The
     * loop stops at the first child without a user object and skips its later siblings.
     */
    private static void storeNodeIds(@NotNull JTree tree, @NotNull DefaultMutableTreeNode root, @NotNull List<String> nodeIdsToExpand, @NotNull List<String> nodeIdsToSelect) {
        for (TreeNode treeNode : listChildren(root)) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) treeNode;
            TreePath path = new TreePath(node.getPath());

            final ValueNode userObject = (ValueNode) node.getUserObject();
            if (userObject == null) {
                break;
            }

            if (tree.isPathSelected(path)) {
                nodeIdsToSelect.add(userObject.getId());
            }

            if (tree.isExpanded(path) || node.getChildCount() == 0) {
                nodeIdsToExpand.add(userObject.getId());
                storeNodeIds(tree, node, nodeIdsToExpand, nodeIdsToSelect);
            }
        }
    }

    @NotNull
    private static List<TreeNode> listChildren(@NotNull TreeNode node) {
        // Copies the children into a list, so the walk runs over a snapshot.
        int childCount = node.getChildCount();
        List<TreeNode> children = new ArrayList<>(childCount);

        for (int i = 0; i < childCount; ++i) {
            children.add(node.getChildAt(i));
        }

        return children;
    }

    public boolean allowNodesAutoExpanding(@NotNull String nodeId) {
        // Accepts distinct ids until the set holds more than 30. At size 30 one more id is added
        // and accepted, giving 31, and every later call returns false, even for an id already
        // accepted, until updateTree clears the set.
        if (expandableNodeIds.size() > 30) {
            return false;
        }

        expandableNodeIds.add(nodeId);
        return true;
    }

    /**
     * Key for evaluationRequests: the path array is compared with Arrays.equals and hashed with
     * Arrays.hashCode by content, because arrays otherwise compare by identity.
     */
    private class ExpressionEvaluationRequest {
        private final String[] expressionQueryPath;
        private final RequestData requestData;

        public ExpressionEvaluationRequest(@NotNull String[] expressionQueryPath, @NotNull RequestData requestData) {
            this.expressionQueryPath = expressionQueryPath;
            this.requestData = requestData;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ExpressionEvaluationRequest that = (ExpressionEvaluationRequest) o;

            if (!Arrays.equals(expressionQueryPath, that.expressionQueryPath)) return false;
            return requestData.equals(that.requestData);
        }

        @Override
        public int hashCode() {
            int result = Arrays.hashCode(expressionQueryPath);
            result = 31 * result + requestData.hashCode();
            return result;
        }
    }
}
