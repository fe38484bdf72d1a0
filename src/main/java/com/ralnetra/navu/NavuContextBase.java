/*
 * Routes Navu node operations (reads, writes, creates, deletes, list iteration, actions and XPath
 * evaluation) either to a Maapi transaction or to CDB sessions, depending on the mode the
 * constructor chose. Maapi-mode calls go straight to the Maapi socket with the stored transaction
 * handle. The CDB modes fetch a pooled CdbSession for each call, choosing the operational or
 * running database from the node's oper flag and passing the lock sets held in the fields.
 * setElem, create and delete accept only operational data in CDB modes, while insert, moveOrdered,
 * deref, requestAction and idrefDerivedOrSelf are refused there. Underlying errors are wrapped in
 * NavuException, except that getCase can return null for an unset choice. set() replaces a
 * context's state by clear() followed by copy(), and the CDB constructors also point the static
 * SocketFactory at the Cdb socket's host and port.
 */
package com.ralnetra.navu;

import com.ralnetra.cdb.Cdb;
import com.ralnetra.cdb.CdbDBType;
import com.ralnetra.cdb.CdbLockType;
import com.ralnetra.cdb.CdbSession;
import com.ralnetra.cdb.CdbSubscription;
import com.ralnetra.conf.ConfIdentityRef;
import com.ralnetra.conf.ConfKey;
import com.ralnetra.conf.ConfList;
import com.ralnetra.conf.ConfNamespace;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfTag;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.conf.DiffIterateFlags;
import com.ralnetra.conf.ErrorCode;
import com.ralnetra.conf.SocketFactory;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.maapi.MaapiCursor;
import com.ralnetra.maapi.MaapiDiffIterate;
import com.ralnetra.maapi.MaapiSchemas;
import com.ralnetra.maapi.MaapiXPathEvalTrace;
import com.ralnetra.maapi.MoveWhereFlag;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * NavuContext is where one defines how/what type of context the navigation
 * should work within. Example contexts are Maapi, Cdb, etc.
 *
 */
public abstract class NavuContextBase {

    private static final Logger log = LogManager.getLogger(NavuContextBase.class);

    /**
     * Maapi socket and transaction handle; the CDB constructors never assign them, so m stays null
     * and mHandle stays 0 there.
     */
    private Maapi m;
    private int mHandle;
    /**
     * Cdb socket backing both CDB modes; it is also the key under which NavuCdbSessionPool
     * sessions are fetched and removed.
     */
    private Cdb cdb;
    /**
     * Assigned only by the CdbSubscription constructor; copy() and clear() leave it unchanged.
     */
    private CdbSubscription cdbsubscription;
    private CdbSession session;
    /**
     * Decides the backend of every operation through isMaapi(), isCdb() and isCdbSession().
     */
    private NavuContextType mode;
    /**
     * Read only by getCdbOperSession(EnumSet), where it adds LOCK_WAIT to the requested locks;
     * toggled by setLockingMode.
     */
    private boolean isLockingContext = false;
    /**
     * Lock sets handed to the session pool for reads; they stay null until setReadOperLocks or
     * setReadConfLocks assigns them.
     */
    private EnumSet<CdbLockType> readOperLock = null;
    private EnumSet<CdbLockType> readConfLock = null;
    /**
     * Used for both operational and running write sessions; setLockingMode adds or removes
     * LOCK_WAIT in this set in place, so when enabled the default becomes {LOCK_REQUEST,
     * LOCK_PARTIAL, LOCK_WAIT}.
     */
    private EnumSet<CdbLockType> writeOperLock =
            EnumSet.of(CdbLockType.LOCK_REQUEST, CdbLockType.LOCK_PARTIAL);

    /**
     * @enum UnSetCaseInChoice
     * @brief Determines behavior when getCase() exceptions are encountered.
     *
     * The purpose is to be able to continue even when error occurred on one or
     * more elements accessed in the model.
     *
     * Settings alternatives: Set the value to UnSetCaseInChoice.MUTE Makes
     * getCase() to return null value - wo any logging/error messages
     * propagation. Set the value to UnSetCaseInChoice.WARN_LOG Makes getCase()
     * to return null value - with warning logging message. Set the value to
     * UnSetCaseInChoice.WARN_LOG_EXCEPTION Makes getCase() to return null
     * value - with warning logging message. Note: Exception will be logged
     * with severity warning. Set the value to UnSetCaseInChoice.ERROR_EXCEPTION
     * Makes getCase() throw an exception, the application has to take care of
     * exception handling.
     *
     */
    public static enum UnSetCaseInChoice {
        /**
         * MUTE has no case of its own in getCase's switch and reaches the default branch, which
         * returns null without logging.
         */
        MUTE, WARN_LOG, WARN_LOG_EXCEPTION, ERROR_EXCEPTION
    }

