// Stand-in for the IDE's com.intellij.openapi.fileEditor.FileEditorManagerEvent: what FileEditorManagerListener's
// selectionChanged receives. The stand-in IDE never fires it.
package com.intellij.openapi.fileEditor;

public class FileEditorManagerEvent {
}
