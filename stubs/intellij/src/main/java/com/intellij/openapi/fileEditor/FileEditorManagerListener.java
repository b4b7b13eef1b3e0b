// Stand-in for the IDE's com.intellij.openapi.fileEditor.FileEditorManagerListener: the topic on which the IDE
// tells when the selected file editor changes. The stand-in IDE publishes nothing on it; the sale manager
// subscribes only until the sale's end in May 2023.
package com.intellij.openapi.fileEditor;

import com.intellij.util.messages.Topic;
import org.jetbrains.annotations.NotNull;

import java.util.EventListener;

public interface FileEditorManagerListener extends EventListener {
    Topic<FileEditorManagerListener> FILE_EDITOR_MANAGER = new Topic<>("file editor events", FileEditorManagerListener.class, Topic.BroadcastDirection.TO_PARENT);

    default void selectionChanged(@NotNull FileEditorManagerEvent event) {
    }
}
