/*
 * Reports a confirmed-commit event of one of three kinds, together with a timeout and user info.
 * toString names the kind from its int code.
 */
package com.ralnetra.notif;

import com.ralnetra.dp.DpUserInfo;

public class ConfirmNotification extends Notification {

    /**
     * confirm_type is compared against these codes. A code outside 1 to 3 prints as
     * CONFIRM_UNKNOWN, while getConfirmType still returns it unchanged.
     */
    public static final int CONFIRMED_COMMIT   = 1;
    public static final int CONFIRMING_COMMIT  = 2;
    public static final int ABORT_COMMIT       = 3;    

    private int confirm_type;
    /**
     * The timeout is stored and printed exactly as given. No unit or range is checked in this
     * class.
     */
    private int timeout;
    private DpUserInfo uinfo;

    public ConfirmNotification(int confirm_type, int timeout,
                               DpUserInfo uinfo) {
        this.type = NotificationType.NOTIF_CONFIRMED_COMMIT;
        this.confirm_type = confirm_type;
        this.timeout = timeout;
        this.uinfo = uinfo;
    }

    @Override
    public String toString() {
        String t = "CONFIRM_UNKNOWN";
        switch (this.confirm_type) {
        case CONFIRMED_COMMIT:  t = new String("CONFIRMED_COMMIT"); break;
        case CONFIRMING_COMMIT:  t = new String("CONFIRMING_COMMIT"); break;
        case ABORT_COMMIT:  t = new String("ABORT_COMMIT"); break;
        default: break;
        }
        return new String("ConfirmNotification" + 
            "[" + t + 
            ", timeout=" + timeout + 
            ", uinfo=" + uinfo + "]");
    }

    public int getConfirmType() { return confirm_type; }
    public int getTimeout() { return timeout; }
    public DpUserInfo getUserInfo() { return uinfo; }
}