    /**
     * Public and mutable; getCase reads it each time it catches an unset-case error, so a change
     * applies at once to later calls on this context.
     */
    public UnSetCaseInChoice unsetCaseInChoice = UnSetCaseInChoice.WARN_LOG;

    /**
     * Maapi mode: every operation uses this socket and transaction handle, and the Cdb fields stay
     * null.
     */
    protected NavuContextBase(Maapi m, int handle) {
        this.mode = NavuContextType.maapi;
        this.m = m;
        this.mHandle = handle;
    }

    /**
     * CDB mode without a session of its own: reads go to pooled sessions on the running or
     * operational database.
     */
    protected NavuContextBase(Cdb cdb) {
        this.mode = NavuContextType.cdb;
        this.cdb = cdb;
        // point SocketFactory at the same host and port as the Cdb socket
        Socket s = cdb.getSocket();
        // A null getSocket() falls back to the socket of the Cdb's socket channel.
        if (s == null) {
            s = cdb.getSocketChannel().socket();
        }
        // SocketFactory is static, so this changes the host and port for every later user in the
        // process; an unconnected or absent socket leaves it unchanged.
        if (s != null && s.isConnected()) {
            SocketFactory.setHostname(s.getInetAddress().getHostAddress());
            SocketFactory.setPort(s.getPort());
        }
    }

    /**
     * Constructor using Cdb subscription
     * @param cdbsub
     */
    protected NavuContextBase(CdbSubscription cdbsub) {
        // Chains to the Cdb constructor first, so the mode is cdb and the SocketFactory setup has
        // run before the subscription is stored.
        this(cdbsub.getCdb());
        cdbsubscription = cdbsub;
    }

    /**
     * Set method to change the behavior if, for example, no case is selected.
     *
     * @param unSetChoiceInCase
     */
    public void setOption(UnSetCaseInChoice unSetChoiceInCase) {
        unsetCaseInChoice = unSetChoiceInCase;
    }

    /**
     * cdbSession mode: config reads use this session directly (see getReadConfSession), while oper
     * reads and all writes still go through the pool, keyed by session.getCdb().
     */
    protected NavuContextBase(CdbSession session) {
        this.mode = NavuContextType.cdbSession;
        this.session = session;
        this.cdb = session.getCdb();
        // Repeats the SocketFactory setup of the Cdb constructor for the session's Cdb.
        Socket s = cdb.getSocket();
        if (s == null) {
            s = cdb.getSocketChannel().socket();
        }
        if (s != null && s.isConnected()) {
            SocketFactory.setHostname(s.getInetAddress().getHostAddress());
            SocketFactory.setPort(s.getPort());
        }
    }

    /** @deprecated
     *
     * The two parameters readOnly and readOnlyTid are ignored
     */

    @Deprecated
    protected NavuContextBase(Maapi readWrite, int readWriteTid, Maapi readOnly,
                              int readOnlyTid) {
        // Chains to the Maapi constructor and then overwrites the mode; isMaapi() treats dualMaapi
        // like maapi, so the second socket and handle have no effect.
        this(readWrite, readWriteTid);
        this.mode = NavuContextType.dualMaapi;
    }

    /**
     * Sets the content of this context to the given NavuContext.
     * @param context
     */
    public void set(NavuContextBase context) {
        // clear() resets every field that copy() then overwrites; neither touches cdbsubscription
        // or unsetCaseInChoice, so those keep this context's values.
        clear();
        copy(context);
    }

    protected boolean isActAsSuper() {
        return true;
    }

    /**
     * Copies the state of another NavuContext object into this NavuContext
     * object.
     * @param context
     */
    protected void copy(NavuContextBase context) {
        // Lock sets are assigned by reference, so after copying both contexts share the same
        // EnumSet objects, and in-place changes such as setLockingMode show in both.
        mode = context.mode;
        m = context.m;
        mHandle = context.mHandle;
        cdb = context.cdb;
        session = context.session;
        isLockingContext = context.isLockingContext;
        readOperLock = context.readOperLock;
        readConfLock = context.readConfLock;
        writeOperLock = context.writeOperLock;
    }

    /**
     * Clears all the content of this NavuContext object.
     */
    protected void clear() {
        mode = NavuContextType.unknown;
        m = null;
        // With mode unknown and mHandle -1, exists() throws "not correctly defined" until copy()
        // refills the context.
        mHandle = -1;
        cdb = null;
        session = null;
        isLockingContext = false;
        readOperLock = null;
        readConfLock = null;
        // A fresh set is built rather than the old one being emptied, because copy() may have
        // shared the old set with another context.
        writeOperLock = EnumSet.of(CdbLockType.LOCK_REQUEST, CdbLockType.LOCK_PARTIAL);
    }

    /**
     * Get the Maapi socket used by this context.
     *
     * @return The Maapi socket used by this context.
     */
    public Maapi getMaapi() {
        return m;
    }

