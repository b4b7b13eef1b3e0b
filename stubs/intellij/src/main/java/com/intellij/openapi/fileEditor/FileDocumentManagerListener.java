// Stand-in for the IDE's com.intellij.openapi.fileEditor.FileDocumentManagerListener: told on
// AppTopics.FILE_DOCUMENT_SYNC before a document is saved.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import org.jetbrains.annotations.NotNull;

import java.util.EventListener;

public interface FileDocumentManagerListener extends EventListener {
    default void beforeDocumentSaving(@NotNull Document document) {
    }
}
