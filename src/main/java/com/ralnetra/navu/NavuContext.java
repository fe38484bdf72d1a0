/*
 * Selects which transaction the Navu node operations run against and passes each data call to
 * Maapi with the right handle. A context built with the single-Maapi constructor starts, clears,
 * finishes or applies its own transaction towards the running, pre-commit or operational store,
 * recording the handle, its mode and a DataMode that says which handle is live. Every other
 * constructor sets actAsSuper, after which each overridden data operation is handed to
 * NavuContextBase unchanged. Reads use the handle last stored through setMaapiHandle, while writes
 * pick the running or operational handle from the node's oper and writable-all flags and refuse
 * read-only or mismatched transactions. Only one transaction is live at a time: each start call
 * needs DataMode.NONE, so the clear, finish, apply or detach methods must run before the next
 * start.
 */
package com.ralnetra.navu;

import com.ralnetra.cdb.Cdb;
import com.ralnetra.cdb.CdbSession;
import com.ralnetra.cdb.CdbSubscription;
import com.ralnetra.conf.Conf;
import com.ralnetra.conf.ConfIdentityRef;
import com.ralnetra.conf.ConfKey;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfTag;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.conf.DiffIterateFlags;
import com.ralnetra.conf.MountIdInterface;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.maapi.MaapiCursor;
import com.ralnetra.maapi.MaapiDiffIterate;
import com.ralnetra.maapi.MaapiXPathEvalTrace;
import com.ralnetra.maapi.MountIdCb;
import com.ralnetra.maapi.MoveWhereFlag;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class corresponds to a navu context. The context's primary purpose
 * is to allow selection of in which transactional data store
 * operations are performed. The transaction id needs to be
 * kept in one place, so that all nodes/nameSpaces get this information.
 *
 */
public class NavuContext extends NavuContextBase {
    private static final Logger log = LogManager.getLogger(NavuContext.class);

    /**
     * Handle of the transaction towards the running store; it is also set by the pre-commit start
     * and by attachRunningTrans, and it is -1 while no such handle is held.
     */
    private int runningTh = -1;
    /**
     * Handle of the operational transaction, -1 while none is held; dataMode decides whether this
     * field or runningTh is the one handed out for writes and returned by clearInternal.
     */
    private int operationalTh = -1;
    /**
     * Mode the live transaction was started with, Conf.MODE_READ or Conf.MODE_READ_WRITE, or -1
     * after clearInternal; the write-handle methods refuse anything but MODE_READ_WRITE, and
     * applyInternal applies only in that mode.
     */
    private int thMode = -1;
    /**
     * True for every constructor except NavuContext(Maapi); then each overridden operation
     * delegates to NavuContextBase and the start, clear, finish and apply methods throw
     * NavuException.
     */
    private boolean actAsSuper = false;
    /**
     * Set only by attachRunningTrans; finishClearTrans, applyClearTrans and applyReplaceTrans
     * refuse to run while it is true, and detachRunningTrans requires it.
     */
    private boolean attached = false;

    /**
     * Tells which store the live handle belongs to, so clearInternal knows which handle to return
     * and reset, and the write-handle methods know which store may be written.
     */
    protected enum DataMode {
        /**
         * No transaction started
         */
        NONE,

        /**
         *  Transaction to DB_RUNNING
         */
        DB_RUNNING_TRANS,

        /**
         * Transaction to DB_OPERATIONAL
         */
        DB_OPERATIONAL_TRANS
    }

    /**
     * Gate for every start method: a start or attach moves it off NONE, and clearInternal or clear
     * puts it back.
     */
    private DataMode dataMode = DataMode.NONE;


    /**
     * Create new navu context operating Maapi on an already
     * existing transaction.
     *
     * @param  m          Maapi instance
     * @param confTh      Transaction handler for reading
     *                    and clearing config data
     */
    public NavuContext(Maapi m, int confTh) {
        // The given handle is passed only to NavuContextBase; dataMode stays NONE and actAsSuper
        // routes every overridden operation to the base class, so this context cannot start or
        // clear transactions itself.
        super(m, confTh);
        dataMode = DataMode.NONE;
        actAsSuper = true;
    }

    /**
     * Create new navu context operating Maapi. Transactions
     * are started using the start methods of this object.
     *
     * @param  m          Maapi instance
     */
    public NavuContext(Maapi m) {
        // A handle of -1 means none yet; one of the start methods supplies the real handle later
        // through setMaapiHandle.
        super(m, -1);
        dataMode = DataMode.NONE;
        actAsSuper = false;
    }

    /**
     * Create new navu context operating operational data
     * read transaction towards a CDB socket.
     *
     * @param  cdb      CDB instance
     *
     * @deprecated Use NavuContext(Maapi m) instead.
     */
    @Deprecated
    public NavuContext(Cdb cdb) {
        super(cdb);
        dataMode = DataMode.NONE;
        actAsSuper = true;
    }

    /**
     * Create new navu context operating operational data
     * read transaction towards a CDB subscription socket.
     *
     * @param  cdbsub       CDB Subscription
     *
     * @deprecated Use NavuContext(Maapi m) instead.
     */
    @Deprecated
    public NavuContext(CdbSubscription cdbsub) {
        super(cdbsub);
        dataMode = DataMode.NONE;
        actAsSuper = true;
    }

    /**
     * Create new navu context operating CDB session.
     *
     * @param session CdbSession
     *
     * @deprecated Use NavuContext(Maapi m) instead.
     */
    @Deprecated
    public NavuContext(CdbSession session) {
        super(session);
        dataMode = DataMode.NONE;
        actAsSuper = true;
    }

    /**
     * Create new navu context operating two Maapi instances.
     * No transaction is started for this Navu context
     *
     * @param readWrite     Maapi for writing data
     * @param readWriteTid  Th for writing data
     * @param readOnly      Maapi for reading
     * @param readOnlyTid   Th for reading
     *
     * @deprecated Use NavuContext(Maapi m) instead.
     */
    @Deprecated
    public NavuContext(Maapi readWrite,
                       int readWriteTid,
                       Maapi readOnly,
                       int readOnlyTid) {
        super(readWrite, readWriteTid, readOnly, readOnlyTid);
        dataMode = DataMode.NONE;
        actAsSuper = true;
    }

