/*
 * Records a simple commit event: the database it hit, whether a diff is available, and the user
 * info, all fixed at construction and read through getters.
 */
package com.ralnetra.notif;

import com.ralnetra.conf.Conf;
import com.ralnetra.dp.DpUserInfo;

public class CommitNotification extends Notification {
    private int  database;
    private boolean   diffAvailable;
    private DpUserInfo   uinfo;

    public CommitNotification(int database,
                              boolean diffAvailable,
                              DpUserInfo uinfo) {
        this.type = NotificationType.NOTIF_COMMIT_SIMPLE;
        this.database = database;
        this.diffAvailable = diffAvailable;
        this.uinfo = uinfo;
    }

    @Override
    public String toString() {
        // The database int is turned into a name only for display, through Conf.dbnameToString.
        // GetDatabase returns the raw code, so callers comparing databases should use that code.
        String db = Conf.dbnameToString(database);
        return new String("CommitNotification" + 
                                "[db=" + db + 
                                ", diffAvail=" + diffAvailable + 
                                ", uinfo=" + uinfo + "]");
    }

    public int  GetDatabase() { return database; }
    public boolean  isDiffAvailable() { return diffAvailable; }
    public DpUserInfo  getUserInfo() { return uinfo; }
}
