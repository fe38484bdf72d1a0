/*
 * A notification with no payload that carries only its health-check type tag.
 */
package com.ralnetra.notif;

public class HealtCheckNotification extends Notification {

    public HealtCheckNotification() {
        this.type = NotificationType.NOTIF_HEALTH_CHECK;
    }
}
