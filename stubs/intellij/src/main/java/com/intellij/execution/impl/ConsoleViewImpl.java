// Stand-in for the IDE's com.intellij.execution.impl.ConsoleViewImpl: keeps what is printed as a
// list of segments (text, hyperlink) that the stand-in IDE prints; no editor.
package com.intellij.execution.impl;

import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class ConsoleViewImpl implements ConsoleView {
    public static class Segment {
        public final String text;
        /** Null for plain text. */
        public final HyperlinkInfo link;

        /**
         * contentType is dropped, so printed text keeps no style; the IDE's console colours text
         * by it.
         */
        Segment(String text, ConsoleViewContentType contentType, HyperlinkInfo link) {
            this.text = text;
            this.link = link;
        }
    }

    private final List<Segment> segments = new CopyOnWriteArrayList<>();
    private final JPanel component = new JPanel();

    { // the stand-in IDE finds the console of a tool window tab through its component
        component.putClientProperty(ConsoleViewImpl.class, this);
    }

    public List<Segment> getSegments() {
        return segments;
    }

    @Override
    public void print(String text, ConsoleViewContentType contentType) {
        segments.add(new Segment(text, contentType, null));
    }

    @Override
    public void printHyperlink(String text, HyperlinkInfo info) {
        segments.add(new Segment(text, ConsoleViewContentType.NORMAL_OUTPUT, info));
    }

    @Override
    public void clear() {
        segments.clear();
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    /** Holds nothing outside this object, so there is nothing to release. */
    @Override
    public void dispose() {
    }
}
