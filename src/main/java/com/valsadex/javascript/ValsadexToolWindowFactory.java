package com.valsadex.javascript;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;

import icons.ValsadexIcons;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the tool window content by handing the window to the project's ValsadexView service, which
 * fills it.
 */
public class ValsadexToolWindowFactory implements ToolWindowFactory {
  public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
    toolWindow.setIcon(ValsadexIcons.Main13x13);

    ValsadexView valsadexView = ServiceManager.getService(project, ValsadexView.class);

    valsadexView.initToolWindow(toolWindow);
  }
}
