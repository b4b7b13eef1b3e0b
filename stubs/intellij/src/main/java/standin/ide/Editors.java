// Stand-in for the IDE's editors: EditorFactory (editors over Debian's DocumentImpl documents, telling its
// listeners when one is created or released), FileEditorManager (one text editor per open file, the last one
// opened or navigated to is selected) and the editor itself, an EditorEx proxy with a caret, a selection and
// no view (repaint does nothing; the stand-in IDE prints the editor on `show`).
package standin.ide;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.event.EditorEventMulticaster;
import com.intellij.openapi.editor.event.EditorFactoryEvent;
import com.intellij.openapi.editor.event.EditorFactoryListener;
import com.intellij.openapi.editor.event.SelectionEvent;
import com.intellij.openapi.editor.event.SelectionListener;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.impl.DocumentMarkupModel;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Every editor goes into the factory's list, and FileEditors.open reuses the editor of a file
 * already open or makes one through EditorFactory.getInstance(), finding its EditorState again
 * through the KEY user data.
 */
final class Editors {
    private Editors() {
    }

    private static RuntimeException no() {
        return new UnsupportedOperationException("not in the stand-in IDE");
    }

    static class Factory extends EditorFactory {
        final List<EditorEx> editors = new CopyOnWriteArrayList<>();
        private final List<EditorFactoryListener> listeners = new CopyOnWriteArrayList<>();

        @Override
        public Editor createEditor(Document document, Project project, VirtualFile file, boolean isViewer) {
            // isViewer is ignored and the editor always reports isViewer false, unlike the IDE,
            // where an editor created as a viewer reports true.
            EditorEx editor = new EditorState(document, project, file).editor;
            editors.add(editor);
            for (EditorFactoryListener l : listeners) l.editorCreated(new EditorFactoryEvent(this, editor));
            return editor;
        }

        @Override
        public void releaseEditor(Editor editor) {
            editors.remove(editor);
            for (EditorFactoryListener l : listeners) l.editorReleased(new EditorFactoryEvent(this, editor));
            editor.getUserData(EditorState.KEY).disposed = true;
        }

        @Override
        public Editor[] getEditors(Document document, Project project) {
            return editors.stream().filter(e -> e.getDocument() == document && (project == null || e.getProject() == project)).toArray(Editor[]::new);
        }

        @Override
        public Editor[] getAllEditors() {
            return editors.toArray(Editor.EMPTY_ARRAY);
        }

        @Override
        public void addEditorFactoryListener(EditorFactoryListener listener) {
            listeners.add(listener);
        }

        @Override
        public void addEditorFactoryListener(EditorFactoryListener listener, Disposable parentDisposable) {
            listeners.add(listener);
            Disposer.register(parentDisposable, () -> listeners.remove(listener));
        }

        @Override
        public void removeEditorFactoryListener(EditorFactoryListener listener) {
            listeners.remove(listener);
        }

        /**
         * These overloads throw UnsupportedOperationException here, whereas the IDE's factory
         * creates documents, editors and viewers through them.
         */
        @Override public Document createDocument(CharSequence text) { throw no(); }
        @Override public Document createDocument(char[] text) { throw no(); }
        @Override public Editor createEditor(Document document) { throw no(); }
        @Override public Editor createViewer(Document document) { throw no(); }
        @Override public Editor createEditor(Document document, Project project) { throw no(); }
        @Override public Editor createEditor(Document document, Project project, EditorKind kind) { throw no(); }
        @Override public Editor createEditor(Document document, Project project, FileType fileType, boolean isViewer) { throw no(); }
        @Override public Editor createEditor(Document document, Project project, VirtualFile file, boolean isViewer, EditorKind kind) { throw no(); }
        @Override public Editor createViewer(Document document, Project project) { throw no(); }
        @Override public Editor createViewer(Document document, Project project, EditorKind kind) { throw no(); }
        @Override public EditorEventMulticaster getEventMulticaster() { throw no(); }
        @Override public void refreshAllEditors() { throw no(); }
    }

    /** One editor: the document, a caret offset and a selection; serves Editor, CaretModel, Caret and SelectionModel. */
    static class EditorState extends UserDataHolderBase {
        static final Key<EditorState> KEY = Key.create("standin.EditorState");
        final Document document;
        final Project project;
        final VirtualFile file;
        final EditorEx editor = Stub.of(EditorEx.class, this);
        private final CaretModel caretModel = Stub.of(CaretModel.class, this);
        private final Caret caret = Stub.of(Caret.class, this);
        private final SelectionModel selectionModel = Stub.of(SelectionModel.class, this);
        private final TextEditor textEditor;
        private final List<SelectionListener> selectionListeners = new CopyOnWriteArrayList<>();
        private final JPanel component = new JPanel();
        int caretOffset;
        int selectionStart;
        int selectionEnd;
        volatile boolean disposed;

        EditorState(Document document, Project project, VirtualFile file) {
            this.document = document;
            this.project = project;
            this.file = file;
            putUserData(KEY, this);
            textEditor = Stub.of(TextEditor.class, new TextEditorState());
            // Text inserted or removed before the caret moves it, as in the IDE's editor.
            document.addDocumentListener(new DocumentListener() {
                @Override
                public void documentChanged(DocumentEvent e) {
                    if (e.getOffset() < caretOffset) caretOffset = Math.max(e.getOffset(), caretOffset + e.getNewLength() - e.getOldLength());
                    caretOffset = Math.min(caretOffset, document.getTextLength());
                }
            });
        }

