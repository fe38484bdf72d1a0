/*
 * Opens a notification subscription on a socket and then decodes the events that arrive on it. The
 * constructor checks the configuration, sends one request tuple with the OR-ed type mask,
 * heartbeat and health-check intervals, optional stream parameters and a verbosity ordinal, and
 * fails if the reply is an error. Each read() call after that blocks for one term and picks a
 * Notification subclass by the numeric type in element 0. Four acknowledgment methods write small
 * terms back on the same socket. read() and the acknowledgment methods are synchronized on the
 * instance, so their socket reads and writes do not interleave.
 */
package com.ralnetra.notif;

import com.ralnetra.conf.ConfDatetime;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfHaNode;
import com.ralnetra.conf.ConfIPv4;
import com.ralnetra.conf.ConfIPv6;
import com.ralnetra.conf.ConfInternal;
import com.ralnetra.conf.ConfList;
import com.ralnetra.conf.ConfNoExists;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfResponse;
import com.ralnetra.conf.ConfUInt64;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.conf.ErrorCode;
import com.ralnetra.conf.SocketFactory;
import com.ralnetra.dp.DpUserInfo;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.maapi.ProgressAttributeLiteral;
import com.ralnetra.maapi.ProgressAttributeNumber;
import com.ralnetra.maapi.ProgressAttributeValue;
import com.ralnetra.maapi.ProgressLink;
import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEBinary;
import com.ralnetra.proto.ConfEInt;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class Notif is a CONFD notification receiver device 
 * that can subscribe to multiple notifications. The different notifications
 * are described by the following list:
 * <li><code>NOTIF_DEVEL</code> </li>
 * <li><code>NOTIF_DAEMON</code> </li>
 * <li><code>NOTIF_AUDIT</code> </li>
 * <li><code>NOTIF_NETCONF</code> </li>
 * <li><code>NOTIF_JSONRPC</code> </li>
 * <li><code>NOTIF_WEBUI</code> </li>
 * <li><code>NOTIF_COMMIT_DIFF</code> </li>
 * <li><code>NOTIF_COMMIT_SIMPLE</code> </li>
 * <li><code>NOTIF_CONFIRMED_COMMIT</code> </li>
 * <li><code>NOTIF_PROGRESS</code> </li>
 * <li><code>NOTIF_USER_SESSION</code> </li>
 * <li><code>NOTIF_HA_INFO</code> </li>
 * <li><code>NOTIF_SUBAGENT_INFO</code> </li>
 * <li><code>NOTIF_COMMIT_FAILED</code> </li>
 * <li><code>NOTIF_SNMPA</code> </li>
 * <li><code>NOTIF_FORWARD_INFO</code> </li>
 * <li><code>NOTIF_HEARTBEAT</code> </li>
 * <li><code>NOTIF_HEALTH_CHECK</code> </li>
 * <li><code>NOTIF_UPGRADE_EVENT</code> </li>
 * <li><code>NOTIF_AUDIT_NETWORK</code> </li>
 */
public class Notif {
    /**
     * Every info-level message in this class is guarded by isInfoEnabled, so the string
     * concatenation is skipped when info logging is off.
     */
    private static Logger LOGGER = LogManager.getLogger(Notif.class);

    // /////////////////////////////////////////////////////////////////
    //
    // Private variables
    //
    // /////////////////////////////////////////////////////////////////

    private long eventmask;
    /**
     * The default is replaced only when the constructor gets a non-null configuration, so cfg is
     * never null after construction and the getters below can be called without null checks.
     */
    private NotificationCfg cfg = new NotificationCfg();

    /**
     * Connection kind passed to ConfInternal.doConnect during the handshake.
     */
    private static final int IA_CLIENT_EVENT_MGR = 11;

    /**
     * Set once in the constructor from SocketFactory.getSocket and used afterwards by read, by the
     * acknowledgment methods and by finalize.
     */
    private Socket socket;

    // /////////////////////////////////////////////////////////////////
    //
    // Constructors
    //
    // /////////////////////////////////////////////////////////////////

