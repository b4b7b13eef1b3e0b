/*
 * Concrete run action that starts Valsadex in ONCE mode under its own menu text.
 */
package com.valsadex.javascript.actions;

import com.valsadex.javascript.RuntimeTypeMarker;
import com.valsadex.javascript.session.ValsadexSession;
import com.valsadex.javascript.session.ValsadexSession.RunMode;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

/**
 * Runs valsadex on a file once.
 */
@RuntimeTypeMarker
public class RunValsadexOnFileOnce extends AbstractRunValsadexOnFile {

    /**
     * Uses the plugin's main icon and takes its context from each event.
     */
    public RunValsadexOnFileOnce() {
        super();
    }

    /**
     * Binds a session, whose dependencies replace the event's.
     */
    public RunValsadexOnFileOnce(@NotNull Icon icon, @NotNull ValsadexSession valsadexSession) {
        super(icon, valsadexSession);
    }

    @Override
    protected RunMode getRunMode() {
        // Read once by the base constructor into runMode.
        return RunMode.ONCE;
    }

    @Override
    protected String getActionText() {
        return "Start Valsadex (Run Once)";
    }
}
