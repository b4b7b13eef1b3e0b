/*
 * Pairs an array expression node with the node whose range is wanted; RequestData.setRangeRequest
 * reads both to build the JSON it sends.
 */
package com.valsadex.javascript.valueexplorer;

import com.valsadex.javascript.session.ExpressionNode;
import org.jetbrains.annotations.NotNull;

public class RangeRequest {
    private final ExpressionNode parentArrayNode;
    private final ExpressionNode requestedRangeNode;

    /**
     * Both nodes are stored as given, with no copy or check.
     */
    public RangeRequest(@NotNull ExpressionNode parentArrayNode, @NotNull ExpressionNode requestedRangeNode) {
        this.parentArrayNode = parentArrayNode;
        this.requestedRangeNode = requestedRangeNode;
    }

    public @NotNull ExpressionNode getParentArrayNode() {
        return parentArrayNode;
    }

    public @NotNull ExpressionNode getRequestedRangeNode() {
        return requestedRangeNode;
    }
}
