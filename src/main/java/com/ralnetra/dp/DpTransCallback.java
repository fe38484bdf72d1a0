package com.ralnetra.dp;

import com.ralnetra.dp.annotations.TransCallback;
import com.ralnetra.dp.proto.TransCBType;

/**
 *  DpTransCallback defines the common callbacks for each
 *  transaction to cooperate in.  Transactions typically correspond
 *  to NETCONF or CLI/Web sessions, but can also be initiated (and
 *  terminated) from any NBI prosess.
 *
 *<p> Several data providers can be involved in the same transaction,
 * for example when they all provide parts of a large YANG model and
 * the operation is e.g. NETCONF &lt;get-config&gt;. They should all
 * use the same transaction identifier in the messages they send to
 * ConfD.  A transaction is thus opened by a NBI process performing
 * the first operation for the transaction, and closed by the NBI
 * process performing the last operation in the case of
 * &lt;get-config&gt; (or an aborted operation).  Anocher NBI could
 * start another transaction.
 *
 */
public interface DpTransCallback {

    /**
     * Each flag is its own bit, so a mask is built with OR and tested with AND. For example,
     * M_INIT | M_PREPARE | M_COMMIT is 0x51. Fields declared in an interface are implicitly
     * public, static and final.
     */
    final static int M_INIT         =  0x01;
    /**
     * Lock and unlock are separate bits, so a mask can name either one alone. transUnlock is only
     * called after a transLock that returned without error.
     */
    final static int M_TRANS_LOCK   =  0x02;
    final static int M_TRANS_UNLOCK =  0x04;
    final static int M_WRITE_START  =  0x08;
    /**
     * After prepare, either abort or commit follows. A mask with M_PREPARE but neither M_ABORT nor
     * M_COMMIT never learns which outcome was chosen.
     */
    final static int M_PREPARE      =  0x10;
    final static int M_ABORT        =  0x20;
    final static int M_COMMIT       =  0x40;
    /**
     * M_FINISH is the highest bit, which makes M_ALL equal to 0xFF. Any further flag would take
     * 0x100 and would have to be ORed into M_ALL for M_ALL to cover it.
     */
    final static int M_FINISH       =  0x80;

    /**
     * Register all callbacks
     * @return the mask, can be constructed by ORing  M_INIT,M_TRANS_LOCK,
     * M_TRANS_UNLOCK,M_WRITE_START,M_PREPARE,M_ABORT,
     * M_COMMIT, M_FINISH
     */
    final static int M_ALL =
        M_INIT | M_TRANS_LOCK | M_TRANS_UNLOCK |
        M_WRITE_START | M_PREPARE | M_ABORT |
        M_COMMIT | M_FINISH;

    /**
     * Returns the mask
     * @return the mask
     */
    int mask();

    /**
     * ConfD uses the init entrypoint during startup.
     * Note that there might not be an existing connection to ConfD at
     * this point - if ConfD is started in stepwise fashion, or when a
     * data provider is started late and reconnects to a running ConfD.
     * The data provider can use getmyid to find out when
     * ConfD is connected to ready for communication.
     *
     * @param tctx the transaction
     * @throws DpCallbackException ConfErrorException
     */
    @TransCallback(callType=TransCBType.INIT)
    void init(DpTrans tctx) throws DpCallbackException;

    /**
     * ConfD executing a transaction (NETCONF or CLI/Web) may need to
     * lock and later unlock all involved NBIs. This means that each
     * such NBI will be working towards each underlying managed device
     * in a transaction, and the lock and unlock calls implement the
     * two-phase commit support needed by the multiple data provider
     * &lt;edit-config&gt; to a remote database datastore.  Each
     * data provider must serialize all transactions through the
     * device socket in these cases, and transLock is called to allow
     * the data provider to lock the device connection for exclusive
     * access by a transaction sequence.
     *
     * @param tctx the transaction
     * @throws DpCallbackException ConfErrorException
     */
    @TransCallback(callType=TransCBType.TRANS_LOCK)
    void transLock(DpTrans tctx) throws DpCallbackException;

    /**
     * Counterpart to transLock, only called when transLock has
     * previously returned without error.  The implementation must
     * release the lock obtained by transLock so that connections
     * to the underlying device are available to other clients.
     *
     * @param tctx the transaction
     * @throws DpCallbackException ConfErrorException
     */
    @TransCallback(callType=TransCBType.TRANS_UNLOCK)
    void transUnlock(DpTrans tctx) throws DpCallbackException;

    /**
     * The writeStart entrypoint is called prior to any set/delete/create
     * elem/object/value operations. This minimizes the number of socket
     * transitions needed whilst performing such operations towards a device.
     * The data provider can start an NC database transaction and
     * typically then send an &lt;edit-config&gt; operation not yet
     * commited.
     *
     * @param tctx the transaction
     * @throws DpCallbackException ConfErrorException
     */
    @TransCallback(callType=TransCBType.WRITE_START)
    void writeStart(DpTrans tctx) throws DpCallbackException;

    /**
     * Prepare for commit
     *
     * @param tctx the transaction
     * @throws DpCallbackException ConfErrorException
     */
    @TransCallback(callType=TransCBType.PREPARE)
    void prepare(DpTrans tctx) throws DpCallbackException;
    /**
     * Entrypoint possibly called after prepare if ConfD or any
     * northbound agent fails to prepare.
     *
     * @param tctx the transaction
     * @throws DpCallbackException ConfErrorException
     */
    @TransCallback(callType=TransCBType.ABORT)
    void abort(DpTrans tctx) throws DpCallbackException;

    /**
     * Entrypoint called when all data providers, NETCONF agents and CLI/Web
     * agents have returned from their prepare.
     *
     * @param tctx the transaction
     * @throws DpCallbackException ConfErrorException
     */
    @TransCallback(callType=TransCBType.COMMIT)
    void commit(DpTrans tctx) throws DpCallbackException;

    /**
     * Entrpoint called when all data providers, NETCONF agents and CLI/Web
     * agents have returned from their commit.
     *
     * @param tctx the transaction
     * @throws DpCallbackException ConfErrorException
     */
    @TransCallback(callType=TransCBType.FINISH)
    void finish(DpTrans tctx) throws DpCallbackException;
}
