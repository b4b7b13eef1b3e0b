/*
 * Holds a type, a name and a value string, and each getter turns null into an empty string.
 * Equality and hashing go through these getters, so a label with a null field equals one with an
 * empty field.
 */
package com.valsadex.javascript.session;

import com.intellij.openapi.util.text.StringUtil;
import com.valsadex.javascript.RuntimeTypeTag;
import org.jetbrains.annotations.NotNull;

@RuntimeTypeTag
public class ExpressionLabel {

    private String type;
    private String name;
    private String value;

    @NotNull
    public String getType() {
        return StringUtil.notNullize(type);
    }

    @NotNull
    public String getName() {
        return StringUtil.notNullize(name);
    }

    @NotNull
    public String getValue() {
        return StringUtil.notNullize(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ExpressionLabel that = (ExpressionLabel) o;

        if (!getType().equals(that.getType())) return false;
        if (!getName().equals(that.getName())) return false;
        return getValue().equals(that.getValue());
    }

    @Override
    public int hashCode() {
        // Combines the three hashes with multiplier 31 over the same getters that equals compares,
        // so equal labels always hash alike.
        int result = getType().hashCode();
        result = 31 * result + getName().hashCode();
        result = 31 * result + getValue().hashCode();
        return result;
    }
}
