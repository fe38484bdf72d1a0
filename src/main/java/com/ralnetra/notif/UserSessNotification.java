/*
 * Carries a user session event as a notification. The constructor tags the inherited type field as
 * a user session event and stores the event code, the user info and a database number. The getters
 * return these unchanged, and toString builds a label from all three.
 */
package com.ralnetra.notif;

import com.ralnetra.conf.Conf;
import com.ralnetra.dp.DpUserInfo;

/**
 * Represents an user session event.
 */
public class UserSessNotification extends Notification {
    public static final int USER_SESS_START       = 1;
    public static final int USER_SESS_STOP        = 2;
    public static final int USER_SESS_LOCK        = 3;
    public static final int USER_SESS_UNLOCK      = 4;
    public static final int USER_SESS_START_TRANS = 5;
    public static final int USER_SESS_STOP_TRANS  = 6;

    private int user_sess_type;
    private DpUserInfo uinfo;
    /**
     * Stored as a number; only toString turns it into a name, through Conf.dbnameToString.
     */
    private int database;

    public UserSessNotification(int user_sess_type, DpUserInfo uinfo,
                                int database) {
        type = NotificationType.NOTIF_USER_SESSION;
        this.user_sess_type = user_sess_type;
        this.uinfo = uinfo;
        this.database = database;
    }

    public String toString(){
        // A code outside 1 to 6 matches no case and keeps this default label.
        String t = "USER_SESS_UNKNOWN";
        switch(user_sess_type){
        case USER_SESS_START:
            t = new String("USER_SESS_START");
            break;
        case USER_SESS_STOP:
            t = new String("USER_SESS_STOP");
            break;
        case USER_SESS_LOCK:
            t = new String("USER_SESS_LOCK");
            break;
        case USER_SESS_UNLOCK:
            t = new String("USER_SESS_UNLOCK");
            break;
        case USER_SESS_START_TRANS:
            t = new String("USER_SESS_START_TRANS");
            break;
        case USER_SESS_STOP_TRANS:
            t = new String("USER_SESS_STOP_TRANS");
            break;
        }
        String db = Conf.dbnameToString(database);
        // String concatenation prints a null uinfo as null; otherwise it uses DpUserInfo's own
        // toString. For example, code 3 gives UserSessionNotification[USER_SESS_LOCK, uinfo=...,
        // db=...].
        return new String("UserSessionNotification["+
                          t+", "+
                          "uinfo="+ uinfo + ", " +
                          "db="+ db +
                          "]");
    }

    public int getUserSessionType(){
        return user_sess_type;
    }

    public DpUserInfo getUserInfo(){
        return uinfo;
    }

    public int getDatabase(){
        return database;
    }
}
