// Stand-in for the IDE's com.intellij.openapi.editor.actionSystem.EditorActionManager: the application service
// that holds the handlers of the editor actions by action id.
package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.components.ServiceManager;
import org.jetbrains.annotations.NotNull;

public abstract class EditorActionManager {
    public static EditorActionManager getInstance() {
        return ServiceManager.getService(EditorActionManager.class);
    }

    public abstract EditorActionHandler getActionHandler(@NotNull String actionId);

    // Returns the handler that was replaced.
    public abstract EditorActionHandler setActionHandler(@NotNull String actionId, @NotNull EditorActionHandler handler);
}