    /**
     * Returns the Cdb socket used by this context.
     *
     * @return The Cdb socket used by this context.
     */
    public Cdb getBackingStoreCdb() {
        return cdb;
    }

    @Deprecated
    public Cdb getCdb() {
        return cdb;
    }

    /**
     * Get the CdbSession used by this context.
     *
     * @return The CdbSession used by this context.
     */
    public CdbSession getBackingStoreCdbSession() {
        return session;
    }

    /** @deprecated  */
    @Deprecated
    public CdbSession currentCdbSession() {
        return getBackingStoreCdbSession();
    }

    /**
     * Get the handle to the Maapi transaction.
     *
     * @return The handle to the Maapi transaction.
     */
    public int getMaapiHandle() {
        return mHandle;
    }

    /**
     * Set the transaction handle.
     *
     * @param th New transaction handle.
     */
    protected void setMaapiHandle(int th) {
        mHandle = th;
    }

    /**
     * Tells us if this context is Maapi based.
     *
     * @return <code>true</code> if this context is Maapi based.
     */
    public boolean isMaapi() {
        // dualMaapi counts as Maapi here, which is how the deprecated four-argument constructor
        // ends up behaving like the two-argument one.
        return mode == NavuContextType.maapi || mode == NavuContextType.dualMaapi;
    }

    /**
     * Tells us if this context is Cdb session based.
     * @return <code>true</code> if this context is Cdb session based.
     */
    public boolean isCdbSession() {
        // True in both CDB modes, so every CDB branch in this class serves a plain Cdb context as
        // well as a session context.
        return mode == NavuContextType.cdbSession || mode == NavuContextType.cdb;
    }

    /**
     * Tells us if this context is Cdb based.
     * @return <code>true</code> if this context is Cdb based.
     */
    public boolean isCdb() {
        return mode == NavuContextType.cdb;
    }

    /**
     * Tells us if a CdbSubscription has been set using this Navu context
     * @return <code>true</code> if this context is Cdb based and has a CDB
     * subscription pending
     */
    public boolean hasCdbSubscriber() {
        return (cdbsubscription != null);
    }

    /**
     * Gets the CdbSubscription associated with this context, if any.
     * @return The CdbSubscription used by this context.
     */
    public CdbSubscription getCdbSubscriber() {
        return cdbsubscription;
    }

    /**
     * Gets configuration namespaces Used by this context.
     * @return Configuration namespaces Used by this context.
     */
    public ArrayList<ConfNamespace> getNsList() {
        // Taken from the static Maapi namespace list, so the result does not depend on this
        // context's mode or sockets.
        return Maapi.getAutoNsList();
    }

    /**
     * No read only Maapi socket is kept.
     *
     * @return Always <code>null</code>.
     */
    @Deprecated
    public Maapi getReadOnlyMaapi() {
        return null;
    }

    /**
     * No read only Maapi transaction is kept.
     *
     * @return Always -1.
     */
    @Deprecated
    public int getMaapiReadOnlyHandle() {
        return -1;
    }

    public void setReadOperLocks(EnumSet<CdbLockType> locks) {
        readOperLock = locks;
    }

    public void setReadConfLocks(EnumSet<CdbLockType> locks) {
        readConfLock = locks;
    }

    public void setWriteOperLocks(EnumSet<CdbLockType> locks) {
        writeOperLock = locks;
    }

    public CdbSession getReadOperSession() {
        // Fetched from NavuCdbSessionPool for this context's Cdb; until setReadOperLocks is
        // called, the pool receives null as the lock set.
        return NavuCdbSessionPool.getCdbSession(cdb, CdbDBType.CDB_OPERATIONAL,
                                                readOperLock);
    }

    public CdbSession getReadConfSession() {
        // In cdbSession mode the context's own session serves config reads; otherwise a pooled
        // running-database session is used.
        if (getBackingStoreCdbSession() == null) {
            return NavuCdbSessionPool.getCdbSession(cdb, CdbDBType.CDB_RUNNING,
                                                    readConfLock);
        } else {
            return getBackingStoreCdbSession();
        }
    }

    public CdbSession getWriteOperSession() {
        return NavuCdbSessionPool.getCdbSession(cdb, CdbDBType.CDB_OPERATIONAL,
                                                writeOperLock);
    }

    protected CdbSession getWriteConfSession() {
        // Running-database writes are requested with writeOperLock too, so setWriteOperLocks and
        // setLockingMode affect them as well.
        return NavuCdbSessionPool.getCdbSession(cdb, CdbDBType.CDB_RUNNING,
                                                writeOperLock);
    }

    /**
     * Returns a Cdb session based on the Cdb database type.
     *
     * @param dbType The CDB database type. Can be CDB_OPERATIONAL or
     *            CDB_RUNNING.
     * @return The Cdb session based on the Cdb database type.
     */
    @Deprecated
    public CdbSession getCdbSession(CdbDBType dbType) {
        return NavuCdbSessionPool.getCdbSession(cdb, dbType);
    }

