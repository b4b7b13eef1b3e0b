/*
 * Concrete run action that starts Valsadex in AUTOMATIC mode under its own menu text.
 */
package com.valsadex.javascript.actions;

import com.valsadex.javascript.RuntimeTypeMarker;
import com.valsadex.javascript.session.ValsadexSession;
import com.valsadex.javascript.session.ValsadexSession.RunMode;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

/**
 * Runs valsadex on a file with automatic mode.
 */
@RuntimeTypeMarker
public class RunValsadexOnFileAutomatically extends AbstractRunValsadexOnFile {

    /**
     * Uses the plugin's main icon and takes its context from each event.
     */
    public RunValsadexOnFileAutomatically() {
        super();
    }

    /**
     * Binds a session, whose dependencies are then used instead of the event's.
     */
    public RunValsadexOnFileAutomatically(@NotNull Icon icon, @NotNull ValsadexSession valsadexSession) {
        super(icon, valsadexSession);
    }

    @Override
    protected RunMode getRunMode() {
        // Read once by the base constructor into runMode.
        return RunMode.AUTOMATIC;
    }

    @Override
    protected String getActionText() {
        return "Start Valsadex (Run Automatically)";
    }

}
