// Stand-in for the IDE's com.intellij.openapi.options.colors.ColorSettingsPage: a page of the
// colour settings; the members are those the stand-in IDE uses to open it.
package com.intellij.openapi.options.colors;

import com.intellij.openapi.fileTypes.SyntaxHighlighter;

public interface ColorSettingsPage {
    String getDisplayName();

    AttributesDescriptor[] getAttributeDescriptors();

    ColorDescriptor[] getColorDescriptors();

    SyntaxHighlighter getHighlighter();
}
