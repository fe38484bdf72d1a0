/*
 * Runs one worker thread per transaction and serves the requests that arrive on its worker socket
 * until the transaction is closed. run makes sure a socket is held, calls the optional init
 * callback, acknowledges the creating request and then loops on read. read decodes each request,
 * checks its transaction index, stores the query reference and daemon id in shared fields, and
 * passes transaction-phase ops to the trans callback or data, service and nano-service ops to
 * protoCallback. Every reply path echoes those stored fields so the peer can match answer to
 * request. Get-next iterators live in a numbered map across requests, and writes the data callback
 * asks to defer are collected as DpAccumulate entries.
 */
package com.ralnetra.dp;

import com.ralnetra.conf.Conf;
import com.ralnetra.conf.ConfAttributeType;
import com.ralnetra.conf.ConfAttributeValue;
import com.ralnetra.conf.ConfBuf;
import com.ralnetra.conf.ConfDefault;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfFindNextType;
import com.ralnetra.conf.ConfInt32;
import com.ralnetra.conf.ConfInt64;
import com.ralnetra.conf.ConfInternal;
import com.ralnetra.conf.ConfKey;
import com.ralnetra.conf.ConfNamespace;
import com.ralnetra.conf.ConfNoExists;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfResponse;
import com.ralnetra.conf.ConfTag;
import com.ralnetra.conf.ConfUInt32;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.conf.ErrorCode;
import com.ralnetra.conf.SocketFactory;
import com.ralnetra.dp.proto.DataCBType;
import com.ralnetra.dp.services.NanoServiceContextImpl;
import com.ralnetra.dp.services.ServiceContextImpl;
import com.ralnetra.dp.services.ServiceModificationContextImpl;
import com.ralnetra.dp.services.ServiceOperationType;
import com.ralnetra.navu.NavuNode;
import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEBinary;
import com.ralnetra.proto.ConfEInt;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;
import com.ralnetra.util.UTF8;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An object instance of this class is created for every transaction
 * that needs data from an external DB.
 */
public class DpTrans extends Thread {
    /**
     * Shared by all transactions; every costly log message below is guarded by an isDebugEnabled
     * or isInfoEnabled check, so the strings are only built when that level is on.
     */
    private static Logger log = LogManager.getLogger(DpTrans.class);

    /**
     * The Dp object to which this Trans object is associated
     */
    protected Dp dp;
    /**
     * The thandle is ConfD's name of the transaction that this Trans
     * object is associated with. All communication between ConfD and
     * this program includes the thandle as a token identifying the
     * transaction.
     */
    protected int thandle = -1;
    /**
     * The socket to which we write our questions to ConfD
     */
    protected Socket socket;
    /**
     * The mode is one of the values DP_TRANS_MODE_EXCLUSIVE or
     * DP_TRANS_MODE_SHARED. In exclusive mode, no other transaction
     * will be allowed to run while this transaction is running. In
     * shared mode, other transactions using shared mode can run
     * concurrently.
     */
    private int mode;
    /**
     * This is the DB number.
     */
    private int dbName;
    /**
     * The object representing the logged in user
     */
    protected DpUserInfo uinfo;
    /**
     * The opaque value received together with the callpoint
     */
    protected String opaque;
    /**
     * The get next secondary index supplied in ConfD
     * request.
     */
    private long secondaryIndex;
    /**
     * Should we hide inactive elements or not
     */
    private boolean hideInactive = false;
    /**
     * The device number
     */
    private int devno = -1;
    /**
     * Request a specific device type
     */
    private int device_type = -1;

    /**
     * One-shot marker set through honorFilter by a data callback while it produces list entries.
     * The get-next and find-next key reply reads it once, wraps that reply as filtered and clears
     * it. It is also reset before every new iterator is created, so a value left over from an
     * earlier list cannot mark the first key of the next one.
     */
    private boolean honorFilterFlag = false;
    /**
     * The ConfD transaction index
     * It is used as index in transaction array
     * in the dp class.
     */
    protected int index = -1;
    /**
     * The reference id of the data callback last received
     */
    protected int lastQref;
    /**
     * The daemon id that data was last read on.
     * When we reply to a trans callback we need
     * to supply this number to ConfD
     */
    protected int lastDid;
    /**
     * The operation code of the last transaction
     * callback internal for which we received data.
     * (internal)
     */
    protected int lastOp;
    /**
     * The operation code of the last data callback
     * received (internal)
     */
    protected int lastProtoOp;

    /**
     * This boolean is set to true to instruct
     * the transaction thread to stop running
     */
    protected boolean stop = false;

    /**
     * Keeps track of the set, create and delete operations that the
     * data callback asked to have accumulated.
     */
    private ArrayList<DpAccumulate> accumulated;

    /**
     * Maps the iterator index sent to the peer inside each list reply to the live iterator behind
     * it. A later get-next request that carries the tuple {iter_idx, prev} looks up the same
     * iterator here and continues where the last reply stopped. An entry is removed when a request
     * finds no further element.
     */
    private HashMap<Integer, Iterator<? extends Object>> iterators
        = new HashMap<Integer, Iterator<? extends Object>>();
    /**
     * Counter for iterator indexes; it is pre-incremented before use, so the first iterator of a
     * transaction gets index 1 and indexes are not reused within one DpTrans.
     */
    private int num_iterator = 0;

    /**
     * Arbitrary object for callback code to keep per transaction; nothing in this class reads or
     * interprets it beyond the getter and setter.
     */
    private Object transactionUserOpaque;

    /**
     * Constructor for dummy Trans
     */
    DpTrans() {
    }

    /**
     * Constructor for a normal DP transaction
     *
     * @param dp      : normal value: 'this'
     * @param thandle : transaction handle from ConfD
     * @param qref    : reference id of the request
     * @param mode    : transaction mode
     * @param dbname  : confd datastore
     * @param op      : operation for request
     * @param uinfo   : userinfo from ConfD
     */
    DpTrans(Dp dp, int thandle, int qref, int mode, int dbname, int op, DpUserInfo uinfo) {
        this.dp = dp;
        this.thandle = thandle;
        // lastQref and lastOp come from the request that created the transaction, so the
        // acknowledgement sent from run answers that request; transReplyOK picks its reply shape
        // from this op.
        this.lastQref = qref;
        this.mode = mode;
        this.dbName = dbname;
        this.lastOp = op;
        this.uinfo = uinfo;
        // The daemon id is seeded from the Dp so the first acknowledgement has one before any
        // request has been read from the worker socket; read overwrites it with the id from each
        // incoming request.
        this.lastDid = dp.getDaemonId();
    }

    /**
     * Constructor for a normal DP transaction
     *
     * @param dp           : normal value: 'this'
     * @param thandle      : transaction handle from ConfD
     * @param qref         : reference id of the request
     * @param mode         : transaction mode
     * @param dbname       : confd datastore
     * @param op           : operation for request
     * @param uinfo        : userinfo from ConfD
     * @param hideInactive : boolean to flag if inactive nodes are returned.
     */
    DpTrans(Dp dp, int thandle, int qref, int mode, int dbname, int op, DpUserInfo uinfo, boolean hideInactive) {
        // Delegates first so every base field is set, then replaces the default false of
        // hideInactive; read refreshes that flag again from each transaction-phase request.
        this(dp, thandle, qref, mode, dbname, op, uinfo);
        this.hideInactive = hideInactive;
    }

    /**
     * Returns the Dp instance used by the transaction
     *
     * @return The DP instance associated with this transaction
     */
    public Dp getDp() {
        return dp;
    }

    /**
     * Returns the ConfD transaction handle.
     *
     * @return Confd transaction handle
     */
    public int getTransaction() {
        return thandle;
    }

    /**
     * Returns the ConfD transaction socket.
     *
     * @return the socket used by the worker process
     */
    public Socket getSocket() {
        return socket;
    }

    /**
     * Returns the mode for this transaction.
     *
     * @return the mode of the transaction mode can be
     * {@link Conf#DP_TRANS_MODE_EXCLUSIVE Conf.DP_TRANS_MODE_EXCLUSIVE} or
     * {@link Conf#DP_TRANS_MODE_SHARED Conf.DP_TRANS_MODE_SHARED}
     */
    public int getMode() {
        return mode;
    }

    /**
     * Returns the database for this transaction.
     *
     * @return the ConfD datastore for this transaction
     */
    public int getDBName() {
        return dbName;
    }

    /**
     * This call returns the user info for this transaction.
     *
     * @return the user info associated with the transaction.
     */
    public DpUserInfo getUserInfo() {
        return uinfo;
    }

    /**
     * Returns the user transaction opaque value. The value can be changed
     * using the setTransactionUserOpaque() method
     */
    public Object getTransactionUserOpaque() {
        return transactionUserOpaque;
    }

    /**
     * Set the user transaction opaque value.
     */
    public void setTransactionUserOpaque(Object opaque) {
        this.transactionUserOpaque = opaque;
    }

    /**
     * Returns the current opaque.
     * This value is initialized to null for every new transaction.
     *
     * @return String the current opaque
     */
    public String getOpaque() {
        return opaque;
    }

    /**
     * Returns the secondary index supplied by ConfD in the
     * latest get next request.
     *
     * @return secondary index for get next request.
     */
    public long getSecondaryIndex() {
        return secondaryIndex;
    }

    /**
     * Returns if inactive items should be returned or not
     *
     * @return true if inactive items should be hidden
     */
    public boolean isHideInactive() {
        return hideInactive;
    }

    /**
     * Get the device number.
     *
     * @return int device number
     */
    public int getDevNo() {
        return devno;
    }

    /**
     * Gets the master/slave type of the caller
     *
     * @return int master/slave device type
     */
    public int getDeviceType() {
        return device_type;
    }

    /**
     * Sets the TCP worker socket to use for this
     * particular transaction.
     *
     * @param sock {@link java.net.Socket java.net.Socket}
     */
    public void setSocket(Socket sock) {
        // Any socket already held is handed back to the Dp before the new one is registered, so
        // the Dp does not keep two worker sockets for this transaction. The passed socket goes
        // through SocketFactory.getSocket, which may return a different one, and the value
        // returned by allocWorkerSocket is what gets stored.
        try {
            if (socket != null) {
                dp.freeWorkerSocket(this);
            }
            sock = SocketFactory.getSocket(this, sock);
            socket = dp.allocWorkerSocket(this, sock);
        } catch (Throwable e) {
            // Any Throwable here is only logged and the caller gets no signal; if the field is
            // still null afterwards, run allocates a socket itself when the thread starts.
            log.error("setSocket failed ", e);
        }
    }

