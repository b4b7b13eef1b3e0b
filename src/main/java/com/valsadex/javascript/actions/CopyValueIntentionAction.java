/*
 * Intention variant of ShowValueIntentionAction that overrides only its menu text and returns
 * "copy" from getMode.
 */
package com.valsadex.javascript.actions;

import com.valsadex.javascript.RuntimeTypeMarker;

@RuntimeTypeMarker
public class CopyValueIntentionAction extends ShowValueIntentionAction {

    @Override
    public String getText() {
        return "Copy value";
    }

    @Override
    public String getMode() {
        return "copy";
    }
}