    /**
     * Attach a transaction to the context.
     *
     * @param th transaction handle
     * @throws NavuException
     */
    public void
        attachRunningTrans(int th)
        throws NavuException {
        if (log.isDebugEnabled()) {
            log.debug("attachRunningTrans -->");
        }
        // runningTh is assigned before the attach call, and setMaapiHandle runs only after attach
        // succeeds, so reads through aquireReadTh use the attached handle from then on.
        this.runningTh = th;
        try {
            getMaapi().attach(th, 0);
        } catch (Throwable e) {
            throw new NavuException("Failed to attach to transaction", e);
        }
        setMaapiHandle(this.runningTh);
        // The mode is not asked from Maapi; marking it read-write lets writes pass the thMode
        // checks in the write-handle methods.
        dataMode =  DataMode.DB_RUNNING_TRANS;
        // attached transactions are treated as read-write
        thMode = Conf.MODE_READ_WRITE;
        // With attached set, finishClearTrans and the apply methods throw, so finishing this
        // transaction is left outside this context.
        attached = true;
        if (log.isDebugEnabled()) {
            log.debug("attachRunningTrans Th: "+
                      runningTh+" --> OK");
        }
    }
    
    /**
     * Detach a transaction from the context.
     *
     * @throws NavuException
     */
    public void
        detachRunningTrans()
        throws NavuException {
        if (log.isDebugEnabled()) {
            log.debug("detachRunningTrans Th: "+runningTh+" -->");
        }
        // Only a handle taken with attachRunningTrans can be detached; transactions this context
        // started go through the clear, finish or apply methods instead.
        if( !attached )
            throw new NavuException("Can only detach from this NavuContext"+
                                    " if attached using attachRunningTrans(int th)");

        try {
            getMaapi().detach(runningTh);
        } catch (Throwable e) {
            throw new NavuException("Failed to detach to transaction", e);
        }
        attached = false;
        // clearInternal resets runningTh to -1 and dataMode to NONE, so a start or another attach
        // is allowed afterwards; detaching does not finish the transaction.
        clearInternal();
        if (log.isDebugEnabled()) {
            log.debug("detachRunningTrans Th: "+
                      runningTh+" --> OK");
        }
    }

    /**
     * Start a new transaction towards DB_RUNNING with the given mode.
     *
     * @param mode    transaction mode
     *                Valid values:
     *                Conf.MODE_READ
     *                Conf.MODE_READ_WRITE
     * @return Th allocated to the transaction
     */
    public synchronized int
        startRunningTrans(int mode)
        throws NavuException {
        // mkClientId must be called directly from here: it reads stack frame 3, which from this
        // call is the code that called startRunningTrans(int).
        return startRunningTrans(mode, null, null, null, mkClientId());
    }


    /**
     * Start a new transaction towards DB_RUNNING with the given mode.
     *
     * @param mode transaction mode
     *                Valid values:
     *                Conf.MODE_READ
     *                Conf.MODE_READ_WRITE
     * @param vendor transaction vendor
     * @param product transaction product
     * @param version transaction version
     * @param clientId client id
     * @return Th allocated to the transaction
     */
    public synchronized int
        startRunningTrans(int mode,
                          String vendor,
                          String product,
                          String version,
                          String clientId)
        throws NavuException {
        if (log.isDebugEnabled()) {
            log.debug("startRunningTrans "+ Conf.modeToString(mode) + " -->");
        }
        // Contexts from any constructor but NavuContext(Maapi) have actAsSuper set and may not
        // start their own transaction.
        if (actAsSuper) {
            throw new NavuException(
             "This method only allowed for context created "+
             "with NavuContext(Maapi) constructor");
        }
        // A second start without clearing first is refused, so the context never holds two live
        // handles at once.
        if (dataMode.equals(DataMode.NONE)) {
            try {
                runningTh = getMaapi().startTrans(
                        Conf.DB_RUNNING,
                        mode,
                        vendor,
                        product,
                        version,
                        clientId);
                // setMaapiHandle makes this handle the one aquireReadTh and shareReadTh return;
                // dataMode and thMode are set only after startTrans succeeds, so a failed start
                // leaves the context at NONE.
                setMaapiHandle(runningTh);
                dataMode = DataMode.DB_RUNNING_TRANS;
                thMode = mode;
            } catch (Throwable e) {
                throw new NavuException("Error starting transaction "+
                       "towards DB_RUNNING ", e);
            }
            if (log.isDebugEnabled()) {
                log.debug("startRunningTrans "+Conf.modeToString(mode)+
                          "Th: "+runningTh+" --> OK");
            }
            return runningTh;
        } else {
            throw new NavuException("Transaction already started as "+dataMode);
        }
    }

    /**
     * Start a new transaction towards DB_PRE_COMMIT_RUNNING.
     *
     * @return Th allocated to the transaction
     */
    public synchronized int
        startPreCommitRunningTrans()
        throws NavuException {
        // Same stack-frame rule as the other one-argument start wrappers: frame 3 seen from
        // mkClientId is the caller of this method.
        return startPreCommitRunningTrans(null, null, null, mkClientId());
    }

