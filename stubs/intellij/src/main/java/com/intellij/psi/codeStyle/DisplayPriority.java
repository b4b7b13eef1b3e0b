// Stand-in for the IDE's com.intellij.psi.codeStyle.DisplayPriority: where a settings page sorts.
package com.intellij.psi.codeStyle;

public enum DisplayPriority {
    OTHER_SETTINGS
}
