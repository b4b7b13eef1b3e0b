// Stand-in for the IDE's com.intellij.execution.filters.HyperlinkInfo: what a console hyperlink
// does when it is clicked.
package com.intellij.execution.filters;

import com.intellij.openapi.project.Project;

public interface HyperlinkInfo {
    void navigate(Project project);
}
