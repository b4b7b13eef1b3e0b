/*
 * Holds a list of messages and returns it as an array; when the list was never set, the result is
 * an empty array, not null.
 */
package com.valsadex.javascript.session;

import com.valsadex.javascript.RuntimeTypeTag;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

@RuntimeTypeTag
public class ConsoleOutput {

    private ArrayList<Message> messages;

    @NotNull
    public Message[] getMessages() {
        if (messages == null)
            return new Message[0];
        else
            return messages.toArray(new Message[messages.size()]);
    }
}
