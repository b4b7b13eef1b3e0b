/*
 * Adds a color settings page with five background colors, for an error's source and path and for
 * full, partial and no coverage. It has no text attributes and an empty demo. The keys are public
 * constants that other code can read. Each getHighlighter call first publishes
 * colorSettingsChanged on the application message bus, then returns a plain highlighter whose
 * lexer yields one empty token. The page reports OTHER_SETTINGS priority for its place among
 * settings pages.
 */
package com.valsadex.javascript.settings;

import com.intellij.lang.Language;
import com.intellij.lexer.EmptyLexer;
import com.intellij.lexer.Lexer;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.colors.ColorKey;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.fileTypes.PlainSyntaxHighlighter;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.options.colors.AttributesDescriptor;
import com.intellij.openapi.options.colors.ColorDescriptor;
import com.intellij.openapi.options.colors.ColorSettingsPage;
import com.intellij.psi.codeStyle.DisplayPriority;
import com.intellij.psi.codeStyle.DisplayPrioritySortable;
import com.intellij.psi.tree.IElementType;
import com.intellij.ui.DarculaColors;
import com.intellij.ui.JBColor;
import com.intellij.util.messages.Topic;
import com.valsadex.javascript.RuntimeTypeMarker;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import icons.ValsadexIcons;

import java.awt.Color;
import java.util.Map;

import javax.swing.Icon;

@SuppressWarnings("ConstantConditions")
@RuntimeTypeMarker
public class ValsadexColorSettingsPage implements ColorSettingsPage, DisplayPrioritySortable {

    /**
     * Message-bus topic for ColorSettingsListener; subscribers receive colorSettingsChanged each
     * time getHighlighter runs.
     */
    public static Topic<ColorSettingsListener>
            NOTIFICATIONS_TOPIC = Topic.create("Valsadex notifications", ColorSettingsListener.class);
    /**
     * Zero text-attribute entries; the same empty array is returned on every call.
     */
    private static final AttributesDescriptor[] ATTRIBUTE_DESCRIPTORS = new AttributesDescriptor[0];
    /**
     * Created once: every element type takes a slot in the platform's global registry.
     */
    private static final IElementType EMPTY_TOKEN = new IElementType("empty token", Language.ANY);
    /**
     * Both JBColor arguments, for light and dark themes, are the same here, so this default does
     * not change with the theme. The string id keys the user's stored choice.
     */
    public static final ColorKey ERROR_SOURCE = ColorKey.createColorKey("VALSADEX.ERROR_SOURCE",
                                                                        new JBColor(DarculaColors.RED, DarculaColors.RED));
    public static final ColorKey ERROR_PATH = ColorKey.createColorKey("VALSADEX.ERROR_PATH",
                                                                      new JBColor(new Color(255, 160, 160),
                                                                                  new Color(255, 160, 160)));
    public static final ColorKey FULL_COVERAGE = ColorKey.createColorKey("VALSADEX.FULL_COVERAGE",
                                                                         new JBColor(new Color(98, 180, 85),
                                                                                     new Color(98, 180, 85))
                                                                        );
    /**
     * Unlike the other keys, this default differs by theme: (210, 160, 50) in light themes and
     * JBColor.ORANGE in dark ones.
     */
    public static final ColorKey PARTIAL_COVERAGE = ColorKey.createColorKey("VALSADEX.PARTIAL_COVERAGE",
                                                                            new JBColor(new Color(210, 160, 50), JBColor.ORANGE));
    public static final ColorKey NO_COVERAGE = ColorKey.createColorKey("VALSADEX.NO_COVERAGE", JBColor.GRAY);

    /**
     * Each entry pairs a label shown on the page with one of the keys above, all as background
     * colors; a key left out here would not appear on the page.
     */
    private static final ColorDescriptor[] COLOR_DESCRIPTORS = {
            new ColorDescriptor("Error source", ERROR_SOURCE, ColorDescriptor.Kind.BACKGROUND),
            new ColorDescriptor("Error path", ERROR_PATH, ColorDescriptor.Kind.BACKGROUND),
            new ColorDescriptor("Full coverage", FULL_COVERAGE, ColorDescriptor.Kind.BACKGROUND),
            new ColorDescriptor("Partial coverage", PARTIAL_COVERAGE, ColorDescriptor.Kind.BACKGROUND),
            new ColorDescriptor("No coverage", NO_COVERAGE, ColorDescriptor.Kind.BACKGROUND),
    };

    public Icon getIcon() {
        return ValsadexIcons.Main;
    }

    public SyntaxHighlighter getHighlighter() {
        // syncPublisher delivers to subscribers on the calling thread, so every listener has run
        // colorSettingsChanged before the highlighter is built.
        ApplicationManager.getApplication().getMessageBus().syncPublisher(NOTIFICATIONS_TOPIC).colorSettingsChanged();
        return new PlainSyntaxHighlighter() {
            @Override
            public Lexer getHighlightingLexer() {
                // Yields a single empty token, then ends
                return new EmptyLexer() {

                    private boolean tokenReturned;

                    @Nullable
                    @Override
                    public IElementType getTokenType() {
                        // The flag lives in each new lexer instance. The first getTokenType call
                        // returns EMPTY_TOKEN and every later one returns null, which ends the
                        // token stream.
                        if (tokenReturned) return null;
                        tokenReturned = true;
                        return EMPTY_TOKEN;
                    }
                };
            }
        };
    }

    public String getDemoText() {
        return "";
    }

    public Map<String, TextAttributesKey> getAdditionalHighlightingTagToDescriptorMap() {
        // null declares no extra highlighting tags, and the empty demo text uses none.
        return null;
    }

    @NotNull
    public AttributesDescriptor[] getAttributeDescriptors() {
        return ATTRIBUTE_DESCRIPTORS;
    }

    @NotNull
    public ColorDescriptor[] getColorDescriptors() {
        return COLOR_DESCRIPTORS;
    }

    public String getDisplayName() {
        return "Valsadex.js";
    }

    @Override
    public DisplayPriority getPriority() {
        // OTHER_SETTINGS is the group used when sorting this page among the color settings pages.
        return DisplayPriority.OTHER_SETTINGS;
    }
}
