// Stand-in for the IDE's com.intellij.AppTopics: the application message-bus topic for document
// load and save events, which the stand-in IDE publishes to when it saves a document.
package com.intellij;

import com.intellij.openapi.fileEditor.FileDocumentManagerListener;
import com.intellij.util.messages.Topic;

public class AppTopics {
    public static final Topic<FileDocumentManagerListener> FILE_DOCUMENT_SYNC =
        new Topic<>("Document load, save and reload events", FileDocumentManagerListener.class);
}
