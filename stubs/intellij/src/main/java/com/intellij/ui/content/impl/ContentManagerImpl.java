// Stand-in for the IDE's com.intellij.ui.content.impl.ContentManagerImpl: keeps a tool window's
// tabs in order and the selected one; the first tab added is selected.
package com.intellij.ui.content.impl;

import com.intellij.openapi.util.Disposer;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentManager;

import java.util.ArrayList;
import java.util.List;

public class ContentManagerImpl implements ContentManager {
    private final List<Content> contents = new ArrayList<>();
    private Content selected;

    @Override
    public void addContent(Content content) {
        contents.add(content);
        if (selected == null) selected = content;
    }

    @Override
    public boolean removeContent(Content content, boolean dispose) {
        if (!contents.remove(content)) return false;
        if (selected == content) selected = contents.isEmpty() ? null : contents.get(contents.size() - 1);
        if (dispose) Disposer.dispose(content);
        return true;
    }

    @Override
    public boolean removeAllContents(boolean dispose) {
        for (Content content : getContents()) {
            removeContent(content, dispose);
        }
        return true;
    }

    /**
     * requestFocus is ignored here and only the selection changes, while the IDE's content manager
     * also moves the focus to the tab when requestFocus is true.
     */
    @Override
    public void setSelectedContent(Content content, boolean requestFocus) {
        if (contents.contains(content)) selected = content;
    }

    @Override
    public Content getSelectedContent() {
        return selected;
    }

    @Override
    public Content[] getContents() {
        return contents.toArray(new Content[0]);
    }

    @Override
    public int getContentCount() {
        return contents.size();
    }

    /** The stand-in IDE's tool window is never disposed. */
    @Override
    public boolean isDisposed() {
        return false;
    }
}
