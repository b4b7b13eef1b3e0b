// Stand-in for the IDE's com.intellij.openapi.options.colors.AttributesDescriptor: a text style
// entry of a colour settings page (the plug-in's page has none, so it needs no members).
package com.intellij.openapi.options.colors;

public class AttributesDescriptor {
}
