/*
 * Intention with the same availability test as InstallMissingPackage, but it calls
 * runWithPackageInstallLocal on the session instead.
 */
package com.valsadex.javascript.actions;

import com.valsadex.javascript.RuntimeTypeMarker;
import com.valsadex.javascript.session.ValsadexSession;

import org.jetbrains.annotations.NotNull;

@RuntimeTypeMarker
public class InstallMissingPackageLocally extends ValsadexIntentionAction {
    @Override
    public String getText() {
        return "Install the missing package into the project";
    }

    @Override
    protected boolean canApply(@NotNull Dependencies dependencies, @NotNull ValsadexSession session) {
        // The base canApply is skipped, so hasPackageToInstall alone decides availability.
        return session.hasPackageToInstall();
    }

    @Override
    protected void performAction(@NotNull Dependencies dependencies, @NotNull ValsadexSession session) {
        session.runWithPackageInstallLocal();
    }
}
