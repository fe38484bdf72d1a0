package com.ralnetra.cdb;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfInternal;
import com.ralnetra.conf.ConfNamespace;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfResponse;
import com.ralnetra.conf.ErrorCode;
import com.ralnetra.conf.MountIdInterface;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEInt;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class used to access the CDB datastore over a socket (or a deprecated
 * SocketChannel) connection to the CDB server.
 *
 * Sessions towards a datastore are started with {@link #startSession()}
 * and its variants, subscriptions are created with
 * {@link #newSubscription()}.
 */
public class Cdb implements MountIdInterface {

    final private static Logger log = LogManager.getLogger(Cdb.class);

    private Socket socket;

    protected SocketChannel channel;
    
    private ByteBuffer buffer;
    
    private SelectionKey key;

    /**
     * Latest session started through this connection. Each startSession or startUpgradeSession
     * call replaces it, and CdbSession.endSession sets it back to null, which is why it is
     * package-private.
     */
    CdbSession currentSession;

    private String name;
    /**
     * Buffer size used by the two-argument channel constructor; the three-argument form takes its
     * own size.
     */
    private static final int BUFSIZ = 4096;
    private Selector internalSelector;
    /**
     * Client kind passed to ConfInternal.doConnect by both constructors, before the connection
     * name is written.
     */
    private static final int IA_CLIENT_CDB = 5;

    /**
     * True by default. Only the upgrade setters clear it, and nothing in this class sets it back.
     * Once cleared, every later startSession on this connection starts an upgrade session, and
     * CdbSession encodes values with IKP instead of HKP.
     */
    private boolean useHTags = true;

    /**
     * Will configure cdb APIs for usage in a cdb upgrade transaction
     * 
     * NOTE: removeOldNs() must be called first in SDK before calling this
     *
     */
    public void setUseForCdbUpgrade() {
        // Only flips the flag. Sessions already open keep the lock and tag options they were
        // created with, since those are sent once, at session start.
        setUseHTags(false);
    }

    /**
     * Will configure cdb APIs for usage in a cdb upgrade transaction
     *
     * NOTE: This method call will reinstall the removed namespaces "for all
     *       sessions in this jvm" ie. this is a global command
     *
     * @param removedNs - list of namespaces to reinstall again "in all sessions"
     */
    public synchronized void setUseForCdbUpgrade(List<ConfNamespace> removedNs) {
        // The flag change is per connection, but the namespace reinstall is global. The lock is on
        // this Cdb only, so it does not serialize with other connections doing the same.
        setUseHTags(false);
        ConfNamespace.reinstallRemovedNs(removedNs);
    }

    protected boolean isUseHTags() {
        return useHTags;
    }

    protected void setUseHTags(boolean useHTags) {
        this.useHTags = useHTags;
    }

    /**
     * Returns a name given to the Cdb connection
     * @return the name of Cdb
     */
    public String getName() {
        return this.name;
    }

    /**
     * Returns the socket for the Cdb connection
     * 
     * @return the Socket for Cdb
     */
    public Socket getSocket() {
        // A non-null key marks a channel-based connection. In that mode the socket field is null,
        // so the channel's own socket is returned.
        if (key != null) {
            return channel.socket();
        }
        return socket;
    }

    /**
     * Returns the SelectionKey for the Cdb connection
     *
     * @return - Key
     * @deprecated - part of channel based API
     */
    @Deprecated
    public SelectionKey getSelectionKey() {
        return key;
    }


    /**
     * Returns the SocketChannel for the Cdb connection
     *
     * @return - Channel
     * @deprecated - part of channel based API
     */
    @Deprecated
    public SocketChannel getSocketChannel() {
        return channel;
    }

    /**
     * Returns the CdbSession for the active Cdb connection
     * 
     * @return the CdbSession for this Cdb connection
     */
    public CdbSession getCurrentSession() {
        return currentSession;
    }

    /**
     * Returns the internal Selector used by this CdbClient to receve
     * events on e.g read and write.
     * @return The selector associated with this CDB client
     * @deprecated - part of channel based API
     */
    @Deprecated
    public Selector getSelector() {
        return internalSelector;
    }

    /**
     * Constructs a Cdb client on an already connected CDB socket
     *
     * @param name Name of the Cdb connection
     * @param socket Socket of the CDB connection
     * @throws IOException On IO errors
     * @throws ConfException On protcol errors
     */
    public Cdb(String name, Socket socket) throws IOException, ConfException {
        // Socket-based connection: key, channel, buffer and selector stay null. Every transport
        // method below uses that to pick the socket path.
        this.socket = socket;
        this.name = name;

        log.info("Cdb Connect(\"" + name + "\") -->");

        ConfInternal.doConnect(socket, IA_CLIENT_CDB);
        // The name is sent as bytes in the platform default charset. A null name throws
        // NullPointerException here, after the handshake of the previous line has already gone
        // out.
        ConfInternal.bufWrite(socket, 0, -1, name.getBytes());

        log.info("Cdb Connect(\"" + name + "\") --> OK");
    }

    /**
     * Constructs a Cdb client used to connect to
     * and read from a CDB server
     *
     * @param name Name of the Cdb connection
     * @param channel SocketChannel of the CDB socket connection
     * @throws IOException On IO errors
     * @throws ConfException On protcol errors
     * @deprecated - part of channel based API
     */
    @Deprecated
    public Cdb(String name, SocketChannel channel)
        throws IOException, ConfException {
        this(name,channel,BUFSIZ);
    }

    /**
     * Constructs a Cdb client used to connect to
     * and read from a CDB server
     *
     * @param name Name of the Cdb connection
     * @param channel SocketChannel of the CDB socket connection
     * @param buffsize - size of buffer used when reading/writing traffic
     * @throws IOException On IO errors
     * @throws ConfException On protcol errors
     * @deprecated - part of channel based API
     */
    @Deprecated
    public Cdb(String name, SocketChannel channel, int buffsize)
        throws IOException, ConfException {
        this.channel = channel;
        this.name = name;

        // Allocated once per connection and attached to the key below, so ConfInternal can reach
        // it through the key.
        this.buffer = ByteBuffer.allocate(buffsize);
        internalSelector = Selector.open();

        if (log.isInfoEnabled())
            log.info("Connect(\"" + name + "\") -->");
        if (log.isDebugEnabled())
            log.debug(this+"#using selector ["+internalSelector+
                      ":open="+internalSelector.isOpen()+"]");

        try {
            // Registered for connect and write readiness on the private selector opened above. A
            // non-null key then also marks the connection as channel based.
            key=channel.register(internalSelector, SelectionKey.OP_WRITE |
                                 SelectionKey.OP_CONNECT);
            if (log.isDebugEnabled()) {
                log.debug("using key:"+key);
            }
            key.attach(this.buffer);
            ConfInternal.doConnect(key, IA_CLIENT_CDB);
            ConfInternal.bufWrite(key, 0, -1, name.getBytes());
        } catch (IOException | ConfException | RuntimeException e) {
            // On any failure the private selector is closed before rethrowing so it is not left
            // open. The channel itself is left to the caller.
            internalSelector.close();
            throw e;
        }

        if (log.isInfoEnabled())
            log.info("Connect(\"" + name + "\") --> OK");
    }


    /**
     * Starts a session towards the CDB RUNNING datastore
     * @return CdbSession
     * @throws ConfException
     * @throws IOException
     */
    public CdbSession startSession() throws ConfException, IOException  {
        // In upgrade mode the plain overloads are redirected, so callers get a CdbUpgradeSession
        // even through this method.
        if (!isUseHTags()) {
            return startUpgradeSession();
        }
        currentSession = new CdbSession(this, CdbDBType.CDB_RUNNING);
        return currentSession;
    }

    /**
     * Starts a session towards the CDB datastore
     * @param dbtype the CDB Database type
     * @return CdbSession
     * @throws ConfException
     * @throws IOException
     */
    public CdbSession startSession(CdbDBType dbtype) throws ConfException, IOException  {
        if (!isUseHTags()) {
            return startUpgradeSession(dbtype);
        }
        currentSession = new CdbSession(this, dbtype);
        return currentSession;
    }

    /**
     * Starts a session towards the CDB datastore
     * @param dbtype the CDB Database type
     * @param lockflags - flags to use for locking e.g Session, Request
     * @return CdbSession
     * @throws ConfException
     * @throws IOException
     */
    public CdbSession startSession(CdbDBType dbtype, EnumSet<CdbLockType> lockflags)
            throws ConfException, IOException  {
        if (!isUseHTags()) {
            return startUpgradeSession(dbtype, lockflags);
        }
        currentSession = new CdbSession(this, dbtype, lockflags);
        return currentSession;
    }


    /**
     * Starts a session towards the CDB RUNNING datastore
     * @return CdbUpgradeSession
     * @throws ConfException
     * @throws IOException
     */
    public CdbUpgradeSession startUpgradeSession() throws ConfException, IOException  {
        // Upgrade mode is set before the session is created, because CdbSession.init reads it to
        // decide whether to request "usehtags".
        setUseForCdbUpgrade();
        currentSession = new CdbUpgradeSession(this, CdbDBType.CDB_RUNNING);
        return (CdbUpgradeSession) currentSession;
    }

    /**
     * Starts a session towards the CDB datastore
     * @param dbtype the CDB Database type
     * @return CdbUpgradeSession
     * @throws ConfException
     * @throws IOException
     */
    public CdbUpgradeSession startUpgradeSession(CdbDBType dbtype) throws ConfException, IOException  {
        setUseForCdbUpgrade();
        currentSession = new CdbUpgradeSession(this, dbtype);
        return (CdbUpgradeSession) currentSession;
    }

    /**
     * Starts a session towards the CDB datastore
     * @param dbtype the CDB Database type
     * @param lockflags - flags to use for locking e.g Session, Request
     * @return CdbUpgradeSession
     * @throws ConfException
     * @throws IOException
     */
    public CdbUpgradeSession startUpgradeSession(CdbDBType dbtype, EnumSet<CdbLockType> lockflags)
            throws ConfException, IOException  {
        setUseForCdbUpgrade();
        currentSession = new CdbUpgradeSession(this, dbtype, lockflags);
        return (CdbUpgradeSession) currentSession;
    }

    /**
     * Creates a new CdbSubscription Binding
     * @return CdbSubscription
     */
    public CdbSubscription newSubscription() {
        return new CdbSubscription(this);
    }


    /**
     * Wait for server initialization to complete.
     * @throws ConfException
     * @throws IOException
     */
    public synchronized  void waitStart() throws ConfException, IOException {
        log.info ("CDB_WAIT_START -->");
        ConfResponse res = requestTerm(64);
        if (res.error)
            throw CdbException.mk(res);
        log.info ("CDB_WAIT_START --> OK");
    }

    /**
     * Get current server initialization phase.
     * @return CdbPhase
     * @throws ConfException
     * @throws IOException
     */
    public synchronized CdbPhase getPhase()  throws ConfException, IOException {
        log.info ("CDB_GET_PHASE --> ");
        ConfResponse res = requestTerm(65);
        if (res.error)
            throw CdbException.mk(res);
        try {
            // The reply must be a tuple of a numeric phase and an atom. Any other shape, or a
            // phase outside int range, ends in the catch below as ERR_INTERNAL.
            ConfETuple tup = (ConfETuple)res.term;
            int phase = ((ConfELong)tup.elementAt(0)).intValue();
            int flag = 0;
            ConfEAtom atom = (ConfEAtom)tup.elementAt(1);
            // Only "init" and "upgrade" set a flag; any other atom gives flag 0.
            if (atom.atomValue().equals("init")) {
                flag = CdbPhase.FLAG_INIT;
            }
            if (atom.atomValue().equals("upgrade")) {
                flag = CdbPhase.FLAG_UPGRADE;
            }
            log.info ("CDB_GET_PHASE --> " + flag);
            return new CdbPhase(phase,flag);
        } catch (java.lang.Throwable e) {
            throw new CdbException("Failed to get phase:",
                                   ErrorCode.ERR_INTERNAL,
                                   e);
        }
    }

    /**
     * Get current server transaction id
     * @return CdbTxId
     * @throws ConfException
     * @throws IOException
     */
    public synchronized CdbTxId getTxId()
        throws ConfException, IOException {
        log.info ("CDB_GET_TXID -->");
        ConfResponse res = requestTerm(66);
        if (res.error)
            throw CdbException.mk(res);
        try {
            ConfETuple tup = (ConfETuple)res.term;
            String node;
            ConfETuple ts;
            // Arity 2 means the node-qualified form. Any other arity is read as the plain
            // three-number form, so a malformed reply surfaces as ERR_INTERNAL from the casts
            // below.
            if (tup.arity() == 2) {
                // distributed: ({atom,N},{S1,S2,S3})
                node = tup.elementAt(0).toString();
                ts = (ConfETuple)tup.elementAt(1);
            }
            else {
                // same-host: {S1,S2,S3}
                node = null;
                ts = tup;
            }
            int s1 = ((ConfELong)ts.elementAt(0)).intValue();
            int s2 = ((ConfELong)ts.elementAt(1)).intValue();
            int s3 = ((ConfELong)ts.elementAt(2)).intValue();

            log.info ("CDB_GET_TXID --> OK");
            return new CdbTxId(node,s1,s2,s3);
        } catch (java.lang.Throwable e) {
            throw new CdbException("Failed to get txId",
                                   ErrorCode.ERR_INTERNAL,
                                   e);
        }
    }

    /**
     * Trigger notification for earlier set up subscriptionPoints.
     * Will set in notification mode.
     * @param spointArray - array of subscriptionPoint ids
     * @throws ConfException
     * @throws IOException
     */
    public synchronized void triggerSubscriptions(int [] spointArray)
            throws ConfException, IOException {
        if (log.isInfoEnabled()) {
            log.info ("CDB_TRIGGER_SUBS ("+ Arrays.toString(spointArray)+") -->");
        }

        // A null array is sent as an empty list rather than failing.
        int [] sps = spointArray != null ? spointArray : new int[0];
        ConfEInt[] spEarr = new ConfEInt[sps.length];
        for (int i = 0; i < sps.length; i++) {
            spEarr[i] = new ConfEInt(sps[i]);
        }
        ConfEList spointEList =
            new ConfEList(spEarr);
        ConfResponse res = requestTerm(68, spointEList);
        if (res.error)
            throw CdbException.mk(res);
        log.info ("CDB_TRIGGER_SUBS --> OK");
    }

    /**
     * Trigger oper notification for earlier set up oper subscriptionPoints.
     * Will not set in notification mode.
     * @param spointArray - array of operational subscriptionPoint ids
     * @throws ConfException
     * @throws IOException
     */
    public synchronized void triggerOperSubscriptions(int [] spointArray)
            throws ConfException, IOException {
        // Null lock flags end up sent as 0, the same as an empty set.
        triggerOperSubscriptions(spointArray, null);
    }

    /**
     * Trigger oper notification for earlier set up oper subscriptionPoints
     * with CDB lock specification.
     * Will not set in notification mode.
     * @param spointArray - array of operational subscriptionPoint ids
     * @param lockflags - flags to use for locking e.g Session, Request
     * @throws ConfException
     * @throws IOException
     */
    public synchronized void triggerOperSubscriptions(
        int [] spointArray, EnumSet<CdbLockType> lockflags)
            throws ConfException, IOException {
        if (log.isInfoEnabled()) {
            log.info ("CDB_TRIGGER_OPER_SUBS ("+ Arrays.toString(spointArray)+") -->");
        }

        int [] sps = spointArray != null ? spointArray : new int[0];
        ConfEInt[] spEarr = new ConfEInt[sps.length];
        for (int i = 0; i < sps.length; i++) {
            spEarr[i] = new ConfEInt(sps[i]);
        }

        // OR of each flag's getValue; a null or empty set gives 0.
        int flags = 0;
        if (lockflags != null) {
            for (CdbLockType ltyp : lockflags) {
                flags |= ltyp.getValue();
            }
        }

        ConfEList spointEList = new ConfEList(spEarr);
        // Unlike triggerSubscriptions, the request is a tuple {list, flags}, not the bare list.
        ConfETuple tuple = new ConfETuple(new ConfEObject[]{spointEList,
                                                            new ConfEInt(flags)});
        ConfResponse res = requestTerm(75, tuple);
        if (res.error)
            throw CdbException.mk(res);
        log.info ("CDB_TRIGGER_OPER_SUBS --> OK");
    }

    /**
     * Set the timeout for transactions/lock
     * @param timeoutSecs - number of seconds before timeout of trans/lock
     */
    public void setTimeout(int timeoutSecs)
            throws ConfException, IOException {
        // Not synchronized itself, since requestTerm locks this Cdb for the round trip. The int is
        // sent as a long term.
        ConfEObject term =  new ConfELong(timeoutSecs);
        ConfResponse res = requestTerm(73, term);
        if (res.error)
            throw CdbException.mk(res);
    }

    /**
     * Return a string representation of this Cdb connection
     * 
     * @return a text representation of this Cdb connection
     */
    @Override
    public String toString() {
        // Picks the socket by channel rather than by key, so a channel whose register failed still
        // shows its socket.
        Socket sock = channel!=null?channel.socket():socket;
        return super.toString()+"(Cdb["+getName()+":"+sock+
            (currentSession!=null?":"+currentSession:"")+"])";
    }

    /**
     * Closes this Cdb connection  
     * @throws IOException
     */
    public void close() throws IOException {
        // Each resource is closed on its own and any error is dropped, so one failing close never
        // skips the others. The current session is not ended here.
        if (socket != null)
            try {
                socket.close();
            } catch (java.lang.Throwable e) {
                // empty
            }
        if (internalSelector!=null) {
            try {
                internalSelector.close();
            } catch (java.lang.Throwable e) {
                // empty
            }
        }
        if (channel != null)
            try {
                channel.close();
            } catch (java.lang.Throwable e) {
                // empty
            }
    }

    /**
     * Returns the mount id belonging to given path.
     * Returns an empty list if path is not in mount tree.
     * @param path - path for which the mount point ids are wanted.
     * @return List of mount ids belonging to given path
     * @throws ConfException
     * @throws IOException
     */
    @Override
    public synchronized List<String> getMountId(ConfPath path)
        throws ConfException, IOException {
        if (log.isInfoEnabled()) {
            log.info ("CDB_GET_MOUNT_ID -->");
        }

        ConfResponse res = requestTerm(78,
                                       path.isRel(), path.encode());
        if (res.error)
            throw CdbException.mk(res);
        try {
            ConfEObject[] midArr =
                ((ConfEList)res.term).elements();
            List<String> ret_mount_id = new ArrayList<String>();
            // A null element array is read as an empty result, giving an empty list.
            for (ConfEObject eobj : midArr == null ? new ConfEObject[0] : midArr) {
                ConfETuple tup = (ConfETuple)eobj;
                // Each tuple is converted through Maapi's schema information. Any failure,
                // including a non-tuple element, is wrapped in CdbException carrying the cause
                // message.
                String val = Maapi.getSchemas().convertMountId(tup);
                ret_mount_id.add(val);
            }

            if (log.isInfoEnabled()) {
                log.info("CDB_GET_MOUNT_ID --> "+
                         Arrays.toString(ret_mount_id.toArray(new String [0])));
            }

            return ret_mount_id;
        } catch (java.lang.Throwable e) {
            throw new CdbException("Failed to 'get_mount_id': "+e.getMessage(),e);
        }
    }

    /**
     * Indicates whether the tagpath() method is used instead of cs_node
     * for CDB folder registration.
     *
     * @return true if tagpath() is accepted at CDB folder registration.
     */
    @Override
    public synchronized boolean acceptTagPath() {
        // CDB does not use tagpath
        return false;
    }

    /**
     * @return true if connection is channel based
     * @deprecated - part of channel based API
     */
    @Deprecated
    public boolean isChannelBased() {
        return channel != null;
    }

    /**
     * @return the internal used buffer for channel based communication
     */
    protected ByteBuffer getBuffer() {
        return buffer;
    }

    /**
     * @return true when we have a channel based connection
     * @deprecated - part of channel based API
     */
    @Deprecated
    boolean channelBased() {
        return channel != null;
    }


    //Operations on the communication layer

    /**
     * Request output term - func; with path argument
     */
    protected synchronized ConfResponse requestTerm( int op,
                                                     boolean isRel, ConfEObject arg )
        throws ConfException, IOException {

        ConfResponse res = null;
        // Every transport method picks channel or socket mode from key. Each is synchronized on
        // this Cdb, so one request and its reply are not interleaved with another thread's request
        // on the same connection.
        if (key!=null) {
            res =  ConfInternal.requestTerm(key, op, -1, isRel, arg);
        } else {
            res =  ConfInternal.requestTerm(socket, op, -1, isRel, arg);
        }
        return res;
    }

    /**
     * Request output term - func - no argument
     */
    protected synchronized ConfResponse requestTerm(int op)
        throws ConfException, IOException {
        ConfResponse res = null;
        if (key!=null) {
            res =  ConfInternal.requestTerm(key, op);
        } else {
            res =  ConfInternal.requestTerm(socket, op);
        }
        return res;
    }

    /**
     * Send bytes[]to server term - no input
     */
    protected synchronized void bufWrite( int op, byte[] bytes )
        throws ConfException, IOException {
        if (key!=null) {
            ConfInternal.bufWrite(key, op, -1, bytes);
        } else {
            ConfInternal.bufWrite(socket, op, -1, bytes);
        }
    }

    /**
     * Request input/output term - func
     */
    protected synchronized ConfResponse requestTerm(int op, ConfEObject arg)
        throws ConfException, IOException {
        ConfResponse res = null;
        if (key!=null) {
            if (log.isDebugEnabled()) {
                log.debug("CALL requestTerm("+key+",OP="+op+
                          ",ARG="+arg+") =>");
            }
            res = ConfInternal.requestTerm(key, op, arg);
            if (log.isDebugEnabled()) {
                log.debug("CALL requestTerm("+key+",OP="+op+
                          ",ARG="+arg+") => ok");
            }
        } else {
            res = ConfInternal.requestTerm(socket, op, arg);
        }
        return res;
    }

    /**
     * Send data - func
     */
    protected synchronized void termWrite( int op, ConfEObject arg )
        throws ConfException, IOException {
        if (key!=null) {
            ConfInternal.termWrite(key, op,  -1, arg);
        } else {
            ConfInternal.termWrite(socket, op,  -1, arg);
        }
    }

    /**
     * term read - only output term
     */
    protected synchronized ConfResponse termRead(int op)
        throws ConfException, IOException {
        ConfResponse res = null;
        if (key!=null) {
            res =  ConfInternal.termRead(key, op);
        } else {
            res =  ConfInternal.termRead(socket, op);
        }
        return res;
    }


    /**
     * Ensure circuit has been closed.
     */
    @Override
    protected void finalize() throws java.lang.Throwable {
        // Only the socket and channel are closed here. A close error is dropped so that
        // super.finalize still runs.
        try {
            if (socket != null)
                socket.close();
            if (channel != null)
                channel.close();
        } catch (java.lang.Throwable e) {
            // empty
        } finally {
            super.finalize();
        }
    }


}
