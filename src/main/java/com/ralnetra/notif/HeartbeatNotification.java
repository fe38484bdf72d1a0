/*
 * A notification with no payload that carries only its heartbeat type tag.
 */
package com.ralnetra.notif;

public class HeartbeatNotification extends Notification {

    public HeartbeatNotification() {
        this.type = NotificationType.NOTIF_HEARTBEAT;
    }
}