    /**
     * Start a new transaction towards DB_PRE_COMMIT_RUNNING.
     *
     * @param vendor transaction vendor
     * @param product transaction product
     * @param version transaction version
     * @param clientId client id
     * @return Th allocated to the transaction
     */
    public synchronized int
        startPreCommitRunningTrans(String vendor,
                                   String product,
                                   String version,
                                   String clientId)
        throws NavuException {
        if (log.isDebugEnabled()) {
            log.debug("startPreCommitRunningTrans -->");
        }
        if (actAsSuper) {
            throw new NavuException(
           "This method only allowed for context created "+
           "with NavuContext(Maapi) constructor");
        }
        if (dataMode.equals(DataMode.NONE)) {
            try {
                // Passes 6 as the datastore and always opens in Conf.MODE_READ; the handle is
                // stored as runningTh under DB_RUNNING_TRANS, so reads and clearInternal treat it
                // like a running transaction, while every write-handle request throws because of
                // the read mode.
                runningTh = getMaapi().startTrans(
                              6,
                              Conf.MODE_READ,
                              vendor,
                              product,
                              version,
                              clientId);
                setMaapiHandle(runningTh);
                dataMode = DataMode.DB_RUNNING_TRANS;
                thMode = Conf.MODE_READ;
            } catch (Throwable e) {
                throw new NavuException("Error starting transaction "+
                  "towards DB_PRE_COMMIT_RUNNING ", e);
            }
            if (log.isDebugEnabled()) {
                log.debug("startPreCommitRunningTrans "+
                          "Th: "+runningTh+" --> OK");
            }
            return runningTh;
        } else {
            throw new NavuException("Transaction already started as "+dataMode);
        }
    }

    /**
     * Start a new transaction towards DB_OPERATIONAL with the given mode.
     *
     * @param mode  transaction mode
     *                Valid values:
     *                Conf.MODE_READ
     *                Conf.MODE_READ_WRITE
     * @return Th   allocated to the transaction
     */
    public synchronized int
        startOperationalTrans(int mode)
        throws NavuException {
        return startOperationalTrans(mode, null, null, null, mkClientId());
    }

    /**
     * Start a new transaction towards DB_OPERATIONAL with the given mode.
     *
     * @param mode  transaction mode
     *                Valid values:
     *                Conf.MODE_READ
     *                Conf.MODE_READ_WRITE
     * @param vendor transaction vendor
     * @param product transaction product
     * @param version  transaction version
     * @param clientId client id
     * @return Th   allocated to the transaction
     */
    public synchronized int
        startOperationalTrans(int mode,
                              String vendor,
                              String product,
                              String version,
                              String clientId)
        throws NavuException {
        if (log.isDebugEnabled()) {
            log.debug("startOperationalTrans "+
                      Conf.modeToString(mode)+" -->");
        }
        if (actAsSuper) {
            throw new NavuException(
                    "This method only allowed for context created "+
            "with NavuContext(Maapi) constructor");
        }
        if (dataMode.equals(DataMode.NONE)) {
            try {
                // The operational handle goes to operationalTh and runningTh is left untouched;
                // DB_OPERATIONAL_TRANS lets aquireWriteOperTh hand this handle out for oper nodes.
                operationalTh = getMaapi().startTrans(
                                                      Conf.DB_OPERATIONAL,
                                                      mode,
                                                      vendor,
                                                      product,
                                                      version,
                                                      clientId);
                setMaapiHandle(operationalTh);
                dataMode = DataMode.DB_OPERATIONAL_TRANS;
                thMode = mode;
            } catch (Throwable e) {
                throw new NavuException("Error starting transaction "+
                        "towards DB_OPERATIONAL ", e);
            }
            if (log.isDebugEnabled()) {
                log.debug("startOperationalTrans "+
                          Conf.modeToString(mode)+
                          "Th: "+operationalTh+" --> OK");
            }
            return operationalTh;
        } else {
            throw new NavuException("Transaction already started as "+dataMode);
        }
    }

    /**
     * Clears the transaction state.
     * Note, the transactions should be finished or applied after this command.
     * This method should be used when using the NavuContext as a transaction
     * manager for navu object that should be operated on towards
     * different transactions.
     *
     * @throws NavuException
     */
    public synchronized int clearTrans() throws NavuException {
        if (log.isDebugEnabled()) {
            log.debug("clearTrans "+dataMode+","+Conf.modeToString(thMode)+" -->");
        }
        // Unlike the finish and apply variants there is no attached check, so an attached
        // transaction can also be cleared here.
        if (actAsSuper) {
            throw new NavuException(
              "clearTrans only allowed for context created with NavuContext(Maapi) constructor");
        }
        // Only forgets the handle: the transaction is neither applied nor finished, and the
        // returned handle, -1 if none was live, is what the caller must finish later.
        int prevTh = clearInternal();
        if (log.isDebugEnabled()) {
            log.debug("clearTrans "+
               dataMode+","+Conf.modeToString(thMode)+" --> OK");
        }
        return prevTh;
    }

    /**
     * Clears the transaction state and finishes the transaction.
     *
     * pre-condition: Transaction is started
     * post-condition: Transaction is cleared and finished
     *
     * @throws NavuException
     */
    public synchronized void finishClearTrans() throws NavuException {
        if (log.isDebugEnabled()) {
            log.debug("finishClearTrans "+
                      dataMode+","+Conf.modeToString(thMode)+" -->");
        }
        if (actAsSuper) {
            throw new NavuException(
             "finishClearTrans only allowed for context created with NavuContext(Maapi) constructor");
        }
        // An attached transaction was not started by this context, so it may not be finished
        // through it; detachRunningTrans is the way out.
        if (attached) {
            throw new NavuException(
             "finishClearTrans not allowed for"+
             "attached transactions");
        }      
        // clearInternal runs before finishInternal, so the context is already back at NONE even if
        // finishing throws.
        int prevTh = clearInternal();
        if (log.isDebugEnabled()) {
            log.debug("finishClearTrans transid: "+prevTh);
        }
        finishInternal(prevTh);
        if (log.isDebugEnabled()) {
            log.debug("finishClearTrans "+
                      dataMode+","+Conf.modeToString(thMode)+" --> OK");
        }
    }

