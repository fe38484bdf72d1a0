/*
 * Reports a call-home event of one of two kinds, a known device connecting or an unknown device,
 * with the peer address, the port, and the SSH host key and its algorithm. The constructor keeps
 * the device name only for the connected kind, so getDevice returns null for the other kind.
 * toString picks its layout from the same kind code, and only the connected layout shows the
 * device.
 */
package com.ralnetra.notif;

import com.ralnetra.conf.ConfObject;

import java.net.InetAddress;

public class CallHomeInfoNotification extends Notification {

    public static final int CALL_HOME_DEVICE_CONNECTED   = 1;
    public static final int CALL_HOME_UNKNOWN_DEVICE     = 2;

    private int info_type;

    public CallHomeInfoNotification(int      info_type, 
                            String           device, 
                            InetAddress      ip, 
                            ConfObject       ipValue, 
                            int              port, 
                            String           key, 
                            String           alg) {
        this.type = NotificationType.NOTIF_CALL_HOME_INFO;
        // For CALL_HOME_UNKNOWN_DEVICE, or any other code, the passed device is ignored and the
        // field keeps its null initializer.
        if (info_type == CALL_HOME_DEVICE_CONNECTED) {
            this.device = device;
        }
        this.info_type = info_type;
        this.ip = ip;
        this.ipValue = ipValue;
        this.port = port;
        this.key = key;
        this.alg = alg;
    }
    
    /**
     * These fields are declared after the constructor, but their initializers run before the
     * constructor body, so the body's assignments are not overwritten.
     */
    private String           device    = null;
    private InetAddress      ip        = null;
    private int              port;
    private ConfObject       ipValue   = null;        
    private String           key       = null;
    private String           alg;

    public String toString() {
        switch (info_type) {
        case CALL_HOME_DEVICE_CONNECTED:
            return "CallHomeInfoNotification[type=CALL_HOME_DEVICE_CONNECTED, " 
                + "device=" + device + ", ip=" + ip + ", port=" + port + ", alg=" + alg + ", key=" + key + "]";
        case CALL_HOME_UNKNOWN_DEVICE:
            return "CallHomeInfoNotification[type=CALL_HOME_UNKNOWN_DEVICE, "
                + "ip=" + ip + ", port=" + port + ", alg=" + alg + ", key=" + key + "]";
        // An info type other than the two constants yields an empty string rather than an error,
        // although getInfoType still returns the raw code.
        default: return "";
        }
    }

    public int     getInfoType() { return info_type; }
    public String  getDevice()   { return device; }
    public InetAddress getIP()   { return ip; }
    public ConfObject getIPValue()   { return ipValue; }
    public int         getPort()   { return port; }
    public String      getSSHHostKey()   { return key; }
    public String      getSSHKeyAlg()   { return alg; }
}
