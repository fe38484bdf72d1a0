package com.ralnetra.notif;

import com.ralnetra.conf.ConfHaNode;

/**
 * A HA notification holds information about the current state
 * of a NSO HA cluster.
 */

public class HaNotification extends Notification {

    public static final int HA_INFO_NOPRIMARY = 1;
    public static final int HA_INFO_SECONDARY_DIED = 2;
    public static final int HA_INFO_SECONDARY_ARRIVED = 3;
    public static final int HA_INFO_SECONDARY_INITIALIZED = 4;
    public static final int HA_INFO_IS_PRIMARY = 5;
    public static final int HA_INFO_IS_NONE = 6;
    public static final int HA_INFO_BESECONDARY_RESULT = 7;

    /**
     * Older names are kept as aliases with the same values, so comparing against either set gives
     * the same result. One switch cannot use both names for one value, because the labels would be
     * duplicates.
     */
    public static final int HA_INFO_NOMASTER = HA_INFO_NOPRIMARY;
    public static final int HA_INFO_SLAVE_DIED = HA_INFO_SECONDARY_DIED;
    public static final int HA_INFO_SLAVE_ARRIVED = HA_INFO_SECONDARY_ARRIVED;
    public static final int HA_INFO_SLAVE_INITIALIZED =
        HA_INFO_SECONDARY_INITIALIZED;
    public static final int HA_INFO_IS_MASTER = HA_INFO_IS_PRIMARY;
    public static final int HA_INFO_BESLAVE_RESULT = HA_INFO_BESECONDARY_RESULT;

    /**
     * Constructor.
     *
     * @param ha_info_type ha notification type.
     * @param noPrimary no primary error code.
     * @param haNode a ha node.
     * @param cdb_initialized_by_copy cdb was initialized by copy.
     * @param beSecondaryResult result of become secondary.
     */
    public HaNotification(int ha_info_type, int noPrimary,
                          ConfHaNode haNode, boolean cdb_initialized_by_copy,
                          int beSecondaryResult) {
        // Only the field that matches ha_info_type carries data. The others hold the 0, null or
        // false passed by the decoder; for example, haNode is set only when a secondary died or
        // arrived.
        type = NotificationType.NOTIF_HA_INFO;
        this.ha_info_type = ha_info_type;
        this.noPrimary = noPrimary;
        this.haNode = haNode;
        this.cdb_initialized_by_copy = cdb_initialized_by_copy;
        this.beSecondaryResult = beSecondaryResult;
    }

    /**
     * Return description of this NSO HA status subscription notification.
     * 
     * @return description containing information about a NSO HA status subscription
     * notification.
     */
    @Override
    public String toString() {
        // Types outside 1 to 7 print as HA_INFO_UNKNOWN instead of failing.
        String info = "HA_INFO_UNKNOWN";
        switch(this.ha_info_type) {
        case HA_INFO_NOPRIMARY: info = "HA_INFO_NOPRIMARY"; break;
        case HA_INFO_SECONDARY_DIED: info = "HA_INFO_SECONDARY_DIED"; break;
        case HA_INFO_SECONDARY_ARRIVED: info = "HA_INFO_SECONDARY_ARRIVED"; break;
        case HA_INFO_SECONDARY_INITIALIZED: info = "HA_INFO_SECONDARY_INITIALIZED"; break;
        case HA_INFO_IS_PRIMARY: info = "HA_INFO_IS_PRIMARY"; break;
        case HA_INFO_IS_NONE: info = "HA_INFO_IS_NONE"; break;
        case HA_INFO_BESECONDARY_RESULT: info = "HA_INFO_BESECONDARY_RESULT"; break;
        }

        return "HaNotification[" + info + ", noPrimary=" + noPrimary + ", haNode=" +
            this.haNode + ", cdb_init_by_copy=" + this.cdb_initialized_by_copy + 
            ", beSecondaryResult=" + this.beSecondaryResult + "]"; 
    }

    /**
     * Get HA info type.
     * 
     * @return HA info type.
     */
    public int getHAInfoType() {
        return this.ha_info_type;
    }

    /**
     * Get NSO no primary error code.
     * 
     * @return NSO no primary error code.
     */
    public int noPrimaryError() {
        return this.noPrimary;
    }

    /**
     * Get the HaNode from the ha notification.
     *
     * @return the ConfHaNode from the ha notification.
     */
    public ConfHaNode getHANode() {
        return this.haNode;
    }
    
    /**
     * Get if the cdb was initialized by copy.
     *
     * @return true if cdb was initialized by copy.
     */
    public boolean isCdbInitializedByCopy() {
        return this.cdb_initialized_by_copy;
    }
    
    /**
     * Get the result of the become secondary command when HA_INFO_BESECONDARY_RESULT.
     *
     * @return the result of become secondary.
     */
    public int beSecondaryResult() {
        return this.beSecondaryResult;
    }

    /**
     * Same as {@link #noPrimaryError()}.
     *
     * @return the no-primary error.
     */
    public int noMasterError() {
        // Reads the same field as noPrimaryError, so both return identical values.
        return this.noPrimary;
    }

    /**
     * Same as {@link #beSecondaryResult()}.
     *
     * @return the result of become secondary.
     */
    public int beSlaveResult() {
        // Reads the same field as beSecondaryResult.
        return this.beSecondaryResult;
    }
    
    private int ha_info_type;
    private int noPrimary;
    private ConfHaNode haNode;
    private boolean cdb_initialized_by_copy;
    private int beSecondaryResult;
}
