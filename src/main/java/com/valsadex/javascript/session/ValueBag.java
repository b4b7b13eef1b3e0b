package com.valsadex.javascript.session;

import com.valsadex.javascript.RuntimeTypeTag;

/**
 * A message's logged value for the value explorer.
 */
@RuntimeTypeTag
public class ValueBag {

    private ExpressionNode value;

    /**
     * Returns null as is when no value was set, unlike the getters of Error and ExpressionNode.
     */
    public ExpressionNode getValue() {
        return value;
    }
}
