// Stand-in for the IDE's com.intellij.notification.NotificationListener: handles a click on a
// link in a notification's text.
package com.intellij.notification;

import javax.swing.event.HyperlinkEvent;

public interface NotificationListener {
    void hyperlinkUpdate(Notification notification, HyperlinkEvent event);
}
