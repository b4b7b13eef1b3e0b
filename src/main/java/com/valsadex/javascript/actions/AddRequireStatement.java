/*
 * Intention that inserts a CommonJS require statement for the module the session reports as
 * missing.
 */
package com.valsadex.javascript.actions;

import com.intellij.openapi.util.text.StringUtil;
import com.valsadex.javascript.RuntimeTypeMarker;
import com.valsadex.javascript.session.ValsadexSession;

import org.jetbrains.annotations.NotNull;

@RuntimeTypeMarker
public class AddRequireStatement extends ValsadexIntentionAction {
    /**
     * Filled by canApply before getText reads it; a null or empty name falls back to "thing", and
     * module lodash yields Add "const lodash = require('lodash');".
     */
    private String moduleName;

    @NotNull
    @Override
    public String getText() {
        String module = StringUtil.isNotEmpty(moduleName) ? moduleName : "thing";
        return "Add \"const " + module + " = require('" + module + "');\"";
    }

    @Override
    protected boolean canApply(@NotNull Dependencies dependencies, @NotNull ValsadexSession session) {
        // Overwritten on every check, so getText shows the module from the most recent canApply.
        moduleName = session.getMissingModule();
        return session.hasMissingModule();
    }

    @Override
    protected void performAction(@NotNull Dependencies dependencies, @NotNull ValsadexSession session) {
        session.insertRequireStatement();
    }
}