    /**
     * Clears the transaction state and applies the transaction.
     *
     * pre-condition: Transaction is started
     * post-condition: Transaction is cleared and applied
     *
     * @throws NavuException
     */
    public synchronized void applyClearTrans() throws NavuException {
        if (log.isDebugEnabled()) {
            log.debug("applyClearTrans "+
                      dataMode+","+Conf.modeToString(thMode)+" -->");
        }
        if (actAsSuper) {
            throw new NavuException(
             "applyClearTrans only allowed for context created with NavuContext(Maapi) constructor");
        }
        if (attached) {
            throw new NavuException(
             "applyClearTrans not allowed for"+
             "attached transactions");
        }      

        // thMode is saved before clearInternal resets it to -1, because applyInternal needs the
        // original mode to decide whether to apply or only finish.
        int prevThMode = thMode;
        int prevTh = clearInternal();
        if (log.isDebugEnabled()) {
            log.debug("finishClearTrans transid: "+prevTh);
        }
        applyInternal(prevTh, prevThMode);
        if (log.isDebugEnabled()) {
            log.debug("applyClearTrans "+
                      dataMode+","+Conf.modeToString(thMode)+" --> OK");
        }
    }

    /**
     * Clears the transaction state and applies the transaction
     * and then starts an new transaction with the same conditions
     * as the previous one.
     *
     * pre-condition: Transaction is started
     * post-condition: Transaction is cleared and applied
     *
     * @throws NavuException
     */
    public synchronized void applyReplaceTrans() throws NavuException {
        if (log.isDebugEnabled()) {
            log.debug("applyReplaceTrans "+
                      dataMode+","+Conf.modeToString(thMode)+" -->");
        }
        if (actAsSuper) {
            throw new NavuException(
             "applyReplaceTrans only allowed for context created "+
             "with NavuContext(Maapi) constructor");
        }
        if (attached) {
            throw new NavuException(
             "applyReplaceTrans not allowed for"+
             "attached transactions");
        }      

        // Mode and data mode are saved before clearInternal resets them, because the replacement
        // transaction is started from these saved values.
        int prevThMode = thMode;
        DataMode prevDataMode = dataMode;
        int prevTh = clearInternal();
        if (log.isDebugEnabled()) {
            log.debug("applyReplaceTrans prevTh: "+prevTh);
        }
        // If applying or finishing throws, the context is already cleared and no replacement
        // transaction is started.
        applyInternal(prevTh, prevThMode);
        // The one-argument start methods are used, so vendor, product and version become null and
        // the new client id names com.ralnetra.navu.NavuContext.applyReplaceTrans; if the saved
        // mode was NONE nothing is started.
        if (prevDataMode.equals(DataMode.DB_OPERATIONAL_TRANS)) {
            startOperationalTrans(prevThMode);
        } else if (prevDataMode.equals(DataMode.DB_RUNNING_TRANS)) {
            startRunningTrans(prevThMode);
        }
        if (log.isDebugEnabled()) {
            log.debug("applyReplaceTrans "+
                      dataMode+","+Conf.modeToString(thMode)+" --> OK");
        }
    }


    /*
     * Clears the transaction handlers and returns previous transaction
     * id. Note, this does not finish the transactions.
     */
    private int
        clearInternal() {
        // Returns -1 when dataMode is NONE; since finishInternal and applyInternal skip handles
        // not above 0, clearing and then finishing an empty context makes no Maapi call.
        int prevTh = -1;
        thMode = -1;
        if (dataMode.equals(DataMode.DB_OPERATIONAL_TRANS)) {
            prevTh = operationalTh;
            operationalTh = -1;
        } else if (dataMode.equals(DataMode.DB_RUNNING_TRANS)) {
            prevTh = runningTh;
            runningTh = -1;
        }
        dataMode = DataMode.NONE;
        return prevTh;
    }


    /*
     * Apply and finish given transactions.
     */
    private void
        applyInternal(int th, int mode)
        throws NavuException {
        // Read-only transactions are finished without an apply: for example, handle 7 in MODE_READ
        // goes straight to finishTrans(7), while in MODE_READ_WRITE applyTrans(7, false) runs
        // first.
        if (mode == Conf.MODE_READ_WRITE && th > 0) {
            try {
                getMaapi().applyTrans(th, false);
            } catch (Throwable e) {
                throw new NavuException("Cannot apply trans: ",e);
            }
        }
        // Reached only if the apply step did not throw; a failed apply leaves the handle
        // unfinished here.
        finishInternal(th);
    }

    /*
     * Finish given transactions.
     */
    private void
        finishInternal(int th)
        throws NavuException {
        // Handles of 0 or below, including the -1 value for no transaction, make no Maapi call.
        if (th > 0) {
            try {
                getMaapi().finishTrans(th);
            } catch (Exception e) {
                throw new NavuException("Cannot finish trans: ",e);
            }
        }
    }

    /**
     * Method for setting navu context data from another context.
     * This is primarily a utility method that can be used as a convenience
     * in implementation of the method getNavuContext in the node
     * implementations.
     *
     * @param context   NavuContext to clone.
     */
    public synchronized void
        set(NavuContext context) {
        // clear resets the base and local state before copy overwrites it, so afterwards both
        // contexts hold the same handles, modes and flags.
        clear();
        copy(context);
    }

    /**
     * Copies the transaction state of another context.
     */
    protected void
        copy(NavuContext context) {
        // All local fields are primitives or enum constants, so later start or clear calls on
        // either context do not change the other's fields.
        super.copy(context);
        runningTh = context.runningTh;
        operationalTh = context.operationalTh;
        thMode = context.thMode;
        dataMode = context.dataMode;
        actAsSuper = context.actAsSuper;
        attached = context.attached;
    }

    /**
     * Resets the transaction state.
     */
    @Override
    protected void
        clear() {
        // actAsSuper returns to false, so a cleared context takes the Maapi paths of a
        // NavuContext(Maapi) context until copy sets the flag again.
        super.clear();
        runningTh = -1;
        operationalTh = -1;
        dataMode = DataMode.NONE;
        actAsSuper = false;
        attached = false;
    }

    // ------- Internal and auxiliary methods ------ //

