/*
 * Shows a discount notification at most about once a day during a fixed UTC window, triggered by
 * editor tab selection changes. The constructor fixes the window, and start() must run next: it
 * checks the window, reads the next show time from a state file in the user's home folder, and
 * subscribes to editor selection events only if that time is before the window end. Each
 * notification shown pushes the next show time one day ahead and writes it to the file. The
 * opt-out link writes the window end instead, so later starts skip subscribing. dispose() stops
 * further notifications.
 */
package com.valsadex.javascript;

import com.intellij.ide.browsers.BrowserLauncher;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManagerEvent;
import com.intellij.openapi.fileEditor.FileEditorManagerListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.util.SystemProperties;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.xml.util.XmlStringUtil;
import com.valsadex.javascript.session.ValsadexSession;
import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.event.HyperlinkEvent;

public class ValsadexSaleManager {

  private final Date startDate;
  private final Date endDate;
  private MessageBusConnection connection;
  /**
   * Earliest time the next notification may appear; set by start() and advanced each time one is
   * shown.
   */
  private Date nextShowDate = null;
  private File dataDir = new File(SystemProperties.getUserHome() + File.separator + ".valsadex");
  private File stateFile = new File(dataDir + File.separator + "state.bin");
  private Project project;
  /**
   * Set by dispose() so that an event delivered after disposal shows nothing.
   */
  private boolean disposed = false;

  public ValsadexSaleManager(Project project) {
    this.project = project;
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    calendar.set(2023, 4, 10, 0, 0, 0);
    startDate = calendar.getTime();
    calendar.set(2023, 4, 24, 0, 0, 0);
    endDate = calendar.getTime();
  }

  public void start() {

    Date now = new Date();
    // Once the window is over, the state file is no longer needed, so it is deleted and nothing is
    // subscribed.
    boolean isInvalid = now.after(endDate);
    if (isInvalid) {
      clearState();
      return;
    }

    nextShowDate = loadState();
    // A stored time at or past the window end, such as the one the opt-out link writes, means
    // nothing more will be shown, so no listener is registered.
    if (!nextShowDate.before(endDate)) return;

    connection = ApplicationManager.getApplication().getMessageBus().connect();
    connection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, new FileEditorManagerListener() {
      @Override
      public void selectionChanged(@NotNull FileEditorManagerEvent event) {
        Date now = new Date();
        if (!disposed && now.after(startDate) && now.before(endDate) && now.after(nextShowDate)) {
          // The next show time is advanced before showing, so selection changes during the
          // following day are ignored.
          nextShowDate = scheduleNextShow();
          showNotification();
        }
      }
    });
  }

  private void showNotification() {
    
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    calendar.set(2023, 4, 10, 0, 0, 0);
    Date firstStartDate = calendar.getTime();
    calendar.set(2023, 4, 17, 0, 0, 0);
    Date secondStartDate = calendar.getTime();

    Date now = new Date();
    String offer = null;

    // The later phase is checked first; a time before the first phase start yields no offer and no
    // notification.
    if (now.after(secondStartDate)) offer = "Get Valsadex.js PRO today with our limited time 40% discount!";
    else if (now.after(firstStartDate)) offer = "Get Valsadex.js PRO today with our limited time 50% discount!";

    if (offer == null) return;

    ValsadexSession.notificationGroup
      .createNotification("Valsadex", XmlStringUtil.wrapInHtml(offer + "<br><br><a href=\"https://store.example/store/personal/#select-valsadex\">Click here to buy a license</a>, or <a href=\"https://product.example/pro\">here to learn more</a>.<br><br><a href=\"http://dontshow\">Do not show again</a>"), NotificationType.INFORMATION, new NotificationListener() {
        @Override
        public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
          String url = event.getURL().toString();
          if (url == null) return;
          // "http://dontshow" is a marker link, not a real address
          if (url.equals("http://dontshow")) {
            // Storing the window end makes the next start() skip subscribing, while this session's
            // listener stays registered under the one-day schedule already set.
            saveState();
            notification.expire();
          } else BrowserLauncher.getInstance().open(url);
        }
      })
      .notify(project);
  }

  private void saveState() {
    try {
      FileUtil.writeToFile(stateFile, String.valueOf(endDate.getTime()));
    } catch (Exception e) {
    }
  }

  public void clearState() {
    try {
      if (stateFile.exists()) stateFile.delete();
    } catch (Exception e) {
    }
  }

  private Date scheduleNextShow() {

    Date now = new Date();
    // Uses the default time zone, unlike the UTC window; adding one day to 09:00 gives 09:00 the
    // next day. A failed write is ignored, so only this session keeps the new time.
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(now);
    calendar.add(Calendar.DATE, 1);
    Date next = calendar.getTime();

    try {
      FileUtil.writeToFile(stateFile, String.valueOf(next.getTime()));
    } catch (Exception e) {
    }

    return next;
  }

  private Date loadState() {
    try {
      if (stateFile.exists()) {
        // The file holds epoch milliseconds as text; an unreadable or non-numeric file is deleted
        // and treated like a missing one, which shows the notification at the first chance.
        long ms = Long.parseLong(String.valueOf(FileUtilRt.loadFileText(stateFile)));
        return new Date(ms);
      }
    } catch (Exception e) {
      clearState();
    }
    // this will trigger next showing
    return startDate;
  }

  public void dispose() {
    this.disposed = true;
    // connection is null when start() returned early, so there is nothing to disconnect.
    if (connection != null) {
      connection.disconnect();
      connection.dispose();
    }
  }
}
