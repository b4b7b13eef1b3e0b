package com.valsadex.javascript.valueexplorer;

import com.valsadex.javascript.session.ExpressionNode;
import com.valsadex.javascript.session.Message;
import com.valsadex.javascript.tree.TreeNodeBase;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the value explorer: a logged value (a message with a value bag) or one of the props
 * beneath it. The id is the message's "file:line:column" followed by the names down to this node,
 * so it stays the same when a rerun rebuilds the tree.
 */
public class ValueNode implements TreeNodeBase {
    private final ValueTreeContext context;
    private final Message message;
    @Nullable
    private final ValueNode parent;
    private final ExpressionNode node;
    private final String id;

    public ValueNode(@NotNull ValueTreeContext context, @NotNull Message message) {
        this(context, message, null, message.getValue());
    }

    private ValueNode(@NotNull ValueTreeContext context, @NotNull Message message, @Nullable ValueNode parent, @NotNull ExpressionNode node) {
        this.context = context;
        this.message = message;
        this.parent = parent;
        this.node = node;
        // For a.js at 2:3 the id is a.js:2:3. Its prop items gets a.js:2:3/items, and item 0 gets
        // a.js:2:3/items/0.
        id = parent == null ? message.getFile() + ":" + message.getLocation() : parent.id + "/" + node.getName();
        // Every node registers, including the children that each getChildren call creates anew.
        context.valueNodeCreated(this);
    }

    @NotNull
    public String getId() {
        return id;
    }

    @NotNull
    public ValueTreeContext getContext() {
        return context;
    }

    @NotNull
    public Message getMessage() {
        return message;
    }

    @Nullable
    public ValueNode getParent() {
        return parent;
    }

    @NotNull
    public ExpressionNode getExpressionNode() {
        return node;
    }

    /**
     * A node for each prop that the core sent.
     */
    @Override
    public TreeNodeBase[] getChildren() {
        // Makes new ValueNodes on every call, so rows are matched across rebuilds by id, not by
        // identity.
        ExpressionNode[] props = node.getProps();
        ValueNode[] children = new ValueNode[props.length];
        for (int i = 0; i < props.length; i++) {
            children[i] = new ValueNode(context, message, this, props[i]);
        }
        return children;
    }

    /**
     * True when the value has props (a range node has items) but none were sent yet.
     */
    public boolean hasUnloadedProps() {
        // A range node counts even without hasProps, so an unsent range still gets a placeholder
        // and can be expanded.
        return (node.hasProps() || node.isRangeNode()) && node.getProps().length == 0;
    }

    /**
     * Asks for the props that were not sent; the next run's messages carry them. The query path is
     * the message's key followed by the prop names, array items by index; range nodes only group
     * items and are left out of it, their request carries the range instead.
     */
    public void onExpand() {
        if (!hasUnloadedProps()) {
            return;
        }
        RequestData requestData = new RequestData();
        // A root range node has no parent, so its request carries no range.
        if (node.isRangeNode() && parent != null) {
            requestData.setStartIndex(node.getStart());
            requestData.setEndIndex(node.getEnd());
            requestData.setRangeRequest(new RangeRequest(parent.node, node));
        }
        List<String> queryPath = new ArrayList<>();
        // Stops before the root, whose name is replaced by the key. The path root, items, a range,
        // then 5 gives [a.js:2:3, items, 5].
        for (ValueNode n = this; n.parent != null; n = n.parent) {
            if (!n.node.isRangeNode()) {
                queryPath.add(0, n.node.getName());
            }
        }
        queryPath.add(0, message.getFile() + ":" + message.getLocation());
        context.evaluateExpression(queryPath.toArray(new String[0]), requestData);
    }

    /**
     * Sent props expand by themselves while the context's budget allows.
     */
    public boolean isAutoExpand() {
        // The context is asked only for rows with sent props.
        return node.getProps().length > 0 && context.allowNodesAutoExpanding(id);
    }

    public boolean canCopyData() {
        return !node.isRangeNode();
    }

    public boolean canCopyPath() {
        return !node.isRangeNode();
    }

    /**
     * Only a logged value's own row has a line to go to.
     */
    public boolean canGoToSource() {
        // A line of 0 or below counts as no line.
        return parent == null && message.getLine() > 0;
    }

    @Override
    public String toString() {
        // An empty value shows the name alone, with no trailing colon.
        return node.getValue().isEmpty() ? node.getName() : node.getName() + ": " + node.getValue();
    }
}
