package com.ralnetra.notif;

/**
 * Sent when the daemon has reloaded its packages.
 */
public class PackageReloadNotification extends Notification {

    /** Creates the notification. */
    public PackageReloadNotification() {
        // The type is the whole content; this notification carries no other fields.
        this.type = NotificationType.NOTIF_PACKAGE_RELOAD;
    }
}