    /**
     * Returns the transaction handle towards the data store that is reading.
     */
    protected int aquireReadTh() throws NavuException {
        // Reads use the handle last passed to setMaapiHandle by a start or attach method; dataMode
        // and thMode are not consulted.
        return getMaapiHandle();
    }

    /**
     * Does nothing; each read path calls it in a finally block to pair with aquireReadTh, and a
     * subclass may override it.
     */
    protected void releaseReadTh() throws NavuException {
        /* empty */
    }

    /**
     * Returns the same handle as aquireReadTh but has no matching release; the list iterators use
     * it because their cursors outlive the call that opened them.
     */
    protected int shareReadTh() throws NavuException {
        return getMaapiHandle();
    }

    /**
     * Oper data may be written through an operational read-write transaction, or through a running
     * read-write one only when isWriteAll is true; for example, DB_RUNNING_TRANS with isWriteAll
     * false throws, and with true under MODE_READ_WRITE returns runningTh.
     */
    protected int aquireWriteOperTh(boolean isWriteAll)
        throws NavuException {
        if (dataMode.equals(DataMode.DB_OPERATIONAL_TRANS)) {
            if (thMode != Conf.MODE_READ_WRITE) {
                throw new NavuException(
                "transaction started in MODE_READ cannot be used for writing data");
            }
            return operationalTh;
        } else if (dataMode.equals(DataMode.DB_RUNNING_TRANS) &&
                   isWriteAll) {
            if (thMode != Conf.MODE_READ_WRITE) {
                throw new NavuException(
                 "transaction started in MODE_READ cannot be used for writing data");
            }
            return runningTh;
        } else if (dataMode.equals(DataMode.DB_RUNNING_TRANS)) {
            throw new NavuException(
                    "Cannot write operational data with transaction started for DB_RUNNING");
        } else {
            throw new NavuException("No transaction started for this NavuContext");
        }
    }

    /**
     * Empty counterpart of aquireWriteOperTh, called through releaseWriteTh in the finally blocks
     * of the write methods.
     */
    protected void releaseWriteOperTh() throws NavuException {
        /* empty */
    }

    /**
     * Config writes need a running transaction in read-write mode; an operational transaction or
     * none at all throws with a message naming the case.
     */
    protected int aquireWriteRunTh()
        throws NavuException {
        if (dataMode.equals(DataMode.DB_RUNNING_TRANS)) {
            if (thMode != Conf.MODE_READ_WRITE) {
                throw new NavuException(
                "transaction started in MODE_READ cannot be used for writing data");
            }
            return runningTh;
        } else if (dataMode.equals(DataMode.DB_OPERATIONAL_TRANS)) {
            throw new NavuException(
                    "Cannot write configuration data with transaction started for DB_OPERATIONAL");
        } else {
            throw new NavuException("No transaction started for this NavuContext");
        }
    }

    protected void releaseWriteRunTh() throws NavuException {
        /* empty */
    }

    /**
     * Routes by the node's schema info: oper nodes go to aquireWriteOperTh with their writable-all
     * flag, all others to aquireWriteRunTh.
     */
    protected int aquireWriteTh(NavuNode node) throws NavuException {
        if (node.getInfo().isOper()) {
            return aquireWriteOperTh(node.getInfo().isWritableAll());
        } else {
            return aquireWriteRunTh();
        }
    }

    /**
     * Takes the same branch as aquireWriteTh for the same node, so each acquire is paired with the
     * matching release.
     */
    protected void releaseWriteTh(NavuNode node) throws NavuException {
        if (node.getInfo().isOper()) {
            releaseWriteOperTh();
        } else {
            releaseWriteRunTh();
        }
    }

    /**
     * Same routing as the NavuNode overload, reading the oper and writable-all flags from the
     * choice itself.
     */
    protected int aquireWriteTh(NavuChoice nchoice) throws NavuException {
        if (nchoice.isOper()) {
            return aquireWriteOperTh(nchoice.isWritableAll());
        } else {
            return aquireWriteRunTh();
        }
    }

    protected void releaseWriteTh(NavuChoice nchoice) throws NavuException {
        if (nchoice.isOper()) {
            releaseWriteOperTh();
        } else {
            releaseWriteRunTh();
        }
    }

    /**
     * Same routing again, for callers that hold only the schema info and no node.
     */
    protected int aquireWriteTh(NavuNodeInfo ninfo) throws NavuException {
        if (ninfo.isOper()) {
            return aquireWriteOperTh(ninfo.isWritableAll());
        } else {
            return aquireWriteRunTh();
        }
    }

    protected void releaseWriteTh(NavuNodeInfo ninfo) throws NavuException {
        if (ninfo.isOper()) {
            releaseWriteOperTh();
        } else {
            releaseWriteRunTh();
        }
    }

    @Override
    public synchronized boolean
        exists(NavuNodeInfo node, String fmt,
               Object[] arguments)
        throws NavuException {
        // Contexts with actAsSuper set use the base implementation; otherwise the check runs on
        // this context's read handle.
        if (actAsSuper) {
            return super.exists(node, fmt, arguments);
        } else {
            try {
                // The read handle is fetched inside the try and releaseReadTh runs in finally, the
                // pattern every read method below follows.
                int th = aquireReadTh();
                return getMaapi().exists(th,fmt, arguments);
            } catch (Throwable e) {
                throw new NavuException("Error in NavuContext.exists", e);
            } finally {
                releaseReadTh();
            }

        }
    }

    /**
     *  Method for getting string representation of this class.
     *  Used for debugging only.
     *
     */
    @Override
    public String toString() {
        // ConfTh in the output is runningTh, the running or pre-commit handle.
        StringBuffer buf = new StringBuffer();
        buf.append(super.toString());
        buf.append("[Maapi: "+getMaapi());
        buf.append(" ConfTh:"+runningTh+"]");
        buf.append("[OperTh:"+operationalTh+"]");
        buf.append("[dataMode:"+dataMode+"]");
        return buf.toString();
    }


    // ----------------- Actions -------------------- //


