package com.ralnetra.cdb;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfInternal;
import com.ralnetra.conf.ConfNamespace;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfResponse;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.conf.ConfXMLParamCdbStart;
import com.ralnetra.conf.ConfXMLParamStart;
import com.ralnetra.conf.ErrorCode;
import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEBinary;
import com.ralnetra.proto.ConfEInt;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfERangeException;
import com.ralnetra.proto.ConfETuple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A CDB Session.
 * <p>
 * Provides read and write operations on CDB for one database type,
 * optionally holding locks given by {@link CdbLockType} flags.
 * <p>
 * Note:
 *          All public operations are synchronized, so if one thread
 *          is waiting for a response from CDB, other threads
 *          using the same session must wait.
 * Note:
 *          All CDB operations on relative paths happen at the current position.
 *          The position can be changed with cd(), and saved and restored
 *          with pushd() and popd().
 */

public class CdbSession {

    private static Logger log = LogManager.getLogger(CdbSession.class);

    protected Cdb cdb;
    /**
     * Set only after the server accepts the end request, so a failed endSession can be retried.
     * Once set, further calls return without contacting CDB.
     */
    private boolean endSession_done = false;
    protected EnumSet<CdbLockType> lockflags;
    protected CdbDBType dbType;

    /**
     * Shorthand for RUNNING, which the next constructor opens with a session lock.
     */
    public CdbSession(Cdb cdb)
            throws IOException, ConfException {
        this(cdb, CdbDBType.CDB_RUNNING);
    }

    /**
     * Returns the Cdb this session belongs to.
     */
    public Cdb getCdb() {
        return cdb;
    }

    /**
     * Constructor. Inits a new Cdb session; running and startup sessions
     * are created with a session lock.
     *
     * @param cdb      Cdb obj includes the connection socket on which to initialize the session.
     * @param dbtype   Database type.
     *
     * @throws java.io.IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public CdbSession(Cdb cdb, CdbDBType dbtype)
            throws ConfException, IOException {
        this.cdb = cdb;
        this.dbType = dbtype;
        lockflags = null;
        // Only RUNNING and STARTUP get a default lock. OPERATIONAL, PRE_COMMIT_RUNNING and
        // anything else keep null, which init sends as no lock atoms. A null dbtype throws
        // NullPointerException at this switch.
        switch (dbtype) {
            case CDB_OPERATIONAL:
                lockflags = null;
                break;
            case CDB_RUNNING:
            case CDB_STARTUP:
                lockflags = EnumSet.of(CdbLockType.LOCK_SESSION);
                break;
            default:
                // No action
        }

        if (log.isInfoEnabled()) log.info("CDB_NEW_SESSION (" + dbtype +") -->");
        if (log.isDebugEnabled()) log.debug("lockflags="+lockflags);
        init(cdb, dbtype, lockflags);
        if (log.isDebugEnabled()) log.debug(" New Session created on " + this.getCdb().getName());
        if (log.isInfoEnabled()) log.info("CDB_NEW_SESSION --> OK");
    }

    /**
     * Constructor. Inits a new Cdb session with the given lock flags.
     *
     * @param cdb      Cdb obj includes the connection socket on which to initialize the session.
     * @param dbtype   Database type.
     * @param lockflags Lock flags.
     *
     * @throws java.io.IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public CdbSession(Cdb cdb, CdbDBType dbtype, EnumSet<CdbLockType> lockflags)
            throws ConfException, IOException {
        this.cdb = cdb;
        this.dbType = dbtype;
        // Stored as given. Null is allowed and means no lock atoms are sent.
        this.lockflags = lockflags;
        if (log.isInfoEnabled()) log.info("CDB_NEW_SESSION (" + dbtype + ") -->");
        init(cdb, dbtype, lockflags);
        if (log.isDebugEnabled()) log.debug(" New Session created on " + this.getCdb().getName());
        if (log.isInfoEnabled()) log.info("CDB_NEW_SESSION --> OK");
    }

    private synchronized void init(Cdb cdb, CdbDBType dbtype, EnumSet<CdbLockType> lockflags)
            throws ConfException, IOException {
        if (log.isDebugEnabled()) log.debug("init(" + cdb.getName() + "," +
                dbtype + "," +
                lockflags + ") =>");

        // Only these four types are accepted. Any other fails with ERR_PROTOUSAGE before anything
        // is sent.
        switch (dbtype) {
            case CDB_OPERATIONAL:
            case CDB_RUNNING:
            case CDB_STARTUP:
            case CDB_PRE_COMMIT_RUNNING:
                break;
            default:
                throw new CdbException("Invalid db: " + dbtype, ErrorCode.ERR_PROTOUSAGE,
                        new IllegalArgumentException());
        }

        ConfEAtom lockWaitAtom = null;
        ConfEAtom lockNoneAtom = new ConfEAtom("lock_none");
        ConfEAtom useHtags = new ConfEAtom("usehtags");
        {
            ArrayList<ConfEObject> eAList = new ArrayList<ConfEObject>();
            if (lockflags != null) {
                // Atoms are added in this fixed order whatever the set's iteration order. Flags
                // other than these four are not sent.
                if (lockflags.contains(CdbLockType.LOCK_SESSION)) { eAList.add(new ConfEAtom("lock_session")); }
                if (lockflags.contains(CdbLockType.LOCK_REQUEST)) { eAList.add(new ConfEAtom("lock_request")); }
                if (lockflags.contains(CdbLockType.LOCK_PARTIAL)) { eAList.add(new ConfEAtom("lock_partial")); }
                if (lockflags.contains(CdbLockType.LOCK_WAIT)) { eAList.add(new ConfEAtom("lock_wait")); }
            }

            // Omitted in upgrade mode (see Cdb.setUseForCdbUpgrade). The same flag also decides
            // HKP versus IKP encoding in setValues and getValues, so both stay consistent with how
            // the session was opened.
            if (cdb.isUseHTags()) { eAList.add(useHtags); }
            ConfEList list = new ConfEList(eAList.toArray(new ConfEObject[0]));

            // The request term is {dbtype value, [option atoms]}. For example, a default RUNNING
            // session outside upgrade mode sends [lock_session, usehtags] as its list.
            ConfEObject[] tup = {new ConfEInt(dbtype.getValue()), list};
            ConfETuple term = new ConfETuple(tup);
            // CDB_NEW_SESSION
            ConfResponse res = this.cdb.requestTerm(1, term);

            if (res.error) {
                throw CdbException.mk(res);
            }
        }
        if (log.isDebugEnabled()) log.debug("init(" + cdb.getName() + "," +
                dbtype + "," +
                lockflags + ") => ok");
    }

    public CdbDBType getDbType() {
        return dbType;
    }


    /**
     * Set namespace for a CDB session.
     *
     * @param ns        Namespace.
     *
     * @throws IOException Communication error.
     * @throws ConfException An error returned from ConfD.
     */
    public synchronized void setNamespace(ConfNamespace ns)
            throws ConfException, IOException {
        // Only the namespace's hash is sent, not its name or URI.
        ConfEInt hashns = new ConfEInt(ns.hash());
        if (log.isInfoEnabled()) log.info("CDB_SET_NAMESPACE (" + ns + ")");
        ConfResponse res = cdb.requestTerm(3, hashns);

        if (res.error) {
            throw CdbException.mk(res);
        }
        if (log.isInfoEnabled()) log.info("CDB_SET_NAMESPACE --> OK");
    }