    /**
     * Gets the TCP worker socket assigned to this transaction.
     * <p>
     * <em><b>Note:</b> Do not call this method</em>
     *
     * @return the TCP worker socket
     */
    public Socket getWorkerSocket() {
        return socket;
    }

    /**
     * Sets a flag which indicates that the next key returned
     * from the iterator should be reported to ConfD as filtered.
     *
     * @param h set flag if the key is filtered.
     */
    public void honorFilter(boolean h) {
        // The flag is consumed by the next key reply for a get-next or find-next request; it does
        // not affect object replies.
        honorFilterFlag = h;
    }

    /**
     * Allocates the worker socket if needed, calls the trans init
     * callback and then serves requests until the transaction is closed.
     */
    @Override
    public void run() {
        try {
            DpTransCallback trans_cb = dp.getTransCallback();
            // A null socket means setSocket was not called before start, so the socket is
            // allocated on this thread before anything is written.
            if (socket == null) {
                if (log.isDebugEnabled()) {
                    log.debug("DP Trans (thandle=" + thandle + ") alloc Worker Sock -->");
                }
                socket = dp.allocWorkerSocket(this);
                if (log.isDebugEnabled()) {
                    log.debug("DP Trans (thandle=" + thandle + ") alloc Worker Sock --> OK");
                }
            }
            if (trans_cb != null) {
                // init is only called when the callback's mask has M_INIT set; a callback without
                // that bit still gets the creating request acknowledged by transReplyOK below.
                if ((trans_cb.mask() & DpTransCallback.M_INIT) > 0) {
                    try {
                        if (log.isInfoEnabled()) {
                            log.info("CALL trans init(thandle=" + thandle + ") -->");
                        }
                        trans_cb.init(this);
                        if (log.isInfoEnabled()) {
                            log.info("CALL trans init(thandle=" + thandle + ") --> OK");
                        }
                    } catch (Throwable e) {
                        // An error reply is attempted before leaving so the peer gets an answer to
                        // the creating request; if even that send fails the second error is only
                        // logged. The wrapping exception then skips transReplyOK and the request
                        // loop, and the finally block frees the socket.
                        try {
                            replyError(e);
                        } catch (Throwable e2) {
                            log.error("Failed to reply error", e2);
                        }
                        throw new Exception("Exception in init() callback", e);
                    }
                }
            }
            // Acknowledges the creating request using the lastOp, lastQref and lastDid set by the
            // constructor; it must run before the loop because the loop only reads new requests.
            transReplyOK();
            // The loop ends when a close request sets stop, or when read throws; an unexpected
            // error inside read also sets stop before rethrowing.
            while (!stop) {
                read();
            }
        } catch (Throwable e) {
            log.error("", e);
            // Without an exception reporter the error is always rethrown; with one, its return
            // value decides. Checked throwables are wrapped because run cannot declare them.
            boolean throwEx = true;
            if (getDp().getExceptionReporter() != null) {
                throwEx = getDp().getExceptionReporter().reportException(e);
            }
            if (throwEx) {
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
                throw new RuntimeException("Error in DpTrans worker", e);
            }
        } finally {
            if (log.isInfoEnabled()) {
                log.info("CALL REMOVE_TRANS (thandle=" + thandle + ") -->");
            }
            // Runs on every exit path, normal close or failure, so the worker socket is always
            // returned to the Dp when the thread ends.
            dp.freeWorkerSocket(this);
            if (log.isInfoEnabled()) {
                log.info("CALL REMOVE_TRANS (thandle=" + thandle + ") --> OK");
            }
        }
    }

    /**
     * Internal method
     *
     * @param index
     * @param tid
     * @throws DpException
     */
    private void chktid(int index, int tid) throws DpException {
        // The tid in a request must equal this transaction's index in the Dp's transaction array.
        // A mismatch is thrown as a protocol-usage error inside read's try, so read sends an error
        // reply, sets stop and ends the worker.
        if (tid != index) {
            throw new DpException("Transaction index=" +
                index + " got op: " + lastOp + " for another tid: " + tid,
                ErrorCode.ERR_PROTOUSAGE, new IllegalArgumentException());
        }
    }

    /**
     * Reads one request from the worker socket and dispatches it
     * to the matching callback.
     */
    private void read() throws Throwable {
        // Blocks until one full term has been read. An error response is turned into an exception
        // before the try below, so no error reply is sent for it and it ends the request loop
        // through run's catch.
        ConfResponse res = ConfInternal.termRead(socket);
        if (res.error) {
            throw DpException.mk(res);
        }
        try {
            // Request layout used throughout: element 0 is the op, 1 the query reference, 2 the
            // daemon id, 3 the transaction index, and for transaction-phase ops element 6 is the
            // hide-inactive flag.
            ConfETuple et = (ConfETuple) res.term;
            ConfEObject to = et.elementAt(0);
            // lastOp is stored before dispatch so an error reply sent from the catch blocks at the
            // end of read echoes the op of this request.
            lastOp = ((ConfELong) to).intValue();

            switch (lastOp) {
                case DpProto.CONFD_PROTO_TRANS_LOCK:
                    if (log.isDebugEnabled()) {
                        log.debug("DP TRANS CONFD_PROTO_TRANS_LOCK -->");
                    }
                    // qref and daemon id are saved before the callback runs because every reply,
                    // success or error, is built from these fields.
                    lastQref = ((ConfELong) et.elementAt(1)).intValue();
                    lastDid = ((ConfELong) et.elementAt(2)).intValue();

                    int tid = ((ConfELong) et.elementAt(3)).intValue();

                    // Any nonzero value means hide inactive; the flag is refreshed on every
                    // transaction-phase request, so isHideInactive reflects the latest one.
                    hideInactive = ((ConfELong) et.elementAt(6)).intValue() != 0;

                    chktid(index, tid);
                    if (log.isInfoEnabled()) {
                        log.info("CALL trans transLock(thandle=" + thandle + ") -->");
                    }
                    dp.getTransCallback().transLock(this);
                    // The OK reply is only sent after the callback returns normally; if it throws,
                    // this line is skipped and the catch at the end of read sends an error reply
                    // instead.
                    transReplyOK();
                    if (log.isInfoEnabled()) {
                        log.info("CALL trans transLock(thandle=" + thandle + ") --> OK");
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("DP TRANS CONFD_PROTO_TRANS_LOCK --> OK");
                    }
                    break;

                case DpProto.CONFD_PROTO_TRANS_UNLOCK:
                    if (log.isDebugEnabled()) {
                        log.debug("DP TRANS CONFD_PROTO_TRANS_UNLOCK --> ");
                    }
                    lastQref = ((ConfELong) et.elementAt(1)).intValue();
                    lastDid = ((ConfELong) et.elementAt(2)).intValue();
                    tid = ((ConfELong) et.elementAt(3)).intValue();

                    hideInactive = ((ConfELong) et.elementAt(6)).intValue() != 0;

                    chktid(index, tid);

                    if (log.isInfoEnabled()) {
                        log.info("CALL trans transUnLock(thandle=" + thandle + ") -->");
                    }
                    // Same order as the lock case: check the index, call the callback, then
                    // acknowledge; an exception from the callback turns into an error reply for
                    // this op.
                    dp.getTransCallback().transUnlock(this);
                    transReplyOK();
                    if (log.isInfoEnabled()) {
                        log.info("CALL trans transUnLock(thandle=" + thandle + ") --> OK");
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("DP TRANS CONFD_PROTO_TRANS_UNLOCK --> OK");
                    }
                    break;

                case DpProto.CONFD_PROTO_WRITE_START:
                    if (log.isDebugEnabled()) {
                        log.debug("DP TRANS CONFD_PROTO_WRITE_START -->");
                    }
                    lastQref = ((ConfELong) et.elementAt(1)).intValue();
                    lastDid = ((ConfELong) et.elementAt(2)).intValue();
                    tid = ((ConfELong) et.elementAt(3)).intValue();

                    hideInactive = ((ConfELong) et.elementAt(6)).intValue() != 0;

                    chktid(index, tid);
                    if (log.isInfoEnabled()) {
                        log.info("CALL trans writeStart(thandle=" + thandle + ") -->");
                    }
                    // writeStart runs before the acknowledgement, so the peer learns of the
                    // outcome only after the callback has finished.
                    dp.getTransCallback().writeStart(this);
                    transReplyOK();
                    if (log.isInfoEnabled()) {
                        log.info("CALL trans writeStart(thandle=" + thandle + ") --> OK");
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("DP TRANS CONFD_PROTO_WRITE_START --> OK");
                    }
                    break;

                case DpProto.CONFD_PROTO_PREPARE:
                    if (log.isDebugEnabled()) {
                        log.debug("DP Trans CONFD_PROTO_PREPARE -->");
                    }
                    lastQref = ((ConfELong) et.elementAt(1)).intValue();
                    lastDid = ((ConfELong) et.elementAt(2)).intValue();
                    tid = ((ConfELong) et.elementAt(3)).intValue();

                    hideInactive = ((ConfELong) et.elementAt(6)).intValue() != 0;

                    chktid(index, tid);
                    if (log.isInfoEnabled()) {
                        log.info("CALL trans prepare(thandle=" + thandle + ") -->");
                    }
                    // A DpCallbackException thrown from prepare is answered with an error reply
                    // and the loop keeps serving this transaction; any other Throwable also ends
                    // the worker.
                    dp.getTransCallback().prepare(this);
                    transReplyOK();
                    if (log.isInfoEnabled()) {
                        log.info("CALL trans prepare(thandle=" + thandle + ") --> OK");
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("DP Trans CONFD_PROTO_PREPARE --> OK");
                    }
                    break;

                case DpProto.CONFD_PROTO_ABORT:
                    if (log.isDebugEnabled()) {
                        log.debug("DP Trans CONFD_PROTO_ABORT -->");
                    }
                    lastQref = ((ConfELong) et.elementAt(1)).intValue();
                    lastDid = ((ConfELong) et.elementAt(2)).intValue();
                    tid = ((ConfELong) et.elementAt(3)).intValue();

                    hideInactive = ((ConfELong) et.elementAt(6)).intValue() != 0;

                    chktid(index, tid);
                    if (log.isInfoEnabled()) {
                        log.info("CALL trans abort(thandle=" + thandle + " ) -->");
                    }
                    // abort follows the same order as the other phases, and a callback exception
                    // becomes an error reply for the abort op.
                    dp.getTransCallback().abort(this);
                    transReplyOK();
                    if (log.isInfoEnabled()) {
                        log.info("CALL trans abort(thandle=" + thandle + " ) --> OK");
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("DP Trans CONFD_PROTO_ABORT --> OK");
                    }
                    break;

                case DpProto.CONFD_PROTO_COMMIT:
                    if (log.isDebugEnabled()) {
                        log.debug("DP TRANS CONFD_PROTO_COMMIT -->");
                    }
                    lastQref = ((ConfELong) et.elementAt(1)).intValue();
                    lastDid = ((ConfELong) et.elementAt(2)).intValue();
                    tid = ((ConfELong) et.elementAt(3)).intValue();

                    hideInactive = ((ConfELong) et.elementAt(6)).intValue() != 0;

                    chktid(index, tid);
                    if (log.isInfoEnabled()) {
                        log.info("CALL trans commit(thandle=" + thandle + ") -->");
                    }
                    // commit follows the same check, call and acknowledge order as the other
                    // phases.
                    dp.getTransCallback().commit(this);
                    transReplyOK();
                    if (log.isInfoEnabled()) {
                        log.info("CALL trans commit(thandle=" + thandle + ") --> OK");
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("DP TRANS CONFD_PROTO_COMMIT --> OK");
                    }
                    break;

                case DpProto.CONFD_PROTO_CLOSE_TRANS:
                    if (log.isDebugEnabled()) {
                        log.debug("DP TRANS CONFD_PROTO_CLOSE_TRANS -->");
                    }
                    lastQref = ((ConfELong) et.elementAt(1)).intValue();
                    lastDid = ((ConfELong) et.elementAt(2)).intValue();
                    tid = ((ConfELong) et.elementAt(3)).intValue();

                    hideInactive = ((ConfELong) et.elementAt(6)).intValue() != 0;

                    chktid(index, tid);
                    if (log.isInfoEnabled()) {
                        log.info("CALL trans finish(thandle=" + thandle + ") -->");
                    }
                    // The finally block sets stop even when finish throws, so the loop ends after
                    // this request either way. A DpCallbackException is rethrown to read's first
                    // catch, which sends an error reply; finish is skipped when there is no trans
                    // callback.
                    try {
                        if (dp.getTransCallback() != null) {
                            dp.getTransCallback().finish(this);
                        }
                    } catch (DpCallbackException ex) {
                        throw ex;
                    } finally {
                        this.stop = true;
                    }
                    // Reached only when finish returned normally; on failure the error reply from
                    // read's catch takes its place.
                    transReplyOK();
                    if (log.isInfoEnabled()) {
                        log.info("CALL trans finish(thandle=" + thandle + ") --> OK");
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("DP TRANS CONFD_PROTO_CLOSE_TRANS --> OK");
                    }
                    break;

                case DpProto.CONFD_PROTO_CALLBACK:
                    // data callback request
                    protoCallback(et);
                    break;

                default:
                    log.error("Unknown callback op: " + lastOp +
                        " on worker sock: ," + ErrorCode.ERR_PROTOUSAGE);
                    // Thrown inside the try, so the Throwable catch below sends an error reply,
                    // sets stop and rethrows, ending the worker.
                    throw new DpException("Unknown callback op: " + lastOp + " on worker sock: ",
                        ErrorCode.ERR_PROTOUSAGE, new IllegalStateException());
            }
        } catch (DpCallbackException e) {
            // Callback exceptions are treated as recoverable: the peer gets an error reply and the
            // loop goes on to the next request.
            log.error("Exception in callback", e);
            replyError("Exception in callback", e);
        } catch (Throwable e) {
            // Any other Throwable ends the transaction: error reply, stop, rethrow to run. If
            // sending the reply itself throws, that exception leaves read instead of e.
            log.error("Error in callback", e);
            replyError("Error in callback", e);
            stop = true;
            throw e;
        }
    }

