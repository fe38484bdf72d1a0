package com.ralnetra.notif;

import com.ralnetra.conf.ConfDatetime;
import com.ralnetra.conf.ConfList;
import com.ralnetra.conf.ConfUInt64;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CommitQueueProgressNotification extends Notification {
    public static final int NCS_CQ_ITEM_WAITING   = 1;
    public static final int NCS_CQ_ITEM_EXECUTING = 2;
    public static final int NCS_CQ_ITEM_LOCKED    = 3;
    public static final int NCS_CQ_ITEM_COMPLETED = 4;
    public static final int NCS_CQ_ITEM_FAILED    = 5;
    public static final int NCS_CQ_ITEM_DELETED   = 6;

    private int cq_notif_type;
    private ConfUInt64  cq_id;
    private String cq_tag;
    private ConfDatetime timestamp;
    private List<String> completed_devices;
    private List<String> transient_devices;
    private Map<String,String> failed_devices;
    private Map<String,ConfList>    completed_services;
    private Map<String,ConfList[]>     failed_services;
    private String trace_id;

    public CommitQueueProgressNotification(int cq_notif_type,
                                      ConfDatetime timestamp,
                                      ConfUInt64 cq_id,
                                      String cq_tag,
                                      List<String> completed_devices,
                                      List<String> transient_devices,
                                      Map<String,String> failed_devices,
                                      Map<String,ConfList> completed_services,
                                      Map<String,ConfList[]> failed_services,
                                      String trace_id) {
        this.type = NotificationType.NOTIF_CQ_PROGRESS;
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

    @Override
    public String toString() {
        String s = getCQNotifTypeStr();

        String cstr = ", Completed=";
	if (this.completed_devices != null) {
            if (this.completed_devices.size() < 11) {
                cstr += Arrays.toString(this.completed_devices.toArray(new String[0]));
            } else {
                cstr += "" + this.completed_devices.size() + " devices";
            }
	}

        String tstr = ", Transient=";
	if (this.transient_devices != null) {
            if (this.transient_devices.size() < 11) {
                tstr += Arrays.toString(this.transient_devices.toArray(new String[0]));
            } else {
                tstr += "" + this.transient_devices.size() + " devices";
            }
	}

        String fstr = ", Failed=";
	if (this.failed_devices != null) {
            if (this.failed_devices.size() < 11) {
                fstr += Arrays.toString(this.failed_devices.keySet().toArray(new String[0]));
            } else {
                fstr += "" + this.failed_devices.size() + " devices";
            }
	}

        String scstr = ", CompletedServices=";
	if (this.completed_services != null) {
            if (this.completed_services.size() < 11) {
                scstr += Arrays.toString(this.completed_services.keySet().toArray(new String[0]));
            } else {
                scstr += "" + this.completed_services.size() + " services";
            }
	}

        String sfstr = ", FailedServices=";
	if (this.failed_services != null) {
            if (this.failed_services.size() < 11) {
                sfstr += Arrays.toString(this.failed_services.keySet().toArray(new String[0]));
            } else {
                sfstr += "" + this.failed_services.size() + " services";
            }
	}

        return new String("CommitQueueProgressNotification" + 
                          "[" + s + 
                          ", cq_tag=" + cq_tag +
                          ", cq_id=" + cq_id +
                          ", timestamp=" + timestamp + cstr + tstr + fstr + scstr + sfstr + "]");
    }

    public int    getCQNotifType()          { return cq_notif_type; }
    public String getCQNotifTypeStr()       { 
        String s = "NCS_CQ_ITEM_UNKNOWN";
        switch (this.cq_notif_type) {
        case 1:  s = new String("CQ_ITEM_WAITING"); break;
        case 2:  s = new String("CQ_ITEM_EXECUTING"); break;
        case 3:  s = new String("CQ_ITEM_LOCKED"); break;
        case 4:  s = new String("CQ_ITEM_COMPLETED"); break;
        case 5:  s = new String("CQ_ITEM_FAILED"); break;
        case 6:  s = new String("CQ_ITEM_DELETED"); break;
        default: break;
        }
        return s;
    }
    public ConfUInt64             getCQId()            { return cq_id; }
    public String                 getCQTag()           { return cq_tag; }
    public ConfDatetime           getTimestamp()       { return timestamp; }
    public List<String>           getCompletedDevices() { return completed_devices; }
    public List<String>           getTransientDevices() { return transient_devices; }
    public Map<String,String>     getFailedDevices()  { return failed_devices; }
    public Map<String,ConfList>    getCompletedServices() { return completed_services; }
    public Map<String,ConfList[]>    getFailedServices() { return failed_services; }
    public String                 getTraceId()         { return trace_id; }
}
