/*
 * Intention offered when the session has a package to install; choosing it calls
 * runWithPackageInstall, where InstallMissingPackageLocally calls runWithPackageInstallLocal.
 */
package com.valsadex.javascript.actions;

import com.valsadex.javascript.RuntimeTypeMarker;
import com.valsadex.javascript.session.ValsadexSession;

import org.jetbrains.annotations.NotNull;

@RuntimeTypeMarker
public class InstallMissingPackage extends ValsadexIntentionAction {
    @Override
    public String getText() {
        return "Install the missing package for the Valsadex file";
    }

    @Override
    protected boolean canApply(@NotNull Dependencies dependencies, @NotNull ValsadexSession session) {
        // Skips the base canApply, so hasPackageToInstall alone decides.
        return session.hasPackageToInstall();
    }

    @Override
    protected void performAction(@NotNull Dependencies dependencies, @NotNull ValsadexSession session) {
        session.runWithPackageInstall();
    }
}
