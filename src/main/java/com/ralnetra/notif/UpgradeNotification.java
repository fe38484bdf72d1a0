/*
 * Carries one upgrade-phase code as a notification. The constructor tags the inherited type field
 * as an upgrade event and stores the code. getUpgradeType returns the code unchanged, and toString
 * turns it into a readable label.
 */
package com.ralnetra.notif;

/**
 * Represents an upgrade event.
 */
public class UpgradeNotification extends Notification {
    public static final int UPGRADE_INIT_STARTED   = 1;
    public static final int UPGRADE_INIT_SUCCEEDED = 2;
    public static final int UPGRADE_PERFORMED      = 3;
    public static final int UPGRADE_COMMITED       = 4;
    public static final int UPGRADE_ABORTED        = 5;

    /**
     * Meant to hold one of the codes 1 to 5 above, but the constructor does not check the range,
     * so any int may be stored.
     */
    private int upgrade_type;

    public UpgradeNotification(int upgrade_type) {
        type = NotificationType.NOTIF_UPGRADE_EVENT;
        this.upgrade_type = upgrade_type;
    }

    public String toString(){
        // A code outside 1 to 5, such as 0 or 6, matches no case and keeps this default, giving
        // UpgradeNotification[UPGRADE_UNKNOWN].
        String t = "UPGRADE_UNKNOWN";
        switch(upgrade_type){
        case UPGRADE_INIT_STARTED:
            t = new String("UPGRADE_INIT_STARTED");
            break;
        case UPGRADE_INIT_SUCCEEDED:
            t = new String("UPGRADE_INIT_SUCCEEDED");
            break;
        case UPGRADE_PERFORMED:
            t = new String("UPGRADE_PERFORMED");
            break;
        case UPGRADE_COMMITED:
            t = new String("UPGRADE_COMMITED");
            break;
        case UPGRADE_ABORTED:
            t = new String("UPGRADE_ABORTED");
            break;
        }

        return new String("UpgradeNotification["+
                          t+
                          "]");
    }

    public int getUpgradeType(){
        return upgrade_type;
    }

}
