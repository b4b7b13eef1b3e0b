// Stand-in for the IDE's com.intellij.openapi.editor.impl.DocumentMarkupModel: keeps one markup model per
// document (in the document's user data) whose persistent line highlighters follow their lines through edits.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.ex.MarkupModelEx;
import com.intellij.openapi.editor.ex.RangeHighlighterEx;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DocumentMarkupModel {
    private static final Key<MarkupModelEx> MODEL_KEY = Key.create("DocumentMarkupModel");

    // The document's model; null when it has none and create is false.
    public static synchronized MarkupModel forDocument(@NotNull Document document, @Nullable Project project, boolean create) {
        // The project is ignored, so all callers share the document's one model, while the IDE's
        // class gives a separate model when a project is passed.
        MarkupModelEx model = document.getUserData(MODEL_KEY);
        if (model == null && create) {
            model = new LineMarkupModel(document);
            document.putUserData(MODEL_KEY, model);
        }
        return model;
    }

    private static class LineMarkupModel extends UserDataHolderBase implements MarkupModelEx {
        private final Document document;
        private final List<RangeHighlighterEx> highlighters = new CopyOnWriteArrayList<>();

        LineMarkupModel(Document document) {
            this.document = document;
        }

        @NotNull
        @Override
        public Document getDocument() {
            return document;
        }

        @Override
        public RangeHighlighterEx addPersistentLineHighlighter(int lineNumber, int layer, @Nullable TextAttributes textAttributes) {
            // Layer and text attributes are dropped in this stub, while the IDE's highlighter
            // keeps them.
            RangeHighlighterEx highlighter = new LineHighlighter(this, lineNumber).proxy;
            highlighters.add(highlighter);
            return highlighter;
        }

        @Override
        public boolean processRangeHighlightersOverlappingWith(int start, int end, @NotNull Processor<? super RangeHighlighterEx> processor) {
            for (RangeHighlighterEx highlighter : highlighters) {
                if (highlighter.isValid() && highlighter.getStartOffset() <= end && start <= highlighter.getEndOffset()
                        && !processor.process(highlighter))
                    return false;
            }
            return true;
        }

        @NotNull
        @Override
        public RangeHighlighter[] getAllHighlighters() {
            return highlighters.toArray(RangeHighlighter.EMPTY_ARRAY);
        }

        @NotNull
        @Override
        public RangeHighlighter addRangeHighlighter(int startOffset, int endOffset, int layer, @Nullable TextAttributes textAttributes, @NotNull HighlighterTargetArea targetArea) {
            // This method and the next three throw in this stub, where the IDE's markup model adds
            // or removes highlighters.
            throw new UnsupportedOperationException("not in the stand-in");
        }

        @NotNull
        @Override
        public RangeHighlighter addLineHighlighter(int line, int layer, @Nullable TextAttributes textAttributes) {
            throw new UnsupportedOperationException("not in the stand-in");
        }

        @Override
        public void removeHighlighter(@NotNull RangeHighlighter rangeHighlighter) {
            throw new UnsupportedOperationException("not in the stand-in");
        }

        @Override
        public void removeAllHighlighters() {
            throw new UnsupportedOperationException("not in the stand-in");
        }
    }

    // A proxy RangeHighlighterEx answering only what the plug-in and the stand-in IDE call. A range marker
    // from the line's start, greedy to the right only (so text inserted before the line moves it down),
    // tracks the line; the highlighter covers the whole line that the marker starts on.
    private static class LineHighlighter implements InvocationHandler {
        private final LineMarkupModel model;
        private final RangeMarker marker;
        private final UserDataHolderBase userData = new UserDataHolderBase();
        private final RangeHighlighterEx proxy;
        private volatile GutterIconRenderer gutterIconRenderer;
        private volatile boolean disposed;

        LineHighlighter(LineMarkupModel model, int line) {
            this.model = model;
            Document document = model.document;
            marker = document.createRangeMarker(document.getLineStartOffset(line), document.getLineEndOffset(line));
            marker.setGreedyToRight(true);
            proxy = (RangeHighlighterEx) Proxy.newProxyInstance(RangeHighlighterEx.class.getClassLoader(), new Class<?>[]{RangeHighlighterEx.class}, this);
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object invoke(Object self, Method method, Object[] args) {
            Document document = model.document;
            switch (method.getName()) {
                case "getStartOffset":
                    return document.getLineStartOffset(document.getLineNumber(marker.getStartOffset()));
                case "getEndOffset":
                    return document.getLineEndOffset(document.getLineNumber(marker.getStartOffset()));
                case "getDocument":
                    return document;
                case "isValid":
                    return !disposed && marker.isValid();
                case "dispose":
                    disposed = true;
                    marker.dispose();
                    model.highlighters.remove(proxy);
                    return null;
                case "getGutterIconRenderer":
                    return gutterIconRenderer;
                case "setGutterIconRenderer":
                    gutterIconRenderer = (GutterIconRenderer) args[0];
                    return null;
                case "getUserData":
                    return userData.getUserData((Key<?>) args[0]);
                case "putUserData":
                    userData.putUserData((Key<Object>) args[0], args[1]);
                    return null;
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return "line highlighter at " + marker;
                default:
                    // Any other RangeHighlighterEx method throws here, unlike the IDE's
                    // highlighter.
                    throw new UnsupportedOperationException(method.getName() + " is not in the stand-in");
            }
        }
    }
}
