/*
 * Holds one network audit event: the constructor tags it with the network-audit notification type
 * and stores a user id, a transaction id, the user and device names, an optional trace id and a
 * configuration text. The getters read these back, and toString renders them for logs.
 */
package com.ralnetra.notif;

public class AuditNetworkNotification extends Notification {
    private int usid;
    private int tid;
    private String user;
    private String device;
    private String traceId;
    private String config;

    public AuditNetworkNotification(int  usid,
                                    int  tid, 
                                    String user, 
                                    String device,
                                    String traceId, 
                                    String config) {
        // Sets the inherited type field. Every constructor in this package does this, so the
        // notification's kind can be read from the base class alone.
        this.type = NotificationType.NOTIF_AUDIT_NETWORK;
        this.usid = usid;
        this.tid = tid;
        this.user = user;
        this.device = device;
        this.traceId = traceId;
        this.config = config;
    }

    public String toString() {
        return "AuditNetworkNotification[usid=" + 
            usid + 
            ", tid=" + 
            tid + 
            ", user=" +
            user + 
            ", device=" +
            device +
            (traceId == null ? "" : ", traceId=" +
            traceId) + ", config=\n" + config + "]";
    }

    public int getUserId() { return usid; }
    public int getTransactionId() { return tid; }
    public String getUser() { return user; }
    public String getDevice() { return device; }
    public String getTraceId() { return traceId; }
    public String getConfig() { return config; }
}
