// Stand-in for the IDE's com.intellij.notification.NotificationType: a notification's severity.
package com.intellij.notification;

public enum NotificationType {
    INFORMATION, WARNING, ERROR
}