    /**
     * End the session. Does nothing if the session has already been ended.
     *
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized void endSession()
            throws ConfException, IOException {
        if (endSession_done) {
            return;
        }
        if (log.isInfoEnabled()) log.info("CDB_END_SESSION (" + this.getDbType() +") -->");
        ConfResponse res = cdb.requestTerm(2);
        if (res.error) {
            throw CdbException.mk(res);
        }
        endSession_done = true;
        // Clears the connection's current-session reference, so Cdb.getCurrentSession returns null
        // afterwards.
        this.getCdb().currentSession = null;
        if (log.isDebugEnabled()) log.debug(" end session on " +  this.getCdb().getName());
        if (log.isInfoEnabled()) log.info("CDB_END_SESSION --> OK");
    }

    /**
     * Checks if an instance exists for the given path.
     *
     * @param path Input path.
     *
     * @return True if instance exists, false otherwise.
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized boolean
    exists(ConfPath path)
            throws ConfException, IOException {
        // A path whose parsing was deferred needs a mount id source before encode(), and the Cdb
        // connection serves as one. The same step precedes each ConfPath encode in the methods
        // below.
        if (path.isParsingDeferred()) {
            path.setMountIdGetter(cdb);
        }
        if (log.isInfoEnabled()) log.info("CDB_EXISTS " + path + " -->");
        ConfResponse res = cdb.requestTerm(8, path.isRel(), path.encode());
        if (res.error) {
            throw CdbException.mk(res,path);
        }
        try {
            // Zero means absent; any other number counts as present (compare isDefault, where only
            // 1 counts).
            if (((ConfELong) res.term).intValue() == 0) {
                if (log.isInfoEnabled()) log.info("CDB_EXISTS --> false");
                return false;
            }
            if (log.isInfoEnabled()) log.info("CDB_EXISTS --> true");
            return true;
        } catch (Throwable e) {
            throw new CdbException("Failed to check exists: bad return value: " + res.term,
                    ErrorCode.ERR_INTERNAL, e);
        }
    }

    /**
     * Checks if an instance exists for the given path.
     *
     * @param fmt   Input path.
     *
     * @return True if instance exists, false otherwise.
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized boolean exists(String fmt, Object... arguments)
            throws ConfException, IOException {
        // The format overloads build the path against this connection and delegate, so they share
        // the checks and logging of the ConfPath form.
        return exists(new ConfPath(cdb, fmt, arguments));
    }

    /**
     * Moves the session's current position to the one given.
     *
     * @param path Input path.
     *
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized void cd(ConfPath path)
            throws ConfException, IOException {
        if (path.isParsingDeferred()) {
            path.setMountIdGetter(cdb);
        }
        if (log.isInfoEnabled()) log.info("CDB_CD " + path + " -->");
        ConfResponse res = cdb.requestTerm(5, path.isRel(), path.encode());
        if (res.error) {
            throw CdbException.mk(res,path);
        }
        if (log.isInfoEnabled()) log.info("CDB_CD --> OK");
    }

    /**
     * Moves the session's current position to the one given.
     *
     * @param fmt   Input path.
     *
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized void cd(String fmt, Object... arguments)
            throws ConfException, IOException {
        cd(new ConfPath(cdb, fmt, arguments));
    }


    /**
     * Pushes the session's current position to a path stack.
     *
     * @param path Input path.
     *
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized void
    pushd(ConfPath path)
            throws ConfException, IOException {
        if (path.isParsingDeferred()) {
            path.setMountIdGetter(cdb);
        }
        if (log.isInfoEnabled()) log.info("CDB_PUSHD " + path + " -->");
        ConfResponse res = cdb.requestTerm(6, path.isRel(), path.encode());
        if (res.error) {
            throw CdbException.mk(res,path);
        }
        if (log.isInfoEnabled()) log.info("CDB_PUSHD --> OK");
    }

    /**
     * Pushes the session's current position to a path stack.
     *
     * @param fmt   Input path.
     *
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized void pushd(String fmt, Object... arguments)
            throws ConfException, IOException {
        pushd(new ConfPath(cdb, fmt, arguments));
    }


    /**
     * Restore previous session position after pushd.
     *
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized void popd()
            throws ConfException, IOException {
        if (log.isInfoEnabled()) log.info("CDB_POPD -->");
        ConfResponse res = cdb.requestTerm(7);
        if (res.error) {
            throw CdbException.mk(res);
        }
        if (log.isInfoEnabled()) log.info("CDB_POPD --> OK");
    }


    /**
     * Get current path for this session. This is the latest position as set by cd() or pushd().
     *
     * @return String representation of current position.
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized String
    getcwd()
            throws ConfException, IOException {
        if (log.isInfoEnabled()) log.info("CDB_GETCWD -->");
        ConfResponse res = cdb.requestTerm(10);
        if (res.error) {
            throw CdbException.mk(res);
        }
        try {
            // The bytes are decoded with the platform default charset.
            String val= new String(((ConfEBinary) res.term).binaryValue());
            if (log.isInfoEnabled()) log.info("CDB_GETCWD --> " + val);
            return val;
        }
        catch (Throwable e) {
            throw new CdbException("Failed to 'getcwd': " +
                    e.getMessage(), e);
        }
    }

    /**
     * Get current path for this session as keypath components.
     *
     * @return an array of ConfObject containing the components of the current position.
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized ConfObject[] getcwdPath()
            throws ConfException, IOException {
        if (log.isInfoEnabled()) log.info("CDB_GETCWD_PATH -->");
        ConfEAtom wantkp = new ConfEAtom("kp");
        // Same request as getcwd, but the "kp" atom asks for a keypath list instead of a string.
        ConfResponse res = cdb.requestTerm(10, wantkp);
        if (res.error) {
            throw CdbException.mk(res);
        }
        try {
            ConfEList elist = (ConfEList)res.term;
            ConfObject[] kp = ConfInternal.hk_keypath(elist);
            if (log.isInfoEnabled()) log.info("CDB_GETCWD_PATH --> " +
                    Arrays.toString(kp));
            return kp;
        }
        catch (Throwable e) {
            throw new CdbException("Failed to 'getcwdPath': " +
                    e.getMessage(), e);
        }
    }

    /**
     * Get number of instances of elements defined by the ConfPath
     *
     * @param path Input path.
     *
     * @return Number of instances
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized int
    getNumberOfInstances(ConfPath path)
            throws ConfException, IOException {
        if (path.isParsingDeferred()) {
            path.setMountIdGetter(cdb);
        }
        if (log.isInfoEnabled()) log.info("CDB_NUM_INSTANCES " + path + " -->");
        ConfResponse res = cdb.requestTerm(9, path.isRel(), path.encode());
        if (res.error) {
            throw CdbException.mk(res,path);
        }

        ConfELong num = (ConfELong) res.term;

        if (log.isInfoEnabled()) log.info("CDB_NUM_INSTANCES --> " + num);
        // A count beyond int range is turned into a CdbException.
        try {
            return num.intValue();
        } catch (ConfERangeException e) {
            throw new CdbException(e);
        }
    }

    /**
     * Get number of instances of elements defined by the ConfPath
     *
     * @param fmt   input path around format.
     * @param arguments   value of the format.
     *
     * @return Number of instances
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized int getNumberOfInstances(String fmt, Object... arguments)
            throws ConfException, IOException {
        return getNumberOfInstances(new ConfPath(cdb, fmt, arguments));
    }

    /**
     * Get number of instances of elements defined by the ConfPath
     *
     * @param path Input path.
     *
     * @return Number of instances
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     * @deprecated use {@link #getNumberOfInstances(ConfPath) getNumberOfInstances()}
     */
    @Deprecated
    public synchronized int
    numInstances(ConfPath path)
            throws ConfException, IOException {
        if (path.isParsingDeferred()) {
            path.setMountIdGetter(cdb);
        }
        return getNumberOfInstances(path);
    }

