package com.ralnetra.notif;

import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfValue;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * An SNMP PDU that the daemon's SNMP agent received (a trap, an inform
 * or a response): its sender, error fields, variable bindings and, for
 * an SNMPv1 trap, the trap information.
 */
public class SnmpaNotification extends Notification {
    /** PDU type of an SNMPv1 trap (it carries a {@link TrapInfo}). */
    public static final int PDU_V1_TRAP = 1;

    /**
     * The reserved constructor argument is not kept in any field.
     */
    private int pduType;
    private int requestId;
    private InetAddress ip;
    /**
     * This is the same sender address as ip, held in the Conf value form.
     */
    private ConfObject ipValue;
    private int port;
    private int errorStatus;
    private int errorIndex;
    /**
     * This is stored as given and is not checked against varbinds.length.
     */
    private int numVariables;
    private Varbind[] varbinds;
    private TrapInfo v1Trap;

    /**
     * @param pduType the PDU type ({@link #PDU_V1_TRAP} for an SNMPv1 trap)
     * @param requestId the request id (0 for an SNMPv1 trap)
     * @param reserved unused, 0
     * @param ip the sender's address
     * @param ipValue the sender's address as ConfIPv4 or ConfIPv6
     * @param port the sender's port
     * @param errorStatus the error status (0 for an SNMPv1 trap)
     * @param errorIndex the error index (0 for an SNMPv1 trap)
     * @param numVariables number of variable bindings
     * @param varbinds the variable bindings, null if there are none
     * @param v1Trap the SNMPv1 trap information, null for other PDUs
     */
    public SnmpaNotification(int pduType, int requestId, int reserved,
                             InetAddress ip, ConfObject ipValue, int port,
                             int errorStatus, int errorIndex,
                             int numVariables, Varbind[] varbinds,
                             TrapInfo v1Trap) {
        // All SNMP PDU kinds share NOTIF_SNMPA; pduType tells them apart.
        this.type = NotificationType.NOTIF_SNMPA;
        this.pduType = pduType;
        this.requestId = requestId;
        this.ip = ip;
        this.ipValue = ipValue;
        this.port = port;
        this.errorStatus = errorStatus;
        this.errorIndex = errorIndex;
        this.numVariables = numVariables;
        this.varbinds = varbinds;
        this.v1Trap = v1Trap;
    }

    @Override
    public String toString() {
        // A null varbinds array prints as "null". ipValue and numVariables are not printed.
        return "SnmpaNotification[pduType=" + pduType
            + ", requestId=" + requestId
            + ", ip=" + ip + ", port=" + port
            + ", errorStatus=" + errorStatus
            + ", errorIndex=" + errorIndex
            + ", varbinds=" + Arrays.toString(varbinds)
            + ", v1Trap=" + v1Trap + "]";
    }

    /** Returns the PDU type. */
    public int getPduType() { return pduType; }
    /** Returns the request id. */
    public int getRequestId() { return requestId; }
    /** Returns the sender's address. */
    public InetAddress getIP() { return ip; }
    /** Returns the sender's address as ConfIPv4 or ConfIPv6. */
    public ConfObject getIPValue() { return ipValue; }
    /** Returns the sender's port. */
    public int getPort() { return port; }
    /** Returns the error status. */
    public int getErrorStatus() { return errorStatus; }
    /** Returns the error index. */
    public int getErrorIndex() { return errorIndex; }
    /** Returns the number of variable bindings. */
    public int getNumVariables() { return numVariables; }
    /** Returns the variable bindings, or null. */
    public Varbind[] getVarbinds() { return varbinds; }
    /** Returns the SNMPv1 trap information, or null. */
    public TrapInfo getV1Trap() { return v1Trap; }

    /**
     * The trap fields of an SNMPv1 trap.
     */
    public static class TrapInfo {
        /**
         * The enterprise OID is kept as one long per arc, so unsigned 32-bit SNMP arcs fit without
         * going negative.
         */
        private long[] enterprise;
        private int specificTrap;
        private int genericTrap;
        /**
         * sysUpTime counts hundredths of a second; for example, 6000 means 60 seconds after the
         * agent started.
         */
        private int timestamp;

