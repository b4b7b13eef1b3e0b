// Stand-in for the IDE's com.intellij.ide.browsers.BrowserLauncher: opens an address in a
// browser; the implementation is the application service that the stand-in IDE registers.
package com.intellij.ide.browsers;

import com.intellij.openapi.components.ServiceManager;

public abstract class BrowserLauncher {
    public static BrowserLauncher getInstance() {
        return ServiceManager.getService(BrowserLauncher.class);
    }

    public abstract void open(String url);
}
