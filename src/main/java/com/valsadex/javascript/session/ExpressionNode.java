package com.valsadex.javascript.session;

import com.valsadex.javascript.RuntimeTypeTag;
import org.jetbrains.annotations.NotNull;

/**
 * One value of the value explorer tree as the core sends it: a labelled value with its props;
 * field names are the JSON keys.
 * props holds the properties that were sent, and a range node groups the items start..end of a
 * long array.
 */
@RuntimeTypeTag
public class ExpressionNode extends ExpressionLabel {

    /**
     * Can be true while props is empty, which ValueNode treats as unloaded.
     */
    private boolean hasProps;
    private ExpressionNode[] props;
    private boolean range;
    /**
     * start and end matter only for a range node, whose request carries them as indexes.
     */
    private int start;
    private int end;

    /**
     * True when the value has properties, whether or not they were sent.
     */
    public boolean hasProps() {
        return hasProps;
    }

    /**
     * The properties that were sent, or an empty array when none were.
     */
    @NotNull
    public ExpressionNode[] getProps() {
        return props == null ? new ExpressionNode[0] : props;
    }

    public boolean isRangeNode() {
        return range;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }
}
