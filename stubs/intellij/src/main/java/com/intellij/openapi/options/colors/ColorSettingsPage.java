// Stand-in for the IDE's com.intellij.openapi.options.colors.ColorSettingsPage: a page of the
// colour settings: its name, its attribute and colour entries, and the highlighter of its preview.
package com.intellij.openapi.options.colors;

import com.intellij.openapi.fileTypes.SyntaxHighlighter;

public interface ColorSettingsPage {
    String getDisplayName();

    AttributesDescriptor[] getAttributeDescriptors();

    ColorDescriptor[] getColorDescriptors();

    SyntaxHighlighter getHighlighter();
}
