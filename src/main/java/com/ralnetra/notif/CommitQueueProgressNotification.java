package com.ralnetra.notif;

import com.ralnetra.conf.ConfDatetime;
import com.ralnetra.conf.ConfList;
import com.ralnetra.conf.ConfUInt64;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A NSO commit queue progress notification holds information about an NSO
 * commit queue progress event.
 */
public class CommitQueueProgressNotification extends Notification {

    /**
     * Type codes run from 1 to 6. Any other value, including 0, maps to NCS_CQ_ITEM_UNKNOWN in
     * getCQNotifTypeStr.
     */
    public final static int NCS_CQ_ITEM_WAITING = 1;
    public final static int NCS_CQ_ITEM_EXECUTING = 2;
    public final static int NCS_CQ_ITEM_LOCKED = 3;
    public final static int NCS_CQ_ITEM_COMPLETED = 4;
    public final static int NCS_CQ_ITEM_FAILED = 5;
    public final static int NCS_CQ_ITEM_DELETED = 6;

    /**
     * Constructor.
     *
     * @param cq_notif_type commit queue progress notification type.
     * @param timestamp timestamp when the notification event happened.
     * @param cq_id commit queue item identifier.
     * @param cq_tag name for this commit queue item.
     * @param completed_devices list of affected devices for this CQ item which has
     * successfully completed.
     * @param transient_devices list of affected devices for this CQ item which has
     * been affected by a transient error.
     * @param failed_devices list of affected devices for this CQ item which has
     * failed and the reason for this failure.
     * @param completed_services completed services for this CQ item.
     * @param failed_services failed services for this CQ item.
     * @param trace_id the trace id associated with this commit queue item.
     */
    public CommitQueueProgressNotification(
        int cq_notif_type,
        ConfDatetime timestamp,
        ConfUInt64 cq_id,
        String cq_tag,
        List<String> completed_devices,
        List<String> transient_devices,
        Map<String, String> failed_devices,
        Map<String, ConfList> completed_services,
        Map<String, ConfList[]> failed_services,
        String trace_id) {

        // The lists and maps are stored by reference, not copied. The getters return these same
        // objects, so later changes by the caller show through the notification.
        type = NotificationType.NOTIF_CQ_PROGRESS;
        this.cq_notif_type = cq_notif_type;
        this.timestamp = timestamp;
        this.cq_id = cq_id;
        this.cq_tag = cq_tag;
        this.completed_devices = completed_devices;
        this.transient_devices = transient_devices;
        this.failed_devices = failed_devices;
        this.completed_services = completed_services;
        this.failed_services = failed_services;
        this.trace_id = trace_id;
    }

    /**
     * Return description of the commit queue progress notification.
     * 
     * @return description containing the commit queue progress notification
     * type, tag, id, timestamp and the affected devices and services.
     */
    @Override
    public String toString() {

        String s = getCQNotifTypeStr();
        String cstr = ", Completed=";

        // A list with fewer than 11 entries is printed in full. From 11 on only the count is
        // printed, so 10 devices are listed and 11 print "11 devices". A null list leaves the
        // label with nothing after it.
        if (completed_devices != null) {
            if (completed_devices.size() < 11) {
                cstr = cstr + java.util.Arrays.toString(completed_devices.toArray(new String[0]));
            } else {
                cstr = cstr + completed_devices.size() + " devices";
            }
        }

        String tstr = ", Transient=";

        if (transient_devices != null) {
            if (transient_devices.size() < 11) {
                tstr = tstr + java.util.Arrays.toString(transient_devices.toArray(new String[0]));
            } else {
                tstr = tstr + transient_devices.size() + " devices";
            }
        }

        String fstr = ", Failed=";

        // Only device names, the map keys, are printed. The failure reasons in the values are not
        // shown.
        if (failed_devices != null) {
            if (failed_devices.size() < 11) {
                fstr = fstr + java.util.Arrays.toString(failed_devices.keySet().toArray(new String[0]));
            } else {
                fstr = fstr + failed_devices.size() + " devices";
            }
        }

        String scstr = ", CompletedServices=";

        // Only service names are printed; the ConfList values are not. The same rule applies to
        // failed services below.
        if (completed_services != null) {
            if (completed_services.size() < 11) {
                scstr = scstr + java.util.Arrays.toString(completed_services.keySet().toArray(new String[0]));
            } else {
                scstr = scstr + completed_services.size() + " services";
            }
        }

        String sfstr = ", FailedServices=";

        if (failed_services != null) {
            if (failed_services.size() < 11) {
                sfstr = sfstr + java.util.Arrays.toString(failed_services.keySet().toArray(new String[0]));
            } else {
                sfstr = sfstr + failed_services.size() + " services";
            }
        }

        // This prints the type string, tag, id and timestamp, then the five device and service
        // parts in a fixed order. trace_id is not included.
        return "CommitQueueProgressNotification[" + s + ", cq_tag=" + cq_tag + ", cq_id=" + cq_id + ", timestamp=" + timestamp +
                                        cstr + tstr + fstr + scstr + sfstr + "]";
    }
	
