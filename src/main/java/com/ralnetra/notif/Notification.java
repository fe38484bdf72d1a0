/*
 * Base notification type that stores a NotificationType and renders it as text. Subclasses such as
 * the commit-queue, compaction and HA notifications assign the protected type field in their
 * constructors; this class never sets it. Callers use getNotificationType to decide which subclass
 * they hold, and toString to get a label.
 */
package com.ralnetra.notif;

/**
 * Base class for NSO built-in notifications, holding the notification type.
 */
public class Notification {

    /**
     * Return description of this notification.
     * 
     * @return description of the notification.
     */
    @Override
    public String toString() {
        // This fallback is kept for any NotificationType constant that the switch below does not
        // list.
        String s = "NOTIF_UNKNOWN";
		
        // Each listed constant maps to a string spelled exactly like its own name, so the label
        // matches the enum constant.
        switch (type) {
        case NOTIF_AUDIT: s = "NOTIF_AUDIT"; break;
        case NOTIF_DAEMON: s = "NOTIF_DAEMON"; break;
        case NOTIF_TAKEOVER_SYSLOG: s = "NOTIF_TAKEOVER_SYSLOG"; break;
        case NOTIF_COMMIT_SIMPLE: s = "NOTIF_COMMIT_SIMPLE"; break;
        case NOTIF_COMMIT_DIFF: s = "NOTIF_COMMIT_DIFF"; break;
        case NOTIF_USER_SESSION: s = "NOTIF_USER_SESSION"; break;
        case NOTIF_HA_INFO: s = "NOTIF_HA_INFO"; break;
        case NOTIF_SUBAGENT_INFO: s = "NOTIF_SUBAGENT_INFO"; break;
        case NOTIF_COMMIT_FAILED: s = "NOTIF_COMMIT_FAILED"; break;
        case NOTIF_SNMPA: s = "NOTIF_SNMPA"; break;
        case NOTIF_FORWARD_INFO: s = "NOTIF_FORWARD_INFO"; break;
        case NOTIF_NETCONF: s = "NOTIF_NETCONF"; break;
        case NOTIF_DEVEL: s = "NOTIF_DEVEL"; break;
        case NOTIF_JSONRPC: s = "NOTIF_JSONRPC"; break;
        case NOTIF_WEBUI: s = "NOTIF_WEBUI"; break;
        case NOTIF_HEARTBEAT: s = "NOTIF_HEARTBEAT"; break;
        case NOTIF_CONFIRMED_COMMIT: s = "NOTIF_CONFIRMED_COMMIT"; break;
        case NOTIF_UPGRADE_EVENT: s = "NOTIF_UPGRADE_EVENT"; break;
        case NOTIF_COMPACTION: s = "NOTIF_COMPACTION"; break;
        case NOTIF_COMMIT_PROGRESS: s = "NOTIF_COMMIT_PROGRESS"; break;
        case NOTIF_PROGRESS: s = "NOTIF_PROGRESS"; break;
        case NOTIF_AUDIT_SYNC: s = "NOTIF_AUDIT_SYNC"; break;
        case NOTIF_HEALTH_CHECK: s = "NOTIF_HEALTH_CHECK"; break;
        case NOTIF_STREAM_EVENT: s = "NOTIF_STREAM_EVENT"; break;
        case NOTIF_HA_INFO_SYNC: s = "NOTIF_HA_INFO_SYNC"; break;
        case NOTIF_PACKAGE_RELOAD: s = "NOTIF_PACKAGE_RELOAD"; break;
        case NOTIF_CQ_PROGRESS: s = "NOTIF_CQ_PROGRESS"; break;
        case NOTIF_REOPEN_LOGS: s = "NOTIF_REOPEN_LOGS"; break;
        case NOTIF_CALL_HOME_INFO: s = "NOTIF_CALL_HOME_INFO"; break;
        case NOTIF_AUDIT_NETWORK: s = "NOTIF_AUDIT_NETWORK"; break;
        case NOTIF_AUDIT_NETWORK_SYNC: s = "NOTIF_AUDIT_NETWORK_SYNC"; break;
        }

        // Example: a notification whose type is NOTIF_HA_INFO prints as
        // Notification[NOTIF_HA_INFO], unless a subclass overrides toString.
        return "Notification[" + s + "]";
    }

	/**
	 * Get notification subscription type
	 * @return notification subscription type.
	 */
    public NotificationType getNotificationType() {
        return type;
    }

    /**
     * Protected so that subclass constructors can set it directly; it has no setter.
     */
    protected NotificationType type;
}
