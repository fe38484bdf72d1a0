/*
 * Reports a failed commit with the data provider and database involved, the user info, a daemon
 * name, and a peer address and port. The provider and the database are plain int codes matched
 * against the DP_ and DATABASE_ constants declared here. toString maps each code to its constant's
 * name, while the getters return the raw codes unchanged.
 */
package com.ralnetra.notif;

import com.ralnetra.conf.ConfObject;
import com.ralnetra.dp.DpUserInfo;

import java.net.InetAddress;

public class CommitFailedNotification extends Notification {
    /**
     * Provider codes start at 1. A value of 0, or any value not listed here, is shown by toString
     * as COMMIT_FAILED_UNKNOWN.
     */
    public static final int DP_CDB = 1;
    public static final int DP_NETCONF = 2;
    public static final int DP_EXTERNAL = 3;
    public static final int DP_SNMPGW = 4;
    public static final int DP_JAVASCRIPT = 5;

    /**
     * Database codes run from 0 to 3, where 0 means no database. Anything outside that range
     * prints as DATABASE_UNKNOWN.
     */
    public static final int DATABASE_NO_DB = 0;
    public static final int DATABASE_CANDIDATE = 1;
    public static final int DATABASE_RUNNING = 2;
    public static final int DATABASE_STARTUP = 3;

    private int data_provider;
    private int db_name;
    private DpUserInfo uinfo;
    private String daemon_name;
    private InetAddress ip;
    private ConfObject ipValue;
    private int port;

    public CommitFailedNotification(int data_provider,
                                    int db_name,
                                    DpUserInfo uinfo,
                                    String daemon_name,
                                    InetAddress ip,
                                    ConfObject ipValue,
                                    int port) {
        this.type = NotificationType.NOTIF_COMMIT_FAILED;
        this.data_provider = data_provider;
        this.db_name = db_name;
        this.uinfo = uinfo;
        this.daemon_name = daemon_name;
        this.ip = ip;
        this.ipValue = ipValue;
        this.port = port;
    }

    public String toString() {
        // The switch replaces this starting text only on a match. For example, a data_provider of
        // 7 reaches default and keeps COMMIT_FAILED_UNKNOWN.
        String t = "COMMIT_FAILED_UNKNOWN";
        switch (this.data_provider) {
        case DP_CDB:  t = new String("DP_CDB"); break;
        case DP_NETCONF:  t = new String("DP_NETCONF"); break;
        case DP_EXTERNAL:  t = new String("DP_EXTERNAL"); break;
        case DP_SNMPGW:  t = new String("DP_SNMPGW"); break;
        case DP_JAVASCRIPT:  t = new String("DP_JAVASCRIPT"); break;
        default: break;
        }
        String s = "DATABASE_UNKNOWN";
        switch (this.db_name) {
        case DATABASE_NO_DB:  s = new String("DATABASE_NO_DB"); break;
        case DATABASE_CANDIDATE:  s = new String("DATABASE_CANDIDATE"); break;
        case DATABASE_RUNNING:  s = new String("DATABASE_RUNNING"); break;
        case DATABASE_STARTUP:  s = new String("DATABASE_STARTUP"); break;
        default: break;
        }
        // uinfo and ipValue are stored and returned by getters but do not appear in this string.
        return new String("CommitFailedNotification" + 
            "[data_provider=" + t + 
            ", db_name=" + s + 
            ", ip=" + ip + 
            ", port=" + port + 
            ",deamon_name=" + daemon_name + "]");
    }

    public int   getDataProvider() { return data_provider; }
    public int   getDBName() { return db_name; }
    public DpUserInfo getUserInfo() { return uinfo; }
    public String getDaemonName() { return daemon_name; }
    public InetAddress getIP() { return ip; }
    public ConfObject getIPValue()   { return ipValue; }
    public int         getPort()   { return port; }
}
