/*
 * Collects a run's results: an error text, lists of errors and messages, a time string, and
 * no-data and continuous-output flags. Only same-package code sets the error and the flags.
 * Getters turn nulls into empty strings or arrays, and hasError combines both error sources.
 */
package com.valsadex.javascript.session;

import com.intellij.openapi.util.text.StringUtil;
import com.valsadex.javascript.RuntimeTypeTag;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

@RuntimeTypeTag
public class StatsNotification {

    private String myError;
    private ArrayList<com.valsadex.javascript.session.Error> errors;
    private ArrayList<Message> messages;
    private String time;
    private boolean myNoData = false;
    private boolean myIsContinuousOutput = false;

    void setError(@NotNull String error) {
        myError = error;
    }

    /**
     * Replaces myError as setError does, and also marks the output as continuous.
     */
    void appendError(@NotNull String error) {
        myError = error;
        myIsContinuousOutput = true;
    }

    void setNoData() {
        myNoData = true;
    }

    @NotNull
    public String getError() {
        return StringUtil.notNullize(myError);
    }

    @NotNull
    public String getTime() {
        return StringUtil.notNullize(time);
    }

    @NotNull
    public com.valsadex.javascript.session.Error[] getErrors() {
        if (errors == null) return new com.valsadex.javascript.session.Error[0];
        // Copies into a fresh array on each call, so changing the result does not change the list;
        // a null list gives an empty array.
        return errors.toArray(new com.valsadex.javascript.session.Error[errors.size()]);
    }

    @NotNull
    public Message[] getMessages() {
        if (messages == null) return new Message[0];
        return messages.toArray(new Message[messages.size()]);
    }

    public boolean hasData() {
        return !myNoData;
    }

    public boolean isContinuousOutput() {
        return myIsContinuousOutput;
    }

    public boolean hasError() {
        // True when the error text is non-empty or at least one Error is present; for example,
        // empty text with one Error gives true.
        return !getError().isEmpty() || getErrors().length > 0;
    }

    @Override
    public boolean equals(Object o) {
        // time and both flags are left out of equality and hash, so two results that differ only
        // there are equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StatsNotification that = (StatsNotification)o;

        if (myError != null ? !myError.equals(that.myError) : that.myError != null) return false;
        if (errors != null ? !errors.equals(that.errors) : that.errors != null) return false;
        return messages != null ? messages.equals(that.messages) : that.messages == null;

    }

    @Override
    public int hashCode() {
        int result = myError != null ? myError.hashCode() : 0;
        result = 31 * result + (errors != null ? errors.hashCode() : 0);
        result = 31 * result + (messages != null ? messages.hashCode() : 0);
        return result;
    }
}