    /**
     * Constructor.
     * 
     * @param socket the socket to use
     * @param eventTypes
     *            The set of notifications to subscribe to. The notifications
     *            are listed above.
     * @param cfg
     *            A configuration object for the notification stream
     * 
     * @throws ConfException
     * @throws IOException
     */
    public Notif(Socket socket, EnumSet<NotificationType> eventTypes,
            NotificationCfg cfg) throws ConfException, IOException {

        // The handshake further down (doConnect, termWrite, termRead) uses the socket parameter,
        // while read and the acknowledgment methods use the field assigned here.
        this.socket = SocketFactory.getSocket(this, socket);

        // The mask starts empty and gets one bit group OR-ed in per requested type, so a null or
        // empty set subscribes to nothing.
        eventmask = 0;
        // A null cfg keeps the defaults from the field initializer, and the interval and stream
        // checks below then run against those defaults.
        if (cfg != null) {
            this.cfg = cfg;
        }

        int heartbeatInterval = this.cfg.getHeartbeatInterval();
        // Negative intervals are clamped to zero, so a heartbeat interval of -5 is treated the
        // same as 0 and fails the heartbeat check below if NOTIF_HEARTBEAT is requested.
        heartbeatInterval = (heartbeatInterval > 0) ? heartbeatInterval : 0;
        int healthCheckInterval = this.cfg.getHealthCheckInterval();
        healthCheckInterval = (healthCheckInterval > 0) ? healthCheckInterval
                : 0;

        // An EnumSet cannot hold duplicates, and OR-ing makes the mask independent of iteration
        // order; for example, types with values 1 and 4 give a mask of 5.
        if (eventTypes != null) {
            Iterator<NotificationType> iter = eventTypes.iterator();
            while (iter.hasNext()) {
                eventmask |= iter.next().getValue();
            }
        }

        // Heartbeats need a positive interval. Through the two-argument constructor the interval
        // is always 0, so requesting NOTIF_HEARTBEAT there always throws here.
        if (heartbeatInterval <= 0
                && (eventmask & NotificationType.NOTIF_HEARTBEAT.getValue()) != 0) {
            LOGGER.error("Need heartbeat interval");
            throw new NotifException("Need heartbeat interval",
                    new IllegalArgumentException());
        }
        
        // Same rule for health checks. The three-argument constructor passes a health-check
        // interval of 0, so asking it for NOTIF_HEALTH_CHECK always throws at this point.
        if (healthCheckInterval <= 0
                && (eventmask & NotificationType.NOTIF_HEALTH_CHECK.getValue()) != 0) {
            LOGGER.error("Need healthcheck interval");
            throw new NotifException("Need heartcheck interval",
                    new IllegalArgumentException());
        }

        // Only the stream name is required for stream events; start time, stop time and the XPath
        // filter are optional and are encoded as the atom undefined when absent.
        if (this.cfg.getStreamName() == null
                && (eventmask & NotificationType.NOTIF_STREAM_EVENT.getValue()) != 0) {
            LOGGER.error("Need stream name");
            throw new NotifException("Need stream name", new IllegalArgumentException());
        }

        // All argument checks above throw before doConnect is called, so a bad configuration
        // leaves the connection handshake unstarted.
        ConfInternal.doConnect(socket, IA_CLIENT_EVENT_MGR);

        // The request is a fixed five-element tuple: the mask, the heartbeat interval, the
        // health-check interval, a stream tuple or the atom undefined, and the verbosity ordinal.
        ConfEObject[] reqarr = new ConfEObject[5];
        reqarr[0] = new ConfELong(eventmask);

        // An interval is sent only when its type is subscribed. A configuration with a 30-second
        // heartbeat but no NOTIF_HEARTBEAT in the set sends 0 here.
        int t = (eventmask & NotificationType.NOTIF_HEARTBEAT.getValue()) == 0 ? 0
                : heartbeatInterval;
        reqarr[1] = new ConfEInt(t);

        t = (eventmask & NotificationType.NOTIF_HEALTH_CHECK.getValue()) == 0 ? 0
                : healthCheckInterval;
        reqarr[2] = new ConfEInt(t);
        
        if ((eventmask & NotificationType.NOTIF_STREAM_EVENT.getValue()) != 0) {
            // The stream tuple holds the name, start, stop, filter, the configured usid and a
            // constant 0 in positions 0 to 5.
            ConfEObject[] sarr = new ConfEObject[6];
            sarr[0] = new ConfEAtom(this.cfg.getStreamName());

            // The stop time is only looked at when a start time exists. With no start time both
            // positions become undefined, even if a stop time is set.
            if (this.cfg.getStartTime() instanceof ConfNoExists) {
                sarr[1] = new ConfEAtom("undefined");
                sarr[2] = new ConfEAtom("undefined");

            } else {
                sarr[1] = this.cfg.getStartTime().encode();

                if (this.cfg.getStopTime() instanceof ConfNoExists) {
                    sarr[2] = new ConfEAtom("undefined");
                } else {
                    sarr[2] = this.cfg.getStopTime().encode();
                }
            }
            
            // The filter goes out as a binary string when present and as the atom undefined
            // otherwise.
            if (this.cfg.getXPathFilter() != null) {
                sarr[3] = new ConfEBinary(this.cfg.getXPathFilter());
            } else {
                sarr[3] = new ConfEAtom("undefined");
            }
            
            // Position 4 carries the configured usid; position 5 is always 0.
            sarr[4] = new ConfEInt(this.cfg.getUsid());
            sarr[5] = new ConfEInt(0);
            
            reqarr[3] = new ConfETuple(sarr);
        } else
            reqarr[3] = new ConfEAtom("undefined");

        // The enum's ordinal is what goes on the wire, so reordering Maapi.Verbosity changes the
        // value sent. A null verbosity falls back to NORMAL.
        if (this.cfg.getVerbosity() != null) {
            reqarr[4] = new ConfEInt(this.cfg.getVerbosity().ordinal());
        } else {
            reqarr[4] = new ConfEInt(Maapi.Verbosity.NORMAL.ordinal());
        }

        // The whole request is written as one term, and the reply is read straight after, before
        // any notification can be read.
        ConfInternal.termWrite(socket, new ConfETuple(reqarr));

        // The handshake reply is checked for its error flag, and ConfException.mk turns an error
        // into an exception, so a returned constructor means the subscription was accepted.
        ConfResponse res = ConfInternal.termRead(socket);
        if (res.error) {
            throw ConfException.mk(res);
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("NOTIF connected (" + eventmask + ") --> OK");
        }
    }

    /**
     * Constructor.
     * 
     * @param socket the socket to use
     * @param eventTypes
     *            The set of notifications to subscribe to. The notifications
     *            are listed above.
     * @param heartbeatInterval
     *            The heartbeat interval or 0 when no heartbeats. The unit is
     *            seconds.
     * @param healthCheckInterval
     *            The health check interval
     * 
     * @throws ConfException
     * @throws IOException
     */
    public Notif(Socket socket, EnumSet<NotificationType> eventTypes,
            int heartbeatInterval, int healthCheckInterval)
            throws ConfException, IOException {

        // Wraps the two intervals in a fresh NotificationCfg. Stream name, times, filter and
        // verbosity then take that object's defaults, so NOTIF_STREAM_EVENT passes only if those
        // defaults include a stream name.
        this(socket, eventTypes
                , new NotificationCfg(heartbeatInterval, healthCheckInterval));
    }

    /**
     * Constructor.
     * 
     * @param socket the socket to use
     * @param eventTypes
     *            The set of notifications to subscribe to. The notifications
     *            are listed above.
     * @param heartbeatInterval
     *            The heartbeat interval or 0 when no heartbeats. The unit is
     *            seconds.
     * 
     * @throws ConfException
     * @throws IOException
     */
    public Notif(Socket socket, EnumSet<NotificationType> eventTypes,
            int heartbeatInterval) throws ConfException, IOException {
        // Fixes the health-check interval at 0, so a set that contains NOTIF_HEALTH_CHECK is
        // rejected by the main constructor.
        this(socket, eventTypes, heartbeatInterval, 0);
    }

    /**
     * Constructor.
     * 
     * @param socket the socket to use
     * @param eventTypes
     *            The set of notifications to subscribe to. The notifications
     *            are listed above.
     * 
     * @throws ConfException
     * @throws IOException
     */
    public Notif(Socket socket, EnumSet<NotificationType> eventTypes)
            throws ConfException, IOException {
        // Fixes both intervals at 0, so with this constructor neither heartbeat nor health-check
        // types can be requested without an exception.
        this(socket, eventTypes, 0);
    }

    // /////////////////////////////////////////////////////////////////
    //
    // Public methods
    //
    // /////////////////////////////////////////////////////////////////