    @Override
    protected synchronized ConfXMLParam[]
        requestAction(NavuAction action,
                       ConfXMLParam[] params,
                       String fmt,
                       Object[] args)
        throws NavuException {
        if (actAsSuper) {
            return super.requestAction(action, params, fmt, args);
        } else {
            try {
                // The handle is fetched before the isAction check, so the finally release runs on
                // both the rejection and the Maapi path.
                int th = aquireReadTh();

                // Rejects non-action nodes before any Maapi call; this NavuException is not caught
                // by the inner handler and reaches the caller unwrapped.
                if (!action.nodeInfo.isAction()) {
                    throw new NavuException("This node is not an action.");
                }
                try {
                    return getMaapi().requestActionTh(th, params, fmt, args);
                }
                catch (Throwable e) {
                    throw new NavuException(e);
                }
            } finally {
                releaseReadTh();
            }
        }
    }

    // ----------------- Choices -------------------- //

    @Override
    protected synchronized ConfTag
        getCase(NavuChoice nchoice,
                String choiceName,
                ConfPath path)
        throws NavuException {
        if (actAsSuper) {
            return super.getCase(nchoice,choiceName,path);
        } else {
            try {
                int th = aquireReadTh();
                return getMaapi().getCase(th, choiceName, path);
            } catch (Throwable e) {
                // An unset choice is recognised by comparing the exception message with this text,
                // ignoring case; any other failure is wrapped and thrown.
                String errMsg = "No case selected and no default";
                if (errMsg.
                    equalsIgnoreCase(e.getMessage())) {
                    // unsetCaseInChoice chooses the outcome: WARN_LOG logs the message and
                    // WARN_LOG_EXCEPTION logs with the exception, both returning null;
                    // ERROR_EXCEPTION throws, and any other value returns null without logging.
                    switch (unsetCaseInChoice) {
                    case WARN_LOG:
                        log.warn(e.getMessage());
                        return null;
                    case WARN_LOG_EXCEPTION:
                        log.warn(" A case needs to be set for \""+
                                 choiceName+"\"", e);
                        return null;
                    case ERROR_EXCEPTION:
                        throw new NavuException(e);
                    default:
                        return null;
                    }
                } else {
                    throw new NavuException(e);
                }
            } finally {
                releaseReadTh();
            }
        }
    }

    // ----------------- Leaf Methods -------------------- //

    @Override
    protected synchronized List<NavuNode>
        deref(NavuNode node, String fmt, Object[] args)
        throws NavuException {
        if (actAsSuper) {
            return super.deref(node,fmt,args);
        } else {
            // Each key path from Maapi becomes one NavuNode built in the node's context, in
            // Maapi's order; an empty result gives an empty list.
            List<NavuNode> nodes = new ArrayList<NavuNode>();
            try {
                int th = aquireReadTh();

                ConfObject[][] paths = getMaapi().deref(th, fmt, args);
                for (int i = 0; i < paths.length; i++) {
                    ConfObject[] path = paths[i];
                    nodes.add(KeyPath2NavuNode.getNode(path, node.context));
                }
                return nodes;
            } catch (Throwable e) {
                throw new NavuException(e);
            } finally {
                releaseReadTh();
            }
        }
    }

    @Override
    protected synchronized boolean
        idrefDerivedOrSelf(NavuNode node, ConfIdentityRef base, String fmt, Object[] args)
        throws NavuException {
        if (actAsSuper) {
            return super.idrefDerivedOrSelf(node, base, fmt, args);
        } else {
            try {
                int th = aquireReadTh();
                // Builds an expression such as derived-from-or-self(/a/b,"x:base") from the node's
                // XPath form and the identity's string form, then evaluates it on the read handle.
                String xpStr = node.getConfPath().toXPathString();
                String baseStr = base.toString();
                String expr = "derived-from-or-self("+xpStr+",\""+baseStr+"\")";
                String result = getMaapi().xpathEvalExpr(th, expr, null, null);
                // Boolean.valueOf gives true only for the text true in any letter case, so any
                // other result string evaluates to false.
                return Boolean.valueOf(result);
            } catch (Throwable e) {
                throw new NavuException(e);
            } finally {
                releaseReadTh();
            }
        }
    }

    // ----------------- Leaf Methods -------------------- //


    @Override
    protected synchronized void
        setElem(NavuNode node, ConfValue val,
                boolean shared,
                String fmt, Object[] args)
        throws NavuException {
        // Writes go through aquireWriteTh(node), so the node's oper flag picks the config or
        // operational handle, and a read-only transaction throws before Maapi is called.
        if (actAsSuper) {
            super.setElem(node,val,shared,fmt,args);
            return;
        }
        try {
            int th = aquireWriteTh(node);

            // shared selects sharedSetElem instead of setElem; both take the same handle, format
            // and arguments.
            if (!shared) {
                getMaapi().setElem(th, val, fmt, args);
            } else {
                getMaapi().sharedSetElem(th, val, fmt, args);
            }
        }
        catch (Throwable e) {
            throw new NavuException(e.getMessage(), e);
        } finally {
            // aquireWriteTh sits inside the try, so this release also runs when acquiring threw;
            // the release methods therefore cannot rely on a handle having been handed out.
            releaseWriteTh(node);
        }
    }

    @Override
    protected synchronized ConfValue
        setElem(NavuNode node, String strVal,
                boolean shared,
                String fmt, Object[] args)
        throws NavuException {
        if (actAsSuper) {
            return super.setElem(node, strVal, shared, fmt, args);
        }
        try {
            int th = aquireWriteTh(node);

            if (!shared) {
                getMaapi().setElem(th, strVal, fmt, args);
            } else {
                getMaapi().sharedSetElem(th, strVal, fmt, args);
            }
            // Returns the value read back on the same write handle after the string was set, not a
            // value built from strVal.
            return getMaapi().getElem(th,fmt, args);
        }
        catch (Throwable e) {
            throw new NavuException(e.getMessage(), e);
        } finally {
            releaseWriteTh(node);
        }
    }