        // Editor / EditorEx
        public Document getDocument() { return document; }
        public Project getProject() { return project; }
        public boolean isDisposed() { return disposed; }
        public boolean isViewer() { return false; }
        public CaretModel getCaretModel() { return caretModel; }
        public SelectionModel getSelectionModel() { return selectionModel; }
        /**
         * Returns the document's shared markup model, unlike the IDE's editor, whose own markup
         * model holds highlighters shown only in that editor.
         */
        public MarkupModel getMarkupModel() { return DocumentMarkupModel.forDocument(document, project, true); }
        public JComponent getComponent() { return component; }
        public JComponent getContentComponent() { return component; }
        public void repaint(int startOffset, int endOffset) { }

        public LogicalPosition offsetToLogicalPosition(int offset) {
            int line = document.getLineNumber(offset);
            return new LogicalPosition(line, offset - document.getLineStartOffset(line));
        }

        public int logicalPositionToOffset(LogicalPosition pos) {
            if (pos.line >= document.getLineCount()) return document.getTextLength();
            return Math.min(document.getLineStartOffset(pos.line) + pos.column, document.getLineEndOffset(pos.line));
        }

        // CaretModel / Caret
        public Editor getEditor() { return editor; }
        public Caret getPrimaryCaret() { return caret; }
        public Caret getCurrentCaret() { return caret; }
        /**
         * Exactly one caret, where the IDE's caret model can hold several.
         */
        public List<Caret> getAllCarets() { return List.of(caret); }
        public int getCaretCount() { return 1; }
        public int getOffset() { return caretOffset; }
        public LogicalPosition getLogicalPosition() { return offsetToLogicalPosition(caretOffset); }
        public void moveToOffset(int offset) { caretOffset = Math.max(0, Math.min(offset, document.getTextLength())); }
        public void moveToOffset(int offset, boolean locateBeforeSoftWrap) { moveToOffset(offset); }
        public void moveToLogicalPosition(LogicalPosition pos) { moveToOffset(logicalPositionToOffset(pos)); }
        public boolean isValid() { return !disposed; }

        // SelectionModel / Caret
        public int getSelectionStart() { return hasSelection() ? selectionStart : caretOffset; }
        public int getSelectionEnd() { return hasSelection() ? selectionEnd : caretOffset; }
        public boolean hasSelection() { return selectionStart != selectionEnd; }
        public boolean hasSelection(boolean anyCaret) { return hasSelection(); }
        public String getSelectedText() { return hasSelection() ? document.getText().substring(selectionStart, selectionEnd) : null; }
        public void removeSelection() { setSelection(caretOffset, caretOffset); }
        public void removeSelection(boolean allCarets) { removeSelection(); }
        public void addSelectionListener(SelectionListener l) { selectionListeners.add(l); }
        public void removeSelectionListener(SelectionListener l) { selectionListeners.remove(l); }

        public void setSelection(int start, int end) {
            int oldStart = selectionStart, oldEnd = selectionEnd;
            selectionStart = start;
            selectionEnd = end;
            SelectionEvent event = new SelectionEvent(editor, oldStart, oldEnd, start, end);
            for (SelectionListener l : selectionListeners) l.selectionChanged(event);
        }

        /** The file editor (tab) that shows this editor. */
        private class TextEditorState extends UserDataHolderBase {
            public Editor getEditor() { return editor; }
            public VirtualFile getFile() { return file; }
            public String getName() { return "Text"; }
            public boolean isValid() { return !disposed; }
            /**
             * Always false, unlike the IDE's text editor, which reports true while its document
             * has unsaved changes.
             */
            public boolean isModified() { return false; }
            public JComponent getComponent() { return component; }
            public JComponent getPreferredFocusedComponent() { return component; }
            /**
             * Empty body, so disposing the tab does not release the editor as the IDE's text
             * editor does.
             */
            public void dispose() { }
        }
    }

    static class FileEditors extends FileEditorManager {
        private final Project project;
        final List<EditorState> open = new CopyOnWriteArrayList<>();
        volatile EditorState selected;

        FileEditors(Project project) {
            this.project = project;
        }

        /** Opens an editor for the file, or selects the one already open. */
        EditorState open(VirtualFile file) {
            for (EditorState state : open) {
                if (state.file.equals(file)) return selected = state;
            }
            Document document = FileDocumentManager.getInstance().getDocument(file);
            if (document == null) throw new IllegalArgumentException("no text document for " + file.getPath());
            Editor editor = EditorFactory.getInstance().createEditor(document, project, file, false);
            EditorState state = editor.getUserData(EditorState.KEY);
            open.add(state);
            return selected = state;
        }

        @Override
        public FileEditor[] getAllEditors(VirtualFile file) {
            List<FileEditor> result = new ArrayList<>();
            for (EditorState state : open) {
                if (state.file.equals(file)) result.add(state.textEditor);
            }
            return result.toArray(new FileEditor[0]);
        }

        @Override
        public FileEditor getSelectedEditor(VirtualFile file) {
            FileEditor[] editors = getAllEditors(file);
            return editors.length == 0 ? null : editors[0];
        }

        @Override
        public Editor openTextEditor(OpenFileDescriptor descriptor, boolean focusEditor) {
            // Ignores the descriptor's offset and focusEditor, unlike the IDE, which also moves
            // the caret to the descriptor's position.
            return open(descriptor.getFile()).editor;
        }
    }
}