    /**
     * Read notification from CONFD.
     * 
     * @return Notification object
     * @throws ConfException
     * @throws IOException
     */
    public synchronized Notification read() throws ConfException, IOException {
        // Blocks until one complete term arrives. A null response is reported as ERR_INTERNAL with
        // a NullPointerException as cause, before the error flag is checked.
        ConfResponse res = ConfInternal.termRead(socket);
        if (res == null) {
            throw new NotifException("Failed to read notification",
                    ErrorCode.ERR_INTERNAL, new NullPointerException(
                            "Response from server was null"));
        }
        // A term flagged as an error becomes an exception through NotifException.mk before any
        // decoding is tried.
        if (res.error) {
            throw NotifException.mk(res);
        }

        // Everything inside this try is wrapped by the catch at the end. A ClassCastException from
        // an unexpected term shape, and also the NotifExceptions thrown inside the switch, reach
        // the caller as ERR_INTERNAL "Failed to decode notification", with the original as the
        // cause.
        try {
            // Each notification is a tuple whose element 0 is a long type code; the remaining
            // positions depend on that code and are read by the matching case.
            ConfETuple term = (ConfETuple) res.term;
            NotificationType notType = NotificationType.valueOf(((ConfELong) term
                    .elementAt(0)).longValue());
            switch (notType) {

            // Audit layout: positions 1 and 3 are integers, 2 and 4 are strings.
            case NOTIF_AUDIT: {
                AuditNotification n = new AuditNotification(
                        ((ConfELong) term.elementAt(1)).intValue(),
                        ((ConfEBinary) term.elementAt(2)).stringValue(),
                        ((ConfELong) term.elementAt(3)).intValue(),
                        ((ConfEBinary) term.elementAt(4)).stringValue());
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("NOTIF received --> NOTIF_AUDIT");
                }
                return n;
            }

            // These five types share one layout: two integers and a message string. notType is
            // passed on so the caller can tell which stream produced the entry.
            case NOTIF_DAEMON:
            case NOTIF_NETCONF:
            case NOTIF_DEVEL:
            case NOTIF_JSONRPC:
            case NOTIF_WEBUI: {
                SyslogNotification n = new SyslogNotification(notType,
                        ((ConfELong) term.elementAt(1)).intValue(),
                        ((ConfELong) term.elementAt(2)).intValue(),
                        ((ConfEBinary) term.elementAt(3)).stringValue());
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("NOTIF received --> NOTIF_DEVEL");
                }
                return n;
            }

            case NOTIF_COMMIT_SIMPLE: {
                boolean diffAvailable = true;
                // Any non-zero value in position 3 means a diff is available; 0 gives false, while
                // 1 or 7 both give true.
                if (((ConfELong) term.elementAt(3)).intValue() == 0) {
                    diffAvailable = false;
                }

                CommitNotification n = new CommitNotification(
                        ((ConfELong) term.elementAt(1)).intValue(),
                        diffAvailable,
                        new DpUserInfo((ConfETuple) term.elementAt(2)));
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("NOTIF received --> NOTIF_COMMIT_SIMPLE");
                }
                return n;
            }

