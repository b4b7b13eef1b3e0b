/*
 * Extends a position with a message type, text, expected and actual strings, plus an optional
 * value bag. The string getters return empty text for null. getValue reads through the bag, so
 * callers check hasValueBag first. Equality and hash build on the position's and cover the four
 * strings but not the bag.
 */
package com.valsadex.javascript.session;

import com.intellij.openapi.util.text.StringUtil;
import com.valsadex.javascript.RuntimeTypeTag;
import org.jetbrains.annotations.NotNull;

@RuntimeTypeTag
public class Message extends Location {

    private String type;
    private String text;
    private String expected;
    private String actual;

    private ValueBag valueBag;

    @NotNull
    public String getType() {
        return StringUtil.notNullize(type);
    }

    @NotNull
    public String getText() {
        return StringUtil.notNullize(text);
    }

    @NotNull
    public String getActual() {
        return StringUtil.notNullize(actual);
    }

    @NotNull
    public String getExpected() {
        return StringUtil.notNullize(expected);
    }


    /**
     * True only when the bag exists and holds a non-null value.
     */
    public boolean hasValueBag() {
        return valueBag != null && valueBag.getValue() != null;
    }

    public ExpressionNode getValue() {
        // Precondition: hasValueBag() is true; with no bag this throws NullPointerException.
        return valueBag.getValue();
    }


    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check keeps a Message from equalling a plain Location with the same
        // position; super.equals then compares file, loc and context.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Message message = (Message)o;

        if (type != null ? !type.equals(message.type) : message.type != null) return false;
        if (text != null ? !text.equals(message.text) : message.text != null) return false;
        if (expected != null ? !expected.equals(message.expected) : message.expected != null) return false;
        return actual != null ? actual.equals(message.actual) : message.actual == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        result = 31 * result + (expected != null ? expected.hashCode() : 0);
        result = 31 * result + (actual != null ? actual.hashCode() : 0);
        return result;
    }
}
