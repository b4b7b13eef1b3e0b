// Stand-in for the IDE's com.intellij.notification.Notification: notify() records it in a list
// (getShown) that the stand-in IDE prints; it clicks a link through getListener().
package com.intellij.notification;

import com.intellij.openapi.project.Project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Notification {
    private static final List<Notification> shown = new CopyOnWriteArrayList<>();

    private final String content;
    private final NotificationType type;
    private final NotificationListener listener;
    private volatile boolean expired;

    public Notification(String title, String content, NotificationType type, NotificationListener listener) {
        this.content = content;
        this.type = type;
        this.listener = listener;
    }

    /** All notifications notified so far, in order. */
    public static List<Notification> getShown() {
        return shown;
    }

    /**
     * Only records it, ignoring the project; the IDE's class posts it on Notifications.Bus.
     */
    public void notify(Project project) {
        shown.add(this);
    }

    public String getContent() {
        return content;
    }

    public NotificationType getType() {
        return type;
    }

    /** Null when the notification has no links to handle. */
    public NotificationListener getListener() {
        return listener;
    }

    public void expire() {
        expired = true;
    }

    public boolean isExpired() {
        return expired;
    }
}
