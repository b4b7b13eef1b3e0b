package com.valsadex.javascript.session;

import com.intellij.openapi.util.text.StringUtil;
import com.valsadex.javascript.RuntimeTypeTag;
import org.jetbrains.annotations.NotNull;

/**
 * One value of the value explorer tree as the core sends it; field names are the JSON keys.
 * props holds the properties that were sent, and a range node groups the items start..end of a
 * long array.
 */
@RuntimeTypeTag
public class ExpressionNode {

    private String name;
    private String value;
    private String type;
    private boolean hasProps;
    private ExpressionNode[] props;
    private boolean range;
    private int start;
    private int end;

    @NotNull
    public String getName() {
        return StringUtil.notNullize(name);
    }

    @NotNull
    public String getValue() {
        return StringUtil.notNullize(value);
    }

    @NotNull
    public String getType() {
        return StringUtil.notNullize(type);
    }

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
