// Stand-in for the IDE's com.intellij.execution.filters.TextConsoleBuilderImpl: builds the
// stand-in console, a ConsoleViewImpl that keeps what is printed.
package com.intellij.execution.filters;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.openapi.project.Project;

public class TextConsoleBuilderImpl {
    /** The project is not kept: a hyperlink gets the project from whoever clicks it. */
    public TextConsoleBuilderImpl(Project project) {
    }

    public ConsoleView getConsole() {
        return new ConsoleViewImpl();
    }
}