    @SuppressWarnings("unchecked")
    private void protoCallback(ConfETuple et) throws Throwable {
        // The transaction index is checked first, before any other field of the request is
        // decoded.
        int tid = ((ConfELong) et.elementAt(3)).intValue();
        if (tid != this.index) {
            log.error("Wrong transaction! index=" + this.index +
                ", op received for tid=" + tid + "," + ErrorCode.ERR_PROTOUSAGE);
            throw new DpException("Wrong transaction! index=" + this.index +
                ", op received for tid=" + tid, ErrorCode.ERR_PROTOUSAGE, new IllegalStateException());
        }
        lastQref = ((ConfELong) et.elementAt(1)).intValue();
        lastDid = ((ConfELong) et.elementAt(2)).intValue();

        ConfBuf point = null;
        // Element 4 is either a bare callpoint atom or a tuple {callpoint, opaque}; only the tuple
        // form updates opaque, so with a bare atom the field keeps its earlier value.
        ConfEObject ePoint = et.elementAt(4);

        if (ePoint instanceof ConfETuple) {
            point = new ConfBuf(((ConfEAtom) ((ConfETuple) ePoint).elementAt(0)).atomValue());
            this.opaque = ((ConfEAtom) ((ConfETuple) ePoint).elementAt(1)).atomValue();
        } else {
            point = new ConfBuf(((ConfEAtom) et.elementAt(4)).atomValue());
        }

        // This local index, read from element 5, shadows the field and is only used with the
        // callpoint for the callback lookups below.
        int index = ((ConfELong) et.elementAt(5)).intValue();
        // Element 6 is the data sub-op that selects the case below; it is kept in a field for the
        // rest of this request.
        this.lastProtoOp = ((ConfELong) et.elementAt(6)).intValue();

        // Value validation requests are rejected on a data transaction with a protocol-usage
        // error.
        if (lastProtoOp == DpProto.CONFD_VALIDATE_VALUE) {
            log.error("got CONFD_VALIDATE_VALUE in data transaction " + ErrorCode.ERR_PROTOUSAGE);
            throw new DpException("got CONFD_VALIDATE_VALUE in data transaction", ErrorCode.ERR_PROTOUSAGE, new IllegalStateException());
        }

        DpDataCallback dcb = null;
        DpServiceCallback scb = null;
        DpNanoServiceCallback ncb = null;

        // service ops, nano service ops, otherwise data ops
        if (lastProtoOp == DpProto.CONFD_SERVICE_CB_CREATE ||
            lastProtoOp == DpProto.CONFD_SERVICE_CB_PRE_LOCK_CREATE ||
            lastProtoOp == DpProto.CONFD_SERVICE_CB_PRE_MODIFICATION ||
            lastProtoOp == DpProto.CONFD_SERVICE_CB_POST_MODIFICATION) {
            // Only one of dcb, scb and ncb is looked up, chosen by the sub-op; each case below
            // uses only the callback that matches its own op group.
            scb = dp.getServiceCallback(point, index);
        } else if (lastProtoOp == DpProto.CONFD_NANO_SERVICE_CB_CREATE ||
            lastProtoOp == DpProto.CONFD_NANO_SERVICE_CB_DELETE) {
            ncb = dp.getNanoServiceCallback(point, index);
        } else {
            dcb = dp.getDataCallback(point, index);
        }

        try {
            Iterator<? extends Object> iter;

            switch (lastProtoOp) {

                // The four list ops share one block: find-next variants start from a type and key,
                // get-next variants walk an iterator, and the object variants reply with values
                // instead of keys.
                case DpProto.CONFD_DATA_CB_FIND_NEXT:
                case DpProto.CONFD_DATA_CB_FIND_NEXT_OBJECT:
                case DpProto.CONFD_DATA_CB_GET_NEXT:
                case DpProto.CONFD_DATA_CB_GET_NEXT_OBJECT: {
                    String logString = "";
                    if (lastProtoOp == DpProto.CONFD_DATA_CB_FIND_NEXT_OBJECT) {
                        logString = "CONFD_DATA_CB_FIND_NEXT_OBJECT";
                    } else if (lastProtoOp == DpProto.CONFD_DATA_CB_FIND_NEXT) {
                        logString = "CONFD_DATA_CB_FIND_NEXT";
                    } else if (lastProtoOp == DpProto.CONFD_DATA_CB_GET_NEXT_OBJECT) {
                        logString = "CONFD_DATA_CB_GET_NEXT_OBJECT";
                    } else if (lastProtoOp == DpProto.CONFD_DATA_CB_GET_NEXT) {
                        logString = "CONFD_DATA_CB_GET_NEXT";
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("DP Trans " + logString + " -->");
                    }
                    // Arguments list for list ops: element 0 the keypath, 1 the position marker, 2
                    // the secondary index, 3 the filter.
                    ConfEList argl = (ConfEList) et.elementAt(10);
                    ConfObject[] kp;
                    log.debug("et: " + et.toString());
                    log.debug("argl: " + argl.toString());

                    kp = ConfInternal.hk_keypath(argl.elementAt(0));

                    // Path to the iterator, used for logging
                    String iterPath = new ConfPath(kp).toString();
                    String iterPathRef = iterPath + "#" + lastProtoOp;


                    // Used by find-next
                    ConfFindNextType findType = null;
                    ConfKey findKey = null;


                    long prev = 0;
                    int iter_idx = -1;

                    DpListFilter filter = null;
                    // A filter is only decoded when the callback's mask asks for filters;
                    // otherwise it stays null and the filterless iterator methods are used.
                    if ((dcb.mask() & DpProto.MASK_DATA_WANT_FILTER) > 0) {
                        ConfEObject f = argl.elementAt(3);
                        if (f != null) {
                            filter = new DpListFilter((ConfETuple) f);
                        }
                    }

                    // Overwritten on every list request, so getSecondaryIndex always returns the
                    // value of the latest one.
                    secondaryIndex = ((ConfELong) argl.elementAt(2)).longValue();
                    boolean newIter = false;
                    ConfEObject prevEObj = argl.elementAt(1);
                    // A bare number must be -1 and starts a new get-next with prev -1. Example:
                    // the first reply is cursor {1,0} because prev++ turns -1 into 0; the peer
                    // sends {1,0} back, which resumes iterator 1 with prev 0 and the next reply is
                    // {1,1}.
                    if (prevEObj instanceof ConfELong) {
                        prev = new ConfInt64(argl.elementAt(1)).longValue();
                        // Any bare number other than -1 is treated as an internal error.
                        if (prev != -1) {
                            throw new ConfException("wrong format of get next arg: prev=" + prev,
                                ErrorCode.ERR_INTERNAL, new NumberFormatException());
                        }
                        newIter = true;
                    } else if (prevEObj instanceof ConfETuple) {
                        ConfETuple tup = (ConfETuple) argl.elementAt(1);

                        if (lastProtoOp == DpProto.CONFD_DATA_CB_FIND_NEXT ||
                            lastProtoOp == DpProto.CONFD_DATA_CB_FIND_NEXT_OBJECT) {
                            // A find-next always creates a new iterator and counts from prev 0, so
                            // its first key reply carries prev 1.
                            newIter = true;
                            prev = 0;
                            int ft = new ConfInt32(tup.elementAt(0)).intValue();

                            // The tuple holds the integer find type and the key to search from.
                            findType = ConfFindNextType.valueOf(ft);
                            findKey = new ConfKey(tup.elementAt(1));

                        } else {
                            prev = new ConfInt64(tup.elementAt(1)).longValue();
                            // Continuation: element 0 of the tuple is the iterator index and
                            // element 1 the prev count echoed from the last reply. If the marker
                            // is neither a number nor a tuple, newIter stays false, the lookup
                            // uses index -1, finds nothing and the reply is false.
                            iter_idx = new ConfInt32(tup.elementAt(0)).intValue();
                        }
                    }

                    if (newIter) {
                    	if (lastProtoOp == DpProto.CONFD_DATA_CB_FIND_NEXT ||
                    		lastProtoOp == DpProto.CONFD_DATA_CB_FIND_NEXT_OBJECT) {
                    		// find-next
                            if (log.isInfoEnabled()) {
                                log.info("CALL data iterator(thandle=" + thandle + "," + iterPath + "," + findType + "," + findKey + ") -->");
                            }
                            // Cleared before the callback creates the iterator so a stale flag
                            // cannot mark this list's first key.
                            honorFilterFlag = false;
                            if ((dcb.mask() & DpProto.MASK_DATA_WANT_FILTER) > 0) {
                                iter = dcb.iterator(this, kp, findType, findKey, filter);
                            } else {
                                iter = dcb.iterator(this, kp, findType, findKey);
                            }

                            // A null iterator is allowed and only logged; below it is treated like
                            // an empty list and the reply is false.
                            if (iter == null) {
                                if (log.isInfoEnabled()) {
                                    log.info("CALL data iterator(thandle=" + thandle + "," + iterPath + "," + findType + "," + findKey + ") --> NULL");
                                }
                            } else {
                                if (log.isInfoEnabled()) {
                                    log.info("CALL data iterator(thandle=" + thandle + "," + iterPath + "," + findType + "," + findKey + ") --> OK");
                                }
                            }
                    	} else {
                    		// get-next
                            if (log.isInfoEnabled()) {
                                log.info("CALL data iterator(thandle=" + thandle + "," + iterPath + ") -->");
                            }
                            // Same reset as for find-next; the filter overload is only used when
                            // the callback's mask asks for filters.
                            honorFilterFlag = false;
                            if ((dcb.mask() & DpProto.MASK_DATA_WANT_FILTER) > 0) {
                                iter = dcb.iterator(this, kp, filter);
                            } else {
                                iter = dcb.iterator(this, kp);
                            }

                            if (iter == null) {
                                if (log.isInfoEnabled()) {
                                    log.info("CALL data iterator(thandle=" + thandle + "," + iterPath + ") --> NULL");
                                }
                            } else {
                                if (log.isInfoEnabled()) {
                                    log.info("CALL data iterator(thandle=" + thandle + "," + iterPath + ") --> OK");
                                }
                            }
                    	}
                        // The iterator is registered under a fresh index even when it is null;
                        // such an entry is removed right below because no element can be produced.
                        iter_idx = ++num_iterator;
                        iterators.put(new Integer(iter_idx), iter);
                    } else {
                        // A continuation whose index is not in the map, for example one already
                        // removed at the end of the list, gets null here and is answered with
                        // false.
                        iter = iterators.get(new Integer(iter_idx));
                    }

                    Object obj = null;
                    /*
                     * CONFD_DATA_CB_FIND_NEXT and CONFD_DATA_CB_FIND_NEXT_OBJECT call the
                     * findNext method instead of the hasNext method used in other cases
                     */
                    if (lastProtoOp == DpProto.CONFD_DATA_CB_FIND_NEXT ||
                        lastProtoOp == DpProto.CONFD_DATA_CB_FIND_NEXT_OBJECT) {

                        if (log.isInfoEnabled()) {
                            log.info("CALL data findNext(thandle=" + thandle + "," + iterPath + "," + findType + "," + findKey + ") -->");
                        }
                        if (iter != null) {
                            // Find-next requires the iterator to implement DpDataFindNextIterator;
                            // otherwise the cast throws, which read answers with an error reply
                            // and ends the worker.
                            obj = ((DpDataFindNextIterator)iter).findNext(this, kp, findType, findKey);
                        }

                        if (log.isInfoEnabled()) {
                            log.info("CALL data findNext(thandle=" + thandle + "," + iterPath + "," + findType + "," + findKey + ") --> " + obj);
                        }
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("CALL data hasNext() (iterator=" + iter_idx + ") --> ");
                        }

                        // Get-next advances the iterator by exactly one element per request.
                        boolean hasNxt = iter != null && iter.hasNext();
                        if (log.isDebugEnabled()) {
                            log.debug("CALL data hasNext() (iterator=" + iter_idx + ") --> " + hasNxt);
                        }
                        if (hasNxt) {
                            obj = iter.next();
                        }
                    }

                    // No element means end of list: the map entry is dropped and the atom false is
                    // sent; this also covers a null iterator and a null findNext result.
                    if (obj == null) {
                        iterators.remove(new Integer(iter_idx));
                        protoReply(new ConfEAtom("false"));
                        if (log.isDebugEnabled()) {
                            log.debug("DP Trans " + logString + " --> OK");
                            log.debug("Num iterators = " + iterators.size());
                        }
                        break;
                    }

                    /*
                     * CONFD_DATA_CB_GET_NEXT and CONFD_DATA_CB_FIND_NEXT reply with the key,
                     * the object variants reply with the values of the entry
                     */
                    if (lastProtoOp == DpProto.CONFD_DATA_CB_GET_NEXT ||
                        lastProtoOp == DpProto.CONFD_DATA_CB_FIND_NEXT) {

                        if (log.isInfoEnabled()) {
                            log.info("CALL data getIteratorKey(thandle=" + thandle + "," + iterPath + "," + obj.getClass().getSimpleName() + ") -->");
                        }
                        if (log.isDebugEnabled()) {
                            log.debug(obj.getClass().getSimpleName() + " --> " + obj.toString());
                        }
                        ConfKey next = dcb.getIteratorKey(this, kp, obj);


                        // prev counts the elements returned so far; the tuple {iter_idx, prev} is
                        // the cursor the peer sends back on its next request.
                        prev++;
                        ConfETuple nextReply = new ConfETuple(new ConfEObject[] {
                            new ConfEInt(iter_idx),
                            new ConfELong(prev) });

                        // The flag applies to this one reply only: the cursor is wrapped as
                        // {filtered, cursor} and the flag cleared.
                        if (honorFilterFlag) {
                            honorFilterFlag = false;
                            nextReply = new ConfETuple(new ConfEObject[]{
                                new ConfEAtom("filtered"), nextReply});
                        }
                        // Key reply shape: {cursor, encoded key}.
                        protoReply(new ConfETuple(new ConfEObject[] {
                            nextReply, next.encode() }));

                        if (log.isInfoEnabled()) {
                            log.info("CALL data getIteratorKey(thandle=" + thandle + "," + iterPath + "," + obj.getClass().getSimpleName() + ") --> OK");
                        }

                    } else {


                        // With the object-list mask bit the callback may return several entries
                        // for one request; without it exactly one entry is returned.
                        if ((dcb.mask() & DataCBType.GET_NEXT_OBJECT_LIST.getValue()) > 0) {

                            int timeout = 0;
                            if (log.isInfoEnabled()) {
                                log.info("CALL data getIteratorObjectList(thandle=" + thandle + iterPath + "," + obj.getClass().getSimpleName() + ") -->");
                            }

                            // use getIteratorObjectList
                            List<ConfObject[]> valsList = dcb.getIteratorObjectList(this, kp, obj, (Iterator<Object>)iter);

                            // A timeout is only sent when the returned list is a NextObjectList;
                            // otherwise 0 is sent.
                            if (valsList instanceof NextObjectList) {
                                timeout = ((NextObjectList)valsList).getTimeout();
                            }

                            if (valsList == null) {
                                protoReply(new ConfEAtom("false"));
                            } else {
                                ConfETuple tup = null;
                                ArrayList<ConfEObject> eOList = new ArrayList<ConfEObject>();
                                // Each entry gets its own cursor with prev incremented. Example: a
                                // continuation with prev 4 and three returned entries yields
                                // cursors {i,5}, {i,6} and {i,7}.
                                for (ConfObject[] vals : valsList) {
                                    prev++;

                                    ConfEObject encodedValues = encodeObject(vals);

                                    ConfETuple objTup = new ConfETuple(new ConfEObject[] {
                                        new ConfETuple(new ConfEObject[] { new ConfEInt(iter_idx),
                                            new ConfELong(prev) }),
                                        encodedValues });
                                    eOList.add(objTup);
                                }
                                // When the iterator has nothing left after the batch, a trailing
                                // false atom is appended to the list as an end marker.
                                if (!iter.hasNext()) {
                                    eOList.add(new ConfEAtom("false"));
                                }
                                // Batch reply shape: {list of {cursor, values} entries, timeout}.
                                tup = new ConfETuple(new ConfEObject[]{new ConfEList(eOList.toArray(new ConfEObject[0])), new ConfEInt(timeout)});

                                protoReply(tup);
                            }
                            if (log.isInfoEnabled()) {
                                log.info("CALL data getIteratorObjectList(thandle=" + thandle + iterPath + "," + obj.getClass().getSimpleName() + ") --> OK");
                            }
                        } else {
                            // otherwise use getIteratorObject
                            if (log.isInfoEnabled()) {
                                log.info("CALL data getIteratorObject(thandle=" + thandle + iterPath + "," + obj.getClass().getSimpleName() + ") -->");
                            }
                            // Without the object-list bit one entry is produced per request and
                            // the cursor advances by one.
                            ConfObject[] vals = dcb.getIteratorObject(this, kp, obj);
                            if (log.isDebugEnabled()) {
                                log.debug(obj.getClass().getSimpleName() + " --> " + obj.toString());
                            }

                            prev++;
                            ConfEObject encodedValues = encodeObject(vals);

                            protoReply(new ConfETuple(new ConfEObject[] {
                                new ConfETuple(new ConfEObject[] { new ConfEInt(iter_idx),
                                    new ConfELong(prev) }),
                                encodedValues }));
                            if (log.isInfoEnabled()) {
                                log.info("CALL data getIteratorObject(thandle=" + thandle + iterPath + "," + obj.getClass().getSimpleName() + ") --> OK");
                            }
                        }
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("DP TRANS " + logString + " --> OK");
                    }
                    break;
                }

                    //======================================================
                    //             CONFD_DATA_CB_GET_ELEM
                    //======================================================
                case DpProto.CONFD_DATA_CB_GET_ELEM: {
                    if (log.isDebugEnabled()) {
                        log.debug("DP_TRANS CONFD_DATA_CB_GET_ELEM -->");
                    }
                    ConfEList argl = (ConfEList) et.elementAt(10);

                    ConfObject[] kp = ConfInternal.hk_keypath(argl.elementAt(0));

                    if (log.isInfoEnabled()) {
                        log.info("CALL data getElem(thandle=" + thandle + "," + (new ConfPath(kp)).toString() + ") -->");
                    }
                    ConfValue val = dcb.getElem(this, kp);

                    // A null value from getElem is answered with the atom not_found.
                    if (val == null) {
                        protoReply(new ConfEAtom("not_found"));
                        if (log.isInfoEnabled()) {
                            log.info("CALL data getElem(thandle=" + thandle + "," + (new ConfPath(kp)).toString() + ") --> NULL");
                        }
                    } else {
                        protoReply(val);
                        if (log.isInfoEnabled()) {
                            log.info("CALL data getElem(thandle=" + thandle + "," + (new ConfPath(kp)).toString() + ") --> OK");
                        }
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("DP_TRANS CONFD_DATA_CB_GET_ELEM --> OK");
                    }
                    break;
                }

                    //======================================================
                    //             CONFD_DATA_CB_GET_OBJECT
                    //======================================================
                case DpProto.CONFD_DATA_CB_GET_OBJECT: {
                    if (log.isDebugEnabled()) {
                        log.debug("DP_TRANS CONFD_DATA_CB_GET_OBJECT -->");
                    }

                    ConfEList argl = (ConfEList) et.elementAt(10);
                    ConfObject[] kp = ConfInternal.hk_keypath(argl.elementAt(0));

                    if (log.isInfoEnabled()) {
                        log.info("CALL data getObject(thandle=" + thandle + "," + (new ConfPath(kp)).toString() + ") -->");
                    }
                    ConfObject[] obj = dcb.getObject(this, kp);

                    if (obj == null) {
                        protoReply(new ConfEAtom("not_found"));
                        if (log.isInfoEnabled()) {
                            log.info("CALL data getObject(thandle=" + thandle + "," + (new ConfPath(kp)).toString() + ") --> NULL");
                        }
                    } else {
                        // An array whose runtime type is ConfXMLParam[] is sent in the hxml form;
                        // any other array is sent as a value list with nulls as not_found.
                        if (obj instanceof ConfXMLParam[]) {
                            protoReplyXMLParam((ConfXMLParam[]) obj);
                        } else {
                            this.protoReply(obj);
                        }
                        if (log.isInfoEnabled()) {
                            log.info("CALL data getObject(thandle=" + thandle + "," + (new ConfPath(kp)).toString() + ") --> OK");
                        }
                    }


                    if (log.isDebugEnabled()) {
                        log.debug("DP_TRANS CONFD_DATA_CB_GET_OBJECT -->");
                    }
                    break;
                }

                    //======================================================
                    //             CONFD_DATA_CB_SET_ELEM
                    //======================================================
                case DpProto.CONFD_DATA_CB_SET_ELEM: {
                    if (log.isDebugEnabled()) {
                        log.debug("DP_TRANS CONFD_DATA_CB_SET_ELEM -->");
                    }
                    ConfEList argl = (ConfEList) et.elementAt(10);

                    ConfObject[] kp = ConfInternal.hk_keypath(argl.elementAt(0));
                    // The new value is decoded from element 1 of the arguments list.
                    ConfValue val = (ConfValue) ConfObject.decode(argl.elementAt(1));
                    if (log.isInfoEnabled()) {
                        log.info("CALL data setElem(thandle=" + thandle + "," + (new ConfPath(kp)).toString() + "," + val + ") -->");
                    }

                    int reply = dcb.setElem(this, kp, val);
                    if (log.isInfoEnabled()) {
                        log.info("CALL data setElem(thandle=" + thandle + "," + (new ConfPath(kp)).toString() + "," + val + ") --> " + reply);
                    }

                    // Return codes: 1 records the change in the accumulated list and acknowledges
                    // with 0, 0 acknowledges, anything else sends an error reply. The list is
                    // created lazily on the first deferred change, and the peer receives the same
                    // 0 for 1 and 0.
                    if (reply == 1) {
                        if (this.accumulated == null) {
                            this.accumulated = new ArrayList<DpAccumulate>();
                        }
                        this.accumulated.add(new DpAccumulate(
                            dcb.callpoint(), DpAccumulate.SET_ELEM, kp, val));
                        this.protoReply(new ConfInt32(0).encode());
                    } else if (reply == 0) {
                        this.protoReply(new ConfInt32(0).encode());
                    } else {
                        this.replyError("failed to set element");
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("DP_TRANS CONFD_DATA_CB_SET_ELEM --> OK");
                    }
                    break;
                }

                    //======================================================
                    //              CONFD_DATA_CB_CREATE
                    //======================================================
                case DpProto.CONFD_DATA_CB_CREATE: {
                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_DATA_CB_CREATE -->");
                    }
                    ConfEList argl = (ConfEList) et.elementAt(10);

                    ConfObject[] kp = ConfInternal.hk_keypath(argl.elementAt(0));
                    if (log.isInfoEnabled()) {
                        log.info("CALL data create(thandle=" + thandle + "," + (new ConfPath(kp)).toString() + ") -->");
                    }

                    int reply = dcb.create(this, kp);

                    if (log.isInfoEnabled()) {
                        log.info("CALL data create(thandle=" + thandle + "," + (new ConfPath(kp)).toString() + ") --> " + reply);
                    }

                    // Same codes as set: 1 defers the create into the accumulated list, 0
                    // acknowledges, any other value sends an error reply.
                    if (reply == 1) {
                        if (this.accumulated == null) {
                            this.accumulated = new ArrayList<DpAccumulate>();
                        }
                        this.accumulated.add(new DpAccumulate(
                            dcb.callpoint(), DpAccumulate.CREATE, kp));
                        this.protoReply(new ConfInt32(0).encode());
                    } else if (reply == 0) {
                        this.protoReply(new ConfInt32(0).encode());
                    } else {
                        this.replyError("failed to create element");
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_DATA_CB_CREATE --> OK");
                    }
                    break;
                }

                    //======================================================
                    //              CONFD_DATA_CB_DELETE
                    //======================================================
                case DpProto.CONFD_DATA_CB_DELETE: {
                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_DATA_CB_DELETE -->");
                    }
                    ConfEList argl = (ConfEList) et.elementAt(10);

                    ConfObject[] kp = ConfInternal.hk_keypath(argl.elementAt(0));
                    if (log.isInfoEnabled()) {
                        log.info("CALL data remove(thandle=" + thandle + "," + (new ConfPath(kp)).toString() + ") -->");
                    }
                    int reply = dcb.remove(this, kp);
                    if (log.isInfoEnabled()) {
                        log.info("CALL data remove(thandle=" + thandle + "," + (new ConfPath(kp)).toString() + ") --> " + reply);
                    }
                    // Same codes as set and create: 1 defers the remove, 0 acknowledges, anything
                    // else is an error.
                    if (reply == 1) {
                        if (this.accumulated == null) {
                            this.accumulated = new ArrayList<DpAccumulate>();
                        }
                        this.accumulated.add(new DpAccumulate(
                            dcb.callpoint(), DpAccumulate.REMOVE, kp));
                        this.protoReply(new ConfInt32(0).encode());
                    } else if (reply == 0) {
                        this.protoReply(new ConfInt32(0).encode());
                    } else {
                        this.replyError("failed to remove element");
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_DATA_CB_DELETE --> OK");
                    }
                    break;
                }

