// Stand-in for the IDE's com.intellij.notification.NotificationGroup: creates notifications. Its
// id, display type and logging flag only steer the IDE's notification UI, so none is kept.
package com.intellij.notification;

public class NotificationGroup {
    public NotificationGroup(String displayId, NotificationDisplayType defaultDisplayType, boolean logByDefault) {
    }

    public Notification createNotification(String title, String content, NotificationType type, NotificationListener listener) {
        return new Notification(title, content, type, listener);
    }
}