    /**
     * Get number of instances of elements defined by the ConfPath
     *
     * @param fmt   Input path around format.
     * @param arguments     value of the format.
     *
     * @return Number of instances
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     *
     * @deprecated use {@link #getNumberOfInstances(String, Object...) getNumberOfInstances()}
     */
    @Deprecated
    public synchronized int numInstances(String fmt, Object... arguments)
            throws ConfException, IOException {
        return getNumberOfInstances(new ConfPath(cdb, fmt, arguments));
    }

    /**
     * Get next index for path. Note that path leaf MUST point to a list node.
     *
     * @param path ConfPath to a list node.
     *
     * @return next index for path.
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized int
    nextIndex(ConfPath path)
            throws ConfException, IOException {
        if (path.isParsingDeferred()) {
            path.setMountIdGetter(cdb);
        }
        if (log.isInfoEnabled()) log.info("CDB_NEXT_INDEX " + path + " --> ");
        ConfResponse res = cdb.requestTerm(16, path.isRel(), path.encode());
        if (res.error) {
            throw CdbException.mk(res,path);
        }
        try {
            ConfELong idx = (ConfELong) res.term;
            if (log.isInfoEnabled()) log.info("CDB_NEXT_INDEX --> " + idx);
            return idx.intValue();
        } catch (Throwable e) {
            throw new CdbException("Failed to get nextIndex: " +
                    e.getMessage(), ErrorCode.ERR_INTERNAL, e);
        }
    }


    /**
     * Get next index for path. Note that path leaf MUST point to a list node.
     *
     * @param fmt   Input path around format.
     * @param arguments   value of the format.
     *
     * @return next index for path.
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized int nextIndex(String fmt, Object... arguments)
            throws ConfException, IOException {
        return nextIndex(new ConfPath(cdb, fmt, arguments));
    }


    /**
     * Get index in list for list entry identified by path. Note that leaf MUST point to a list entry.
     *
     * @param path ConfPath to a list entry.
     * @return index in list.
     *
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized int
    index(ConfPath path)
            throws ConfException, IOException {
        if (path.isParsingDeferred()) {
            path.setMountIdGetter(cdb);
        }
        if (log.isInfoEnabled()) {
            log.info("CDB_KEY_INDEX " + path + " -->");
        }
        ConfResponse res = cdb.requestTerm(15, path.isRel(), path.encode());
        if (res.error) {
            throw CdbException.mk(res,path);
        }
        try {
            ConfELong idx = (ConfELong) res.term;
            if (log.isInfoEnabled()) log.info("CDB_KEY_INDEX --> " + idx);
            return idx.intValue();
        } catch (Throwable e) {
            log.error("Failed to get index", e);
            throw new CdbException("Failed to get index: " +
                    e.getMessage(), ErrorCode.ERR_INTERNAL, e);
        }
    }

    /**
     * Get index in list for list entry identified by a fmt and arguments. Note that leaf MUST point to a list entry.
     *
     * @param fmt   Input path around format.
     * @param arguments   value of the format.
     * @return index in list.
     *
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized int index(String fmt, Object... arguments)
            throws ConfException, IOException {
        return index(new ConfPath(cdb, fmt, arguments));
    }


    /**
     * Checks if an node is default valued.
     *
     * @param fmt   Input path.
     *
     * @return True if node is default, false otherwise.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized boolean isDefault(String fmt, Object... arguments)
            throws ConfException, IOException {
        return isDefault(new ConfPath(cdb, fmt, arguments));
    }

    /**
     * Checks if an node is default valued.
     *
     * @param path Input path.
     *
     * @return True if node is default, false otherwise.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized boolean
    isDefault(ConfPath path)
            throws ConfException, IOException {
        if (log.isInfoEnabled()) log.info("CDB_IS_DEFAULT (" + path + ")-->");
        ConfResponse res = cdb.requestTerm(18, path.isRel(), path.encode());
        if (res.error) {
            throw CdbException.mk(res,path);
        }
        int v;
        try {
            v = ((ConfELong) res.term).intValue();
            if (log.isInfoEnabled()) log.info("CDB_IS_DEFAULT --> " + v);
        }
        catch (Throwable e) {
            log.error("Failed to check isDefault(): bad return value: ", e);
            throw new CdbException("Failed to check exists: bad return value: " + res.term,
                    ErrorCode.ERR_INTERNAL, e);
        }
        // Only 1 means default; any other number returns false.
        return (v == 1);
    }


    /**
     * Get value from CDB for a Leaf or Key node.
     *
     * @param path Input path.
     *
     * @return ConfValue of the leaf or null if the instance doesn't exist.
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized ConfValue
    getElem(ConfPath path)
            throws ConfException, IOException {
        if (path.isParsingDeferred()) {
            path.setMountIdGetter(cdb);
        }
        if (log.isInfoEnabled()) log.info("CDB_GET_ELEM " + path + " --> ");
        ConfResponse res = cdb.requestTerm(4, path.isRel(), path.encode());
        if (res.error) {
            // A missing instance is not an error here. ERR_NOEXISTS returns null, and every other
            // error code throws.
            if (res.errorCode == ErrorCode.ERR_NOEXISTS.getValue()) {
                if (log.isInfoEnabled()) log.info("CDB_GET_ELEM --> null");
                return null;
            }
            throw CdbException.mk(res,path);
        }
        try {
            ConfValue val = (ConfValue)ConfObject.decode(res.term);
            if (log.isInfoEnabled()) log.info("CDB_GET_ELEM --> " + val);
            return val;
        } catch (Throwable e) {
            log.error("Failed to get element:", e);
            throw new CdbException("Failed to decode element: : " +
                    e.getMessage(),  ErrorCode.ERR_INTERNAL, e);
        }
    }


    /**
     * Get value from CDB for a Leaf or Key node.
     *
     * @param fmt   Input path.
     *
     * @return ConfValue of the leaf or null if the instance doesn't exist.
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized ConfValue getElem(String fmt, Object... arguments)
            throws ConfException, IOException {
        return getElem(new ConfPath(cdb, fmt, arguments));
    }


    /**
     * Writes a value to a Leaf or Key node.
     *
     * @param path Input path.
     * @param value value to set
     *
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized void
    setElem(ConfValue value, ConfPath path)
            throws ConfException, IOException {
        // This method uses separate write and read calls, so the relative-path flag rides in the
        // op itself instead of being passed to requestTerm.
        int op = 48;
        if (path.isParsingDeferred()) {
            path.setMountIdGetter(cdb);
        }
        if (log.isInfoEnabled()) log.info("CDB_SET_ELEM " + path + " to " + value+" -->");
        if (path.isRel()) {
            // Sets bit 31, so 48 becomes 0x80000030, which is -2147483600 as an int. termRead is
            // given the same flagged op.
            op |= 0x80000000;
        }
        cdb.termWrite(op, new ConfETuple(new ConfEObject[] {value.encode(),
                path.encode()}));
        ConfResponse res=cdb.termRead(op);
        if (res.error) {
            throw CdbException.mk(res, path);
        }
        if (log.isInfoEnabled()) log.info("CDB_SET_ELEM --> OK");
    }


    /**
     * Writes a value to a Leaf or Key node.
     *
     * @param value value to set
     * @param fmt   Input path around format.
     * @param arguments  value for the format.
     *
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized void setElem(ConfValue value, String fmt,
                                     Object... arguments)
            throws ConfException, IOException {
        setElem(value,new ConfPath(cdb, fmt, arguments));
    }


    /**
     * Create a new list element, a presence container or a leaf of type
     * ConfTypeEmpty or ConfTypeNone.
     *
     * @param path Input path.
     *
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized void
    create(ConfPath path)
            throws ConfException, IOException {
        if (path.isParsingDeferred()) {
            path.setMountIdGetter(cdb);
        }
        if (log.isInfoEnabled()) log.info("CDB_CREATE (" + path + ") --> ");
        ConfResponse res = cdb.requestTerm(50, path.isRel(), path.encode());
        if (res.error) {
            throw CdbException.mk(res,path);
        }
        if (log.isInfoEnabled()) log.info("CDB_CREATE --> OK");
    }


    /**
     * Create a new list element, a presence container or a leaf of type
     * ConfTypeEmpty or ConfTypeNone.
     *
     * @param fmt Input path around format.
     * @param arguments  value for the format.
     *
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized void create(String fmt, Object... arguments)
            throws ConfException, IOException {
        create(new ConfPath(cdb, fmt, arguments));
    }


    /**
     * Delete a list element, presence container or a leaf that is optional in the schema.
     *
     * @param path Input path.
     *
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized void
    delete(ConfPath path)
            throws ConfException, IOException {
        if (path.isParsingDeferred()) {
            path.setMountIdGetter(cdb);
        }
        if (log.isInfoEnabled()) log.info("CDB_DELETE (" + path + ") --> ");
        ConfResponse res = cdb.requestTerm(51, path.isRel(), path.encode());
        if (res.error) {
            throw CdbException.mk(res,path);
        }
        if (log.isInfoEnabled()) log.info("CDB_DELETE --> OK");
    }

    /**
     * Delete a list element, presence container or a leaf that is optional in the schema.
     *
     * @param fmt Input path around format.
     * @param arguments  value for the format.
     *
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized void
    delete(String fmt, Object... arguments)
            throws IOException, ConfException {
        delete(new ConfPath(cdb, fmt, arguments));
    }


    /**
     * Writes multiple values to Leaf nodes starting at ConfPath.
     * A null entry in values is sent as "not_found".
     *
     * @param values ConfValue[] with array of values
     * @param path Input Path.
     *
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized void
    setObject(ConfValue[] values, ConfPath path)
            throws IOException, ConfException {
        if (path.isParsingDeferred()) {
            path.setMountIdGetter(cdb);
        }
        if (log.isInfoEnabled()) log.info("CDB_SET_OBJECT " + path + " -->");
        if (log.isDebugEnabled()) {
            log.debug(" values \"" + java.util.Arrays.toString(values)+" \" ");
        }
        // One element per value, in order. A null entry becomes the atom "not_found", while a null
        // array throws NullPointerException.
        ConfEObject[] elems = new ConfEObject[values.length];
        for (int i=0; i<values.length; i++) {
            if (values[i] != null) {
                elems[i] = values[i].encode();
            } else {
                elems[i] = new ConfEAtom("not_found");
            }
        }
        ConfEObject term_list = new ConfEList(elems);

        ConfEObject[] t = new ConfEObject[2];
        t[0] = term_list;
        t[1] = path.encode();
        ConfETuple req = new ConfETuple(t);
        // The request is {values list, path}, with the relative flag passed alongside it.
        ConfResponse res = cdb.requestTerm(52, path.isRel(), req);
        if (res.error) {
            throw CdbException.mk(res,path);
        }
        if (log.isInfoEnabled()) log.info("CDB_SET_OBJECT --> OK");
    }

    /**
     * Get multiple values from Leaf nodes starting at ConfPath.
     * At most numOfObjects values are returned.
     *
     * @param numOfObjects the number of objects to retrieve,
     * @param fmt Input fmt.
     *
     * @return ConfObject[] with array of objectes
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized ConfObject[] getObject(int numOfObjects, String fmt, Object... arguments)
            throws IOException, ConfException {
        return getObject(numOfObjects, new ConfPath(cdb, fmt, arguments));
    }


    /**
     * Get multiple values from Leaf nodes starting at ConfPath.
     * At most numOfObjects values are returned.
     *
     * @param numOfObjects the number of objects to retrieve,
     * @param path Input Path.
     *
     * @return ConfObject[] with array of objectes
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized ConfObject[]
    getObject(int numOfObjects, ConfPath path)
            throws IOException, ConfException {
        if (path.isParsingDeferred()) {
            path.setMountIdGetter(cdb);
        }
        if (log.isInfoEnabled()) log.info("CDB_GET_OBJECT " + path + " -->");
        int op = 12;
        ConfResponse res = cdb.requestTerm(op, path.isRel(), path.encode());
        if (res.error) {
            throw CdbException.mk(res,path);
        }

        ConfObject[] objArr = null;
        if(res.term instanceof ConfEList) {
            ConfEList list = (ConfEList) res.term;
            ConfEObject[] eObjArr = list.elements();
            // Trimmed to min(numOfObjects, returned): asking for 3 when 5 came back gives 3, and
            // asking for 10 gives 5. A negative count throws NegativeArraySizeException.
            int len = (numOfObjects > eObjArr.length ? eObjArr.length : numOfObjects);
            objArr = new ConfObject[len];
            for(int i = 0; i < len; i++) {
                objArr[i] = ConfObject.decode(eObjArr[i]);
            }
            if (log.isInfoEnabled()) {
                if (log.isDebugEnabled()) log.debug("val:" + Arrays.toString(objArr));
                log.info("CDB_GET_OBJECT --> OK");
            }
            return objArr;
        }
        // Any non-list reply ends here as ERR_INTERNAL.
        log.error("Failed to interpret response of get object");
        throw new CdbException("Failed to interpret response of get object", ErrorCode.ERR_INTERNAL,
                new IllegalArgumentException());
    }

    /**
     * Get multiple lists of values from Leaf nodes starting at ConfPath.
     * One list is gotten per instance.
     *
     * @param numOfObjects the number of objects to retrieve,
     * @param instance instance to start on,
     * @param numOfInstances number of instances to retrieve,
     * @param fmt Input Path.
     *
     * @return List of ConfObject[] with array of objects per instance
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized List<ConfObject[]> getObjects(int numOfObjects,
                                                      int instance,
                                                      int numOfInstances,
                                                      String fmt,
                                                      Object... arguments)
            throws IOException, ConfException {
        return getObjects(numOfObjects, instance, numOfInstances, new ConfPath(cdb, fmt, arguments));
    }


    /**
     * Get multiple lists of values from Leaf nodes starting at ConfPath.
     * One list is gotten per instance.
     *
     * @param numOfObjects the number of objects to retrieve,
     * @param instance instance to start on,
     * @param numOfInstances number of instances to retrieve,
     * @param path Input Path.
     *
     * @return List of ConfObject[] with array of objects per instance
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized List<ConfObject[]> getObjects(int numOfObjects,
                                                      int instance,
                                                      int numOfInstances,
                                                      ConfPath path)
            throws IOException, ConfException {
        int op = 13;
        if (path.isParsingDeferred()) {
            path.setMountIdGetter(cdb);
        }

        // numOfObjects is not sent, so the server returns whole instances and each is trimmed on
        // this side. The request is {path, start instance, instance count}.
        ConfEObject[] eObjArr = new ConfEObject[3];
        eObjArr[0] = path.encode();
        eObjArr[1] = new ConfEInt(instance);
        eObjArr[2] = new ConfEInt(numOfInstances);
        ConfETuple tup = new ConfETuple(eObjArr);

        if (log.isInfoEnabled()) log.info("CDB_GET_OBJECTS (num:" + numOfObjects +
                ",instance:" + instance +
                ",numOfInstances:" + numOfInstances +
                " ,path:" + path + ") -->");
        ConfResponse res = cdb.requestTerm(op, path.isRel(), tup);
        if (res.error) {
            throw CdbException.mk(res,path);
        }

        ArrayList<ConfObject[]> retList = new ArrayList<ConfObject[]>();
        if(res.term instanceof ConfEList) {
            ConfEList list = (ConfEList) res.term;
            // An empty reply gives an empty list, not null.
            if (list.arity() > 0) {
                for (ConfEObject eObj : ((ConfEList) res.term).elements()) {
                    // Every instance must come back as its own list; one bad element fails the
                    // whole call.
                    if (!(eObj instanceof ConfEList)) {
                        throw new CdbException("Failed to interpret response of get objects", ErrorCode.ERR_INTERNAL,
                                new IllegalArgumentException());
                    }
                    ConfObject[] objArr = null;
                    ConfEObject[] eResArr = ((ConfEList) eObj).elements();
                    // Same trimming as getObject, applied per instance.
                    int len = (numOfObjects > eResArr.length ? eResArr.length : numOfObjects);
                    objArr = new ConfObject[len];
                    for (int i = 0; i < len; i++) {
                        objArr[i] = ConfObject.decode(eResArr[i]);
                    }
                    retList.add(objArr);
                }
            }
            if (log.isInfoEnabled()) {
                log.info("CDB_SET_OBJECTS  --> OK");
            }
            return retList;
        }
        log.error("Failed to interpret response of get objects" );
        throw new CdbException("Failed to interpret response of get objects", ErrorCode.ERR_INTERNAL,
                new IllegalArgumentException());
    }


    /**
     * Writes multiple values to Leaf nodes starting at ConfPath.
     * A null entry in values is sent as "not_found".
     *
     * @param values ConfValue[] with array of values
     * @param fmt   Input path around format.
     * @param arguments     value for the format.
     *
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized void setObject(ConfValue[] values, String fmt, Object... arguments)
            throws IOException, ConfException {
        setObject(values, new ConfPath(cdb, fmt, arguments));
    }


    /**
     * Write values to non-Leaf nodes.
     * The params are encoded as a tagged value array and sent to CDB.
     *
     * @param params ConfXMLParam[] with array of named values
     * @param path Input Path.
     *
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized void
    setValues(ConfXMLParam[] params, ConfPath path)
            throws IOException, ConfException {

        if (path.isParsingDeferred()) {
            path.setMountIdGetter(cdb);
        }
        if (log.isInfoEnabled()) log.info("CDB_SET_VALUES " + path + " -->");
        if (log.isDebugEnabled()) log.debug("CDB_SET_VALUES OUT => \n \""+ Arrays.toString(params) + "\"");

        List<String> mountId = path.getLatestMountId();

        ConfEList elist = null;
        // Upgrade mode switches the parameter encoding from HKP to IKP, matching how the session
        // was opened.
        if (cdb.isUseHTags()) {
            elist = (ConfEList) ConfXMLParam.encodeHKP(mountId, params);
        } else {
            elist = (ConfEList) ConfXMLParam.encodeIKP(mountId, params);
        }

        ConfEObject[] t = new ConfEObject[2];
        t[0] = elist;
        t[1] = path.encode();
        ConfETuple req = new ConfETuple(t);

        ConfResponse res = cdb.requestTerm(53, path.isRel(), req);
        if (res.error) {
            throw CdbException.mk(res,path);
        }
        if (log.isInfoEnabled()) log.info("CDB_SET_VALUES --> OK");
    }


    /**
     * Write values to non-Leaf nodes.
     * The params are encoded as a tagged value array and sent to CDB.
     *
     * @param params ConfXMLParam[] with array of named values
     * @param fmt   Input path around format.
     * @param arguments     value for the format.
     *
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized void
    setValues(ConfXMLParam[] params, String fmt, Object... arguments)
            throws IOException, ConfException {
        setValues(params, new ConfPath(cdb, fmt, arguments));
    }

    /**
     * Write values to non-Leaf nodes.
     * The params are encoded as a tagged value array and sent to CDB.
     *
     * @param params list of named values
     * @param path Input Path.
     *
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized void
    setValues(List<ConfXMLParam> params, ConfPath path)
            throws IOException, ConfException {
        if (path.isParsingDeferred()) {
            path.setMountIdGetter(cdb);
        }
        // Converts to an array and delegates; a null list throws NullPointerException.
        setValues(params.toArray(new ConfXMLParam[0]), path);
    }

    /**
     * Gets multiple values from CDB in one request, described by a tagged value array.
     *
     * @param params ConfXMLParam[] with array of named values
     * @param fmt   Input path around format.
     * @param arguments     value for the format.
     * @return ConfXMLParam list of retrieved params
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized ConfXMLParam[] getValues(ConfXMLParam[] params, String fmt, Object... arguments)
            throws IOException, ConfException {
        return getValues(params, new ConfPath(cdb, fmt, arguments));
    }

    /**
     * Gets multiple values from CDB in one request, described by a tagged value array.
     * Start tags must be given as ConfXMLParamCdbStart, not ConfXMLParamStart.
     *
     * @param params ConfXMLParam[] with array of named values
     * @param path Input Path.
     * @return ConfXMLParam list of retrieved params
     *
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized ConfXMLParam[] getValues(ConfXMLParam[] params, ConfPath path)
            throws IOException, ConfException {
        int op = 14;
        if (path.isParsingDeferred()) {
            path.setMountIdGetter(cdb);
        }
        if (log.isInfoEnabled()) {
            if (log.isDebugEnabled()) log.debug("params:" + Arrays.toString(params));
            log.info("CDB_GET_VALUES (" + path + ") --> ");
        }

        // Checked before anything is sent. A ConfXMLParamStart that is not also a
        // ConfXMLParamCdbStart is rejected, and other parameter kinds pass.
        for (ConfXMLParam p: params) {
            if (p instanceof ConfXMLParamStart && !(p instanceof ConfXMLParamCdbStart)) {
                throw new ConfException("Cdb uses ConfXMLParamCdbStart instead of ConfXMLParamStart");
            }
        }
        List<String> mountId = path.getLatestMountId();

        ConfETuple tup = null;
        if (cdb.isUseHTags()) {
            tup = new ConfETuple(new ConfEObject[] {ConfXMLParam.encodeHKP(mountId, params),
                    path.encode()});
        } else {
            tup = new ConfETuple(new ConfEObject[] {ConfXMLParam.encodeIKP(mountId, params),
                    path.encode()});
        }
        ConfResponse res = cdb.requestTerm(op, path.isRel(), tup);

        if (res.error) {
            throw CdbException.mk(res,path);
        }
        // A non-list reply is reported as ERR_INTERNAL rather than handed to decodeParams.
        if (!(res.term instanceof ConfEList)) {
            throw new CdbException("not able to interpret result from getValues",
                    ErrorCode.ERR_INTERNAL, new IllegalArgumentException());
        }
        ConfXMLParam[] retv = ConfXMLParam.decodeParams(res.term);
        if (log.isInfoEnabled()) {
            if (log.isDebugEnabled()) log.debug("ret:" + Arrays.toString(retv));
            log.info("CDB_GET_VALUES --> OK");
        }

        return retv;
    }


    /**
     * Get the selected case of a choice.
     *
     * @param choice the choice, given as a path
     * @param fmt   Input path around format.
     * @param arguments     value for the format.
     *
     * @return the selected case
     *
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB, or no case is set.
     */
    public synchronized ConfObject getCase(String choice, String fmt, Object... arguments)
            throws IOException, ConfException {
        return getCase(choice, new ConfPath(cdb, fmt, arguments));
    }


