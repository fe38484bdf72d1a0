/*
 * Records a commit-diff event: the database number, user info, transaction handle, comment and
 * label, all fixed at construction. toString names the database through Conf.dbnameToString.
 */
package com.ralnetra.notif;

import com.ralnetra.conf.Conf;
import com.ralnetra.dp.DpUserInfo;

public class CommitDiffNotification extends Notification {
    private int   database;
    private DpUserInfo uinfo;
    private int   thandle;
    private String comment;
    private String label;

    public CommitDiffNotification(int   database,
                                  DpUserInfo uinfo,
                                  int   thandle,
                                  String comment,
                                  String label) {
        this.type = NotificationType.NOTIF_COMMIT_DIFF;
        this.database = database;
        this.uinfo = uinfo;
        this.thandle = thandle;
        this.comment = comment;
        this.label = label;
    }

    public String toString() {
        // The database is kept as an int code and only turned into a name here, so GetDatabase
        // still returns the raw code.
        String db = Conf.dbnameToString(database);
        // The comment and label are wrapped in quotes, so a null value prints as "null" inside the
        // quotes.
        return new String("CommitDiffNotification" + 
                                "[db=" + db + 
                                ", uinfo=" + uinfo + 
                                ", thandle=" + thandle + 
                                ", comment=\"" + comment + 
                                "\", label=\"" + label + "\"]");
    }

    public int   GetDatabase() { return database; }
    public DpUserInfo getUserInfo() { return uinfo; }
    public int   getTransaction() { return thandle; }
    public String getComment() { return comment; }
    public String getLabel() { return label; }
}
