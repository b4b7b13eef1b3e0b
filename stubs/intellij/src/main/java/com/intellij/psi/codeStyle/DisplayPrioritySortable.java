// Stand-in for the IDE's com.intellij.psi.codeStyle.DisplayPrioritySortable: a settings page with
// a display priority.
package com.intellij.psi.codeStyle;

public interface DisplayPrioritySortable {
    DisplayPriority getPriority();
}
