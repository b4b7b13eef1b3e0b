// Stand-in for the IDE's com.intellij.notification.NotificationDisplayType: how the IDE's
// notification UI would show a group's notifications (the stand-in IDE prints them instead).
package com.intellij.notification;

public enum NotificationDisplayType {
    STICKY_BALLOON
}