        /**
         * @param enterprise the enterprise OID
         * @param specificTrap the specific trap code
         * @param genericTrap the generic trap type
         * @param timestamp the agent's sysUpTime at the trap
         */
        public TrapInfo(long[] enterprise, int specificTrap, int genericTrap,
                        int timestamp) {
            this.enterprise = enterprise;
            this.specificTrap = specificTrap;
            this.genericTrap = genericTrap;
            this.timestamp = timestamp;
        }

        @Override
        public String toString() {
            // The generic code is printed before the specific one, the reverse of the field order.
            return "TrapInfo[enterprise=" + Arrays.toString(enterprise)
                + ", generic=" + genericTrap + ", specific=" + specificTrap
                + ", timestamp=" + timestamp + "]";
        }

        /** Returns the enterprise OID. */
        public long[] getEnterprise() { return enterprise; }
        /** Returns the specific trap code. */
        public int getSpecificTrap() { return specificTrap; }
        /** Returns the generic trap type. */
        public int getGenericTrap() { return genericTrap; }
        /** Returns the agent's sysUpTime at the trap. */
        public int getTimestamp() { return timestamp; }
    }

    /**
     * The variable of a binding: given by name, by OID, or by table
     * column and row index (only the fields of its kind are set).
     */
    public static class SnmpVar {
        /**
         * Only the fields for the binding's kind are set; the rest stay null.
         */
        private String name;
        private long[] oid;
        private String column;
        private long[] rowindex;

        /**
         * @param name the variable's name (or null)
         * @param oid the variable's OID (or null)
         * @param column the table column name (or null)
         * @param rowindex the table row index (or null)
         */
        public SnmpVar(String name, long[] oid, String column,
                       long[] rowindex) {
            this.name = name;
            this.oid = oid;
            this.column = column;
            this.rowindex = rowindex;
        }

        @Override
        public String toString() {
            // The name wins over column and row, which win over the OID. For example, column "c"
            // with row index {1, 2} prints "c[1, 2]"; if all fields are null, it prints "null".
            if (name != null) {
                return name;
            }
            if (column != null) {
                return column + Arrays.toString(rowindex);
            }
            return Arrays.toString(oid);
        }

        /** Returns the variable's name, or null. */
        public String getName() { return name; }
        /** Returns the variable's OID, or null. */
        public long[] getOid() { return oid; }
        /** Returns the table column name, or null. */
        public String getColumn() { return column; }
        /** Returns the table row index, or null. */
        public long[] getRowIndex() { return rowindex; }
    }

    /**
     * A variable binding: the variable and its value.
     */
    public static class Varbind {
        /** The variable is given by name. */
        public static final int VARBIND_NAME = 1;
        /** The variable is given by OID. */
        public static final int VARBIND_OID = 2;
        /** The variable is given by table column and row index. */
        public static final int VARBIND_COLROW = 3;

        /**
         * This is the binding's own VARBIND_ kind, unrelated to the notification's type field.
         */
        private int type;
        private SnmpVar var;
        private ConfValue value;
        /**
         * This is stored as given and is not checked against the class of value.
         */
        private int vartype;

        /**
         * @param type how the variable is given (VARBIND_ constants)
         * @param var the variable
         * @param value its value (null if not given)
         * @param vartype the SNMP type of the value
         */
        public Varbind(int type, SnmpVar var, ConfValue value, int vartype) {
            this.type = type;
            this.var = var;
            this.value = value;
            this.vartype = vartype;
        }

        @Override
        public String toString() {
            // The VARBIND_ kind is not printed, only the variable, its value and the SNMP type.
            return "Varbind[" + var + "=" + value + ", vartype=" + vartype + "]";
        }

        /** Returns how the variable is given (a VARBIND_ constant). */
        public int getType() { return type; }
        /** Returns the variable. */
        public SnmpVar getVar() { return var; }
        /** Returns the value, or null if not given. */
        public ConfValue getValue() { return value; }
        /** Returns the SNMP type of the value. */
        public int getVartype() { return vartype; }
    }
}
