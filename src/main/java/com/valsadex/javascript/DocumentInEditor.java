/*
 * Keeps one open document in step with a Valsadex session. Each edit restarts a 100 ms UI-thread
 * alarm, so the session's onDocumentEdited runs once after typing pauses. Saves of this document
 * are passed to the session's onSave through an application message-bus subscription. update()
 * matches the marker list against a DocumentUpdate: it keeps markers whose line is still reported,
 * creates markers for new lines, disposes the rest later on the UI thread, and records whether any
 * marker lies on an error path. dispose() removes the listener, the alarm and the subscription,
 * and drops all markers.
 */
package com.valsadex.javascript;

import com.intellij.AppTopics;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.MarkupModelEx;
import com.intellij.openapi.editor.ex.RangeHighlighterEx;
import com.intellij.openapi.editor.impl.DocumentMarkupModel;
import com.intellij.openapi.fileEditor.FileDocumentManagerListener;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Alarm;
import com.intellij.util.CommonProcessors;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBusConnection;
import com.valsadex.javascript.session.DocumentUpdate;
import com.valsadex.javascript.session.LineData;
import com.valsadex.javascript.session.ValsadexSession;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks one open document for a Valsadex session: debounces edits into session updates, reports
 * saves, and keeps one DocumentLine marker per reported line.
 */
public class DocumentInEditor implements Disposable {
    private final Document document;
    private final @NotNull VirtualFile file;
    private final Alarm alarm;
    private final DocumentListener documentListener;
    private final int delayMillis;
    private final Runnable updateRequest;
    private final @NotNull Project project;
    /**
     * Markers currently owned by this document. After update() there is at most one per line
     * number, because lines are matched through a map keyed by line number.
     */
    private final ArrayList<DocumentLine> lineMarkers = new ArrayList<>();
    private boolean disposed;
    /**
     * Wall-clock milliseconds of the latest edit. It is volatile so that a reader on another
     * thread sees the newest value.
     */
    private volatile long lastChangeTime;
    private final MessageBusConnection connection;
    /**
     * Recomputed by every update() call: true if any kept or newly created marker reports an error
     * path.
     */
    private boolean errorsFound;

    public DocumentInEditor(@NotNull final Project project, @NotNull ValsadexSession valsadexSession, @NotNull final VirtualFile file, @NotNull Document document) {
        this.file = file;
        this.project = project;
        this.document = document;
        // Requests run on the Swing thread, and the alarm has the project as its parent
        // disposable.
        alarm = new Alarm(Alarm.ThreadToUse.SWING_THREAD, project);
        delayMillis = 100;
        updateRequest = valsadexSession::onDocumentEdited;
        documentListener = new DocumentListener() {
            public void documentChanged(@NotNull DocumentEvent documentEvent) {
                // Edits that arrive after dispose() schedule nothing.
                if (disposed)
                    return;
                // debounce: restart the pending update on every edit
                alarm.cancelRequest(updateRequest);
                // Example: edits at 0, 40 and 90 ms leave a single request, which runs about 100
                // ms after the last edit.
                alarm.addRequest(updateRequest, delayMillis);
                lastChangeTime = new Date().getTime();
            }
        };
        document.addDocumentListener(documentListener);
        // The connection has no parent disposable, so the disconnect() call in dispose() is the
        // only thing that releases it.
        connection = ApplicationManager.getApplication().getMessageBus().connect();
        connection.subscribe(AppTopics.FILE_DOCUMENT_SYNC, new FileDocumentManagerListener() {
            @Override
            public void beforeDocumentSaving(@NotNull Document doc) {
                // The topic is application-wide, so saves of every document reach this listener;
                // only a save of this document is forwarded.
                if (doc != document)
                    return;
                valsadexSession.onSave();
            }
        });
    }

    @NotNull
    public Document getDocument() {
        return document;
    }

    @Override
    public void dispose() {
        // The flag is set first so that the document listener and any update callback still queued
        // on the UI thread stop early.
        disposed = true;
        alarm.cancelRequest(updateRequest);
        alarm.dispose();
        connection.disconnect();
        document.removeDocumentListener(documentListener);
        // The list is emptied now; the markers themselves are disposed later on the UI thread.
        disposeMarkers();
    }

    public void refreshMarkers() {
        if (disposed)
            return;
        for (DocumentLine activeMarker : lineMarkers) {
            activeMarker.updateGutterIcon();
        }
    }

