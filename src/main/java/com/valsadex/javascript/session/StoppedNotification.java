/*
 * Stop signal whose optional deactivate flag reads false when absent.
 */
package com.valsadex.javascript.session;

import com.valsadex.javascript.RuntimeTypeTag;

@RuntimeTypeTag
public class StoppedNotification {

    private Boolean deactivate;

    public boolean isDeactivate() {
        return deactivate != null && deactivate;
    }
}
