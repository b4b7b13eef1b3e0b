/*
 * Callback for the colorSettingsChanged event published on the color page's topic.
 */
package com.valsadex.javascript.settings;

public interface ColorSettingsListener {
    void colorSettingsChanged();
}
