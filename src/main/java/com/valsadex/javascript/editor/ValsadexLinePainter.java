/*
 * Shows console output at the end of editor lines. For each line it reads the document, finds the
 * session stored on the file and the marker for that line, then returns one italic fragment. If
 * the marker has error text, the fragment is that text in the console's error color. Otherwise it
 * is the log text, in gray when the marker is an error source and in the system output color when
 * not. While the caret sits on a line edited less than 300 ms ago, the error is held back and a
 * shared Swing-thread alarm repaints that line later. Any exception is logged as a warning and
 * gives no fragment.
 */
package com.valsadex.javascript.editor;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorLinePainter;
import com.intellij.openapi.editor.LineExtensionInfo;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.JBColor;
import com.intellij.util.Alarm;
import com.valsadex.javascript.ValsadexController;
import com.valsadex.javascript.DocumentInEditor;
import com.valsadex.javascript.DocumentLine;
import com.valsadex.javascript.RuntimeTypeMarker;
import com.valsadex.javascript.session.ValsadexSession;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * The line painter that paints the console output at the end of the lines in the editor.
 */
@RuntimeTypeMarker
public class ValsadexLinePainter extends EditorLinePainter {

    /**
     * Read once from the console's error output attributes, so error fragments use the same color
     * as errors in the console.
     */
    private static final Color errorColor = ConsoleViewContentType.ERROR_OUTPUT.getAttributes().getForegroundColor();

    private static final Color outputColor = ConsoleViewContentType.SYSTEM_OUTPUT.getAttributes().getForegroundColor();

    private static final Color grayColor = JBColor.GRAY;

    /**
     * Serves as both the window in which a fresh edit hides the error and the alarm delay; an edit
     * at time T on the caret line hides the error until T+300.
     */
    private static final int repaintDelay = 300; // ms

    /**
     * Static, so every painter instance and every line share one alarm; with the cancel at 83,
     * only the latest scheduled repaint stays pending.
     */
    private static final Alarm repaintAlarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD);

    @Nullable
    @Override
    public Collection<LineExtensionInfo> getLineExtensions(@NotNull Project project, @NotNull VirtualFile file, int lineNumber) {
        try {
            Document document = FileDocumentManager.getInstance().getDocument(file);
            if (document == null) return null;

            // Kept final because the deferred repaint below reuses these offsets.
            final TextRange lineRange = TextRange.create(document.getLineStartOffset(lineNumber), document.getLineEndOffset(lineNumber));
            String lineText = document.getText(lineRange);
            // Blank lines never get a fragment, even when a marker exists for them.
            if (StringUtil.isEmpty(lineText)) return null;

            ValsadexSession session = file.getUserData(ValsadexSession.sessionKey);
            if (session == null) return null;

            DocumentInEditor documentInEditor = session.getEditorBinding();
            if (documentInEditor == null) return null;

            DocumentLine docLine = documentInEditor.findMarkerAtLine(lineNumber);
            if (docLine == null) return null;

            String errorText = docLine.getErrorSourceText();
            if (StringUtil.isEmpty(errorText)) {
                String logText = docLine.getConsoleLogText();
                if (StringUtil.isEmpty(logText)) return null;

                ArrayList<LineExtensionInfo> list = new ArrayList<>();
                // The two leading spaces keep the fragment apart from the code text.
                list.add(new LineExtensionInfo("  " + logText, docLine.getErrorSource() ? grayColor : outputColor, null, null, Font.ITALIC));
                return list;
            } else {
                TextEditor textEditor = (TextEditor) FileEditorManager.getInstance(project).getSelectedEditor(file);
                // With no selected editor for the file, the caret check is skipped and the error
                // is painted at once.
                if (textEditor != null) {
                    final Editor editor = textEditor.getEditor();
                    // While the caret line was just edited, postpone the error and repaint the line later
                    if (editor.getCaretModel().getLogicalPosition().line == lineNumber && documentInEditor.getLastChangeTime() + repaintDelay > new Date().getTime()) {
                        // Cancelling first means rapid keystrokes push the repaint back instead of
                        // piling up requests.
                        repaintAlarm.cancelAllRequests();
                        repaintAlarm.addRequest(new Runnable() {
                            @Override
                            public void run() {
                                if (editor instanceof EditorEx) {
                                    EditorEx editorEx = (EditorEx) editor;
                                    // The editor may close during the delay, so a disposed editor
                                    // is not repainted.
                                    if (editorEx.isDisposed()) return;
                                    // Repainting makes the platform ask for this line's extensions
                                    // again. The request was scheduled after the change and fires
                                    // at least 300 ms later, so unless a newer edit came in, the
                                    // error branch now paints.
                                    editorEx.repaint(lineRange.getStartOffset(), lineRange.getEndOffset());
                                }
                            }
                        }, repaintDelay);
                        // Returning nothing hides any earlier error text on this line until the
                        // repaint.
                        return null;
                    }
                }

                ArrayList<LineExtensionInfo> list = new ArrayList<>();
                list.add(new LineExtensionInfo("  " + errorText, errorColor, null, null, Font.ITALIC));
                return list;
            }
        } catch (Exception e) {
            // Catching here means a failure on one line produces no fragment and does not spread
            // into editor painting.
            ValsadexController.LOG.warn(e);
            return null;
        }

    }
}
