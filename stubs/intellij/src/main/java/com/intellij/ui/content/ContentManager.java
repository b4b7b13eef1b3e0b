// Stand-in for the IDE's com.intellij.ui.content.ContentManager: the tabs of a tool window and
// the selected one (the stand-in is ContentManagerImpl).
package com.intellij.ui.content;

public interface ContentManager {
    void addContent(Content content);

    /** Removes the tab, disposing it when asked; false when it was not there. */
    boolean removeContent(Content content, boolean dispose);

    boolean removeAllContents(boolean dispose);

    void setSelectedContent(Content content, boolean requestFocus);

    Content getSelectedContent();

    Content[] getContents();

    int getContentCount();

    boolean isDisposed();
}