    @Override
    protected synchronized ConfValue
        getElem(NavuNode node, String fmt, Object[] args)
        throws NavuException {
        if (actAsSuper) {
                return super.getElem(node, fmt, args);
        } else {
            try {
                int th = aquireReadTh();

                return getMaapi().safeGetElem(th, fmt, args);
            } catch (Throwable e) {
                throw new NavuException(e.getMessage(), e);
            } finally {
                releaseReadTh();
            }
        }
    }

    @Override
    protected synchronized void
        delete(NavuNode node, String fmt, Object[] args)
        throws NavuException {
        if (actAsSuper) {
            super.delete(node,fmt,args);
        } else {
            try {
                int th = aquireWriteTh(node);
                getMaapi().safeDelete(th, fmt, args);
            }
            catch (Throwable e) {
                throw new NavuException(e.getMessage(), e);
            } finally {
                releaseWriteTh(node);
            }
        }
    }

    @Override
    protected synchronized void
        create(NavuNode node, int how,  String fmt, Object[] args)
        throws NavuException {
        if (actAsSuper) {
            super.create(node,how,fmt,args);
        } else {
            try {
                int th = aquireWriteTh(node);

                // how selects the Maapi call: 0 create, 1 safeCreate, 2 sharedCreate; any other
                // value makes no Maapi call, though the write handle is still acquired and
                // released.
                if (how == 0) {
                    getMaapi().create(th, fmt, args);
                }
                else if (how == 1) {
                    getMaapi().safeCreate(th,fmt,args);
                }
                else if (how == 2) {
                    getMaapi().sharedCreate(th,fmt,args);
                }
            }
            catch (Throwable e) {
                throw new NavuException(e.getMessage(), e);
            } finally {
                releaseWriteTh(node);
            }
        }
    }


    @Override
    protected synchronized void
        insert(NavuList navuList, boolean createBackpointer,
               String fmt, Object[] args)
        throws NavuException {
        if (actAsSuper) {
            super.insert(navuList,createBackpointer,fmt,args);
        } else {
            try {
                int th = aquireWriteTh(navuList);
                getMaapi().insert(th, createBackpointer, fmt, args);
            }
            catch (Throwable e) {
                throw new NavuException(e.getMessage(), e);
            } finally {
                releaseWriteTh(navuList);
            }
        }
    }

    @Override
    protected synchronized void
        moveOrdered(NavuNode navuList, MoveWhereFlag whereTo,
                    ConfKey to, String fmt, Object[] args)
        throws NavuException {
        if (actAsSuper) {
            super.moveOrdered(navuList,whereTo,to,fmt,args);
        } else {
            try {
                int th = aquireWriteTh(navuList);
                getMaapi().moveOrdered(th, whereTo, to, fmt, args);
            }
            catch (Throwable e) {
                throw new NavuException(e.getMessage(), e);
            } finally {
                releaseWriteTh(navuList);
            }
        }
    }

    @Override
    protected synchronized int
        numOfInstances(NavuNode navuList)
        throws NavuException {
        if (actAsSuper) {
            return super.numOfInstances(navuList);
        } else {
            try {
                int th = aquireReadTh();

                // Counts entries through the list's own fmt and arguments on the read handle.
                return getMaapi().getNumberOfInstances(th, navuList.fmt, navuList.arguments);
            }
            catch (Throwable e) {
                throw new NavuException(e.getMessage(), e);
            } finally {
                releaseReadTh();
            }
        }
    }

    @Override
    protected synchronized void
        setValues(NavuNode node, ConfXMLParam[] confXMLParams,
                  boolean shared) throws NavuException {
        if (actAsSuper) {
            super.setValues(node, confXMLParams, shared);
        } else {
            try {
                int th = aquireWriteTh(node);
                // Values are set relative to the node's ConfPath; shared selects sharedSetValues
                // with the same arguments.
                if (!shared) {
                    getMaapi().setValues(
                            th, confXMLParams, node.getConfPath());
                } else {
                    getMaapi().sharedSetValues(
                            th, confXMLParams, node.getConfPath());
                }
            }
            catch (Throwable e) {
                throw new NavuException(e.getMessage(), e);
            } finally {
                releaseWriteTh(node);
            }
        }
    }

    @Override
    protected synchronized ConfXMLParam[]
        getValues(NavuNode node, ConfXMLParam[] confXMLPs)
        throws NavuException {
        if (actAsSuper) {
            return super.getValues(node, confXMLPs);
        } else {
            try {
                int th = aquireReadTh();
                // The params array is passed with the node's ConfPath, so the values are read
                // relative to that node.
                return getMaapi().getValues(th,confXMLPs, node.getConfPath());
            } catch (Throwable e) {
                throw new NavuException(e.getMessage(), e);
            } finally {
                releaseReadTh();
            }
        }
    }

    protected synchronized void
        diffIterate(MaapiDiffIterate iter, NavuContext delContext)
        throws NavuException {
        if (actAsSuper) {
            super.diffIterate(iter, delContext);
        } else {
            try {
                int th = aquireReadTh();
                // delContext is passed through to Maapi, and the flag makes leaf-list entries be
                // reported as leaves; the final argument is null.
                getMaapi().diffIterate(
                        th, delContext,
                        EnumSet.of(DiffIterateFlags.ITER_WANT_LEAF_LIST_AS_LEAF),
                        iter,
                        null);
            }
            catch (Throwable e) {
                throw new NavuException(e.getMessage(), e);
            } finally {
                releaseReadTh();
            }
        }
    }

    @Override
    protected synchronized void
        xpathEval(NavuXPathSelectResultSet rs,
                  MaapiXPathEvalTrace trace,
                  String query, Object initstate,
                  String keyPath)
        throws NavuException {
        if (actAsSuper) {
            super.xpathEval(rs, trace, query, initstate, keyPath);
        } else {
            try {
                int th = aquireReadTh();
                getMaapi().xpathEval(th,rs,trace,query,initstate,keyPath);
            } catch (Throwable e) {
                throw new NavuException(e.getMessage(), e);
            } finally {
                releaseReadTh();
            }
        }
    }