    /**
     * Returns a Cdb session based on the Cdb database type.
     *
     * @param type The CDB database type. Can be CDB_OPERATIONAL or
     *            CDB_RUNNING.
     * @param lock The CDB Locks to be acquired, used for
     *            synchronizing.
     * @return The Cdb session based on the Cdb database type.
     */
    @Deprecated
    public CdbSession getCdbSession(CdbDBType type, EnumSet<CdbLockType> lock) {
        return NavuCdbSessionPool.getCdbSession(cdb, type, lock);
    }

    /**
     * Returns the current Cdb session or a new one if none is available.
     *
     * @return The current Cdb session or a new one if none is available.
     * @see #getCdbSession(CdbDBType) getCdbSession
     */
    @Deprecated
    public CdbSession getCdbOperSession() {
        return getCdbSession(CdbDBType.CDB_OPERATIONAL);
    }

    /**
     * Returns the current Cdb session or a new one if none is available.
     *
     * @param lock The CDB Locks to be acquired, used for
     *            synchronizing.
     * @return The current Cdb session or a new one if none is available.
     */
    @Deprecated
    public CdbSession getCdbOperSession(EnumSet<CdbLockType> lock) {
        // The caller's set is modified in place: with locking mode on, {LOCK_REQUEST} becomes
        // {LOCK_REQUEST, LOCK_WAIT, LOCK_PARTIAL}; with it off, the set is passed on unchanged.
        if (isLockingContext) {
            lock.add(CdbLockType.LOCK_WAIT);
            if (lock.contains(CdbLockType.LOCK_REQUEST)) {
                lock.add(CdbLockType.LOCK_PARTIAL);
            }
        }
        return getCdbSession(CdbDBType.CDB_OPERATIONAL, lock);
    }

    /**
     * Removes the pooled CDB sessions of this context's Cdb socket.
     */
    public void removeCdbSessions() {
        NavuCdbSessionPool.removeCdbSessions(cdb);
    }

    private enum NavuContextType {
        /**
         * unknown is set only by clear(), and it makes isMaapi(), isCdb() and isCdbSession() all
         * return false.
         */
        unknown, maapi, cdb, cdbSession, dualMaapi, dualCdb;
    }

    public boolean isOnline() {
        return true;
    }

    public boolean exists(NavuNodeInfo node, String fmt, Object[] arguments) throws NavuException {

        // A context in neither family, such as one after clear(), reaches the final else branch
        // and throws.
        if (this.isCdbSession()) {
            CdbSession cdbSession;
            // Operational nodes are read from the operational database and all others from
            // running, the same choice made in getElem, getCase and numOfInstances.
            if (node.isOper()) {
                cdbSession = getReadOperSession();
            } else {
                cdbSession = getReadConfSession();
            }
            try {
                return cdbSession.exists(fmt, arguments);
            } catch (Throwable e) {
                throw new NavuException("Error in NavuContext.exists", e);
            }

        } else if (this.isMaapi()) {
            try {
                return getMaapi().exists(getMaapiHandle(), fmt, arguments);
            } catch (Throwable e) {
                throw new NavuException("Error in NavuContext.exists", e);
            }
        } else {
            throw new NavuException("NavuContext not correctly defined");
        }
    }


    /**
     * Sets the context to use locking capabilities.
     *
     * @param enable <code>true</code> to wait for CDB locks.
     */
    @Deprecated
    public void setLockingMode(boolean enable) {
        isLockingContext = enable;
        // Only write locks change here; for operational reads the flag matters only through
        // getCdbOperSession(EnumSet).
        if (enable) {
            writeOperLock.add(CdbLockType.LOCK_WAIT);
        } else {
            writeOperLock.remove(CdbLockType.LOCK_WAIT);
        }
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(super.toString());

        // isCdb() is tested before isCdbSession() because isCdbSession() is also true in cdb mode;
        // swapping the two would label plain Cdb contexts as sessions.
        if (isMaapi()) {
            Maapi m = getMaapi();
            int th = getMaapiHandle();
            buf.append("[MAAPI: " + m + " TH:" + th + "]");
        } else if (isCdb()) {
            buf.append("[CDB:" + getBackingStoreCdb() + "]");
        } else if (isCdbSession()) {
            buf.append("[CDBSession:" + getBackingStoreCdbSession() + "]");
        }

        return buf.toString();
    }

    protected ConfXMLParam[] requestAction(NavuAction action,
                                           ConfXMLParam[] params,
                                           String fmt,
                                           Object[] args)
        throws NavuException {
        // Requires both a Maapi context and a node whose info marks it as an action; every other
        // case falls through to the NavuException below, whose cause is an IllegalStateException.
        if (this.isMaapi() && action.nodeInfo.isAction()) {
            try {
                return getMaapi().requestActionTh(getMaapiHandle(),
                                                  params,
                                                  fmt,
                                                  args);
            } catch (Throwable e) {
                throw new NavuException(e);
            }
        }
        throw new NavuException("This operation is only valid with maapi context ",
                                new IllegalStateException());

    }

