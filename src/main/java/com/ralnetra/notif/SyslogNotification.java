package com.ralnetra.notif;

/**
 * A log message: a daemon, NETCONF, developer, JSON-RPC or WebUI
 * message, depending on the notification type.
 */
public class SyslogNotification extends Notification {
    /**
     * The priority and message id are kept as the raw ints received.
     */
    private int prio;
    private int msgId;
    private String msg;

    /**
     * @param type one of NOTIF_DAEMON, NOTIF_NETCONF, NOTIF_DEVEL,
     *        NOTIF_JSONRPC, NOTIF_WEBUI
     * @param prio syslog priority
     * @param msgId message id
     * @param msg the message text
     */
    public SyslogNotification(NotificationType type, int prio, int msgId,
                              String msg) {
        // The caller's type is what tells a daemon, NETCONF, developer, JSON-RPC or WebUI message
        // apart. It is not checked against that list.
        this.type = type;
        this.prio = prio;
        this.msgId = msgId;
        this.msg = msg;
    }

    @Override
    public String toString() {
        // The message is quoted in the output; a null message prints as "null" inside the quotes.
        return "SyslogNotification[" + type + ", prio=" + prio
            + ", msgId=" + msgId + ", msg=\"" + msg + "\"]";
    }

    /** Returns the syslog priority. */
    public int getPriority() { return prio; }
    /** Returns the message id. */
    public int getMsgId() { return msgId; }
    /** Returns the message text. */
    public String getMessage() { return msg; }
}
