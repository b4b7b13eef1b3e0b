// Stand-in for the IDE's com.intellij.execution.ui.ConsoleViewContentType: a named console text
// style; the standard ones carry the default light scheme's console colours.
package com.intellij.execution.ui;

import com.intellij.openapi.editor.markup.TextAttributes;

import java.awt.Color;
import java.awt.Font;

public class ConsoleViewContentType {
    public static final ConsoleViewContentType NORMAL_OUTPUT = standard("NORMAL_OUTPUT", Color.BLACK);
    public static final ConsoleViewContentType ERROR_OUTPUT = standard("ERROR_OUTPUT", new Color(255, 0, 0));
    public static final ConsoleViewContentType SYSTEM_OUTPUT = standard("SYSTEM_OUTPUT", new Color(0, 0, 127));
    public static final ConsoleViewContentType USER_INPUT = standard("USER_INPUT", new Color(0, 127, 0));

    private final TextAttributes attributes;

    /**
     * The name is not kept in this stub, unlike the IDE's class, which stores it.
     */
    public ConsoleViewContentType(String name, TextAttributes attributes) {
        this.attributes = attributes;
    }

    private static ConsoleViewContentType standard(String name, Color foreground) {
        return new ConsoleViewContentType(name, new TextAttributes(foreground, null, null, null, Font.PLAIN));
    }

    public TextAttributes getAttributes() {
        return attributes;
    }
}