    /**
     * Get the selected case of a choice.
     *
     * @param choice the choice, given as a path
     * @param path Input Path.
     *
     * @return the selected case
     *
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB, or no case is set.
     */
    public synchronized ConfObject getCase(String choice, ConfPath path)
            throws IOException, ConfException {
        int op = 17;
        if (path.isParsingDeferred()) {
            path.setMountIdGetter(cdb);
        }

        if (log.isInfoEnabled()) log.info("CDB_GET_CASE (" + choice + "," + path + ") --> ");

        // Checked after the mount id setup and log line, but before anything is encoded or sent.
        if (choice == null) {
            throw new CdbException("choice string was null", new IllegalArgumentException());
        }


        ConfEObject eChoice = null;
        // The choice is parsed as a standalone ConfPath, not against this connection.
        ConfPath choicePath = new ConfPath(choice);
        eChoice = choicePath.encode();

        ConfETuple req = new ConfETuple(new ConfEObject[] {eChoice,
                path.encode()});

        ConfResponse res = cdb.requestTerm(op, path.isRel(), req);

        if (res.error) {
            throw CdbException.mk(res,path);
        }
        // A successful reply with no term means no case is selected, which is reported as
        // ERR_UNSET_CHOICE.
        if (res.term == null) {
            log.error("return null case "+ErrorCode.ERR_UNSET_CHOICE);
            throw new CdbException("return null case", ErrorCode.ERR_UNSET_CHOICE, new IllegalArgumentException());
        }

        ConfObject confObj = ConfObject.decode(res.term);

        if (log.isInfoEnabled())  log.info("CDB_GET_CASE (" + choice + "," + path + ") --> " + confObj);

        return confObj;
    }


