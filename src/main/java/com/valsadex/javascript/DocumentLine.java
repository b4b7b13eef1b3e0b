/*
 * Tracks one document line's coverage state, log text, error text and error flags, and shows them
 * as a colored gutter icon. The constructor and update copy these values out of a LineData, and
 * update reports whether any of them changed. refresh lazily creates a persistent line highlighter
 * in the document's markup model and tags it with LINE_KEY pointing back to this object. It then
 * installs a fresh ValsadexIconRenderer and repaints the line in the editors that
 * DocumentInEditor.getAllEditors returns. The renderer picks a shared icon per coverage state from
 * the global color scheme, so the icon shows the state held when updateGutterIcon last ran.
 */
package com.valsadex.javascript;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.MarkupModelEx;
import com.intellij.openapi.editor.impl.DocumentMarkupModel;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.Gray;
import com.valsadex.javascript.session.LineData;
import com.valsadex.javascript.session.LineMetadata;
import com.valsadex.javascript.settings.ValsadexColorSettingsPage;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

/**
 * One Valsadex result for one line of a document, shown as a gutter icon on a persistent line
 * highlighter; the highlighter keeps the line in place as the document is edited.
 */
public class DocumentLine implements Disposable {

    /**
     * Key stored in the highlighter's user data so code holding only the RangeHighlighter can get
     * back its DocumentLine; dispose clears it.
     */
    @NotNull
    public static final Key<DocumentLine> LINE_KEY = new Key<>("DocumentLineKey");
    @NotNull
    private final Document document;
    @Nullable
    private final VirtualFile file;
    @Nullable
    private String consoleLogText;
    @Nullable
    private String errorSourceText;
    /**
     * Error flags come from LineMetadata; errorPath is only set when the metadata carries error
     * info, otherwise it stays false.
     */
    private boolean errorPath;
    private boolean errorSource;
    private CoverageState coverageState;
    @NotNull
    private final Project project;
    /**
     * 1-based number as received from LineData; it goes stale after edits, so getLineNumber
     * prefers the highlighter's current position once one exists.
     */
    private final int lineNumber;
    /**
     * Set when creating the highlighter throws; makes isActive report false.
     */
    private boolean highlightFailed;
    private boolean disposed;
    /**
     * Created lazily by the first refresh and null until then.
     */
    @Nullable
    private RangeHighlighter highlighter;

    /**
     * Copies the line's state from lineData; without metadata both error flags keep their default
     * false.
     */
    public DocumentLine(@NotNull final Project project, @Nullable final VirtualFile file, @NotNull final Document document, @NotNull LineData lineData) {
        this.file = file;
        this.project = project;
        this.document = document;
        this.lineNumber = lineData.getLineNumber();
        this.consoleLogText = lineData.getLog();
        this.errorSourceText = lineData.getError();
        this.coverageState = lineData.getCoverageState();

        LineMetadata metadata =lineData.getMetadata();
        if (metadata != null){
            // Error info, when present, supplies both flags; otherwise only the source flag comes
            // from the metadata itself and errorPath remains false.
            if (metadata.getErrorInfo() != null){
                this.errorSource = metadata.getErrorInfo().isErrorSource();
                this.errorPath = metadata.getErrorInfo().isErrorPath();
            } else {
                this.errorSource = metadata.isErrorSource();
            }
        }
    }

    @NotNull
    public String getErrorSourceText() {
        return StringUtil.notNullize(this.errorSourceText);
    }

    @NotNull
    public String getConsoleLogText() {
        return StringUtil.notNullize(this.consoleLogText);
    }

    /**
     * A line counts as active before its highlighter exists; once created, the highlighter must
     * also still report itself valid.
     */
    public boolean isActive() {
        return !this.highlightFailed && !this.disposed && (this.highlighter == null || this.highlighter.isValid());
    }

