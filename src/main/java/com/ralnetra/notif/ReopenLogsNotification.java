package com.ralnetra.notif;

/**
 * Sent when the daemon has been asked to reopen its log files.
 */
public class ReopenLogsNotification extends Notification {

    /** Creates the notification. */
    public ReopenLogsNotification() {
        // The type is the whole content; this notification carries no other fields.
        this.type = NotificationType.NOTIF_REOPEN_LOGS;
    }
}