    protected ConfTag getCase(NavuChoice nchoice, String choiceName,
                              ConfPath path) throws NavuException {
        // Get the currently selected case for a choice.
        try {
            // Maapi resolves the case within the transaction; in CDB modes the session is picked
            // from whether the choice is oper data.
            if (isMaapi()) {
                return getMaapi().getCase(getMaapiHandle(), choiceName, path);
            } else {
                // ( Session via CDB)
                CdbSession cdbsession = null;
                if (nchoice.isOper()) {
                    cdbsession = getReadOperSession();
                } else {
                    cdbsession = getReadConfSession();
                }
                return (ConfTag) cdbsession.getCase(choiceName, path);
            }
        } catch (Throwable e) {
            String errMsg = "No case selected and no default";
            // Only an error whose message equals this text, ignoring case, counts as an unset
            // choice, and every other error is rethrown wrapped. Example: with the default
            // WARN_LOG the message is logged and getCase returns null.
            if (errMsg.equalsIgnoreCase(e.getMessage())) {
                // Every option except ERROR_EXCEPTION ends at the return null below.
                switch (unsetCaseInChoice) {
                case WARN_LOG:
                    log.warn(e.getMessage());
                    break;
                case WARN_LOG_EXCEPTION:
                    log.warn(" A case needs to be set for \"" + choiceName + "\"",
                             e);
                    break;
                case ERROR_EXCEPTION:
                    throw new NavuException(e);
                default:
                    break;
                }
                return null;

            }


            throw new NavuException(e);
        }
    }

    protected List<NavuNode> deref(NavuNode node, String fmt, Object[] args)
        throws NavuException {
        List<NavuNode> nodes = new ArrayList<NavuNode>();
        if (this.isMaapi()) {
            try {
                // Each element of paths is one key path; KeyPath2NavuNode turns it into a node
                // bound to the caller node's context, and the nodes are added in the order Maapi
                // returned them.
                ConfObject[][] paths = getMaapi().deref(getMaapiHandle(),
                                                        fmt,
                                                        args);
                for (int i = 0; i < paths.length; i++) {
                    ConfObject[] path = paths[i];
                    nodes.add(KeyPath2NavuNode.getNode(path, node.context));
                }
            } catch (Throwable e) {
                throw new NavuException(e);
            }
            return nodes;
        }
        throw new NavuException("Not supported for cdb",
                                new IllegalStateException());
    }

    protected boolean idrefDerivedOrSelf(NavuNode node,
                                         ConfIdentityRef base,
                                         String fmt,
                                         Object[] args)
        throws NavuException {
        if (this.isMaapi()) {
            try {
                // Builds an XPath call that is evaluated in the transaction. Example: a node path
                // /a/b and base x:y give derived-from-or-self(/a/b,"x:y").
                String xpStr = node.getConfPath().toXPathString();
                String baseStr = base.toString();
                String expr = "derived-from-or-self(" + xpStr + ",\"" + baseStr + "\")";
                String result =
                    getMaapi().xpathEvalExpr(getMaapiHandle(), expr, null, null);
                // Boolean.valueOf yields true only for the text true, ignoring case; any other
                // result, including null, gives false.
                return Boolean.valueOf(result);
            } catch (Throwable e) {
                throw new NavuException(e);
            }
        }
        throw new NavuException("Not supported for cdb",
                                new IllegalStateException());
    }

    protected void setElem(NavuNode node, ConfValue val, boolean shared,
                           String fmt, Object[] args) throws NavuException {
        if (isMaapi()) {
            try {
                // shared selects sharedSetElem, which exists only on the Maapi path; the CDB path
                // refuses shared writes below.
                if (!shared) {
                    getMaapi().setElem(getMaapiHandle(), val, fmt, args);
                } else {
                    getMaapi().sharedSetElem(getMaapiHandle(), val, fmt, args);
                }
            } catch (Throwable e) {
                throw new NavuException(e.getMessage(), e);
            }
        } else {
            // This check runs before the oper test, so a shared write to config data reports the
            // sharedSet error.
            if (shared) {
                throw new NavuException("Cannot use sharedSet using CDB",
                        ErrorCode.ERR_NOT_WRITABLE, new IllegalAccessException());
            }

            if (!node.getInfo().isOper()) {
                throw new NavuException("Cannot set config data using CDB",
                        ErrorCode.ERR_NOT_WRITABLE, new IllegalAccessException());
            } else {
                try {
                    // The pooled sessions are dropped first, so the write session is requested
                    // while the pool holds none for this Cdb; the finally block drops them again
                    // even when the write fails.
                    removeCdbSessions();
                    CdbSession cdbsess = getWriteOperSession();
                    cdbsess.setElem(val, fmt, args);
                } catch (Throwable e) {
                    throw new NavuException(e.getMessage(), e);
                } finally {
                    removeCdbSessions();
                }
            }
        }
    }

