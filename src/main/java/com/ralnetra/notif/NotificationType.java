package com.ralnetra.notif;

/**
 * Different notification types. This is passed as the eventTypes parameter
 * of the {@link Notif} constructors to specify which
 * values shall be returned in the notification. To get all notification types,
 * it can be omitted from the call, all members in the enum are NOTIFICATION
 * types.
 */
public enum NotificationType {
    /**
     * Each value is one distinct bit, 2^0 up to 2^30. For example, NOTIF_DAEMON is 2 = 1 << 1 and
     * NOTIF_COMPACTION is 1073741824 = 1 << 30. So a single value never matches two constants.
     */
    NOTIF_AUDIT(1), // generic transaction/user session info
    NOTIF_DAEMON(2), // daemon related messages
    NOTIF_TAKEOVER_SYSLOG(4), // takeover audit log syslog messages
    NOTIF_COMMIT_SIMPLE(8), // commit simple syslog msg
    NOTIF_COMMIT_DIFF(16), // commit diff syslog msg
    NOTIF_USER_SESSION(32), // user session syslog messages (CLI login etc)
    NOTIF_HA_INFO(64), // high availability info msgs
    NOTIF_SUBAGENT_INFO(128), // subagent info (start, stop, connect, lost,
                              // started)
    NOTIF_COMMIT_FAILED(256), // commit failed
    NOTIF_SNMPA(512), // snmp related notifications
    NOTIF_FORWARD_INFO(1024), // forward info msgs to syslog
    NOTIF_NETCONF(2048), // netconf related messages
    NOTIF_DEVEL(4096), // development messages
    NOTIF_HEARTBEAT(8192), // heartbeat message;
    NOTIF_CONFIRMED_COMMIT(16384), // confirm commit
    NOTIF_UPGRADE_EVENT(32768), // upgrade event
    NOTIF_COMMIT_PROGRESS(65536), // commit progress
    NOTIF_AUDIT_SYNC(131072), // audit log sync
    NOTIF_HEALTH_CHECK(262144), // health check
    NOTIF_STREAM_EVENT(524288), // stream event
    NOTIF_HA_INFO_SYNC(1048576), // high availability audit log sync
    NOTIF_PACKAGE_RELOAD(2097152), // package reload event
    NOTIF_CQ_PROGRESS(4194304), // commit queue progress
    NOTIF_REOPEN_LOGS(8388608), // reopen logs event
    NOTIF_PROGRESS(16777216), // progress trace event
    NOTIF_CALL_HOME_INFO(33554432), // call home related events
    NOTIF_JSONRPC(67108864), // JSON-RPC messages
    NOTIF_WEBUI(134217728), // WebUI messages
    NOTIF_AUDIT_NETWORK(268435456), // network audit info
    NOTIF_AUDIT_NETWORK_SYNC(536870912), // audit information sync
    NOTIF_COMPACTION(1073741824); // compaction event

    /**
     * Stored as a long, although every current value fits in a positive int.
     */
    private long value;

    private NotificationType(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    /**
     * This overloads the enum's built-in valueOf(String). It scans all constants and returns null
     * for anything that is not exactly one listed bit, including 0 and a combined mask such as 3
     * (1 | 2).
     */
    public static NotificationType valueOf(long i) {
        for (NotificationType op : NotificationType.values()) {
            if (op.getValue() == i) {
                return op;
            }
        }
        return null;
    }

}
