/*
 * Reuses ShowValueAction unchanged, except that getMode returns "copy" in place of
 * ShowValueAction's own mode.
 */
package com.valsadex.javascript.actions;

import com.valsadex.javascript.RuntimeTypeMarker;

@RuntimeTypeMarker
public class CopyValueAction extends ShowValueAction {

    public CopyValueAction() {
    }

    @Override
    public String getMode() {
        return "copy";
    }
}
