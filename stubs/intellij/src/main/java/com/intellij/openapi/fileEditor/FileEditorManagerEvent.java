// Stand-in for the IDE's com.intellij.openapi.fileEditor.FileEditorManagerEvent: the selection of a file
// editor changed (the stand-in IDE fires it when it opens or selects an editor).
package com.intellij.openapi.fileEditor;

import org.jetbrains.annotations.NotNull;

import java.util.EventObject;

public class FileEditorManagerEvent extends EventObject {
    public FileEditorManagerEvent(@NotNull FileEditorManager source) {
        super(source);
    }
}