    @Override
    protected synchronized NavuListEntryIterator
        getNavuListIterator(NavuList navuList)
        throws NavuException {
        if (actAsSuper) {
            return super.getNavuListIterator(navuList);
        } else {
            try {
                return new NavuListEntryIterator(navuList) {
                    // Field initializers run in textual order, so this logger must stay above
                    // cursor: newCursor, called while cursor is initialized, logs through it when
                    // the prefetch fails.
                    private final Logger log =
                            LogManager.getLogger(this.getClass());
                    // Initialized while the anonymous iterator is being constructed, so a failure
                    // to open the cursor escapes the constructor and reaches the outer catch.
                    private MaapiCursor cursor = newCursor();

                    // Opens a cursor on shareReadTh, which has no release, and prefetches the
                    // first key into next; a failing prefetch is logged and leaves next null,
                    // which reads as an empty list.
                    protected MaapiCursor newCursor() throws Exception {
                        MaapiCursor mc =
                                NavuContext.this.getMaapi().newCursor(
                                        NavuContext.this.shareReadTh(),
                                        this.navuList.fmt, this.navuList.arguments);
                        // Prefetch the first key.
                        try {
                            next = NavuContext.this.getMaapi().getNext(mc);
                        } catch (Throwable e){
                            log.error("",e);
                            next = null;
                        }
                        return mc;
                    }
                    // Errors end the iteration: they are logged and null is returned, the same
                    // value as when no keys are left.
                    @Override
                    protected ConfKey getNext() {
                        ConfKey nextKey = null;
                        try {
                            nextKey = NavuContext.this.getMaapi().getNext(cursor);
                        } catch (Throwable e) {
                            log.error("",e);
                            nextKey = null;
                        }
                        return nextKey;
                    }
                };
            } catch (Throwable e) {
                // Only a failure while opening the cursor reaches here; later errors are handled
                // inside getNext.
                throw new NavuException(e);
            }

        }
    }


    @Override
    protected synchronized NavuLeafListIterator
        getLeafListIterator(NavuLeafList navuLeafList)
        throws NavuException {
        if (actAsSuper) {
            return super.getLeafListIterator(navuLeafList);
        } else {
            try {
                final Maapi m = getMaapi();
                // The cursor is opened before the iterator exists, so an open failure throws from
                // this method; a NavuException from shareReadTh is rethrown as it is, anything
                // else is wrapped.
                final MaapiCursor mc =
                        m.newCursor(shareReadTh(), navuLeafList.fmt, navuLeafList.arguments);

                return new NavuLeafListIterator(navuLeafList) {
                    @Override
                    protected ConfValue getNext() throws Exception {
                        // Each leaf-list entry arrives as a one-element key whose first element is
                        // the value; a null key ends iteration by returning null.
                        ConfKey nextKey = m.getNext(mc);
                        ConfValue next = null;
                        if (nextKey != null) {
                            next = (ConfValue)nextKey.elementAt(0);
                        }
                        return next;
                    }
                };
            } catch (NavuException ne) {
                throw ne;
            } catch (Throwable e) {
                throw new NavuException(e);
            }
        }
    }

    @Override
    protected synchronized void
        initMaapiCursor(NavuCursor cursor,
                        NavuNode node,
                        String fmt,
                        Object... arguments)
        throws NavuException {
        if (actAsSuper) {
            super.initMaapiCursor(cursor, node, fmt, arguments);
        } else {
            try {
                int th = aquireReadTh();
                // The path is resolved from fmt and arguments on the read handle, and the Maapi
                // cursor is opened on that path.
                ConfPath path = new ConfPath(getMaapi(), th, fmt, arguments);
                MaapiCursor mcursor = getMaapi().newCursor(th, path);
                cursor.keys = new ArrayList<ConfKey>();
                // Collects all keys eagerly, stopping at null or at the first key already
                // collected; for keys k1, k2, k1 the result is [k1, k2], and each contains call
                // scans the keys gathered so far.
                for (ConfKey lKey = getMaapi().getNext(mcursor);
                     null != lKey && !cursor.keys.contains(lKey);
                     lKey = getMaapi().getNext(mcursor)) {
                    cursor.keys.add(lKey);
                }
            } catch (Throwable e) {
               throw new NavuException(e.getMessage(),e);
            } finally {
                releaseReadTh();
            }
        }
    }
    
    /**
     * Returns a MountIdInterface for the current context.
     */
    public MountIdInterface 
    	getMountIdInterface() {
        // With actAsSuper set, CDB and CDB-session contexts return the subscriber if one is
        // present, otherwise the read session's Cdb; Maapi-based ones wrap the current Maapi
        // handle.
        if (actAsSuper) {
            if (isCdb() || isCdbSession()) {
                if (hasCdbSubscriber()) {
                    return getCdbSubscriber();
                } else {
                    return super.getReadOperSession().getCdb();
                }
            } else {
                return new MountIdCb(getMaapi(), getMaapiHandle());
            }
        } else {
        	// If aquireReadTh throws, the error is logged and MountIdCb is built with -1 instead
        	// of throwing.
        	int th = -1;
        	try{
        		th = aquireReadTh();
        	}
        	catch (NavuException e){
        		log.error("could not aquire transaction for MountIdInterface");
        	}
        	return new MountIdCb(getMaapi(), th);
        	
        }
    }
    
    /**
     * Creates a client id from the class and method that called the
     * public start method.
     */
    private String mkClientId(){
    	// In the usual frame layout, index 0 is getStackTrace, 1 is mkClientId, 2 is the start
    	// method and 3 is its caller, so the id reads like com.example.Service.setup.
    	StackTraceElement[] sTrace = Thread.currentThread().getStackTrace();
    	StackTraceElement caller = sTrace[3];
    	String className = caller.getClassName();
    	String methodName = caller.getMethodName();
    	return className + "." + methodName;
    }
}
