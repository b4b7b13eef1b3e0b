// Stand-in for the IDE's com.intellij.execution.ui.ConsoleView: a console that text and
// hyperlinks are printed to (the stand-in is ConsoleViewImpl).
package com.intellij.execution.ui;

import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.openapi.Disposable;

import javax.swing.JComponent;

public interface ConsoleView extends Disposable {
    void print(String text, ConsoleViewContentType contentType);

    void printHyperlink(String text, HyperlinkInfo info);

    void clear();

    JComponent getComponent();
}
