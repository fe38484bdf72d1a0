package com.ralnetra.notif;

import com.ralnetra.conf.ConfHaNode;

public class HaNotification extends Notification {

    public static final int HA_INFO_NOMASTER               = 1;
    public static final int HA_INFO_SLAVE_DIED             = 2;
    public static final int HA_INFO_SLAVE_ARRIVED          = 3;
    public static final int HA_INFO_SLAVE_INITIALIZED      = 4;
    public static final int HA_INFO_IS_MASTER              = 5;
    public static final int HA_INFO_IS_NONE                = 6;
    public static final int HA_INFO_BESLAVE_RESULT         = 7;

    private int         ha_info_type;
    private int         nomaster;
    private ConfHaNode  ha_node;
    private boolean     cdb_initialized_by_copy;
    private int         be_slave_result;
    
    public HaNotification(int ha_info_type,
			  int nomaster,
			  ConfHaNode ha_node,
			  boolean cdb_initialized_by_copy,
			  int be_slave_result) {
	type = NotificationType.NOTIF_HA_INFO;
	this.ha_info_type = ha_info_type;
	this.nomaster = nomaster;
	this.ha_node = ha_node;
	this.cdb_initialized_by_copy = cdb_initialized_by_copy;
	this.be_slave_result = be_slave_result;
    }

    @Override
    public String toString() {
        String info = "HA_INFO_UNKNOWN";
        switch (this.ha_info_type) {
	case HA_INFO_NOMASTER: info = new String("HA_INFO_NOMASTER"); break;
	case HA_INFO_SLAVE_DIED: info = new String("HA_INFO_SLAVE_DIED"); break;
	case HA_INFO_SLAVE_ARRIVED: info = new String("HA_INFO_SLAVE_ARRIVED"); break;
	case HA_INFO_SLAVE_INITIALIZED: info = new String("HA_INFO_SLAVE_INITIALIZED"); break;
	case HA_INFO_IS_MASTER: info = new String("HA_INFO_IS_MASTER"); break;
	case HA_INFO_IS_NONE: info = new String("HA_INFO_IS_NONE"); break;
	case HA_INFO_BESLAVE_RESULT: info = new String("HA_INFO_BESLAVE_RESULT"); break;
	default: break;
        }
        return new String("HaNotification" + "["
			       + info 
			       + ", nomaster="
			       + nomaster
			       + ", ha_node="
			       + ha_node
			       + ", cdb_init_by_copy="
			       + cdb_initialized_by_copy
			       + ", be_slave_result="
			       + be_slave_result
			       + "]");
    }
    
    public int	  getHAInfoType()  { return ha_info_type; }
    public int    noMasterError()  { return nomaster; }
    public ConfHaNode getHANode()  { return ha_node; }
    public boolean isCdbInitializedByCopy()  { return cdb_initialized_by_copy; }
    public int    beSlaveResult() { return be_slave_result; }
}
