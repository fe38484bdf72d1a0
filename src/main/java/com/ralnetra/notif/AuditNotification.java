/*
 * Carries one audit log entry: a log number, a user name, a user id and a message, all set once in
 * the constructor and read through getters.
 */
package com.ralnetra.notif;

public class AuditNotification extends Notification {
    private int     logno;
    private String  user;
    private int     usid;
    private String  msg;


    public AuditNotification(int logno, String user, int usid, String msg) {
	this.type   = NotificationType.NOTIF_AUDIT;
	this.logno  = logno;
	this.user   = user;
	this.usid   = usid;
	this.msg    = msg;
    }

    @Override
    public String toString() {
        // The user id is left out of this string. The message is wrapped in double quotes, so an
        // empty message shows as msg="".
        return new String("AuditNotification" + 
                                "[logno=" + logno + 
                                ", user=" + user + 
                                ", msg=\"" + msg + "\"]");
    }

    public int  getLogNo()  { return logno; }
    public String  getUser()  { return user; }
    public int  getUserId()  { return usid; }
    public String  getMessage()  { return msg; }
}
