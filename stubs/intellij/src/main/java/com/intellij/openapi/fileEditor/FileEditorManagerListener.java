// Stand-in for the IDE's com.intellij.openapi.fileEditor.FileEditorManagerListener: told on
// FILE_EDITOR_MANAGER when the selected file editor changes.
package com.intellij.openapi.fileEditor;

import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;

import java.util.EventListener;

public interface FileEditorManagerListener extends EventListener {
    Topic<FileEditorManagerListener> FILE_EDITOR_MANAGER = new Topic<>("file editor events", FileEditorManagerListener.class, Topic.BroadcastDirection.TO_PARENT);

    default void selectionChanged(@NotNull FileEditorManagerEvent event) {
    }
}