            case NOTIF_COMMIT_DIFF: {
                String comment = null;
                String label = null;

                // Only a seven-element tuple carries the comment and label in positions 5 and 6;
                // any other arity leaves both null. An empty binary also gives null, so callers
                // cannot tell absent from empty.
                if (term.arity() == 7) {
                    ConfEBinary bin = ((ConfEBinary) term.elementAt(5));
                    if (bin.size() > 0) {
                        comment = bin.stringValue();
                    }

                    bin = (ConfEBinary) term.elementAt(6);
                    if (bin.size() > 0) {
                        label = bin.stringValue();
                    }
                }

                CommitDiffNotification n = new CommitDiffNotification(
                        ((ConfELong) term.elementAt(1)).intValue(),
                        new DpUserInfo((ConfETuple) term.elementAt(2)),
                        ((ConfELong) term.elementAt(3)).intValue(), comment,
                        label);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("NOTIF received --> NOTIF_COMMIT_DIFF");
                }
                return n;
            }

            // User-session layout: an integer, a user-info tuple, then another integer.
            case NOTIF_USER_SESSION: {
                UserSessNotification n = new UserSessNotification(
                        ((ConfELong) term.elementAt(1)).intValue(),
                        new DpUserInfo((ConfETuple) term.elementAt(2)),
                        ((ConfELong) term.elementAt(3)).intValue());
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("NOTIF received --> NOTIF_USER_SESSION");
                }
                return n;
            }

            case NOTIF_HA_INFO: {
                // HA events carry a nested tuple whose element 0 is the HA subtype; whether
                // element 1 exists, and how to read it, depends on that subtype.
                ConfETuple haData = (ConfETuple) term.elementAt(1);
                HaNotification n;
                int haInfoType = ((ConfELong) haData.elementAt(0)).intValue();
                // Defaults for the fields a subtype does not fill. For example, HA_INFO_IS_PRIMARY
                // yields a notification with a null node, noPrimary 0, initializedByCopy false and
                // beSecondaryResult 0.
                ConfHaNode haNode = null;
                int noPrimary = 0;
                boolean initializedByCopy = false;
                int beSecondaryResult = 0;

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("NOTIF received --> NOTIF_HA_INFO");
                }
                switch (haInfoType) {
                case HaNotification.HA_INFO_NOPRIMARY:
                    noPrimary = ((ConfELong) haData.elementAt(1)).intValue();
                    if(LOGGER.isInfoEnabled()){
                        LOGGER.info("NOTIF received --> NOTIF_HA_INFO TYPE HA_INFO_NOPRIMARY");
                    }
                    break;
                case HaNotification.HA_INFO_SECONDARY_DIED:
                    // Both the died and arrived subtypes carry a node description in element 1,
                    // decoded by ConfHaNode.unpack_ha_node.
                    haNode = ConfHaNode.unpack_ha_node(haData.elementAt(1));
                    if(LOGGER.isInfoEnabled()){
                        LOGGER.info("NOTIF received --> NOTIF_HA_INFO TYPE HA_INFO_SECONDARY_DIED");
                    }
                    break;
                case HaNotification.HA_INFO_SECONDARY_ARRIVED:
                    haNode = ConfHaNode.unpack_ha_node(haData.elementAt(1));
                    if(LOGGER.isInfoEnabled()){
                        LOGGER.info("NOTIF received --> NOTIF_HA_INFO TYPE HA_INFO_SECONDARY_ARRIVED");
                    }
                    break;
                case HaNotification.HA_INFO_SECONDARY_INITIALIZED:
                    // Any non-zero integer means the secondary was initialized by copy; 0 means it
                    // was not.
                    int copyInt = ((ConfELong) haData.elementAt(1)).intValue();
                    if (copyInt == 0) {
                        initializedByCopy = false;
                    } else {
                        initializedByCopy = true;
                    }
                    if(LOGGER.isInfoEnabled()){
                        LOGGER.info("NOTIF received --> NOTIF_HA_INFO TYPE HA_INFO_SECONDARY_INITIALIZED");
                    }
                    break;
                case HaNotification.HA_INFO_IS_PRIMARY:
                    if(LOGGER.isInfoEnabled()){
                        LOGGER.info("NOTIF received --> NOTIF_HA_INFO TYPE HA_INFO_IS_PRIMARY");
                    }
                    break;
                case HaNotification.HA_INFO_IS_NONE:
                    if(LOGGER.isInfoEnabled()){
                        LOGGER.info("NOTIF received --> NOTIF_HA_INFO TYPE HA_INFO_IS_NONE");
                    }
                    break;
                case HaNotification.HA_INFO_BESECONDARY_RESULT:
                    beSecondaryResult = 
                        ((ConfELong) haData.elementAt(1)).intValue();
                    if(LOGGER.isInfoEnabled()){
                        LOGGER.info("NOTIF received --> NOTIF_HA_INFO TYPE HA_INFO_BESECONDARY_RESULT");
                    }
                    break;
                // An unknown subtype throws here, and the outer catch then wraps it as a decode
                // failure.
                default:
                    LOGGER.error("Unknown ha info type: " + haInfoType);
                    throw new NotifException("Unknown ha info type: "
                            + haInfoType, ErrorCode.ERR_INTERNAL, new IllegalArgumentException());
                }

                n = new HaNotification(haInfoType, noPrimary, haNode,
                        initializedByCopy, beSecondaryResult);
                return n;
            }

            case NOTIF_SUBAGENT_INFO: {
                // Subagent data is a nested tuple of an integer and a string.
                ConfETuple subagentData = (ConfETuple) term.elementAt(1);
                SubagentNotification n = new SubagentNotification(
                        ((ConfELong) subagentData.elementAt(0)).intValue(),
                        ((ConfEBinary) subagentData.elementAt(1))
                                .stringValue());
                if(LOGGER.isInfoEnabled()){
                    LOGGER.info("NOTIF received --> NOTIF_SUBAGENT_INFO");
                }
                return n;
            }

            case NOTIF_COMMIT_FAILED: {
                int port = 0;
                ConfValue ipValue = null;
                InetAddress ip = null;
                String daemon_name = null;
                // The meaning of positions 3 and 4 depends on the data provider code in position
                // 1, and position 2 is the database.
                int data_provider = ((ConfELong) term.elementAt(1)).intValue();
                int db_name = ((ConfELong) term.elementAt(2)).intValue();
                // For NETCONF, position 3 is an address tuple and position 4 a port. For EXTERNAL,
                // position 3 is the daemon name. For any other provider, address, port and daemon
                // stay null or 0.
                if (data_provider == CommitFailedNotification.DP_NETCONF) {
                    ConfETuple ipterm = (ConfETuple) term.elementAt(3);
                    port = ((ConfELong) term.elementAt(4)).intValue();
                    // An address tuple of four elements is read as IPv4 and any other arity as
                    // IPv6; the same test is used in the SNMP and call-home cases.
                    if (ipterm.arity() == 4) {
                        ipValue = new ConfIPv4(ipterm);
                        ip = ((ConfIPv4) ipValue).getAddress();
                    } else {
                        ipValue = new ConfIPv6(ipterm);
                        ip = ((ConfIPv6) ipValue).getAddress();
                    }
                } else if (data_provider == CommitFailedNotification.DP_EXTERNAL) {
                    daemon_name = ((ConfEBinary) term.elementAt(3))
                            .stringValue();
                }
                CommitFailedNotification n = new CommitFailedNotification(
                        data_provider, db_name, null, daemon_name, ip, ipValue,
                        port);
                if(LOGGER.isInfoEnabled()){
                    LOGGER.info("NOTIF received --> NOTIF_COMMIT_FAILED");
                }
                return n;
            }

            case NOTIF_SNMPA: {
                // SNMP data layout: 0 PDU type, 1 request id, 2 address tuple, 3 port, 4 and 5
                // depend on the PDU type, 6 variable count, 7 varbind list and, for v1 traps, 9
                // the enterprise OID list.
                ConfETuple snmpData = (ConfETuple) term.elementAt(1);
                int i;
                int pdu_type = ((ConfELong) snmpData.elementAt(0)).intValue();
                int request_id = ((ConfELong) snmpData.elementAt(1)).intValue();
                ConfETuple ipterm = (ConfETuple) snmpData.elementAt(2);
                int port = ((ConfELong) snmpData.elementAt(3)).intValue();
                int error_index = 0;
                int error_status = 0;
                SnmpaNotification.TrapInfo v1_trap = null;
                int num_variables = 0;
                SnmpaNotification.Varbind[] varbinds = null;
                ConfObject ipValue = null;
                InetAddress ip = null;

                if (ipterm.arity() == 4) {
                    ipValue = new ConfIPv4(ipterm);
                    ip = ((ConfIPv4) ipValue).getAddress();
                } else {
                    ipValue = new ConfIPv6(ipterm);
                    ip = ((ConfIPv6) ipValue).getAddress();
                }
                // pdu type 1 is an SNMPv1 trap
                if (pdu_type == SnmpaNotification.PDU_V1_TRAP) {
                    // Each OID component is read as a long, so the array length equals the list's
                    // arity.
                    ConfEList oidList = ((ConfEList) snmpData.elementAt(9));
                    long[] enterprise = new long[oidList.arity()];
                    for (i = 0; i < oidList.arity(); i++) {
                        enterprise[i] = ((ConfELong) oidList.elementAt(i))
                                .longValue();
                    }
                    // The trap info is built from positions 5 then 4 and the original request id.
                    // The top-level request id and error fields are then zeroed, so for v1 traps
                    // the request id is kept only inside TrapInfo.
                    v1_trap = new SnmpaNotification.TrapInfo(enterprise,
                            ((ConfELong) snmpData.elementAt(5)).intValue(),
                            ((ConfELong) snmpData.elementAt(4)).intValue(),
                            request_id);
                    request_id = 0;
                    error_index = 0;
                    error_status = 0;
                } else {
                    // For all other PDU types, positions 4 and 5 are the error status and the
                    // error index.
                    error_status = ((ConfELong) snmpData.elementAt(4))
                            .intValue();
                    error_index = ((ConfELong) snmpData.elementAt(5)).intValue();
                }

                // The loop below runs on this count, not on the list's arity. If the count is
                // larger than the list, elementAt fails and the outer catch reports a decode
                // error.
                num_variables = ((ConfELong) snmpData.elementAt(6)).intValue();

                // add varbinds
                if (num_variables == 0) {
                    // With a count of 0 the varbinds array is null rather than empty, and position
                    // 7 is not read.
                    varbinds = null;
                } else {
                    ConfEList varbindList = (ConfEList) snmpData.elementAt(7);
                    varbinds = new SnmpaNotification.Varbind[num_variables];
                    for (i = 0; i < num_variables; i++) {
                        // Each varbind is a tuple of an OID description and a value. The
                        // description holds the kind in 0, the variable type in 1 and
                        // kind-specific data from 2 on.
                        ConfETuple eVarbind = (ConfETuple) varbindList
                                .elementAt(i);
                        ConfETuple eVarOid = (ConfETuple) eVarbind
                                .elementAt(0);
                        ConfEObject eVarValue = eVarbind.elementAt(1);

                        int type = ((ConfELong) eVarOid.elementAt(0))
                                .intValue();
                        int vartype = ((ConfELong) eVarOid.elementAt(1))
                                .intValue();
                        long[] oid = null;
                        long[] rowindex = null;
                        String column = null;
                        String name = null;
                        ConfValue val = null;

                        // type 2: plain oid, type 3: column and row index, type 1: name
                        if (type == SnmpaNotification.Varbind.VARBIND_OID) {
                            ConfEList oidList = ((ConfEList) eVarOid
                                    .elementAt(2));
                            oid = new long[oidList.arity()];
                            for (int j = 0; j < oidList.arity(); j++) {
                                oid[j] = ((ConfELong) oidList.elementAt(j))
                                        .longValue();
                            }
                        } else if (type == SnmpaNotification.Varbind.VARBIND_COLROW) {
                            // Column-row varbinds carry the row index as a list of longs in
                            // position 2 and the column as an atom in position 3.
                            ConfEList oidList = ((ConfEList) eVarOid
                                    .elementAt(2));
                            rowindex = new long[oidList.arity()];
                            for (int j = 0; j < oidList.arity(); j++) {
                                rowindex[j] = ((ConfELong) oidList.elementAt(j))
                                        .longValue();
                            }
                            column = ((ConfEAtom) eVarOid.elementAt(3))
                                    .atomValue();
                        } else if (type == SnmpaNotification.Varbind.VARBIND_NAME) {
                            // Name varbinds carry only an atom in position 2, so oid, column and
                            // rowindex stay null.
                            name = ((ConfEAtom) eVarOid.elementAt(2))
                                    .atomValue();
                        }
                        // A kind not matched above leaves all four fields null, and the varbind is
                        // still stored with its type and vartype.
                        SnmpaNotification.SnmpVar var = new SnmpaNotification.SnmpVar(name, oid, column, rowindex);
                        // Only binary-encoded values are decoded through ConfObject.decode; any
                        // other term shape leaves the value null.
                        if (eVarValue instanceof ConfEBinary) {
                            val = (ConfValue) ConfObject.decode(eVarValue);
                        }
                        varbinds[i] = new SnmpaNotification.Varbind(type, var, val, vartype);
                    }
                }

                // The third constructor argument is always 0 here, and the request id is the one
                // left after the v1-trap zeroing above.
                SnmpaNotification n = new SnmpaNotification(pdu_type,
                        request_id, 0, ip, ipValue, port, error_status,
                        error_index, num_variables, varbinds, v1_trap);
                if(LOGGER.isInfoEnabled()){
                    LOGGER.info("NOTIF received --> NOTIF_SNMPA ");
                }
                return n;
            }

            case NOTIF_FORWARD_INFO: {
                // Forward-info layout: an integer, a string, then a user-info tuple.
                ForwardNotification n = new ForwardNotification(
                        ((ConfELong) term.elementAt(1)).intValue(),
                        ((ConfEBinary) term.elementAt(2)).stringValue(),
                        new DpUserInfo((ConfETuple) term.elementAt(3)));
                if(LOGGER.isInfoEnabled()){
                    LOGGER.info("NOTIF received --> NOTIF_FORWARD_INFO ");
                }
                return n;
            }
            // Heartbeats carry no payload to decode. They break out of the switch to the shared
            // return at the end of the try instead of returning here.
            case NOTIF_HEARTBEAT:
                break;

            case NOTIF_CONFIRMED_COMMIT: {
                // Confirmed-commit layout: two integers followed by a user-info tuple.
                ConfirmNotification n = new ConfirmNotification(
                        ((ConfELong) term.elementAt(1)).intValue(),
                        ((ConfELong) term.elementAt(2)).intValue(),
                        new DpUserInfo((ConfETuple) term.elementAt(3)));
                if(LOGGER.isInfoEnabled()){
                    LOGGER.info("NOTIF received --> NOTIF_CONFIRMED_COMMIT ");
                }
                return n;
            }
                
            case NOTIF_UPGRADE_EVENT: {
                // Upgrade events carry a single integer in position 1.
                UpgradeNotification n = new UpgradeNotification(
                        ((ConfELong) term.elementAt(1)).intValue());
                if(LOGGER.isInfoEnabled()){
                    LOGGER
                            .info("NOTIF received --> NOTIF_UPGRADE_EVENT ");
                }
                return n;
            }

            case NOTIF_COMPACTION: {
                // Compaction events have eight fields: integers at positions 1, 2 and 8, and longs
                // at positions 3 to 7.
                CompactionNotification n = new CompactionNotification(
                        ((ConfELong) term.elementAt(1)).intValue(),
                        ((ConfELong) term.elementAt(2)).intValue(),
                        ((ConfELong) term.elementAt(3)).longValue(),
                        ((ConfELong) term.elementAt(4)).longValue(),
                        ((ConfELong) term.elementAt(5)).longValue(),
                        ((ConfELong) term.elementAt(6)).longValue(),
                        ((ConfELong) term.elementAt(7)).longValue(),
                        ((ConfELong) term.elementAt(8)).intValue());
                if(LOGGER.isInfoEnabled()){
                    LOGGER.info("NOTIF received --> NOTIF_COMPACTION");
                }
                return n;
            }
            
            case NOTIF_COMMIT_PROGRESS:
            case NOTIF_PROGRESS: {
                // Both progress types are decoded the same way, and notType is passed on so the
                // result records which one arrived. The event is a nested tuple of 15 positions (0
                // to 14).
                ConfETuple event = (ConfETuple) term.elementAt(1);

                int progressEventType = ((ConfELong) event.elementAt(0)).intValue();
                
                // The timestamp is required, while the fields after it are optional: an atom in a
                // position means the value is absent and gives null, and any other term is cast to
                // the expected type.
                Long timestamp = ((ConfELong) event.elementAt(1)).longValue();
                
                Long duration = null;
                if (!(event.elementAt(2) instanceof ConfEAtom)) {
                    duration = ((ConfELong) event.elementAt(2)).longValue();
                }

                String traceId = null;
                if (!(event.elementAt(3) instanceof ConfEAtom)) {
                    traceId = ((ConfEBinary) event.elementAt(3)).stringValue();
                }

                String spanId = null;
                if (!(event.elementAt(4) instanceof ConfEAtom)) {
                    spanId = ((ConfEBinary) event.elementAt(4)).stringValue();
                }

                String parentSpanId = null;
                if (!(event.elementAt(5) instanceof ConfEAtom)) {
                    parentSpanId = ((ConfEBinary) event.elementAt(5)).stringValue();
                }

                // usid, tid and datastore in positions 6 to 8 are always present and are read
                // without an atom check.
                int usid = ((ConfELong) event.elementAt(6)).intValue();
                int tid = ((ConfELong) event.elementAt(7)).intValue();
                int datastore = ((ConfELong) event.elementAt(8)).intValue();

                String context = null;
                if (!(event.elementAt(9) instanceof ConfEAtom)) {
                    context = ((ConfEBinary) event.elementAt(9)).stringValue();
                }

                String subsystem = null;
                if (!(event.elementAt(10) instanceof ConfEAtom)) {
                    subsystem = ((ConfEBinary) event.elementAt(10)).stringValue();
                }

                String message = null;
                if (!(event.elementAt(11) instanceof ConfEAtom)) {
                    message = ((ConfEBinary) event.elementAt(11)).stringValue();
                }

                String annotation = null;
                if (!(event.elementAt(12) instanceof ConfEAtom)) {
                    annotation = ((ConfEBinary) event.elementAt(12)).stringValue();
                }

                // The map is empty, never null, when position 13 is not a list. Names may be
                // binary or atom. Values are stored as literals (binary) or numbers (long); any
                // other value type drops the entry. A repeated name keeps the last value.
                Map<String, ProgressAttributeValue> attributes = new HashMap<>();
                if ((event.elementAt(13) instanceof ConfEList)) {
                    ConfEList attrList = (ConfEList) event.elementAt(13);

                    for(int i = 0 ; i < attrList.arity() ; i++) {
                        ConfETuple attr = (ConfETuple) attrList.elementAt(i);

                        String name;
                        if (attr.elementAt(0) instanceof ConfEBinary) {
                            name = ((ConfEBinary) attr.elementAt(0)).stringValue();
                        } else {
                            name = ((ConfEAtom) attr.elementAt(0)).atomValue();
                        }

                        ProgressAttributeValue value;
                        if (attr.elementAt(1) instanceof ConfEBinary) {
                            String v = ((ConfEBinary) attr.elementAt(1)).stringValue();
                            value = new ProgressAttributeLiteral(v);
                            attributes.put(name, value);
                        } else if (attr.elementAt(1) instanceof ConfELong) {
                            long v = ((ConfELong) attr.elementAt(1)).longValue();
                            value = new ProgressAttributeNumber(v);
                            attributes.put(name, value);
                        }
                    }
                }

                // Each link is a pair of strings. When position 14 is not a list the result is an
                // empty list, not null.
                List<ProgressLink> links = new ArrayList<>();
                if ((event.elementAt(14) instanceof ConfEList)) {
                    ConfEList linkList = (ConfEList) event.elementAt(14);

                    for(int i = 0 ; i < linkList.arity() ; i++) {
                        ConfETuple link = (ConfETuple) linkList.elementAt(i);

                        links.add(
                            new ProgressLink(
                                ((ConfEBinary) link.elementAt(0)).stringValue(),
                                ((ConfEBinary) link.elementAt(1)).stringValue()
                            )
                        );
                    }
                }

                // The raw integer event type is mapped through ProgressEventType.fromInt at
                // construction time.
                CommitProgressNotification n = new CommitProgressNotification(
                        notType,
                        ProgressNotification.ProgressEventType.fromInt(progressEventType),
                        timestamp,
                        duration,
                        traceId,
                        spanId,
                        parentSpanId,
                        usid,
                        tid,
                        datastore,
                        context,
                        subsystem,
                        message,
                        annotation,
                        attributes,
                        links
                );

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("NOTIF received --> NOTIF_PROGRESS");
                }

                return n;
            }

            case NOTIF_HEALTH_CHECK: {
                // Health checks carry no payload, so only the type code is used.
                HealtCheckNotification n = new HealtCheckNotification();
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("NOTIF received --> NOTIF_HEALTH_CHECK");
                }

                return n;
            }

            case NOTIF_STREAM_EVENT: {
                int type = 0;
                String errStr = null;
                ConfDatetime etime = null;
                ConfXMLParam[] values = null;
                // The shape of element 1 decides the stream event kind, since the type code alone
                // is the same for all of them.
                ConfEObject evt = term.elementAt(1);

                if (evt instanceof ConfEAtom) {
                    String aval = ((ConfEAtom) evt).atomValue();
                    // The atom replay_complete marks the end of a replay; any other atom is taken
                    // as notification completion.
                    if ("replay_complete".equals(aval)) {
                        type = StreamNotification.STREAM_REPLAY_COMPLETE;
                    } else {
                        type = StreamNotification.STREAM_NOTIFICATION_COMPLETE;
                    }
                } else if (evt instanceof ConfETuple &&
                        ((ConfETuple) evt).elementAt(0) instanceof ConfEAtom) {
                    // A tuple whose first element is an atom reports a failed replay, with the
                    // error text as a binary in position 1.
                    type = StreamNotification.STREAM_REPLAY_FAILED;
                    errStr = ((ConfEBinary) ((ConfETuple) evt).elementAt(1))
                        .stringValue();
                } else {
                    // Any other tuple is a real event: position 0 holds the event time and
                    // position 1 a list decoded into XML parameters. A non-tuple term is rejected
                    // as badly formatted.
                    type = StreamNotification.STREAM_NOTIFICATION_EVENT;
                    ConfETuple evTup = null;
                    if (evt instanceof ConfETuple) {
                        evTup = (ConfETuple) evt;
                    } else {
                        throw new NotifException("Badly formatted stream notification",
                                                 ErrorCode.ERR_INTERNAL);
                    }
                    // A time that cannot be parsed is reported with its own message and the parse
                    // error as cause, before the outer catch wraps it again.
                    try {
                        etime = new ConfDatetime(evTup.elementAt(0));
                    } catch (Exception e) {
                        throw new NotifException("Bad stream notification time",
                                                 ErrorCode.ERR_INTERNAL, e);
                    }
                    ConfEList elist = (ConfEList) evTup.elementAt(1);
                    values = ConfXMLParam.decodeParams(elist);
                }
                // Fields a branch does not set stay at their defaults, so completion events carry
                // a null time, null values and a null error string.
                return new StreamNotification (
                    type, etime, values, errStr);
            }

            case NOTIF_PACKAGE_RELOAD: {
                // Package reload events carry no payload.
                PackageReloadNotification n = new PackageReloadNotification();
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("NOTIF received --> NOTIF_PACKAGE_RELOAD");
                }

                return n;
            }
            
            case NOTIF_CQ_PROGRESS: {
                // Commit-queue progress layout: 1 integer, 2 datetime, 3 unsigned 64-bit id, 4
                // tag, 5 completed devices, 6 transient devices, 7 failed device/reason pairs, 8
                // completed services, 9 failed services, 10 trace id. Each collection is null, not
                // empty, when its position is not a list.
                List<String> completedList = null;

                if (term.elementAt(5) != null &&
                    term.elementAt(5) instanceof ConfEList &&
                    ((ConfEList)term.elementAt(5)).elements() != null) {
                    completedList = new ArrayList<String>();
                    for (ConfEObject eObj : ((ConfEList) term.elementAt(5)).elements()) {
                        completedList.add(((ConfEBinary)eObj).stringValue());
                    }
                }

                List<String> transientList = null;

                if (term.elementAt(6) != null &&
                    term.elementAt(6) instanceof ConfEList &&
                    ((ConfEList)term.elementAt(6)).elements() != null) {
                    transientList = new ArrayList<String>();
                    for (ConfEObject eObj : ((ConfEList) term.elementAt(6)).elements()) {
                        transientList.add(((ConfEBinary)eObj).stringValue());
                    }
                }

                Map<String, String> failedMap = null;

                if (term.elementAt(7) != null &&
                    term.elementAt(7) instanceof ConfEList &&
                    ((ConfEList)term.elementAt(7)).elements() != null) {
                    // TreeMap keeps the devices sorted by name; if a device appears twice, the
                    // later reason replaces the earlier one.
                    failedMap = new TreeMap<String, String>();
                    for (ConfEObject eObj : ((ConfEList) term.elementAt(7)).elements()) {
                        ConfETuple eTup = (ConfETuple) eObj;
                        String fDev = ((ConfEBinary)eTup.elementAt(0)).stringValue();
                        String fReason = ((ConfEBinary)eTup.elementAt(1)).stringValue();
                        failedMap.put(fDev, fReason);
                    }
                }

                Map<String, ConfList> completedServicesMap = null;

                if (term.elementAt(8) != null &&
                    term.elementAt(8) instanceof ConfEList &&
                    ((ConfEList)term.elementAt(8)).elements() != null) {
                    // Each entry maps a service name to the ConfList built from the tuple's second
                    // element.
                    completedServicesMap = new TreeMap<String, ConfList>();
                    for (ConfEObject eObj : ((ConfEList) term.elementAt(8)).elements()) {
                        ConfETuple eTup = (ConfETuple) eObj;
                        String cServ = ((ConfEBinary)eTup.elementAt(0)).stringValue();
                        ConfList cDev = new ConfList(eTup.elementAt(1));
                        completedServicesMap.put(cServ, cDev);
                    }
                }

                Map<String, ConfList[]> failedServicesMap = null;

                if (term.elementAt(9) != null &&
                    term.elementAt(9) instanceof ConfEList &&
                    ((ConfEList)term.elementAt(9)).elements() != null) {
                    // Each value is a two-element array: index 0 is built from tuple element 1 and
                    // index 1 from tuple element 2.
                    failedServicesMap = new TreeMap<String, ConfList[]>();
                    for (ConfEObject eObj : ((ConfEList) term.elementAt(9)).elements()) {
                        ConfETuple eTup = (ConfETuple) eObj;
                        String fServ = ((ConfEBinary)eTup.elementAt(0)).stringValue();
                        ConfList cDev = new ConfList(eTup.elementAt(1));
                        ConfList fDev = new ConfList(eTup.elementAt(2));
                        failedServicesMap.put(fServ, new ConfList[]{cDev, fDev});
                    }
                }

                String cqTag = null;
                // An atom in position 4 means no tag, so cqTag stays null; otherwise the binary is
                // read as a string. The trace id in position 10 follows the same rule.
                if (term.elementAt(4) instanceof ConfEAtom) {
                    cqTag = null;
                } else {
                    cqTag = ((ConfEBinary)term.elementAt(4)).stringValue();
                }

                String traceId = null;
                if (term.elementAt(10) instanceof ConfEAtom) {
                    traceId = null;
                } else {
                    traceId = ((ConfEBinary)term.elementAt(10)).stringValue();
                }

                // The id and time in positions 1 to 3 are always read; a wrong shape there fails
                // the cast or the constructor and lands in the outer catch.
                CommitQueueProgressNotification n = new CommitQueueProgressNotification(
                        ((ConfELong) term.elementAt(1)).intValue(),
                        new ConfDatetime(term.elementAt(2)),
                        new ConfUInt64(term.elementAt(3)),
                        cqTag,
                        completedList,
                        transientList,
                        failedMap,
                        completedServicesMap,
                        failedServicesMap,
                        traceId);

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("NOTIF received --> NOTIF_CQ_PROGRESS");
                }
                return n;
            }

            case NOTIF_REOPEN_LOGS: {
                // Log reopen events carry no payload.
                ReopenLogsNotification n = new ReopenLogsNotification();
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("NOTIF received --> NOTIF_REOPEN_LOGS");
                }

                return n;
            }
            
            case NOTIF_CALL_HOME_INFO: {
                String device = null;
                int port = 0;
                ConfValue ipValue = null;
                InetAddress ip = null;
                String key = null;
                CallHomeInfoNotification n = null;
                
                // Call-home layout: 1 type, 2 address tuple, 3 port, 4 key, 5 algorithm, and 6 the
                // device name only for the connected type. For other types the device stays null
                // and position 6 is not read.
                int type = ((ConfELong) term.elementAt(1)).intValue();
                ConfETuple ipterm = (ConfETuple) term.elementAt(2);
                port = ((ConfELong) term.elementAt(3)).intValue();
                key = ((ConfEBinary) term.elementAt(4)).stringValue();
                String alg = ((ConfEBinary) term.elementAt(5)).stringValue();
                
                if (ipterm.arity() == 4) {
                    ipValue = new ConfIPv4(ipterm);
                    ip = ((ConfIPv4) ipValue).getAddress();
                } else {
                    ipValue = new ConfIPv6(ipterm);
                    ip = ((ConfIPv6) ipValue).getAddress();
                }
                
                // only type 1 carries a device name
                if (type == CallHomeInfoNotification.CALL_HOME_DEVICE_CONNECTED) {
                    device = ((ConfEBinary) term.elementAt(6)).stringValue();
                }
                
                n = new CallHomeInfoNotification(type, device, ip, ipValue, port, key, alg);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("NOTIF received --> NOTIF_CALL_HOME_INFO");
                }
                return n;
            }

            case NOTIF_AUDIT_NETWORK: {
                // Network-audit data is a nested tuple. The trace id in position 4 is optional and
                // anything other than a binary leaves it null; positions 0 to 3 and 5 are
                // required.
                ConfETuple audit = (ConfETuple) term.elementAt(1);
                int usid = ((ConfELong) audit.elementAt(0)).intValue();
                int tid = ((ConfELong) audit.elementAt(1)).intValue();
                String user = ((ConfEBinary) audit.elementAt(2)).stringValue();
                String device = ((ConfEBinary) audit.elementAt(3)).stringValue();
                String traceId = null;
                if (audit.elementAt(4) instanceof ConfEBinary) {
                    traceId = ((ConfEBinary) audit.elementAt(4)).stringValue();
                }
                String conf = ((ConfEBinary) audit.elementAt(5)).stringValue();
                AuditNetworkNotification n = new AuditNetworkNotification(usid,
                                                                        tid,
                                                                        user,
                                                                        device,
                                                                        traceId,
                                                                        conf);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("NOTIF received --> NOTIF_AUDIT_NETWORK");
                }
                return n;
            }

            // Any enum value without a case above ends here with ERR_PROTOUSAGE. Because this is
            // inside the try, the caller sees it wrapped as ERR_INTERNAL, with this exception as
            // the cause.
            default: {
                LOGGER.error("Unknown notification type: "
                        + notType);
                throw new NotifException("Unknown notification type: "
                        + notType, ErrorCode.ERR_PROTOUSAGE, new IllegalArgumentException());
            }
            }

            // heartbeats end up here
            if(LOGGER.isInfoEnabled()){
                LOGGER.info("NOTIF received --> NOTIF_HARTBEAT ");
            }
            // Only the NOTIF_HEARTBEAT case reaches this line, since every other case returns or
            // throws.
            return new HeartbeatNotification();
        } catch (Throwable e) {
            // The failure is logged with its cause before being rethrown, so decode errors show up
            // in the log even if the caller swallows the exception.
            LOGGER.error("Failed to decode notification", e);
            throw new NotifException("Failed to decode notification", 
                    ErrorCode.ERR_INTERNAL, e);
        }
    }

    /**
     * Notify CONFD that a configuration change has been received and processed
     *
     * @param thandle 
     *            Diff identifier.
     * @throws IOException
     */
    public synchronized void diffNotificationDone(int thandle) 
        throws IOException {
        // Writes a two-element tuple of the handle and the atom done, and returns without reading
        // any reply. Being synchronized, it cannot write while read holds the lock on this
        // instance.
        ConfEObject[] elems = new ConfEObject[2];
        elems[0] = new ConfELong(thandle);
        elems[1] = new ConfEAtom("done");

        ConfETuple t = new ConfETuple(elems);
        ConfInternal.termWrite(socket, t);
        if(LOGGER.isInfoEnabled()){
            LOGGER.info("NOTIF Diff Notification Done --> OK");
        }
    }

    /**
     * Notify CONFD that the audit data for a user session has been received and
     * processed
     *
     * @param usid
     *            User session identifier.
     * @throws IOException
     */
    public synchronized void syncAuditNotification(int usid) throws
            IOException {
        // Same pattern as the diff acknowledgment, with the user session id and the atom synced;
        // no reply is read.
        ConfEObject[] elems = new ConfEObject[2];
        elems[0] = new ConfELong(usid);
        elems[1] = new ConfEAtom("synced");

        ConfETuple t = new ConfETuple(elems);
        ConfInternal.termWrite(socket, t);
        if(LOGGER.isInfoEnabled()){
            LOGGER.info("NOTIF Sync Audit Notification Done --> OK");
        }
    }

    /**
     * Notify CONFD that the current HA node state has been sync:ed
     *
     * @throws IOException
     */
    public synchronized void syncHaNotification() throws
            IOException {
        // Unlike the other acknowledgments, this sends a bare atom with no identifier, and no
        // reply is read.
        ConfEAtom t = new ConfEAtom("ha_synced");
        
        ConfInternal.termWrite(socket, t);
        if(LOGGER.isInfoEnabled()){
            LOGGER.info("NOTIF Sync HA Notification Done --> OK");
        }       
    }

    /**
     * Sync CONFD that the current audit-data has been handled
     *
     * @param usid
     *            User session identifier.
     * @throws IOException
     */
    public synchronized void syncAuditNetworkNotification(int usid) throws IOException {
        // Sends the session id with the atom audit_network_sync, in the same tuple shape as the
        // audit acknowledgment, without waiting for any reply.
        ConfEObject[] elems = new ConfEObject[2];
        elems[0] = new ConfELong(usid);
        elems[1] = new ConfEAtom("audit_network_sync");

        ConfETuple t = new ConfETuple(elems);
        ConfInternal.termWrite(socket, t);
        if(LOGGER.isInfoEnabled()){
            LOGGER.info("NOTIF Sync Audit Network Notification Done --> OK");
        }
    }

    /**
     * Closes the socket when this object is finalized
     */
    @Override
    protected void finalize() throws Throwable {
        // Any error from close is swallowed. The finally block still calls super.finalize, even
        // though the catch returns.
        try {
            socket.close();
        } catch (Throwable e) {
            //ignore since socket should be closed anyway
            return;
        } finally {
            super.finalize();
        }
    }

}