                    //======================================================
                    //              CONFD_DATA_CB_EXISTS_OPTIONAL
                    //======================================================
                case DpProto.CONFD_DATA_CB_EXISTS_OPTIONAL: {
                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_DATA_CB_EXISTS_OPTIONAL -->");
                    }
                    ConfEList argl = (ConfEList) et.elementAt(10);

                    ConfObject[] kp = ConfInternal.hk_keypath(argl.elementAt(0));
                    if(log.isInfoEnabled()){
                        log.info("CALL data existOptional(thandle=" + thandle + "," + (new ConfPath(kp)).toString() +") -->");
                    }
                    boolean exists = dcb.existsOptional(this, kp);
                    // true is sent as the integer 1 and false as the atom not_found.
                    this.protoReply(exists);
                    if (log.isInfoEnabled()){
                        log.info("CALL data existOptional(thandle=" + thandle + "," + (new ConfPath(kp)).toString() +") -->");
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_DATA_CB_EXISTS_OPTIONAL --> OK");
                    }
                    break;
                }

                    //======================================================
                    //              CONFD_DATA_CB_NUM_INSTANCES
                    //======================================================
                case DpProto.CONFD_DATA_CB_NUM_INSTANCES: {
                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_DATA_CB_NUM_INSTANCES -->");
                    }
                    ConfEList argl = (ConfEList) et.elementAt(10);
                    ConfObject[] kp = ConfInternal.hk_keypath(argl.elementAt(0));
                    // The callback's numInstances is only called when its mask has the
                    // num-instances bit set.
                    if ((dcb.mask() & DpProto.MASK_DATA_NUM_INSTANCES) != 0) {
                        if (log.isInfoEnabled()) {
                            log.info("CALL data numInstances(thandle=" + thandle + "," + (new ConfPath(kp)).toString() + ") -->");
                        }
                        int num = dcb.numInstances(this, kp);
                        this.protoReply(new ConfInt32(num).encode());
                        if (log.isInfoEnabled()) {
                            log.info("CALL data numInstances(thandle=" + thandle + "," + (new ConfPath(kp)).toString() + ") --> " + num);
                        }
                        if (log.isDebugEnabled()) {
                            log.debug("Dp Trans CONFD_DATA_CB_NUM_INSTANCES--> OK");
                        }
                    } else {
                        // no numInstances callback, count the entries with an iterator
                        int numi = 0;
                        if (log.isInfoEnabled()) {
                            log.info("CALL data iterator(thandle=" + thandle + "," + (new ConfPath(kp)).toString() + ") -->");
                        }
                        if ((dcb.mask() & DpProto.MASK_DATA_WANT_FILTER) > 0) {
                            // The null cast picks the filter overload of iterator when filters are
                            // wanted; this iterator is not stored in the map.
                            iter = dcb.iterator(this, kp, (DpListFilter) null);
                        } else {
                            iter = dcb.iterator(this, kp);
                        }


                        // The fallback walks a fresh iterator to its end and counts the elements;
                        // a null iterator counts as 0. Example: three elements give the reply 3.
                        while (iter != null && iter.hasNext()) {
                            iter.next();
                            numi++;
                        }
                        this.protoReply(new ConfInt32(numi).encode());
                        if (log.isInfoEnabled()) {
                            log.info("CALL data iterator(thandle=" + thandle + "," + (new ConfPath(kp)).toString() + ") --> OK");
                        }
                        if (log.isDebugEnabled()) {
                            log.debug("Dp Trans CONFD_DATA_CB_NUM_INSTANCES --> OK");
                        }
                    }
                    break;
                }

                    //======================================================
                    //              CONFD_DATA_CB_GET_CASE
                    //======================================================
                case DpProto.CONFD_DATA_CB_GET_CASE: {
                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_DATA_CB_GET_CASE -->");
                    }
                    ConfEList argl = (ConfEList) et.elementAt(10);

                    ConfObject[] kp = ConfInternal.hk_keypath(argl.elementAt(0));
                    ConfObject[] choice = ConfInternal.hk_keypath(argl.elementAt(1));
                    // Choice tags get namespaces filled in from the keypath before the callback
                    // sees them.
                    choice = nsDecorateChoicePath(kp, choice);

                    if (log.isInfoEnabled()) {
                        log.info("CALL data getCase(thandle=" + thandle + "," + (new ConfPath(kp)).toString() + "," + choice.toString() + ") -->");
                    }
                    ConfObject caseval = dcb.getCase(this, kp, choice);
                    if (log.isInfoEnabled()) {
                        log.info("CALL data getCase(thandle=" + thandle + "," + (new ConfPath(kp)).toString() + "," + choice.toString() + ") --> " + caseval);
                    }

                    // A null result is answered with not_found, a ConfTag with an improper list of
                    // its namespace hash and tag hash, and ConfNoExists or ConfDefault in their
                    // own encoding; any other type is an error.
                    if (caseval == null) {
                        protoReply(new ConfEAtom("not_found"));
                    } else if (caseval instanceof com.ralnetra.conf.ConfTag) {
                        ConfTag tval = (ConfTag) caseval;
                        ConfEObject val = new ConfEList(new ConfEObject[] {
                            new ConfELong(tval.getNSHash()),
                            new ConfELong(tval.getTagHash()) });
                        ((ConfEList) val).setProper(false);  // encode as an improper list
                        protoReply(val);
                    } else if ((caseval instanceof ConfNoExists) || (caseval instanceof ConfDefault)) {
                        protoReply(caseval);
                    } else {
                        throw new DpException("Bad return value from setCase: " + caseval.getClass().getSimpleName() + " , Only ConfTag, ConfDefault and  ConfNoExist(alt. null) are allowed");
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_DATA_CB_GET_CASE --> OK");
                    }
                    break;
                }

                    //======================================================
                    //              CONFD_DATA_CB_SET_CASE
                    //======================================================
                case DpProto.CONFD_DATA_CB_SET_CASE: {
                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_DATA_CB_SET_CASE -->");

                    }
                    ConfEList argl = (ConfEList) et.elementAt(10);

                    ConfObject[] kp = ConfInternal.hk_keypath(argl.elementAt(0));
                    ConfObject[] choice = ConfInternal.hk_keypath(argl.elementAt(1));
                    choice = nsDecorateChoicePath(kp, choice);

                    ConfTag caseval = null;
                    // caseval stays null when element 2 is not a list, and null is then passed to
                    // setCase.
                    if (argl.elementAt(2) instanceof ConfEList) {
                        caseval = new ConfTag(argl.elementAt(2));
                    }

                    if (log.isInfoEnabled()) {
                        log.info("CALL data setCase(thandle=" + thandle + "," + (new ConfPath(kp)).toString() + "," + caseval + ") -->");
                    }
                    int reply = dcb.setCase(this, kp, choice, caseval);
                    if (log.isInfoEnabled()) {
                        log.info("CALL data setCase(thandle=" + thandle + "," + (new ConfPath(kp)).toString() + "," + caseval + ") --> " + reply);
                    }

                    // Only 0 is acknowledged; any other return value sends an error reply.
                    if (reply == 0) {
                        this.protoReply(new ConfInt32(0).encode());
                    } else {

                        this.replyError("failed to set element");
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_DATA_CB_SET_CASE --> OK");
                    }
                    break;
                }

                    //======================================================
                    //              CONFD_DATA_CB_GET_ATTRS
                    //======================================================
                case DpProto.CONFD_DATA_CB_GET_ATTRS: {
                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_DATA_CB_GET_ATTRS -->");
                    }
                    ConfEList argl = (ConfEList) et.elementAt(10);

                    ConfObject[] kp = ConfInternal.hk_keypath(argl.elementAt(0));

                    List<ConfAttributeValue> attrList = new ArrayList<ConfAttributeValue>();

                    // Each requested attribute type from element 1 is wrapped with a null value,
                    // which the callback is expected to fill in place in attrList.
                    ConfEList eattList = (ConfEList) argl.elementAt(1);
                    if (eattList != null && eattList.arity() > 0) {
                        for (ConfEObject eobj : eattList.elements()) {
                            if (eobj != null) {
                                attrList.add(new ConfAttributeValue(ConfAttributeType.getType(
                                    new ConfUInt32(eobj).longValue())
                                    , null));
                            }
                        }
                    }
                    boolean notFound = false;
                    int reply = 0;
                    try {
                        if (log.isInfoEnabled()) {
                            log.info("CALL data getAttrs(thandle=" + thandle + "," + (new ConfPath(kp)).toString() + "," + attrList + ") -->");
                        }
                        reply = dcb.getAttrs(this, kp, attrList);
                        if (log.isInfoEnabled()) {
                            log.info("CALL data getAttrs(thandle=" + thandle + "," + (new ConfPath(kp)).toString() + "," + attrList + ") --> " + reply);
                        }
                    } catch (IllegalArgumentException e) {
                        notFound =  true;
                    }
                    if (notFound) {
                        protoReply(new ConfEAtom("not_found"));
                    } else {
                        // With reply 0 every attribute must have a value: the first null one sends
                        // an error reply and returns from protoCallback, skipping the rest. A
                        // nonzero reply is sent back as a plain integer.
                        if (reply == 0) {
                            ConfEObject[] eobjArr = new ConfEObject[attrList.size()];
                            //for each attr check that we have a value, if not then it's an error!
                            for (int i=0; i < attrList.size(); i++) {
                                ConfAttributeValue attVal = attrList.get(i);
                                if (attVal.getAttributeValue() == null) {
                                    this.replyError("failed to get attr has nullvalue for attr : " + attVal.getAttributeType().toString() );
                                    return;
                                }
                                eobjArr[i] = attVal.encode();
                            }
                            this.protoReply(new ConfEList(eobjArr));
                        } else {
                            this.protoReply(new ConfInt32(reply).encode());
                        }
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_DATA_CB_GET_ATTRS --> OK");
                    }
                    break;
                }

                    //======================================================
                    //              CONFD_DATA_CB_SET_ATTRS
                    //======================================================
                case DpProto.CONFD_DATA_CB_SET_ATTR: {
                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_DATA_CB_SET_ATTRS -->");

                    }
                    ConfEList argl = (ConfEList) et.elementAt(10);

                    ConfObject[] kp = ConfInternal.hk_keypath(argl.elementAt(0));

                    ConfObject objval = ConfObject.decode(argl.elementAt(2));
                    ConfAttributeValue attr = null;
                    // A decoded value that is not a ConfValue means the attribute is to be
                    // removed, so an attribute with a null value and the remove marker is passed
                    // instead.
                    if (objval instanceof ConfValue) {
                        attr = new ConfAttributeValue(ConfAttributeType.getType(
                            new ConfUInt32(argl.elementAt(1)).longValue()),
                            (ConfValue) objval);
                    } else {
                        attr = new ConfAttributeValue(ConfAttributeType.getType(
                            new ConfUInt32(argl.elementAt(1)).longValue()),
                            null);
                        attr.setRemoveValue();
                    }
                    if (log.isInfoEnabled()) {
                        log.info("CALL data setAttr(thandle=" + thandle + "," + (new ConfPath(kp)).toString() + "," + attr.toString() + ") -->");
                    }
                    int reply = dcb.setAttr(this, kp, attr);
                    if (log.isInfoEnabled()) {
                        log.info("CALL data setAttr(thandle=" + thandle + "," + (new ConfPath(kp)).toString() + "," + attr.toString() + ") --> " + reply);
                    }

                    // Return values 0, 1 and 2 are passed through unchanged; any other value sends
                    // an error reply.
                    if (reply == 0 || reply == 1 || reply == 2) {
                        this.protoReply(new ConfInt32(reply).encode());
                    } else {
                        this.replyError("failed to set attribute");
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_DATA_CB_SET_ATTRS --> OK");
                    }
                    break;
                }

                    //======================================================
                    //              CONFD_DATA_CB_MOVE_AFTER
                    //======================================================
                case DpProto.CONFD_DATA_CB_MOVE_AFTER: {
                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_DATA_CB_MOVE_AFTER -->");
                    }
                    ConfEList argl = (ConfEList) et.elementAt(10);

                    ConfObject[] kp = ConfInternal.hk_keypath(argl.elementAt(0));
                    ConfKey key = null;
                    // A key is only built from a non-empty tuple; otherwise null is passed to
                    // moveAfter.
                    if (argl.elementAt(1) != null && argl.elementAt(1) instanceof ConfETuple && ((ConfETuple) argl.elementAt(1)).arity() > 0) {
                        key = new ConfKey(argl.elementAt(1));
                    }
                    if (log.isInfoEnabled()) {
                        log.info("CALL data moveAfter(thandle=" + thandle + "," + (new ConfPath(kp)).toString() + "," + key + ") -->");
                    }
                    int reply = dcb.moveAfter(this, kp, key);
                    if (log.isInfoEnabled()) {
                        log.info("CALL data moveAfter(thandle=" + thandle + "," + (new ConfPath(kp)).toString() + "," + key + ") --> " + reply);
                    }

                    if (reply == 0 || reply == 1 || reply == 2) {
                        this.protoReply(new ConfInt32(reply).encode());
                    } else {
                        this.replyError("failed to move after");
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_DATA_CB_MOVE_AFTER --> OK");
                    }
                    break;
                }

                    //======================================================
                    //              CONFD_DATA_CB_WRITE_ALL
                    //======================================================
                case DpProto.CONFD_DATA_CB_WRITE_ALL: {
                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_DATA_CB_WRITE_ALL -->");
                    }
                    if (log.isInfoEnabled()) {
                        log.info("CALL data writeAll(thandle=" + thandle + ",null) -->");
                    }
                    // writeAll gets a null keypath; only a return of 0 is acknowledged.
                    int reply = dcb.writeAll(this, null);
                    if (log.isInfoEnabled()) {
                        log.info("CALL data writeAll(thandle=" + thandle + ",null) --> " + reply);
                    }

                    if (reply == 0) {
                        this.protoReply(new ConfInt32(0).encode());
                    } else {

                        this.replyError("failed to set do write all");
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_DATA_CB_WRITE_ALL --> OK");
                    }
                    break;
                }


                    //======================================================
                    //              SERVICE CALLBACKS
                    //======================================================
                case DpProto.CONFD_SERVICE_CB_PRE_MODIFICATION: {
                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_SERVICE_CB_PRE_MODIFICATION -->");
                    }
                    // The context is built from element 10; the opaque properties are decoded,
                    // passed to the callback, and the callback's returned properties are encoded
                    // into the reply.
                    ServiceModificationContextImpl context =
                        new ServiceModificationContextImpl(this, dp, et.elementAt(10));

                    Properties p = context.decodeOpaque();

                    p = scb.preModification(context, context.getOperation(), context.getServicePath(), p);
                    // The context detaches its service transaction before the reply is written.
                    context.detachServiceTrans();
                    this.protoReply(context.encodeOpaque(p));

                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_SERVICE_CB_PRE_MODIFICATION --> OK");
                    }
                    break;
                }
                case DpProto.CONFD_SERVICE_CB_POST_MODIFICATION: {
                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_SERVICE_CB_POST_MODIFICATION -->");
                    }
                    ServiceModificationContextImpl context =
                        new ServiceModificationContextImpl(this, dp, et.elementAt(10));

                    Properties p = context.decodeOpaque();
                    p = scb.postModification(context, context.getOperation(), context.getServicePath(), p);
                    context.detachServiceTrans();

                    // For a delete the reply encodes a null opaque, so any properties returned by
                    // postModification are not sent.
                    if (context.getOperation() == ServiceOperationType.DELETE) {
                        this.protoReply(context.encodeOpaque(null));
                    } else {
                        this.protoReply(context.encodeOpaque(p));
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_SERVICE_CB_POST_MODIFICATION --> OK");
                    }
                    break;
                }
                case DpProto.CONFD_SERVICE_CB_CREATE: {
                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_SERVICE_CB_CREATE -->");
                    }

                    // Create and pre-lock create both build the context with the CREATE operation
                    // type and hand the callback the service node and the root node.
                    ServiceContextImpl context =
                        new ServiceContextImpl(this, dp, et.elementAt(10),
                            ServiceOperationType.valueOf("CREATE"));

                    NavuNode service = context.getServiceNode();
                    NavuNode root = context.getRootNode();

                    Properties p = context.decodeOpaque();
                    p = scb.create(context, service, root, p);
                    context.detachServiceTrans();
                    this.protoReply(context.encodeOpaque(p));

                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_SERVICE_CB_CREATE --> OK");
                    }
                    break;
                }
                case DpProto.CONFD_SERVICE_CB_PRE_LOCK_CREATE: {
                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_SERVICE_CB_PRE_LOCK_CREATE -->");
                    }

                    ServiceContextImpl context =
                        new ServiceContextImpl(this, dp, et.elementAt(10),
                            ServiceOperationType.valueOf("CREATE"));
                    NavuNode service = context.getServiceNode();
                    NavuNode root = context.getRootNode();
                    Properties p = context.decodeOpaque();
                    p = scb.preLockCreate(context, service, root, p);
                    context.detachServiceTrans();
                    this.protoReply(context.encodeOpaque(p));

                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_SERVICE_CB_PRE_LOCK_CREATE --> OK");
                    }
                    break;
                }
                case DpProto.CONFD_NANO_SERVICE_CB_CREATE: {
                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_NANO_SERVICE_CB_CREATE -->");
                    }
                    NanoServiceContextImpl nanoContext =
                        new NanoServiceContextImpl(this, dp, et.elementAt(10),
                            ServiceOperationType.valueOf("CREATE"));
                    NavuNode service = nanoContext.getServiceNode();
                    NavuNode root = nanoContext.getRootNode();
                    Properties p = nanoContext.decodeOpaque();
                    // Nano-service callbacks also get component properties decoded from the same
                    // context, but only the opaque properties go back in the reply.
                    Properties cp = nanoContext.decodeComponentProperties();
                    p = ncb.create(nanoContext, service, root, p, cp);
                    nanoContext.detachServiceTrans();
                    this.protoReply(nanoContext.encodeOpaque(p));

                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_NANO_SERVICE_CB_CREATE --> OK");
                    }
                    break;
                }
                case DpProto.CONFD_NANO_SERVICE_CB_DELETE: {
                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_NANO_SERVICE_CB_DELETE -->");
                    }
                    NanoServiceContextImpl nanoContext =
                        new NanoServiceContextImpl(this, dp, et.elementAt(10),
                            ServiceOperationType.valueOf("DELETE"));

                    NavuNode service = nanoContext.getServiceNode();
                    NavuNode root = nanoContext.getRootNode();
                    Properties p = nanoContext.decodeOpaque();
                    Properties cp = nanoContext.decodeComponentProperties();
                    p = ncb.delete(nanoContext, service, root, p, cp);
                    nanoContext.detachServiceTrans();
                    this.protoReply(nanoContext.encodeOpaque(p));

                    if (log.isDebugEnabled()) {
                        log.debug("Dp Trans CONFD_NANO_SERVICE_CB_DELETE --> OK");
                    }
                    break;
                }
                default:
                    log.error("Bad callback op: " + lastProtoOp + " on worker socket: " + ErrorCode.ERR_INTERNAL);
                    // Reached for sub-ops none of the cases handle; dcb, scb and ncb are not used
                    // here.
                    throw new DpException("Bad callback op: " + lastProtoOp + " on worker socket: ", ErrorCode.ERR_INTERNAL, new IllegalStateException());
            }
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Values become either the XML form {hxml, encoded params} or a list where each null element
     * is encoded as not_found.
     */
    private ConfEObject encodeObject(ConfObject[] vals) {
        ConfEObject encodedValues = null;
        //Check what is in vals
        if(vals.getClass().equals(ConfObject[].class)){
            if(vals.length > 0 && vals[0] instanceof ConfXMLParam){
                vals = Arrays.copyOf(vals,vals.length, ConfXMLParam[].class);
            }
        }
        if(vals instanceof ConfXMLParam[]){
            ConfXMLParam[] xmlVals = (ConfXMLParam[])vals;
            ConfEObject[] eObjArr = new ConfEObject[]{new ConfEAtom("hxml"),ConfXMLParam.encode(xmlVals)};
            encodedValues = new ConfETuple(eObjArr);
        }
        else {
            // Non-null elements are cast to ConfValue, so any other ConfObject type throws a
            // ClassCastException here.
            ConfEObject[] arr = new ConfEObject[vals.length];

            for (int i = 0; i < vals.length; i++) {
                if (vals[i] != null) {
                    ConfValue v = (ConfValue) (vals[i]);
                    arr[i] = v.encode();
                } else {
                    arr[i] = new ConfEAtom("not_found");
                }
            }
            encodedValues = new ConfEList(arr);
        }
        return encodedValues;
    }


    //------------------------------------------------------ Reply methods

    /**
     * Sends a value as reply to a data callback request.
     */
    protected void protoReply(ConfObject val) throws IOException {
        if (log.isDebugEnabled()) {
            log.debug("val:" + val);
        }
        // Single values are encoded and wrapped in the callback reply header by the term overload
        // below.
        protoReply(val.encode());
    }

    protected void protoReply(ConfObject[] vals) throws IOException {
        // Arrays are sent as a list in which each null element becomes the atom not_found.
        ConfEObject[] arr = new ConfEObject[vals.length];

        for (int i = 0; i < vals.length; i++) {
            if (vals[i] != null) {
                arr[i] = vals[i].encode();
            } else {
                arr[i] = new ConfEAtom("not_found");
            }
        }
        protoReply(new ConfEList(arr));
    }

    protected void protoReply(boolean val) throws IOException {
        if (val) {
            protoReply(new ConfEInt(1));
        } else {
            protoReply(new ConfEAtom("not_found"));
        }
    }

    protected void protoReplyXMLParam(ConfXMLParam[] params) throws IOException {
        // XML parameter arrays are sent as the tuple {hxml, encoded params}, the same form
        // encodeObject uses.
        ConfEObject[] eObjArr = new ConfEObject[]{new ConfEAtom("hxml"),ConfXMLParam.encode(params)};
        protoReply(new ConfETuple(eObjArr));
    }

    protected void protoReply(ConfEObject term) throws IOException {
        // Every data callback reply is {callback op, lastQref, lastDid, term}, so it is tied to
        // the request that read stored last.
        ConfEObject[] arr = new ConfEObject[4];
        arr[0] = new ConfEInt(DpProto.CONFD_PROTO_CALLBACK);
        arr[1] = new ConfEInt(lastQref);
        arr[2] = new ConfEInt(lastDid);
        arr[3] = term;

        ConfETuple tup = new ConfETuple(arr);
        if (log.isTraceEnabled()) {
            log.trace("send:" + tup);
        }
        ConfInternal.termWrite(socket, tup);
    }

    protected void transReplyOK() throws IOException, DpException {
        if (log.isDebugEnabled()) {
            log.debug("DP TRANS ReplyOK --> ");
        }

        // these ops also get the worker socket fd in the reply
        if (lastOp == DpProto.CONFD_PROTO_NEW_TRANS ||
            lastOp == DpProto.CONFD_PROTO_NEW_VALIDATE ||
            lastOp == DpProto.CONFD_PROTO_NEW_ACTION) {

            ConfEObject[] arr = new ConfEObject[5];
            arr[0] = new ConfELong(lastOp);
            arr[1] = new ConfELong(lastQref);
            arr[2] = new ConfELong(lastDid);
            if (log.isDebugEnabled()) {
                log.debug("index:" + index);
            }

            arr[3] = new ConfELong(index);
            // The Dp looks up the descriptor for the socket held in the field, so a socket must
            // already be allocated when the creating request is acknowledged.
            arr[4] = new ConfELong(dp.getWorkerSocketFd(socket).intValue());
            ConfETuple tup = new ConfETuple(arr);
            if (log.isDebugEnabled()) {
                log.debug("tup:" + tup);
            }

            ConfInternal.termWrite(socket, tup);
            // After the reply is written lastOp is replaced with the fixed value 101; the choice
            // of reply shape above has to be made before this reset.
            lastOp = 101;
        } else {
            // Other transaction ops are acknowledged with {op, qref, did, index}.
            ConfEObject[] arr = new ConfEObject[4];
            arr[0] = new ConfELong(lastOp);
            arr[1] = new ConfELong(lastQref);
            arr[2] = new ConfELong(lastDid);
            arr[3] = new ConfELong(index);
            ConfETuple tup = new ConfETuple(arr);
            ConfInternal.termWrite(socket, tup);
            lastOp = 101;
        }
        if (log.isDebugEnabled()) {
            log.debug("DP TRANS ReplyOK -->  OK");
        }
    }


    //------------------------------------------------------ Error replies

    protected void replyError(Throwable e) throws IOException {
        // Extended exceptions keep their error code and application tag; all others are reduced to
        // a message.
        if (e instanceof DpCallbackExtendedException) {
            replyExtendedError(null, (DpCallbackExtendedException) e);
        } else {
            replyError(null, e);
        }
    }

    protected void replyError(String errStr, Throwable e) throws IOException {
        if (e instanceof DpCallbackExtendedException) {
            replyExtendedError(errStr, (DpCallbackExtendedException) e);
            return;
        }

        // The message is the prefix, then ": " and the formatter's cause text when both exist.
        // Example: prefix "Error in callback" and cause text "bad value" give "Error in callback:
        // bad value"; an empty cause text leaves just the prefix.
        StringBuffer messBuf = new StringBuffer();
        if (errStr != null) {
            messBuf.append(errStr);
        }

        String addition = dp.getErrorMessageFormatter().initCauseMessage(e);
        if (addition != null && addition.length() > 0) {
            if (messBuf.length() > 0) {
                messBuf.append(": ");
            }
            messBuf.append(addition);
        }
        replyError(messBuf.toString());
    }

    protected void replyExtendedError(String errStr, DpCallbackExtendedException e)
        throws IOException {

        // Extended error detail is a triple: code atom, a list of namespace id and application tag
        // or undefined, and the message as binary or undefined.
        ConfEObject[] eObjArr = new ConfEObject[3];
        eObjArr[0] = new ConfEAtom(e.getExtendedErrorCodeString());

        // The namespace and tag pair is only sent when both are present; if either is null,
        // undefined is sent.
        if (e.getAppNS() != null && e.getAppTag() != null) {
            eObjArr[1] = new ConfEList(new ConfEObject[]{
                new ConfEAtom(e.getAppNS().id()),
                new ConfEAtom(e.getAppTag())});
        } else {
            eObjArr[1] = new ConfEAtom("undefined");
        }

        StringBuffer messBuf = new StringBuffer();
        if (errStr != null) {
            messBuf.append(errStr);
        }

        String addition = dp.getErrorMessageFormatter().initCauseMessage(e);
        if (addition != null && addition.length() > 0) {
            if (messBuf.length() > 0) {
                messBuf.append(": ");
            }
            messBuf.append(addition);
        }


        // The message is built as in the plain error path; an empty result becomes undefined
        // instead of an empty binary.
        if (messBuf.length() > 0) {
            eObjArr[2] = new ConfEBinary(UTF8.getBytes(messBuf.toString()));
        } else {
            eObjArr[2] = new ConfEAtom("undefined");
        }

        replyError(new com.ralnetra.proto.ConfETuple(eObjArr));
    }

    protected void replyError(String errStr) throws IOException {
        // The message string is sent as its UTF-8 bytes.
        replyError(new com.ralnetra.proto.ConfEBinary(UTF8.getBytes(errStr)));
    }

    protected void replyError(ConfEObject errEObj) throws IOException {
        // Error reply shape: {lastOp, qref, did, error, detail}; a null detail becomes undefined.
        // Because lastOp is used, an error for a data request carries the callback op and an error
        // for a phase op carries that op.
        ConfEObject[] arr = new ConfEObject[5];
        arr[0] = new ConfEInt(lastOp);
        arr[1] = new ConfEInt(lastQref);
        arr[2] = new ConfEInt(lastDid);
        arr[3] = new ConfEAtom("error");
        if (errEObj != null) {
            arr[4] = errEObj;
        } else {
            arr[4] = new ConfEAtom("undefined");
        }
        ConfETuple  tup = new ConfETuple(arr);
        ConfInternal.termWrite(socket, tup);
    }


    /**
     * Reply shape: {callback op, qref, did, {atom, message or undefined}}; the message is only
     * sent when retstr is true.
     */
    protected void replyOther(boolean retstr, String atom, String errStr) throws IOException {
        ConfEObject[] arr = new ConfEObject[4];
        arr[0] = new ConfEInt(DpProto.CONFD_PROTO_CALLBACK);
        arr[1] = new ConfEInt(lastQref);
        arr[2] = new ConfEInt(lastDid);
        ConfEObject retpair[] = new ConfEObject[2];
        retpair[0] = new ConfEAtom(atom);
        if (retstr) {
            retpair[1] = new ConfEBinary(UTF8.getBytes(errStr));
        } else {
            retpair[1] = new ConfEAtom("undefined");
        }
        arr[3] = new ConfETuple(retpair);
        ConfETuple tup = new ConfETuple(arr);
        ConfInternal.termWrite(socket, tup);
    }


    public ArrayList<ConfNamespace> getNsList() {
        // Delegates to the Dp, so every transaction of that Dp sees the same namespace list.
        return dp.getNsList();
    }


    //======================================================================
    //                        MISC METHODS
    //======================================================================

    /**
     * Internal method to get a snapshot of the currently
     * accumulated changes
     */
    public Iterator<DpAccumulate> accumulated() {
        // With nothing accumulated, an empty iterator is returned. Otherwise the iterator walks
        // the stored list itself, so if more changes are accumulated while it is in use,
        // ArrayList's iterator throws ConcurrentModificationException on its next step.
        if (this.accumulated == null) {
            return new ArrayList<DpAccumulate>().iterator();
        } else {
            return this.accumulated.iterator();
        }
    }

    public void dataSetTimeout(int timeoutSeconds) throws IOException, DpCallbackException {
        // Only valid while the current request is a data callback, that is while lastOp equals the
        // callback op; otherwise a protocol-usage exception is thrown.
        if (lastOp != DpProto.CONFD_PROTO_CALLBACK) {
            throw new DpCallbackException(
                "Timeout can only be set in data/validation callback",
                ErrorCode.ERR_PROTOUSAGE, new IllegalArgumentException());
        }

        // Sent as a separate message {timeout op, qref, did, seconds} tied to the current request,
        // without replacing the callback's real reply.
        ConfEObject[] eObjArr = new ConfEObject[4];
        eObjArr[0] = new ConfEInt(DpProto.CONFD_PROTO_CALLBACK_TIMEOUT);
        eObjArr[1] = new ConfEInt(lastQref);
        eObjArr[2] = new ConfEInt(lastDid);
        eObjArr[3] = new ConfEInt(timeoutSeconds);

        ConfETuple tup = new ConfETuple(eObjArr);
        ConfInternal.termWrite(socket, tup);
    }

    private String kpToString(ConfObject[] kp) {
        return Conf.kpToString(kp);
    }

    private String arrayToString(final ConfObject[] arr) {
        // Formats elements in braces separated by ", " with null shown as null. Example: a tag and
        // a null element give "{tag, null}".
        String s = new String("{");
        boolean comma = false;

        for (int i = 0; i < arr.length; i++) {
            if (comma) {
                s += ", ";
            }

            if (arr[i] != null) {
                s += arr[i].toString();
            } else {
                s += "null";
            }

            comma = true;
        }

        s += "}";

        return s;
    }

    private ConfObject[] nsDecorateChoicePath(ConfObject[] kp,
                                              ConfObject[] choice) {

        // Choice tags may lack a namespace. Start from the first namespace
        // found in kp and, walking the choice path from its end, give each
        // tag without a namespace the latest namespace seen.
        ConfNamespace latestNS = null;
        // The search stops at the first tag with a non-null namespace; if no tag in kp has one,
        // latestNS ends as null.
        for (int i = 0; i < kp.length; i++) {
            if (kp[i] instanceof ConfTag) {
                latestNS = ((ConfTag) kp[i]).getConfNamespace();
                if (latestNS != null) {
                    break;
                }
            }
        }
        // Example: kp namespace n1 and choice [a with n2, b without] gives b n1 while a keeps n2;
        // choice [a without, b with n2] gives a n2. Tags are changed in place and the same array
        // is returned, and any element that is not a ConfTag makes the cast throw.
        for (int i = choice.length - 1; i >= 0; i--) {
            ConfTag tag = (ConfTag) choice[i];
            ConfNamespace ns = tag.getConfNamespace();

            if (ns == null) {
                tag.setConfNamespace(latestNS);
            } else {
                latestNS = ns;
            }
        }
        return choice;
    }
}
