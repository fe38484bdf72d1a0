/*
 * Reports the state of a forwarding target (up, down or failed), together with the target name and
 * user info, all set at construction.
 */
package com.ralnetra.notif;

import com.ralnetra.dp.DpUserInfo;

public class ForwardNotification extends Notification {

    /**
     * forward_type is matched against these codes. Any other value, such as 0, prints as
     * FORWARD_INFO_UNKNOWN.
     */
    public static final int FORWARD_INFO_UP      = 1;
    public static final int FORWARD_INFO_DOWN    = 2;
    public static final int FORWARD_INFO_FAILED  = 3;

    private int forward_type;
    private String target;
    private DpUserInfo uinfo;

    public ForwardNotification(int forward_type, String target, DpUserInfo uinfo) {
        this.type = NotificationType.NOTIF_FORWARD_INFO;
        this.forward_type = forward_type;
        this.target = target;
        this.uinfo = uinfo;
    }

    @Override
    public String toString() {
        // Only the display text falls back to this default. getForwardType still returns the
        // unmatched raw code.
        String t = "FORWARD_INFO_UNKNOWN";
        switch (this.forward_type) {
        case FORWARD_INFO_UP:  t = new String("FORWARD_INFO_UP"); break;
        case FORWARD_INFO_DOWN:  t = new String("FORWARD_INFO_DOWN"); break;
        case FORWARD_INFO_FAILED:  t = new String("FORWARD_INFO_FAILED"); break;
        default: break;
        }
        return new String("ForwardNotification" + 
            "[" + t + 
            ", target=" + target +
            ", uinfo=" + uinfo + "]");
    }
    
    public int getForwardType()  { return forward_type; }
    public String getTarget()    { return target; }
    public DpUserInfo getUserInfo() { return uinfo; } 
}
