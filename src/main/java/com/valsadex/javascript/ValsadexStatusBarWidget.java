/*
 * Status bar button that shows either a busy spinner or a short right-aligned text, and opens the
 * current session's panel when clicked. Content changes from showSpinner, clearStatus and
 * updateStatus are queued onto the UI thread. There the children are swapped, the text width is
 * measured, and the status bar is asked to redraw the widget. The reported sizes use the spinner's
 * height and the larger of its width and the measured text width.
 */
package com.valsadex.javascript;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.wm.CustomStatusBarWidget;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.util.ui.AsyncProcessIcon;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;
import com.valsadex.javascript.session.ValsadexSession;
import org.jetbrains.annotations.NotNull;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.event.MouseInputAdapter;

public class ValsadexStatusBarWidget extends JButton implements CustomStatusBarWidget {

  private AsyncProcessIcon spinner = new AsyncProcessIcon("valsadex process");
  private StatusBar statusBar;
  /**
   * Pixel width of the current text, or 0 when no text is shown; read by the three size methods.
   */
  private int textWidth = 0;

  public ValsadexStatusBarWidget() {
    super();

    setOpaque(false);
    setVisible(true);
    setBorder(JBUI.Borders.empty());

    addMouseListener(new MouseInputAdapter() {
      public void mouseClicked(MouseEvent e) {
        ValsadexSession.getCurrent().showPanel();
      }
    });
  }

  @Override
  protected void paintComponent(Graphics g) {}

  public JComponent getComponent() {
    return this;
  }

  public String ID() {
    return "ValsadexStatusWidget";
  }

  public WidgetPresentation getPresentation(@NotNull PlatformType type) {
    return null;
  }

  public void install(@NotNull StatusBar statusBar) {
    this.statusBar = statusBar;
    // Starts with empty text, which leaves the widget with no children and textWidth 0.
    updateStatus("");
  }

  @Override
  public Dimension getPreferredSize() {
    Dimension result = spinner.getPreferredSize();
    // For example, a 16-pixel-wide spinner and 80-pixel text give width 80 at the spinner's
    // height; with no text, the spinner width is used even when the spinner is not shown.
    result.setSize(textWidth > result.getWidth() ? textWidth : result.getWidth(), result.getHeight());
    return result;
  }

  @Override
  public Dimension getMinimumSize() {
    Dimension result = spinner.getMinimumSize();
    result.setSize(textWidth > result.getWidth() ? textWidth : result.getWidth(), result.getHeight());
    return result;
  }

  @Override
  public Dimension getMaximumSize() {
    Dimension result = spinner.getMaximumSize();
    result.setSize(textWidth > result.getWidth() ? textWidth : result.getWidth(), result.getHeight());
    return result;
  }

  public void showSpinner() {
    updateContent(null, spinner);
  }

  public void clearStatus() {
    updateContent(null, null);
  }

  public void updateStatus(@NotNull String content) {
    updateContent(content, null);
  }

  private void refresh() {
    revalidate();
    repaint();
    // The status bar is notified only after install() has stored it.
    if (statusBar != null) statusBar.updateWidget(ID());
  }

  /**
   * The spinner parameter shadows the field; showSpinner passes the field, while the other callers
   * pass null, which leaves the spinner removed.
   */
  private void updateContent(String text, AsyncProcessIcon spinner) {
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
        public void run() {
          removeAll();

          if (spinner != null) add(spinner);

          if (text != null && !text.isEmpty()) {
            JLabel label = new JLabel(text);
            label.setFont(SystemInfo.isMac ? UIUtil.getLabelFont().deriveFont(11.0f) : UIUtil.getLabelFont());
            label.setHorizontalAlignment(SwingConstants.RIGHT);
            // Measured with the label's own font, so the smaller font on macOS yields a narrower
            // width.
            textWidth = label.getFontMetrics(label.getFont()).stringWidth(text);
            add(label);
          } else {
            textWidth = 0;
          }

          refresh();
        }
    });
  }

  public void dispose() {
    spinner.dispose();
  }
}