    /**
     * Replaces every stored value with those in lineData and returns true when the coverage state,
     * either text or either error flag differs from before. It does not touch the highlighter, so
     * the gutter icon only changes once updateGutterIcon or refresh runs.
     */
    public boolean update(@NotNull LineData lineData) {
        CoverageState newCoverageState = lineData.getCoverageState();
        String newConsoleLogText = lineData.getLog();
        String newErrorSourceText = lineData.getError();

        // Flags default to false, so a line whose new data has no metadata clears them, following
        // the same rules as the constructor.
        boolean newErrorSource = false;
        boolean newErrorPath = false;

        LineMetadata metadata = lineData.getMetadata();

        if (metadata != null){
            if (metadata.getErrorInfo() != null){
                newErrorSource = metadata.getErrorInfo().isErrorSource();
                newErrorPath = metadata.getErrorInfo().isErrorPath();
            } else {
                newErrorSource = metadata.isErrorSource();
            }
        }

        // Stored texts are read through the getters, which turn null into an empty string; the
        // comparison must happen before the fields are overwritten below.
        boolean changed = this.coverageState != newCoverageState ||
                !this.getConsoleLogText().equals(newConsoleLogText) ||
                !getErrorSourceText().equals(newErrorSourceText) ||
                newErrorSource != errorSource ||
                newErrorPath != errorPath;

        this.coverageState = newCoverageState;
        this.consoleLogText = newConsoleLogText;
        this.errorSourceText = newErrorSourceText;
        this.errorSource = newErrorSource;
        this.errorPath = newErrorPath;

        return changed;
    }

    /**
     * Marks the line inactive, disposes the highlighter and removes its back-reference so a lookup
     * through LINE_KEY no longer yields this object.
     */
    public void dispose() {
        this.disposed = true;
        if (this.highlighter != null) {
            this.highlighter.dispose();
            this.highlighter.putUserData(LINE_KEY, null);
        }
    }

    /**
     * Creates and tags the highlighter on first use, refreshes its icon while it is valid, then
     * repaints the line's current offset range in each editor. If creation throws, the line is
     * marked failed and nothing is repainted; the highlighter stays null, so a later call tries to
     * create it again.
     */
    public void refresh() {
        if (this.highlighter == null) {
            try {
                this.highlighter = this.createHighlighter();
                // The user data lets code that finds this highlighter in the markup model map it
                // back to this line.
                this.highlighter.putUserData(LINE_KEY, this);
            } catch (Exception e) {
                this.highlightFailed = true;
                return;
            }
        }

        if (this.highlighter.isValid()) {
            this.updateGutterIcon();
        }

        // Taken after the highlighter exists, so the repaint range follows the highlighter's
        // position rather than the original number.
        int lineIndex = this.getLineIndex();
        for (EditorEx editor : DocumentInEditor.getAllEditors(project, file)) {
            editor.repaint(this.document.getLineStartOffset(lineIndex), this.document.getLineEndOffset(lineIndex));
        }

    }

    /**
     * Adds a persistent line highlighter on the current line at layer 5998 with null text
     * attributes, so the line text is not restyled and only the gutter renderer set later shows;
     * forDocument is asked to create the markup model if the document has none.
     */
    private RangeHighlighter createHighlighter() {
        return ((MarkupModelEx)DocumentMarkupModel.forDocument(document, project, true)).addPersistentLineHighlighter(
                this.getLineIndex(), 5998, null);
    }

    public int getLineNumber() {
        if (this.highlighter == null) {
            return this.lineNumber;
        } else {
            try {
                return this.document.getLineNumber(this.highlighter.getStartOffset()) + 1;
            } catch (Exception e) {
                ValsadexController.LOG.warn(e);
                return this.lineNumber;
            }
        }
    }

    private int getLineIndex() {
        return this.getLineNumber() - 1;
    }

    public boolean getErrorSource() {
        return this.errorSource;
    }

    public boolean getErrorPath() {
        return this.errorPath;
    }

    /**
     * Installs a new renderer each call because a renderer captures the icon for the coverage
     * state at construction; does nothing before refresh has created the highlighter.
     */
    public void updateGutterIcon() {
        if (this.highlighter != null) {
            this.highlighter.setGutterIconRenderer(new ValsadexIconRenderer(this));
        }
    }

    /**
     * Gutter renderer showing a colored icon for a line's coverage state; icons are shared per
     * state and renderer equality depends only on the icon.
     */
    public static class ValsadexIconRenderer extends GutterIconRenderer {

        /**
         * One icon per coverage state, filled by iconInitializer from the global color scheme;
         * renderers read it when constructed.
         */
        private static final HashMap<CoverageState, Icon> iconsByState = new HashMap();
        private static final int ICON_SIZE = 10;

        /**
         * Set once in the static block and shared by every renderer.
         */
        @NotNull
        private static GutterIconRenderer.Alignment alignment;

        private static ColorIcon createColorIcon(Color color) {
            return new ColorIcon(ICON_SIZE, color);
        }

