package com.valsadex.javascript;

import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;

/**
 * Disposes the popup when it closes so its resources are freed.
 */
class PopupDisposer extends ValsadexController.JBPopupListenerAdapter {
  private final JBPopup popup;
  private final ValsadexController controller;

  PopupDisposer(ValsadexController controller, JBPopup popup) {
    // Qualified super call needed because the parent listener is an inner class of
    // ValsadexController.
    controller.super();
    this.popup = popup;
    this.controller = controller;
  }

  @Override
  public void onClosed(LightweightWindowEvent event) {
    // Runs once the popup has closed, by whatever route, so the popup is never disposed while
    // still on screen.
    popup.dispose();
  }
}