    /**
     * Get commit queue progress notification type.
     * 
     * @return commit queue progress notification type.
     */
    public int getCQNotifType() {
        return cq_notif_type;
    }

    /**
     * Get commit queue progress notification type string.
     * 
     * @return commit queue progress notification type string. 
     */
    public String getCQNotifTypeStr() {

        // The returned names drop the "NCS_" prefix of the constants, but the fallback for an
        // unmatched code keeps it.
        String s = "NCS_CQ_ITEM_UNKNOWN";

        // There is no default branch, so an unmatched code returns the initial fallback string.
        switch (cq_notif_type) {
        case NCS_CQ_ITEM_WAITING: s = "CQ_ITEM_WAITING"; break;
        case NCS_CQ_ITEM_EXECUTING: s = "CQ_ITEM_EXECUTING"; break;
        case NCS_CQ_ITEM_LOCKED: s = "CQ_ITEM_LOCKED"; break;
        case NCS_CQ_ITEM_COMPLETED: s = "CQ_ITEM_COMPLETED"; break;
        case NCS_CQ_ITEM_FAILED: s = "CQ_ITEM_FAILED"; break;
        case NCS_CQ_ITEM_DELETED: s = "CQ_ITEM_DELETED"; break;
        }

        return s;
    }

    /**
     * Get commit queue item identifier for the commit queue progress
     * notification.
     * 
     * @return commit queue item identifier.
     */
    public ConfUInt64 getCQId() {
        return cq_id;
    }
	
    /**
     * Get commit queue item name for the commit queue progress
     * notification.
     * 
     * @return commit queue item tag.
     */
    public String getCQTag() {
        return cq_tag;
    }

    /**
     * Get timestamp of the commit queue progress notification.
     * 
     * @return timestamp when the progress event occurred.
     */
     public ConfDatetime getTimestamp() {
        return timestamp;
    }

    /**
     * Get completed devices of the commit queue progress
     * notification.
     * 
     * @return completed devices for the commit queue transaction.
     */
    public List<String> getCompletedDevices() {
        return completed_devices;
    }

    /**
     * Get transient devices of the commit queue progress
     * notification.
     * 
     * @return transient devices for the commit queue transaction.
     */
    public List<String> getTransientDevices() {
        return transient_devices;
    }

    /**
     * Get failed devices of the commit queue progress
     * notification.
     * 
     * @return failed devices for the commit queue transaction.
     */
    public Map<String, String> getFailedDevices() {
        return failed_devices;
    }

    /**
     * Get completed services of the commit queue progress
     * notification.
     * 
     * @return completed services for the commit queue transaction.
     */
    public Map<String, ConfList> getCompletedServices() {
        return completed_services;
    }

    /**
     * Get failed services of the commit queue progress
     * notification.
     * 
     * @return failed services for the commit queue transaction.
     */
    public Map<String, ConfList[]> getFailedServices() {
        return failed_services;
    }

    /**
     * Get trace id of the commit queue progress
     * notification.
     * 
     * @return trace id for the commit queue transaction.
     */
    public String getTraceId() {
        return trace_id;
    }

    /**
     * The fields are declared after the methods. The constructor assigns all of them, with type
     * set to NOTIF_CQ_PROGRESS.
     */
    private int cq_notif_type;
    private ConfUInt64 cq_id;
    private String cq_tag;
    private ConfDatetime timestamp;
    private List<String> completed_devices;
    private List<String> transient_devices;
    private Map<String, String> failed_devices;
    private Map<String, ConfList> completed_services;
    private Map<String, ConfList[]> failed_services;
    private String trace_id;
}