    /**
     * Set the case of a choice.
     *
     * @param choice the choice, given as a path
     * @param scase the case to select, optionally prefixed as "prefix:case"
     * @param fmt   Input path around format.
     * @param arguments     value for the format.
     *
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized void setCase(String choice, String scase, String fmt, Object... arguments)
            throws IOException, ConfException {
        setCase(choice, scase, new ConfPath(cdb, fmt, arguments));
    }


    /**
     * Set the case of a choice.
     *
     * @param choice the choice, given as a path
     * @param scase the case to select, optionally prefixed as "prefix:case"; null is sent as an empty case
     * @param path Input Path.
     *
     * @throws IOException Communication error.
     * @throws ConfException An error returned from CDB.
     */
    public synchronized void setCase(String choice, String scase, ConfPath path)
            throws IOException, ConfException {
        int op = 54;
        if (path.isParsingDeferred()) {
            path.setMountIdGetter(cdb);
        }

        if (log.isInfoEnabled()) log.info("CDB_SET_CASE (" + choice + "," + scase + "," + path + ") --> ");

        ConfEObject ecase = null;
        if (choice == null) {
            log.error("choice string was null");
            throw new CdbException("choice string was null", new IllegalArgumentException());
        }
        // A null case is sent as the empty atom instead of failing.
        if (scase == null) {
            scase = "";
        }

        ConfEObject eChoice = null;
        ConfPath choicePath = new ConfPath(choice);
        eChoice = choicePath.encode();

        // Split on ':': "c" goes as atom c, "p:c" as list [p, c], and "a:b:c" keeps only a and b.
        // Java's split drops trailing empty parts, so "c:" has one part and is sent whole as atom
        // "c:", while ":c" is sent as ["", c].
        String[] scaseParts = scase.split(":");
        if (scaseParts.length == 1) {
            ecase = new ConfEAtom(scase);
        } else {
            ecase = new ConfEList(new ConfEObject[]{new ConfEAtom(scaseParts[0]), new ConfEAtom(scaseParts[1])});
        }

        // The request is {{choice, case}, path}.
        ConfETuple tup = new ConfETuple(new ConfEObject[] {eChoice, ecase});
        ConfETuple req = new ConfETuple(new ConfEObject[]{tup, path.encode()});

        ConfResponse res = cdb.requestTerm(op, path.isRel(), req);
        if (log.isDebugEnabled())  log.debug("res="+res);

        if (res.error) {
            throw CdbException.mk(res,path);
        }

        if (log.isInfoEnabled())  log.info("CDB_SET_CASE --> OK");
    }


    /**
     * Returns the database type and lock flags of this session.
     */
    @Override
    public String
    toString() {
        return "CdbSession["+
                dbType +
                (lockflags==null?"":":" + lockflags.toString()) +
                "]";
    }

}