        /**
         * Rebuilds each state's icon from the current global scheme; renderers already built keep
         * their old icon until updateGutterIcon creates new ones.
         */
        public static void refreshIcons() {
            iconInitializer.run();
        }

        @NotNull
        public Icon getIcon() {
            return this.icon;
        }

        @NotNull
        public GutterIconRenderer.Alignment getAlignment() {
            return alignment;
        }

        /**
         * Declared before the static block, so it is already assigned when that block runs it;
         * static initializers run in textual order.
         */
        @NotNull
        private static final Runnable iconInitializer = new Runnable() {
            public void run() {
                EditorColorsScheme scheme = EditorColorsManager.getInstance().getGlobalScheme();

                // Each run builds five new icons from colors registered by
                // ValsadexColorSettingsPage, replacing the previous map entries.
                iconsByState.put(CoverageState.NOT_COVERED, createColorIcon(scheme.getColor(ValsadexColorSettingsPage.NO_COVERAGE)));
                iconsByState.put(CoverageState.FULL_COVERAGE, createColorIcon(scheme.getColor(ValsadexColorSettingsPage.FULL_COVERAGE)));
                iconsByState.put(CoverageState.PARTIAL_COVERAGE, createColorIcon(scheme.getColor(ValsadexColorSettingsPage.PARTIAL_COVERAGE)));
                iconsByState.put(CoverageState.ERROR_SOURCE, createColorIcon(scheme.getColor(ValsadexColorSettingsPage.ERROR_SOURCE)));
                iconsByState.put(CoverageState.ERROR_PATH, createColorIcon(scheme.getColor(ValsadexColorSettingsPage.ERROR_PATH)));
            }
        };

        @Nullable
        private final Icon icon;

        public ValsadexIconRenderer(@NotNull DocumentLine line) {
            // The icon depends only on the coverage state at this moment; a state with no map
            // entry yields null.
            this.icon = iconsByState.get(line.coverageState);
        }