    protected ConfValue setElem(NavuNode node, String strVal,
                                boolean shared, String fmt, Object[] args)
        throws NavuException {
        if (isMaapi()) {
            try {
                if (!shared) {
                    getMaapi().setElem(getMaapiHandle(), strVal, fmt, args);
                } else {
                    getMaapi().sharedSetElem(getMaapiHandle(), strVal, fmt, args);
                }
                // The value is read back after the write, so the caller receives what getElem
                // reports in the transaction rather than the input string.
                return getMaapi().getElem(getMaapiHandle(), fmt, args);
            } catch (Throwable e) {
                throw new NavuException(e.getMessage(), e);
            }
        } else {
            if (shared) {
                throw new NavuException("Cannot use sharedSet using CDB",
                        ErrorCode.ERR_NOT_WRITABLE, new IllegalAccessException());
            }

            if (!node.getInfo().isOper()) {
                throw new NavuException("Cannot set config data using CDB",
                        ErrorCode.ERR_NOT_WRITABLE, new IllegalAccessException());
            }

            try {
                ConfValue confVal = null;

                try {
                    // The string is converted with the schema type of the node, because the CDB
                    // setElem here takes a ConfValue; a conversion failure is logged and thrown,
                    // then wrapped once more by the outer catch.
                    MaapiSchemas.CSType typ = node.getInfo().getCsNode().getNodeInfo().getType();
                    confVal =
                        Maapi.getSchemas().stringToValue(typ, strVal);
                } catch (Throwable e) {
                    log.error("", e);
                    throw new NavuException("Error in string to value conversion",
                                            e);
                }

                removeCdbSessions();
                CdbSession cdbsess = getWriteOperSession();
                cdbsess.setElem(confVal, fmt, args);
                // Returns the converted value itself, without the read-back the Maapi branch does.
                return confVal;
            } catch (Throwable e) {
                throw new NavuException(e.getMessage(), e);
            } finally {
                removeCdbSessions();
            }
        }
    }


    protected ConfValue getElem(NavuNode node, String fmt, Object[] args)
        throws NavuException {
        try {
            if (this.isMaapi()) {
                // The Maapi path uses safeGetElem, and the CDB path reads from the session chosen
                // by the node's oper flag.
                return this.getMaapi().safeGetElem(this.getMaapiHandle(), fmt, args);
            } else {
                CdbSession sess = null;
                if (node.getInfo().isOper()) {
                    sess = getReadOperSession();
                } else {
                    sess = getReadConfSession();
                }
                return sess.getElem(fmt, args);
            }
        } catch (Throwable e) {
            throw new NavuException(e);
        }
    }

    protected void delete(NavuNode node, String fmt, Object[] args)
        throws NavuException {
        if (this.isMaapi()) {
            try {
                getMaapi().safeDelete(getMaapiHandle(), fmt, args);
            } catch (Throwable e) {
                throw new NavuException(e);
            }
        } else {
            CdbSession sess = null;
            // CDB deletes apply only to operational data; the warning is logged before the
            // NavuException is thrown.
            if (!node.getInfo().isOper()) {
                log.warn("Cannot delete config data using CDB");
                throw new NavuException("Cannot delete config data using CDB",
                        ErrorCode.ERR_NOTDELETABLE, new IllegalAccessException());
            } else {
                sess = getWriteOperSession();
                try {
                    sess.delete(fmt, args);
                } catch (Throwable e) {
                    throw new NavuException(e);
                }
            }
        }
    }

    protected void create(NavuNode node, int how, String fmt,
                          Object[] args) throws NavuException {
        if (this.isMaapi()) {
            try {
                // how: 0 = create, 1 = safe create, 2 = shared create
                if (how == 0) {
                    getMaapi().create(getMaapiHandle(), fmt, args);
                } else if (how == 1) {
                    getMaapi().safeCreate(getMaapiHandle(), fmt, args);
                } else if (how == 2) {
                    // Any how value other than 0, 1 or 2 matches no branch, so nothing is created
                    // and no error is raised.
                    getMaapi().sharedCreate(getMaapiHandle(), fmt, args);
                }
            } catch (Throwable e) {
                throw new NavuException(e);
            }
        } else {
            CdbSession sess = null;
            // As with delete, CDB creation is limited to operational data and goes through the
            // write-oper session.
            if (!node.getInfo().isOper()) {
                log.warn("Cannot create config data using CDB");
                throw new NavuException("Cannot create config data using CDB ",
                        ErrorCode.ERR_NOTCREATABLE, new IllegalAccessException());
            } else {
                sess = getWriteOperSession();
                try {
                    sess.create(fmt, args);
                } catch (Throwable e) {
                    throw new NavuException(e);
                }
            }
        }
    }

