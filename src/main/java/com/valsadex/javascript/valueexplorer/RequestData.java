/*
 * Carries the parameters of one value request: optional start and end indices, and a JSON copy of
 * an expression node tree cut down to the path that leads to a requested range. setRangeRequest
 * builds that JSON from a RangeRequest. equals and hashCode compare all three fields by value, so
 * identical requests can be recognised, as ValueTreeContext does with a HashSet.
 */
package com.valsadex.javascript.valueexplorer;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valsadex.javascript.session.ExpressionNode;
import org.jetbrains.annotations.NotNull;

public class RequestData {
    /**
     * Boxed so that an index never set stays null; equals and hashCode treat null as its own
     * value.
     */
    private Integer startIndex;
    private Integer endIndex;
    private JsonObject serializedRange;

    public RequestData() {
    }

    public Integer getStartIndex() {
        return startIndex;
    }

    public Integer getEndIndex() {
        return endIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    /**
     * Replaces any earlier serialized range, with the parent array node as the root.
     */
    public void setRangeRequest(@NotNull RangeRequest rangeRequest) {
        serializedRange = serializeExpressionNodeForRangeRequest(rangeRequest.getParentArrayNode(), rangeRequest.getRequestedRangeNode(), true);
    }

    public JsonObject getSerializedRange() {
        return serializedRange;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RequestData that = (RequestData) o;

        if (startIndex != null ? !startIndex.equals(that.startIndex) : that.startIndex != null) return false;
        if (endIndex != null ? !endIndex.equals(that.endIndex) : that.endIndex != null) return false;
        // Gson compares JsonObject members structurally, so two separately built trees with the
        // same content are equal.
        return serializedRange != null ? serializedRange.equals(that.serializedRange) : that.serializedRange == null;
    }

    @Override
    public int hashCode() {
        int result = startIndex != null ? startIndex.hashCode() : 0;
        result = 31 * result + (endIndex != null ? endIndex.hashCode() : 0);
        result = 31 * result + (serializedRange != null ? serializedRange.hashCode() : 0);
        return result;
    }

    /**
     * Skips every field named props during Gson serialization, so props come back only as the
     * arrays rebuilt here for the root and for the children chosen below.
     */
    @NotNull
    private JsonObject serializeExpressionNodeForRangeRequest(@NotNull ExpressionNode expressionNode, @NotNull ExpressionNode requestedRangeNode, boolean forRoot) {
        // We serialize only necessary nodes to extract the range value
        Gson gsonSerializer = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                return f.getName().equals("props"); // props are rebuilt to contain only required nodes in the path to the requested range node
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        }).create();

        JsonObject result = gsonSerializer.toJsonTree(expressionNode).getAsJsonObject();
        if (forRoot) {
            JsonArray props = new JsonArray();
            for (ExpressionNode currentNode : expressionNode.getProps()) {
                // A child that is the requested node by identity and has no props, or whose first
                // prop is not a range node, stays flat with props set to true; for example, a
                // child whose first prop is a range node recurses and gets its own rebuilt props.
                boolean hasChild = !(currentNode.getProps().length == 0 && currentNode == requestedRangeNode)
                        && !(currentNode.getProps().length > 0 && !currentNode.getProps()[0].isRangeNode());
                JsonObject currentResult = serializeExpressionNodeForRangeRequest(currentNode, requestedRangeNode, hasChild);

                if (!hasChild) {
                    currentResult.addProperty("props", true);
                }

                props.add(currentResult);
            }

            result.add("props", props);
        }

        return result;
    }
}