        /**
         * Two renderers are equal when they hold equal icons; hashCode uses the same icon, keeping
         * the two consistent.
         */
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o != null && this.getClass() == o.getClass()) {
                ValsadexIconRenderer that = (ValsadexIconRenderer)o;
                return this.icon.equals(that.icon);
            } else {
                return false;
            }
        }

        public int hashCode() {
            return this.icon.hashCode();
        }

        /**
         * Draws a rounded square filling its size, used as the per-state gutter icon.
         */
        private static class ColorIcon extends EmptyColorIcon {

            private int circleSize;

            /**
             * Sets both the blank icon area and the drawn shape to emptySize, with no border.
             */
            public ColorIcon(int emptySize, @NotNull Color color) {
                super(emptySize, color);
                this.circleSize = emptySize;
            }

            public void paintIcon(Component c, Graphics g, int x, int y) {
                Graphics2D g2d = (Graphics2D)g;
                int width = this.getIconWidth();
                int height = this.getIconHeight();
                g2d.setColor(this.getColor());

                // Antialiasing smooths the rounded corners; the hint is set on the graphics object
                // passed in.
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                // Centers the shape in the icon; with ICON_SIZE 10 the offsets are (10 - 10) / 2 =
                // 0 and the corner arcs are 5 pixels wide, giving a 10-pixel rounded square.
                g2d.fillRoundRect(x + (width - circleSize) / 2, y + (height - circleSize) / 2, circleSize, circleSize, circleSize / 2, circleSize / 2);
            }
        }

        /**
         * Fills a square of the given size centred in a blank icon, with an optional faint border.
         */
        private static class EmptyColorIcon extends BlankIcon {

            private final Color color;
            private boolean hasBorder;
            private int size;

            /**
             * emptySize sets the reserved icon area; circleDiameter sets the side of the filled
             * square, which may be smaller.
             */
            public EmptyColorIcon(int emptySize, int circleDiameter, @NotNull Color color, boolean hasBorder) {
                super(emptySize, emptySize);
                this.color = color;
                this.size = circleDiameter;
                this.hasBorder = hasBorder;
            }

            public EmptyColorIcon(int emptySize, @NotNull Color color, boolean hasBorder) {
                this(emptySize, emptySize, color, hasBorder);
            }

            public EmptyColorIcon(int emptySize, @NotNull Color color) {
                this(emptySize, color, false);
            }

            public Color getColor() {
                return this.color;
            }

            public void paintIcon(Component c, Graphics g, int x, int y) {
                int width = this.getIconWidth();
                int height = this.getIconHeight();
                g.setColor(this.getColor());
                // Centring example: a 10-pixel icon with a 6-pixel square starts at x + (10 - 6) /
                // 2 = x + 2.
                int startX = x + (width - size) / 2;
                int startY = y + (height - size) / 2;
                g.fillRect(startX, startY, size, size);
                if (this.hasBorder) {
                    // Black at alpha 40 of 255 draws a faint outline over the fill.
                    g.setColor(Gray.x00.withAlpha(40));
                    g.drawRect(startX, startY, size, size);
                }

            }

            /**
             * Equal only for the same concrete class with equal blank size and scale, border flag,
             * square size and color.
             */
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                } else if (o != null && this.getClass() == o.getClass()) {
                    if (!super.equals(o)) {
                        return false;
                    } else {
                        EmptyColorIcon that = (EmptyColorIcon)o;
                        if (this.hasBorder != that.hasBorder) {
                            return false;
                        } else {
                            if (this.size != that.size) {
                                return false;
                            }

                            if (this.color != null) {
                                if (!this.color.equals(that.color)) {
                                    return false;
                                }
                            } else if (that.color != null) {
                                return false;
                            }

                            return true;
                        }
                    }
                } else {
                    return false;
                }
            }

            /**
             * Combines the blank icon's hash with the same fields equals compares, so equal icons
             * hash alike.
             */
            public int hashCode() {
                int result = super.hashCode();
                result = 31 * result + (this.color != null ? this.color.hashCode() : 0);
                result = 31 * result + (this.hasBorder ? 1 : 0);
                result = 31 * result + this.size;
                return result;
            }
        }

        /**
         * Fixed-size icon that draws nothing; it reserves space and gives subclasses their
         * dimensions.
         */
        private static class BlankIcon implements Icon {

            private static final Map<Integer, Icon> cache = new HashMap();
            private final int width;
            private final int height;
            private float scale = 1.0F;

            /**
             * Returns a shared instance for sizes up to 128 and a new instance for larger sizes.
             */
            public static Icon squareIcon(int emptySize) {
                Icon icon = cache.get(emptySize);
                if (icon == null && emptySize < 129) {
                    cache.put(emptySize, icon = new BlankIcon(emptySize, emptySize));
                }

                return icon == null ? new BlankIcon(emptySize, emptySize) : icon;
            }

            /**
             * Square sizes go through the cache; other shapes are created fresh.
             */
            public static Icon sizedIcon(int width, int height) {
                return width == height ? squareIcon(width) : new BlankIcon(width, height);
            }

            public BlankIcon(int width, int height) {
                this.width = width;
                this.height = height;
            }

            /**
             * With scale 1.0 the stored width is returned; any other scale truncates the product,
             * e.g. 7 * 1.5 = 10.5 gives 10.
             */
            public int getIconWidth() {
                return this.scale == 1.0F ? this.width : (int)(this.width * this.scale);
            }

            public int getIconHeight() {
                return this.scale == 1.0F ? this.height : (int)(this.height * this.scale);
            }

            public void paintIcon(Component c, Graphics g, int x, int y) {
            }

            /**
             * Uses instanceof, so a subclass instance with the same size and scale counts as equal
             * here; the subclass adds its own class check.
             */
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                } else if (!(o instanceof BlankIcon)) {
                    return false;
                } else {
                    BlankIcon blankIcon = (BlankIcon)o;
                    return this.height == blankIcon.height && this.width == blankIcon.width && this.scale == blankIcon.scale;
                }
            }

            public int hashCode() {
                int result = this.width;
                result = 31 * result + this.height;
                result = 31 * result + (this.scale != 0.0F ? Float.floatToIntBits(this.scale) : 0);
                return result;
            }
        }

        static {
            // Must be assigned before any renderer reports its alignment; the product check below
            // may override it.
            alignment =  GutterIconRenderer.Alignment.LEFT;

            // Builds the icons once at class load, so renderers created before any refreshIcons
            // call find map entries.
            iconInitializer.run();
            // Rider gets the icons on the right; if the product cannot be determined the left alignment stays
            try {
                if (ApplicationInfo.getInstance().getVersionName().equals("Rider") ||
                        ApplicationInfo.getInstance().getVersionName().equals("JetBrains Rider")) {
                    alignment = GutterIconRenderer.Alignment.RIGHT;
                }
            } catch (Exception ignored) {
            }

        }
    }
}