    protected void insert(NavuList navuList, boolean createBackpointer,
                          String fmt, Object[] args) throws NavuException {
        if (this.isMaapi()) {
            try {
                // createBackpointer is passed straight to Maapi.insert; CDB contexts cannot insert
                // at all.
                getMaapi().insert(getMaapiHandle(), createBackpointer, fmt, args);
            } catch (Throwable e) {
                throw new NavuException(e);
            }
        } else {
            log.warn("Cannot insert using CDB");
            throw new NavuException("Cannot insert using CDB ",
                    ErrorCode.ERR_NOTCREATABLE, new IllegalAccessException());
        }
    }

    protected void moveOrdered(NavuNode list, MoveWhereFlag whereTo, ConfKey to,
                               String fmt, Object[] args) throws NavuException {
        // Ordered-list moves exist only on the Maapi path; whereTo and to are passed unchanged to
        // Maapi.moveOrdered.
        if (this.isMaapi()) {
            Maapi m = getMaapi();
            int th = getMaapiHandle();
            try {
                m.moveOrdered(th, whereTo, to, fmt, args);
            } catch (Throwable e) {
                throw new NavuException(e);
            }
        } else {
            log.warn("Cannot move elements in list using CDB");
            throw new NavuException("Cannot move elements in list using CDB",
                                    ErrorCode.ERR_NOTMOVABLE,
                                    new IllegalAccessException());
        }
    }

    protected int numOfInstances(NavuNode navuList) throws NavuException {
        try {

            if (this.isMaapi()) {
                Maapi m = getMaapi();
                int th = getMaapiHandle();
                // Counts with the node's own fmt and arguments, so the result is the number of
                // instances at that node's path.
                return m.getNumberOfInstances(th, navuList.fmt, navuList.arguments);
            } else {

                CdbSession sess = null;
                if (navuList.getInfo().isOper()) {
                    sess = getReadOperSession();
                } else {
                    sess = getReadConfSession();
                }
                return sess.getNumberOfInstances(navuList.fmt, navuList.arguments);
            }
        } catch (Throwable e) {
            log.error("", e);
            throw new NavuException(e);
        }
    }

    protected void setValues(NavuNode node, ConfXMLParam[] confXMLParams, boolean shared)
            throws NavuException {

        try {
            // A context in neither family skips both branches and returns without error.
            if (this.isMaapi()) {
                Maapi m = getMaapi();
                int th = getMaapiHandle();
                if (!shared) {
                    m.setValues(th, confXMLParams, node.getConfPath());
                } else {
                    m.sharedSetValues(th, confXMLParams, node.getConfPath());
                }
            } else if (this.isCdbSession()) {
                removeCdbSessions();
                CdbSession cdbsess = null;
                if (node.getInfo().isOper()) {
                    cdbsess = getWriteOperSession();
                } else {
                    // Config data can be written here through a running-database session, unlike
                    // in setElem, create and delete.
                    cdbsess = getWriteConfSession();
                }
                try {
                    cdbsess.setValues(confXMLParams, node.getConfPath());
                } finally {
                    removeCdbSessions();
                }
            }
        } catch (Throwable e) {
            log.error("", e);
            throw new NavuException(e);
        }
    }

    protected ConfXMLParam[] getValues(NavuNode node, ConfXMLParam[] confXMLParams)
            throws NavuException {
        ConfXMLParam[] paramret = null;
        try {
            if (this.isMaapi()) {
                Maapi m = getMaapi();
                int th = getMaapiHandle();
                paramret = m.getValues(th, confXMLParams, node.getConfPath());
            } else if (this.isCdbSession()) {
                // Clearing the pool before and after means this read uses a freshly pooled
                // session, which is dropped once getValues returns or fails.
                removeCdbSessions();
                CdbSession cdbsess = null;
                if (node.getInfo().isOper()) {
                    cdbsess = getReadOperSession();
                } else {
                    cdbsess = getReadConfSession();
                }
                try {
                    paramret = cdbsess.getValues(confXMLParams, node.getConfPath());
                } finally {
                    removeCdbSessions();
                }
            }
            // Still null when the context is in neither the Maapi nor the CDB family.
            return paramret;
        } catch (Throwable e) {
            log.error("", e);
            throw new NavuException(e);
        }
    }

    protected void diffIterate(MaapiDiffIterate iter,
                               NavuContextBase delContext) throws NavuException {
        try {
            // There is no mode check: in a CDB context getMaapi() is null, so the call fails and
            // surfaces as a NavuException. delContext goes to Maapi as the state argument, and
            // ITER_WANT_LEAF_LIST_AS_LEAF is the only flag.
            getMaapi().diffIterate(getMaapiHandle(), delContext,
                    EnumSet.of(DiffIterateFlags.ITER_WANT_LEAF_LIST_AS_LEAF),
                    iter, null);
        } catch (Throwable e) {
            throw new NavuException(e);
        }
    }