    public void update(@NotNull DocumentUpdate documentUpdate) {
        // A snapshot is needed because lineMarkers is cleared and rebuilt below.
        List<DocumentLine> activeMarkers = new ArrayList<>(lineMarkers);
        List<DocumentLine> toDispose = new ArrayList<>();
        List<DocumentLine> toUpdate = new ArrayList<>();
        Map<Integer, LineData> updateMap = new HashMap<>();
        boolean errors = false;
        // If two LineData entries share a line number, the later one wins.
        for (LineData l : documentUpdate.getLines()) {
            updateMap.put(l.getLineNumber(), l);
        }
        lineMarkers.clear();
        for (DocumentLine activeMarker : activeMarkers) {
            // An inactive marker is dropped even when its line is reported again; a fresh marker
            // is then created for that line below.
            if (!activeMarker.isActive()) {
                toDispose.add(activeMarker);
                continue;
            }
            LineData lineData = updateMap.remove(activeMarker.getLineNumber());
            if (lineData == null) {
                toDispose.add(activeMarker);
                continue;
            }
            lineMarkers.add(activeMarker);
            // A kept marker is queued for refresh only when its own update() reports a change.
            boolean updated = activeMarker.update(lineData);
            if (updated)
                toUpdate.add(activeMarker);
            if (activeMarker.getErrorPath())
                errors = true;
        }
        for (LineData lineData : updateMap.values()) {
            DocumentLine m = new DocumentLine(project, file, document, lineData);
            lineMarkers.add(m);
            toUpdate.add(m);
            if (m.getErrorPath())
                errors = true;
        }
        errorsFound = errors;
        // Disposal and refresh run later on the UI thread; the dropped markers are always disposed,
        // while the refresh is skipped when no open, undisposed editor shows the file.
        ApplicationManager.getApplication().invokeLater(() -> {
            for (DocumentLine m : toDispose) {
                m.dispose();
            }
            if (disposed)
                return;
            EditorEx editor = ContainerUtil.find(getAllEditors(project, file), editorEx -> !editorEx.isDisposed());
            if (editor == null)
                return;
            for (DocumentLine m : toUpdate) {
                m.refresh();
            }
        });
    }

    public boolean hasErrors() {
        return errorsFound;
    }

    /**
     * Skips file editors that are not text editors or whose editor is not an EditorEx. Returns an
     * empty array when none match.
     */
    public static EditorEx[] getAllEditors(@NotNull Project project, @NotNull VirtualFile virtualFile) {
        List<EditorEx> editors = new ArrayList<>();
        for (FileEditor fileEditor : FileEditorManager.getInstance(project).getAllEditors(virtualFile)) {
            if (!(fileEditor instanceof TextEditor))
                continue;
            Editor editor = ((TextEditor) fileEditor).getEditor();
            if (!(editor instanceof EditorEx))
                continue;
            editors.add((EditorEx) editor);
        }
        return editors.toArray(new EditorEx[0]);
    }

    @Nullable
    public DocumentLine findMarkerAtOffset(int offset) {
        // A one-element array lets the anonymous processor store its result in a local variable
        // that must stay effectively final.
        final DocumentLine[] marker = new DocumentLine[1];
        ((MarkupModelEx) DocumentMarkupModel.forDocument(document, project, true)).processRangeHighlightersOverlappingWith(offset, offset, new CommonProcessors.FindProcessor<RangeHighlighterEx>() {
            @Override
            protected boolean accept(RangeHighlighterEx highlighter) {
                DocumentLine documentLine = highlighter.getUserData(DocumentLine.LINE_KEY);
                if (documentLine != null && documentLine.isActive()) {
                    marker[0] = documentLine;
                }
                // Returning true ends the search at the first active marker whose highlighter
                // overlaps the offset. If none does, null is returned.
                return marker[0] != null;
            }
        });
        return marker[0];
    }

    @Nullable
    public DocumentLine findMarkerAtLine(int line) {
        // The line is a zero-based Document line index and must exist in the document.
        return findMarkerAtOffset(document.getLineStartOffset(line));
    }

    public long getLastChangeTime() {
        return lastChangeTime;
    }

    public void disposeMarkers() {
        // The list is copied and cleared at once so that later calls start empty; disposal itself
        // waits for the UI thread.
        ArrayList<DocumentLine> activeMarkers = new ArrayList<>(lineMarkers);
        lineMarkers.clear();
        ApplicationManager.getApplication().invokeLater(() -> {
            for (DocumentLine activeMarker : activeMarkers) {
                activeMarker.dispose();
            }
        });
    }
}
