package com.ralnetra.cdb;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfInternal;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfResponse;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.conf.DiffIterateFlags;
import com.ralnetra.conf.ErrorCode;
import com.ralnetra.conf.MountIdInterface;
import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEInt;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A CDB subscriber, created with {@link Cdb#newSubscription()}.
 * <p>
 * The subscriber has a CDB socket of its own, opened by the first
 * {@link #subscribe(int, ConfPath)}. After the subscription points are set
 * up and {@link #subscribeDone()} is called, {@link #read()} blocks until
 * a change hits a subscribed path. The change is then inspected with
 * {@link #diffIterate} or {@link #getModifications}, and acknowledged with
 * {@link #sync()}; the next notification only comes after the sync.
 */
public class CdbSubscription implements MountIdInterface {

    private static final Logger LOGGER = LogManager.getLogger(CdbSubscription.class);

    /**
     * Client type sent in the connect handshake when the subscription socket is opened.
     */
    private static final int IA_CLIENT_CDB = 5;
    // ops on the subscription socket
    private static final int CDB_SUBSCRIBE = 30;
    private static final int CDB_SUBSCRIBE_DONE = 31;
    /**
     * Op of a notification the daemon sends unasked. read() reads with it, and request() watches
     * for it while it waits for a reply.
     */
    private static final int CDB_SUB_EVENT = 32;
    private static final int CDB_SYNC_SUB = 33;
    private static final int CDB_SUB_ITERATE = 34;
    private static final int CDB_GET_MODIFICATIONS = 35;

    private final Cdb cdb;
    private Socket socket;
    /**
     * A notification that request() read while it waited for a reply. read() returns it before it
     * reads the socket. Only one is kept, so a later one overwrites an earlier one that no read()
     * took.
     */
    private ConfResponse pendingEvent;
    private CdbNotificationType latestType;

    /**
     * Creates a subscriber on the same daemon as the given Cdb connection.
     *
     * @param cdb the Cdb connection
     */
    public CdbSubscription(Cdb cdb) {
        this.cdb = cdb;
    }

    /**
     * Returns the Cdb connection this subscriber belongs to.
     */
    public Cdb getCdb() {
        return cdb;
    }

    /**
     * Subscribes to changes at and below a path in the running datastore.
     *
     * @param priority subscribers with a lower priority are notified first
     * @param path absolute path to the subscribed node
     * @return the subscription point id, as read() returns it and
     *         {@link Cdb#triggerSubscriptions(int[])} takes it
     * @throws ConfException An error returned from CDB.
     * @throws IOException Communication error.
     */
    public int subscribe(int priority, ConfPath path)
            throws ConfException, IOException {
        return subscribe(CdbDBType.CDB_RUNNING, priority, path);
    }

    /**
     * Subscribes to changes at and below a path in the running datastore
     * (CDB_RUNNING) or in operational data (CDB_OPERATIONAL). An operational
     * point is notified with SUB_OPER after a CDB session that wrote
     * operational data under it ends, and by
     * {@link Cdb#triggerOperSubscriptions(int[])}.
     *
     * @param type CDB_RUNNING or CDB_OPERATIONAL
     * @param priority subscribers with a lower priority are notified first
     * @param path absolute path to the subscribed node
     * @return the subscription point id
     * @throws ConfException An error returned from CDB.
     * @throws IOException Communication error.
     */
    public synchronized int subscribe(CdbDBType type, int priority, ConfPath path)
            throws ConfException, IOException {
        // A path parsed later needs a mount id lookup, and the Cdb connection answers it.
        if (path.isParsingDeferred()) {
            path.setMountIdGetter(cdb);
        }
        LOGGER.info("CDB_SUBSCRIBE (" + type + "," + priority + "," + path + ") -->");
        // The socket is opened on the first subscribe only, to the same address and port as the
        // main Cdb socket. Until then checkOpen() makes the other calls fail with ERR_PROTOUSAGE.
        if (socket == null) {
            Socket main = cdb.getSocket();
            Socket s = new Socket(main.getInetAddress(), main.getPort());
            // If the handshake fails, the new socket is closed and the field stays null, so the
            // next subscribe tries to connect again.
            try {
                ConfInternal.doConnect(s, IA_CLIENT_CDB);
                // The connection name is sent right after the handshake, before any request.
                ConfInternal.bufWrite(s, 0, -1, cdb.getName().getBytes());
            } catch (IOException | ConfException e) {
                s.close();
                throw e;
            }
            socket = s;
        }
        ConfResponse res = request(CDB_SUBSCRIBE, new ConfETuple(new ConfEObject[] {
                    new ConfEInt(priority), path.encode(), new ConfEInt(type.getValue())}));
        if (res.error) {
            throw CdbException.mk(res, path);
        }
        int point;
        try {
            // The point id must come as a ConfELong. Any other shape is reported as ERR_INTERNAL
            // rather than as a ClassCastException.
            point = ((ConfELong) res.term).intValue();
        } catch (Throwable e) {
            throw new CdbException("Failed to subscribe: bad point id " + res.term,
                                   ErrorCode.ERR_INTERNAL, e);
        }
        LOGGER.info("CDB_SUBSCRIBE --> " + point);
        return point;
    }

    /**
     * Subscribes to changes at and below a path in the running datastore.
     *
     * @param priority subscribers with a lower priority are notified first
     * @param fmt path format
     * @param arguments values for the format
     * @return the subscription point id
     * @throws ConfException An error returned from CDB.
     * @throws IOException Communication error.
     */
    public int subscribe(int priority, String fmt, Object... arguments)
            throws ConfException, IOException {
        return subscribe(priority, new ConfPath(cdb, fmt, arguments));
    }

    /**
     * Tells the daemon that all subscription points are set up; notifications
     * are delivered from now on.
     *
     * @throws ConfException An error returned from CDB.
     * @throws IOException Communication error.
     */
    public synchronized void subscribeDone() throws ConfException, IOException {
        LOGGER.info("CDB_SUBSCRIBE_DONE -->");
        checkOpen();
        ConfResponse res = request(CDB_SUBSCRIBE_DONE, null);
        if (res.error) {
            throw CdbException.mk(res);
        }
        LOGGER.info("CDB_SUBSCRIBE_DONE --> OK");
    }

    /**
     * Blocks until a change hits one or more subscribed paths.
     *
     * @return the ids of the subscription points that were hit
     * @throws ConfException An error returned from CDB.
     * @throws IOException Communication error.
     */
    public int[] read() throws ConfException, IOException {
        // Only the hand-off of pendingEvent holds the lock. The blocking socket read runs outside
        // it, so a thread waiting here does not hold the monitor.
        checkOpen();
        LOGGER.info("CDB_SUB_READ -->");
        ConfResponse res;
        synchronized (this) {
            // Taking and clearing in one locked step makes a kept notification come back from
            // exactly one read().
            res = pendingEvent;
            pendingEvent = null;
        }
        if (res == null) {
            res = ConfInternal.termRead(socket, CDB_SUB_EVENT);
        }
        if (res.error) {
            throw CdbException.mk(res);
        }
        try {
            // The event term is {Type, [Point, ...]}. Any other shape becomes a CdbException with
            // ERR_INTERNAL.
            ConfETuple tup = (ConfETuple) res.term;
            CdbNotificationType type =
                CdbNotificationType.valueOf(((ConfELong) tup.elementAt(0)).intValue());
            ConfEObject[] elems = ((ConfEList) tup.elementAt(1)).elements();
            int[] points = new int[elems.length];
            for (int i = 0; i < elems.length; i++) {
                points[i] = ((ConfELong) elems[i]).intValue();
            }
            synchronized (this) {
                // This is set only after the whole event has decoded, so a failed read keeps the
                // previous type.
                latestType = type;
            }
            LOGGER.info("CDB_SUB_READ --> " + type + " " + Arrays.toString(points));
            return points;
        } catch (Throwable e) {
            throw new CdbException("Failed to read subscription event: " + res.term,
                                   ErrorCode.ERR_INTERNAL, e);
        }
    }

    /**
     * Returns the type of the notification the last read() returned.
     */
    public synchronized CdbNotificationType getLatestNotificationType() {
        return latestType;
    }

    /**
     * Iterates over the changes of the current notification at and below a
     * subscription point. Call it between read() and sync().
     *
     * @param point the subscription point id
     * @param iter called once per change
     * @param flags diff iterate flags (may be null)
     * @param initstate passed to every iter call
     * @throws ConfException An error returned from CDB.
     * @throws IOException Communication error.
     */
    public synchronized void diffIterate(int point, CdbDiffIterate iter,
                                         EnumSet<DiffIterateFlags> flags,
                                         Object initstate)
            throws ConfException, IOException {
        LOGGER.info("CDB_SUB_ITERATE (" + point + ") -->");
        checkOpen();
        ConfResponse res = request(CDB_SUB_ITERATE, new ConfETuple(new ConfEObject[] {
                    new ConfEInt(point), new ConfEInt(flagBits(flags))}));
        if (res.error) {
            throw CdbException.mk(res);
        }
        // After the OK reply the daemon streams the changes on this socket. The method stays
        // synchronized until they are all consumed, so no other request can get mixed into the
        // stream.
        ConfInternal.diffIterate(socket, iter, initstate);
        LOGGER.info("CDB_SUB_ITERATE --> OK");
    }

    /**
     * Returns the changes of the current notification at and below a
     * subscription point, as tagged values. Call it between read() and sync().
     *
     * @param point the subscription point id
     * @param flags modification flags (may be null); without
     *        CDB_GET_MODS_INCLUDE_LISTS, changed list entries are left out
     * @param fmt path below the subscription point to start at, or null
     *        for the subscribed path itself
     * @param arguments values for the format
     * @return the changes, as tagged values
     * @throws ConfException An error returned from CDB.
     * @throws IOException Communication error.
     */
    public synchronized ConfXMLParam[] getModifications(int point,
                                                        EnumSet<CdbGetModificationFlag> flags,
                                                        String fmt,
                                                        Object... arguments)
            throws ConfException, IOException {
        LOGGER.info("CDB_GET_MODIFICATIONS (" + point + "," + fmt + ") -->");
        checkOpen();
        // The flag values are ORed together. Null or empty flags send 0.
        int bits = 0;
        if (flags != null) {
            for (CdbGetModificationFlag f : flags) {
                bits |= f.getValue();
            }
        }
        // The atom undefined makes the daemon start at the subscribed path itself.
        ConfEObject path = fmt == null ? new ConfEAtom("undefined")
            : new ConfPath(cdb, fmt, arguments).encode();
        ConfResponse res = request(CDB_GET_MODIFICATIONS, new ConfETuple(new ConfEObject[] {
                    new ConfEInt(point), new ConfEInt(bits), path}));
        if (res.error) {
            throw CdbException.mk(res);
        }
        ConfXMLParam[] params = ConfXMLParam.decodeParams(res.term);
        LOGGER.info("CDB_GET_MODIFICATIONS --> " + params.length + " values");
        return params;
    }

    /**
     * Acknowledges the current notification; the daemon may then deliver
     * the next one.
     *
     * @throws ConfException An error returned from CDB.
     * @throws IOException Communication error.
     */
    public synchronized void sync() throws ConfException, IOException {
        LOGGER.info("CDB_SYNC_SUB -->");
        checkOpen();
        ConfResponse res = request(CDB_SYNC_SUB, null);
        if (res.error) {
            throw CdbException.mk(res);
        }
        LOGGER.info("CDB_SYNC_SUB --> OK");
    }

    /**
     * Closes the subscriber's socket; its subscription points are removed.
     */
    public synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    /**
     * Returns the mount ids of a path (asked on the Cdb connection).
     */
    @Override
    public List<String> getMountId(ConfPath path) throws ConfException, IOException {
        return cdb.getMountId(path);
    }

    /**
     * CDB does not use tag paths for mount id lookups.
     */
    @Override
    public boolean acceptTagPath() {
        return false;
    }

    /**
     * The socket exists only after a first subscribe(). Without it no request can be sent.
     */
    private void checkOpen() throws CdbException {
        if (socket == null) {
            throw new CdbException("no subscription point set up", ErrorCode.ERR_PROTOUSAGE);
        }
    }

    /**
     * The flag values are ORed together. Null or empty flags give 0.
     */
    private static int flagBits(EnumSet<DiffIterateFlags> flags) {
        int bits = 0;
        if (flags != null) {
            for (DiffIterateFlags f : flags) {
                bits |= f.getValue();
            }
        }
        return bits;
    }

    /**
     * Sends a request on the subscription socket and reads its reply; a
     * notification that arrives first is kept for the next read().
     */
    private ConfResponse request(int op, ConfEObject arg)
            throws ConfException, IOException {
        // With no argument only the op is written, with no term body.
        if (arg == null) {
            ConfInternal.write(socket, op, -1);
        } else {
            ConfInternal.termWrite(socket, op, -1, arg);
        }
        // Replies and notifications share this socket. A notification that comes before the reply
        // is kept, and the loop reads again. Callers hold the monitor, so this write to
        // pendingEvent is under the same lock read() uses.
        while (true) {
            ConfResponse res = ConfInternal.termRead(socket, op);
            // An error response is returned to the caller even when it carries the event op.
            if (!res.error && res.op == CDB_SUB_EVENT) {
                pendingEvent = res;
                continue;
            }
            return res;
        }
    }
}