    protected void xpathEval(NavuXPathSelectResultSet rs,
                             MaapiXPathEvalTrace trace, String query,
                             Object initstate, String keyPath)
        throws NavuException {
        try {
            // Results are written into rs; like diffIterate, this needs a Maapi context.
            getMaapi().xpathEval(getMaapiHandle(), rs, trace, query, initstate, keyPath);
        } catch (Throwable e) {
            log.error("", e);
            throw new NavuException(e);
        }
    }

    protected NavuListEntryIterator getNavuListIterator(NavuList navuList)
        throws NavuException {
        try {
            // An exception raised while creating the cursor in the field initializer below escapes
            // the constructor and is wrapped here.
            return new NavuListEntryIterator(navuList) {
                // Declared before cursor so that it is already set when newCursor() runs from
                // cursor's initializer; field initializers run in textual order after the
                // superclass constructor.
                private final Logger log = LogManager.getLogger(this.getClass());
                // newCursor() reads this.navuList, which belongs to the superclass and so is
                // available because the superclass constructor has already run.
                private MaapiCursor cursor = newCursor();

                protected MaapiCursor newCursor() throws Exception {
                    MaapiCursor mc =
                        getMaapi().newCursor(getMaapiHandle(),
                                             this.navuList.fmt,
                                             this.navuList.arguments);
                    try {
                        // Fetches the first key into next as soon as the cursor exists; a failure
                        // is logged and leaves next null.
                        next = getMaapi().getNext(mc);
                    } catch (Throwable e) {
                        log.error("", e);
                        next = null;
                    }
                    return mc;
                }

                @Override
                protected ConfKey getNext() {
                    ConfKey nextKey = null;
                    try {
                        // Advances the same cursor that newCursor() opened; errors are logged and
                        // turned into null rather than thrown.
                        nextKey = getMaapi().getNext(cursor);
                    } catch (Throwable e) {
                        log.error("", e);
                        nextKey = null;
                    }
                    return nextKey;
                }
            };
        } catch (Throwable e) {
            throw new NavuException(e);
        }
    }

    protected NavuLeafListIterator getLeafListIterator(NavuLeafList navuLeafList)
            throws NavuException {
        try {
            if (isMaapi()) {
                Maapi m = getMaapi();
                // Maapi leaf-lists are walked with a cursor whose keys each hold one value, so
                // getNext takes element 0, and a null key gives null.
                final MaapiCursor mc =
                    m.newCursor(getMaapiHandle(),
                                navuLeafList.fmt,
                                navuLeafList.arguments);
                return new NavuLeafListIterator(navuLeafList) {
                    @Override
                    protected ConfValue getNext() throws Exception {
                        ConfKey nextKey = m.getNext(mc);
                        ConfValue next = null;
                        if (nextKey != null) {
                            next = (ConfValue) nextKey.elementAt(0);
                        }
                        return next;
                    }
                };
            } else {
                CdbSession sess;
                if (navuLeafList.getInfo().isOper()) {
                    sess = getReadOperSession();
                } else {
                    sess = getReadConfSession();
                }
                // CDB reads the whole leaf-list once as a ConfList and replays it from a queue; a
                // null value gives an empty queue, and poll() returns null once the queue is
                // empty.
                ConfList value = (ConfList)sess.getElem(navuLeafList.fmt,
                                                        navuLeafList.arguments);
                Queue<ConfObject> queue;
                if (value != null) {
                    queue = new LinkedList<ConfObject>(Arrays.asList(value.elements()));
                } else {
                    queue = new LinkedList<ConfObject>();
                }

                return new NavuLeafListIterator(navuLeafList) {
                    @Override
                    protected ConfValue getNext() {
                        return (ConfValue)queue.poll();
                    }
                };
            }
        } catch (NavuException ne) {
            throw ne;
        } catch (Throwable e) {
            throw new NavuException(e);
        }
    }

    protected void initMaapiCursor(NavuCursor cursor, NavuNode node, String fmt,
            Object... arguments) throws NavuException {
        try {
            // The path is resolved through the transaction before a Maapi cursor is opened on it.
            ConfPath path = new ConfPath(getMaapi(), getMaapiHandle(), fmt, arguments);
            MaapiCursor mcursor = getMaapi().newCursor(getMaapiHandle(), path);
            // Replaces any keys the cursor held before.
            cursor.keys = new ArrayList<ConfKey>();
            // Keys are gathered eagerly; the loop stops at a null key or at the first key already
            // collected. Example: keys A, B, A give [A, B].
            for (ConfKey lKey = getMaapi().getNext(mcursor);
                    null != lKey && !cursor.keys.contains(lKey);
                    lKey = getMaapi().getNext(mcursor)) {
                cursor.keys.add(lKey);
            }
        } catch (Throwable e) {
            throw new NavuException(e);
        }
    }
}
