package com.ralnetra.dp;

import com.ralnetra.conf.ConfBuf;
import com.ralnetra.conf.ConfDatetime;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfInternal;
import com.ralnetra.conf.ConfNamespace;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfResponse;
import com.ralnetra.conf.ErrorCode;
import com.ralnetra.conf.SocketFactory;
import com.ralnetra.dp.annotations.ActionCallbackProxy;
import com.ralnetra.dp.annotations.AuthCallbackProxy;
import com.ralnetra.dp.annotations.AuthorizationCallbackProxy;
import com.ralnetra.dp.annotations.DBCallbackProxy;
import com.ralnetra.dp.annotations.DataCallbackProxy;
import com.ralnetra.dp.annotations.DpFlags;
import com.ralnetra.dp.annotations.NanoServiceCallbackProxy;
import com.ralnetra.dp.annotations.ServiceCallbackProxy;
import com.ralnetra.dp.annotations.SnmpInformResponseCallbackProxy;
import com.ralnetra.dp.annotations.TransCallbackProxy;
import com.ralnetra.dp.annotations.TransValidateCallbackProxy;
import com.ralnetra.dp.annotations.ValidateCallbackProxy;
import com.ralnetra.dp.proto.DpFlag;
import com.ralnetra.maapi.Maapi;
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
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A data provider: connects to the daemon on a control socket, registers
 * its callbacks (transaction, data, validation, action, service, DB,
 * authentication, authorization, notification streams, SNMP), and runs
 * the daemon's requests. Typical use:
 * <pre>
 * Dp dp = new Dp("my-daemon", new Socket("127.0.0.1", port));
 * dp.registerTransCallback(transCb);
 * dp.registerDataCallback(dataCb);
 * dp.registerAnnotatedCallbacks(new MyActions());
 * dp.registerDone();
 * while (true) {
 *     dp.read();
 * }
 * </pre>
 * Each transaction, validation transaction and action runs in a worker
 * thread on its own worker socket.
 */
public class Dp {

    private static final Logger LOGGER = LogManager.getLogger(Dp.class);

    /** Client id of the control socket in the handshake. */
    static final int IA_CLIENT_DP_CTRL = 1;
    /** Client id of a worker (and stream) socket in the handshake. */
    static final int IA_CLIENT_DP_WORKER = 2;

    /**
     * Decides whether an exception that ended a worker is thrown on
     * (from the worker thread) after it was logged.
     */
    public interface ExceptionReporter {
        /**
         * Reports an exception that ended a worker.
         *
         * @param e the exception
         * @return true to throw it on, false to swallow it
         */
        boolean reportException(Throwable e);
    }

    /** Makes the text sent to the daemon for a callback's exception. */
    public interface ErrorMessageFormatter {
        /**
         * Returns the message for an exception.
         *
         * @param e the exception
         * @return the message (may be empty)
         */
        String initCauseMessage(Throwable e);
    }

    private static final ErrorMessageFormatter DEFAULT_FORMATTER =
        new ErrorMessageFormatter() {
            @Override
            public String initCauseMessage(Throwable e) {
                Throwable t = e;
                // Walks the cause chain to the first throwable that has a message. For example, a
                // RuntimeException without a message wrapping an IOException("refused") gives
                // "refused". If no throwable in the chain has a message, the innermost one's
                // toString() is used, which is its class name. An empty string comes back only for
                // a null exception.
                while (t != null && t.getMessage() == null && t.getCause() != null) {
                    t = t.getCause();
                }
                if (t == null) {
                    return "";
                }
                return t.getMessage() != null ? t.getMessage() : t.toString();
            }
        };

    /** Used when no validation transaction callback is registered. */
    private static final DpTransValidateCallback NO_TRANS_VALIDATE =
        new DpTransValidateCallback() {
            @Override
            public void init(DpTrans trans) {
            }

            @Override
            public void stop(DpTrans trans) {
            }
        };

    private final String name;
    private final Socket ctrl;
    private final int daemonId;
    private int flags = 0;
    private boolean done = false;
    /**
     * Volatile because close() sets it without the workerFds lock, while freeWorkerSocket() reads
     * it from worker threads.
     */
    private volatile boolean closed = false;

    private DpTransCallback transCb;
    private DpTransValidateCallback transValidateCb;
    private final List<DpDataCallback> dataCbs = new ArrayList<>();
    private final List<DpValpointCallback> valpointCbs = new ArrayList<>();
    private final List<DpActionCallback> actionCbs = new ArrayList<>();
    private final List<DpServiceCallback> serviceCbs = new ArrayList<>();
    private final List<DpNanoServiceCallback> nanoCbs = new ArrayList<>();
    private final List<DpSnmpInformResponseCallback> informCbs = new ArrayList<>();
    private DpDbCallback dbCb;
    private DpAuthCallback authCb;
    private DpAuthorizationCallback authorizationCb;
    private final Map<String, DpNotifStream> streams = new HashMap<>();
    private final List<Socket> streamSockets = new ArrayList<>();

    private final Map<Integer, DpUserInfo> users = new HashMap<>();

    /**
     * Guarded by the workerFds monitor, together with freeWorkers, busyWorkers and nextFd.
     */
    private final Map<Socket, Integer> workerFds = new HashMap<>();
    private final ArrayDeque<Socket> freeWorkers = new ArrayDeque<>();
    private final Map<DpTrans, Socket> busyWorkers = new HashMap<>();
    private int nextFd = 1;

    private final DpWorkerThreadPool pool;
    private Maapi servicePointMaapi;

    /**
     * Connects a data provider on a socket connected to the daemon and
     * registers it under a name.
     *
     * @param name the daemon name of this data provider
     * @param ctrlSocket a socket connected to the daemon (the control socket)
     * @throws IOException on a socket error
     * @throws ConfException if the daemon refuses the connection
     */
    public Dp(String name, Socket ctrlSocket) throws IOException, ConfException {
        this.name = name;
        this.ctrl = SocketFactory.getSocket(this, ctrlSocket);
        LOGGER.info("Dp Connect(\"" + name + "\") -->");
        // The handshake must come before any request on the socket.
        ConfInternal.doConnect(ctrl, IA_CLIENT_DP_CTRL);
        ConfResponse r = request(DpProto.CONFD_PROTO_DAEMON,
                                 new ConfEBinary(UTF8.getBytes(name)));
        // The daemon id from this reply is sent back in every reply on the control socket and in
        // every worker registration.
        this.daemonId = (int) ((ConfELong) r.term).longValue();
        // Zero core threads, no upper bound and a SynchronousQueue mean execute() never queues a
        // task. It hands the task to an idle thread or starts a new one, so a slow transaction or
        // action never delays another. Threads idle for 60 seconds end. After close() has called
        // shutdownNow(), execute() rejects new tasks.
        this.pool = new DpWorkerThreadPool(0, Integer.MAX_VALUE, 60L,
                                           TimeUnit.SECONDS,
                                           new SynchronousQueue<Runnable>());
        pool.setThreadFactory(new DpThreadPoolFactory(name));
        LOGGER.info("Dp Connect(\"" + name + "\") --> OK (did=" + daemonId + ")");
    }

    /**
     * Returns the daemon id the daemon gave this data provider.
     */
    public int getDaemonId() {
        return daemonId;
    }

    // ------------------------------------------------------------------
    // Registration

    private ConfResponse request(int op, ConfEObject term)
        throws IOException, ConfException {
        // Registration requests and ctrlReply() writes share the control socket, and locking on
        // ctrl keeps their terms from interleaving. Every caller of request() runs before
        // registerDone() (checkNotDone), so it never competes with read(), which reads without
        // this lock.
        synchronized (ctrl) {
            ConfResponse r = ConfInternal.requestTerm(ctrl, op, -1, false, term);
            if (r.error) {
                throw DpException.mk(r);
            }
            return r;
        }
    }

    private void checkNotDone() throws DpException {
        if (done) {
            throw new DpException("callbacks must be registered before registerDone()",
                                  ErrorCode.ERR_PROTOUSAGE);
        }
    }

    private void register(int kind, ConfEObject point, int index, int mask,
                          ConfEObject extra) throws IOException, ConfException {
        checkNotDone();
        request(DpProto.CONFD_PROTO_REGISTER, new ConfETuple(new ConfEObject[] {
            new ConfEInt(kind), point, new ConfEInt(index), new ConfEInt(mask),
            extra == null ? new ConfEAtom("undefined") : extra }));
    }

    /**
     * Registers the transaction callback (one per data provider).
     *
     * @param cb the callback; its mask() tells which callbacks it has
     */
    public synchronized void registerTransCallback(DpTransCallback cb)
        throws IOException, ConfException {
        checkNotDone();
        // transCb is set only after the daemon accepted the mask. On this side a later call
        // replaces the earlier callback, for example when two @TransCallback methods exist.
        request(DpProto.CONFD_TRANS_CB_REGISTER, new ConfEInt(cb.mask()));
        transCb = cb;
    }

    /**
     * Registers the validation transaction callback, called when a
     * validation transaction starts and stops.
     *
     * @param cb the callback
     */
    public synchronized void registerTransValidateCallback(DpTransValidateCallback cb)
        throws DpException {
        checkNotDone();
        transValidateCb = cb;
    }

    /**
     * Registers a data callback for its callpoint.
     *
     * @param cb the callback
     */
    public synchronized void registerDataCallback(DpDataCallback cb)
        throws IOException, ConfException {
        register(DpProto.CONFD_PROTO_DATA_CB, new ConfEAtom(cb.callpoint()),
                 dataCbs.size(), cb.mask(), null);
        // The index sent to the daemon is the list size before the add, so after a successful
        // request the callback sits at exactly that position. Adding only after the request keeps
        // a failed registration from shifting later indices. The other list registrations follow
        // the same rule.
        dataCbs.add(cb);
    }

    /**
     * Registers a validation callback for its valpoint.
     *
     * @param cb the callback
     */
    public synchronized void registerValidateCallback(DpValpointCallback cb)
        throws IOException, ConfException {
        register(DpProto.CONFD_PROTO_VALIDATE_CB, new ConfEAtom(cb.valpoint()),
                 valpointCbs.size(), 1, null);
        valpointCbs.add(cb);
    }

    /**
     * Registers an action callback for its actionpoint.
     *
     * @param cb the callback
     */
    public synchronized void registerActionCallback(DpActionCallback cb)
        throws IOException, ConfException {
        register(DpProto.CONFD_PROTO_ACTION_CB, new ConfEAtom(cb.actionpoint()),
                 actionCbs.size(), cb.mask(), null);
        actionCbs.add(cb);
    }

    /**
     * Registers a service callback for its servicepoint.
     *
     * @param cb the callback
     */
    public synchronized void registerServiceCallback(DpServiceCallback cb)
        throws IOException, ConfException {
        register(DpProto.CONFD_PROTO_SERVICE_CB, new ConfEAtom(cb.servicepoint()),
                 serviceCbs.size(), cb.mask(), null);
        serviceCbs.add(cb);
    }

    /**
     * Registers a nano-service callback for its servicepoint, component
     * type and state.
     *
     * @param cb the callback
     */
    public synchronized void registerNanoServiceCallback(DpNanoServiceCallback cb)
        throws IOException, ConfException {
        checkNotDone();
        request(DpProto.CONFD_PROTO_REGISTER_NANO, new ConfETuple(new ConfEObject[] {
            new ConfEAtom(cb.servicepoint()),
            new ConfEBinary(UTF8.getBytes(cb.componentType())),
            new ConfEBinary(UTF8.getBytes(cb.state())),
            new ConfEInt(nanoCbs.size()), new ConfEInt(cb.mask()) }));
        nanoCbs.add(cb);
    }

    /**
     * Registers the DB callback (one per data provider).
     *
     * @param cb the callback
     */
    public synchronized void registerDbCallback(DpDbCallback cb)
        throws IOException, ConfException {
        checkNotDone();
        request(DpProto.CONFD_DB_CB_REGISTER, new ConfEInt(cb.mask()));
        dbCb = cb;
    }

    /**
     * Registers the authentication callback.
     *
     * @param cb the callback
     */
    public synchronized void registerAuthCallback(DpAuthCallback cb)
        throws IOException, ConfException {
        register(DpProto.CONFD_PROTO_AUTH_CB, new ConfEAtom("undefined"), 0, 1, null);
        authCb = cb;
    }

    /**
     * Registers the authorization callback.
     *
     * @param cb the callback
     */
    public synchronized void registerAuthorizationCallback(DpAuthorizationCallback cb)
        throws IOException, ConfException {
        register(DpProto.CONFD_PROTO_AUTHORIZATION_CB, new ConfEAtom("undefined"), 0,
                 cb.mask(), new ConfETuple(new ConfEObject[] {
                     new ConfEInt(operBits(cb.commandFilter())),
                     new ConfEInt(operBits(cb.dataFilter())) }));
        authorizationCb = cb;
    }

    /**
     * ORs the check values together. For example, checks with values 1 and 4 give 5. A null or
     * empty set gives 0.
     */
    private static int operBits(EnumSet<AuthorizationOperCheck> set) {
        int bits = 0;
        if (set != null) {
            for (AuthorizationOperCheck c : set) {
                bits |= c.getValue();
            }
        }
        return bits;
    }

    /**
     * Registers the callback for SNMP inform responses.
     *
     * @param cb the callback, identified by its id()
     */
    public synchronized void registerSnmpInformResponseCallback(DpSnmpInformResponseCallback cb)
        throws IOException, ConfException {
        register(DpProto.CONFD_PROTO_NOTIF_SNMP_INFORM_CB, new ConfEAtom(cb.id()),
                 informCbs.size(), cb.mask(), null);
        informCbs.add(cb);
    }

    /**
     * Registers a notification stream and opens its socket.
     *
     * @param streamName the stream
     * @param replayCb the replay callback, or null if the stream has no replay
     * @return the stream to send notifications on
     */
    public synchronized DpNotifStream registerNotifStream(String streamName,
                                                          DpNotifReplayCallback replayCb)
        throws IOException, ConfException {
        checkNotDone();
        Socket s = SocketFactory.getSocket(this, ctrl.getInetAddress(), ctrl.getPort());
        int fd;
        try {
            // connectWorker() is used rather than connectNewWorker() because the catch below must
            // also close the socket when the stream registration fails.
            fd = connectWorker(s);
            int mask = replayCb == null ? 0 : DpProto.MASK_NOTIF_REPLAY;
            // The stream socket's number doubles as its registration index. The replay mask is set
            // only when a replay callback is given.
            register(DpProto.CONFD_PROTO_NOTIF_STREAM_CB, new ConfEAtom(streamName), fd,
                     mask, null);
        } catch (IOException | ConfException e) {
            s.close();
            throw e;
        }
        // Stream sockets go into streamSockets only, never into workerFds, so worker allocation
        // never hands them to a transaction. close() still closes them.
        DpNotifStream stream = new DpNotifStream(this, streamName, replayCb, s);
        stream.setFD(fd);
        streams.put(streamName, stream);
        streamSockets.add(s);
        return stream;
    }

    /**
     * Creates an SNMP notifier on its own socket. A non-null inform
     * callback is registered too (see
     * {@link #registerSnmpInformResponseCallback}).
     *
     * @param notifyName the SNMP notify name
     * @param contextName the SNMP context name
     * @param informCb the inform response callback, or null
     * @return the notifier
     */
    public synchronized DpSnmpNotifier registerSnmpNotifier(String notifyName,
                                                            String contextName,
                                                            DpSnmpInformResponseCallback informCb)
        throws IOException, ConfException {
        checkNotDone();
        // One inform callback can serve several notifiers, and it is registered only the first
        // time. This happens before the socket opens, so a failed connect leaves the callback
        // registered.
        if (informCb != null && !informCbs.contains(informCb)) {
            registerSnmpInformResponseCallback(informCb);
        }
        Socket s = SocketFactory.getSocket(this, ctrl.getInetAddress(), ctrl.getPort());
        int fd = connectNewWorker(s);
        DpSnmpNotifier n = new DpSnmpNotifier(notifyName, contextName, informCb, s);
        n.setFD(fd);
        streamSockets.add(s);
        return n;
    }

    /**
     * Registers the callbacks of the annotated methods of an object:
     * {@code @TransCallback}, {@code @DataCallback},
     * {@code @TransValidateCallback}, {@code @SnmpInformResponseCallback},
     * {@code @ActionCallback}, {@code @ValidateCallback},
     * {@code @DBCallback}, {@code @AuthCallback},
     * {@code @AuthorizationCallback}, {@code @ServiceCallback} and
     * {@code @NanoServiceCallback}. A class-level {@code @DpFlags} sets
     * the data provider's flags.
     *
     * @param obj the object with annotated methods
     */
    public synchronized void registerAnnotatedCallbacks(Object obj)
        throws IOException, ConfException {
        checkNotDone();
        DpFlags f = obj.getClass().getAnnotation(DpFlags.class);
        // Flags accumulate by OR over every object registered this way and reach the daemon only
        // in registerDone(). Nothing here clears a flag.
        if (f != null) {
            if (f.noDefaults()) {
                flags |= DpFlag.NO_DEFAULTS.getValue();
            }
            if (f.leafListAsLeaf()) {
                flags |= DpFlag.LEAF_LIST_AS_LEAF.getValue();
            }
        }
        // Each proxy goes through the public register methods, so the done check, index assignment
        // and locking are the same as for callbacks registered by hand. The lock is reentrant, so
        // nesting these synchronized calls is allowed.
        for (TransCallbackProxy p : TransCallbackProxy.getTransCallbackProxys(obj)) {
            registerTransCallback(p);
        }
        for (DataCallbackProxy p : DataCallbackProxy.getDataCallbackProxys(obj)) {
            registerDataCallback(p);
        }
        for (TransValidateCallbackProxy p
                 : TransValidateCallbackProxy.getTransValidateCallbackProxys(obj)) {
            registerTransValidateCallback(p);
        }
        for (SnmpInformResponseCallbackProxy p
                 : SnmpInformResponseCallbackProxy.getSnmpInformResponseCallbackProxys(obj)) {
            registerSnmpInformResponseCallback(p);
        }
        for (ActionCallbackProxy p : ActionCallbackProxy.getActionCallbackProxys(obj)) {
            registerActionCallback(p);
        }
        for (ValidateCallbackProxy p : ValidateCallbackProxy.getValidateCallbackProxys(obj)) {
            registerValidateCallback(p);
        }
        for (DBCallbackProxy p : DBCallbackProxy.getDBCallbackProxys(obj)) {
            registerDbCallback(p);
        }
        for (AuthCallbackProxy p : AuthCallbackProxy.getAuthCallbackProxys(obj)) {
            registerAuthCallback(p);
        }
        for (AuthorizationCallbackProxy p
                 : AuthorizationCallbackProxy.getAuthorizationCallbackProxys(obj)) {
            registerAuthorizationCallback(p);
        }
        // @ServiceCallback and @NanoServiceCallback methods
        for (ServiceCallbackProxy p : ServiceCallbackProxy.getServiceCallbackProxys(obj)) {
            registerServiceCallback(p);
        }
        for (NanoServiceCallbackProxy p
                 : NanoServiceCallbackProxy.getNanoServiceCallbackProxys(obj)) {
            registerNanoServiceCallback(p);
        }
    }

    /**
     * Tells the daemon that all callbacks are registered; from now on it
     * sends requests, which {@link #read()} serves.
     */
    public synchronized void registerDone() throws IOException, ConfException {
        checkNotDone();
        request(DpProto.CONFD_PROTO_REGISTER_DONE, new ConfEInt(flags));
        // done is set only after the daemon accepted, so a failed registerDone() can be retried
        // and registration stays open.
        done = true;
    }

    // ------------------------------------------------------------------
    // Control loop

    /**
     * Reads one request from the daemon on the control socket and serves
     * it: transactions, validations and actions are started in worker
     * threads; DB, authentication and authorization requests, replay
     * and SNMP inform requests are served here. Call it in a loop.
     *
     * @throws IOException on a socket error (e.g. the daemon closed it)
     * @throws ConfException on a protocol error
     */
    public void read() throws IOException, ConfException {
        ConfResponse res = ConfInternal.termRead(ctrl);
        if (res.error) {
            throw DpException.mk(res);
        }
        // Every control message is a tuple {Op, Qref, Did, ...}. The Did at position 2 is not
        // checked.
        ConfETuple t = (ConfETuple) res.term;
        int op = intAt(t, 0);
        int qref = intAt(t, 1);
        switch (op) {
        case DpProto.CONFD_PROTO_NEW_USESS: {
            DpUserInfo u = new DpUserInfo((ConfETuple) t.elementAt(3));
            synchronized (users) {
                // A later NEW_USESS with the same user id replaces the earlier entry.
                users.put(u.getUserId(), u);
            }
            break;
        }
        case DpProto.CONFD_PROTO_CLOSE_USESS: {
            DpUserInfo u;
            synchronized (users) {
                u = users.remove(intAt(t, 3));
            }
            if (u != null) {
                // Closing a user session aborts every action still running for it.
                for (DpActionTrans at : u.getRunningActionTrans()) {
                    abortAction(at);
                }
            }
            break;
        }
        case DpProto.CONFD_PROTO_NEW_TRANS: {
            // {20,Qref,Did,Tid,Thandle,Mode,Db,Usid,HideInactive}
            DpTrans tr = new DpTrans(this, intAt(t, 4), qref, intAt(t, 5), intAt(t, 6),
                                     op, user(intAt(t, 7)), intAt(t, 8) != 0);
            tr.index = intAt(t, 3);
            pool.execute(tr);
            break;
        }
        case DpProto.CONFD_PROTO_NEW_VALIDATE: {
            // {145,Qref,Did,Tid,Thandle,Db,Usid}
            DpValidateTrans tr = new DpValidateTrans(this, intAt(t, 4), qref, intAt(t, 5),
                                                     op, user(intAt(t, 6)));
            tr.index = intAt(t, 3);
            pool.execute(tr);
            break;
        }
        case DpProto.CONFD_PROTO_NEW_ACTION: {
            // {150,Qref,Did,Tid,Thandle,Usid,Point,ApIndex}
            DpUserInfo u = user(intAt(t, 5));
            if (u == null) {
                // An action can arrive for a session that NEW_USESS never announced. The user info
                // is then built from the session id alone, with empty, zero or undefined fields,
                // and it is not added to users.
                u = new DpUserInfo(new ConfETuple(new ConfEObject[] {
                    new ConfEInt(intAt(t, 5)), new ConfEBinary(new byte[0]),
                    new ConfEBinary(new byte[0]), new ConfEInt(0),
                    new ConfEAtom("undefined") }));
            }
            DpActionTrans at = new DpActionTrans(this, qref, op, u,
                                                 ((ConfEAtom) t.elementAt(6)).atomValue(),
                                                 intAt(t, 7), intAt(t, 4));
            at.index = intAt(t, 3);
            // The action is recorded on its user before the worker starts, so an abort arriving
            // right after it can find it.
            u.addRunningActionTrans(at);
            pool.execute(at);
            break;
        }
        case DpProto.CONFD_PROTO_ABORT_ACTION: {
            // {151,Qref,Did,Tid,Usid}
            DpUserInfo u = user(intAt(t, 4));
            if (u != null) {
                for (DpActionTrans at : u.getRunningActionTrans()) {
                    // Element 3 is the Tid of the action to abort, and index holds the Tid given
                    // at NEW_ACTION. Every running action of that user with that Tid is aborted.
                    if (at.index == intAt(t, 3)) {
                        abortAction(at);
                    }
                }
            }
            break;
        }
        case DpProto.CONFD_PROTO_CANDIDATE_CONFIRMING_COMMIT:
        case DpProto.CONFD_PROTO_CANDIDATE_ROLLBACK_RUNNING:
        case DpProto.CONFD_PROTO_CANDIDATE_COMMIT:
        case DpProto.CONFD_PROTO_CANDIDATE_RESET:
        case DpProto.CONFD_PROTO_CANDIDATE_VALIDATE:
        case DpProto.CONFD_PROTO_CANDIDATE_CHK_NOT_MODIFIED:
        case DpProto.CONFD_PROTO_LOCK:
        case DpProto.CONFD_PROTO_UNLOCK:
        case DpProto.CONFD_PROTO_DELETE_CONFIG:
        case DpProto.CONFD_PROTO_ADD_CHECKPOINT_RUNNING:
        case DpProto.CONFD_PROTO_DEL_CHECKPOINT_RUNNING:
        case DpProto.CONFD_PROTO_ACTIVATE_CHECKPOINT_RUNNING:
        case DpProto.CONFD_PROTO_COPY_RUNNING_TO_STARTUP:
        case DpProto.CONFD_PROTO_LOCK_PARTIAL:
        case DpProto.CONFD_PROTO_UNLOCK_PARTIAL:
        case DpProto.CONFD_PROTO_RUNNING_CHK_NOT_MODIFIED:
            dbRequest(op, qref, t);
            break;
        case DpProto.CONFD_PROTO_AUTH_CB:
            authRequest(qref, t);
            break;
        case DpProto.CONFD_PROTO_CHK_CMD_ACCESS:
        case DpProto.CONFD_PROTO_CHK_DATA_ACCESS:
            authorizationRequest(op, qref, t);
            break;
        case DpProto.CONFD_PROTO_NOTIF_REPLAY: {
            // {161,Qref,Did,Stream,SubId,Start,Stop}
            DpNotifStream orig = streams.get(((ConfEAtom) t.elementAt(3)).atomValue());
            if (orig != null) {
                DpNotifStream s = new DpNotifStream(orig);
                s.setSubId(intAt(t, 4));
                s.setQRef(qref);
                s.replay(datetime(t.elementAt(5)), datetime(t.elementAt(6)));
            }
            break;
        }
        case DpProto.CONFD_PROTO_NOTIF_SNMP_INFORM_TARGETS:
        case DpProto.CONFD_PROTO_NOTIF_SNMP_INFORM_RESULT:
            informRequest(op, t);
            break;
        case DpProto.CONFD_PROTO_DEBUG:
        case DpProto.CONFD_PROTO_ERROR:
        case DpProto.CONFD_PROTO_WARNING:
        case DpProto.CONFD_PROTO_DAEMON_TIMEOUT:
            LOGGER.info("Dp " + name + ": daemon says " + t);
            break;
        // Any other op ends read() with an exception, and the caller's loop decides whether to go
        // on.
        default:
            throw new DpException("Unknown op on control socket: " + op,
                                  ErrorCode.ERR_PROTOUSAGE);
        }
    }

    private static int intAt(ConfETuple t, int i) {
        // Every integer field arrives as a ConfELong and is narrowed to int. A field of another
        // type throws ClassCastException.
        return (int) ((ConfELong) t.elementAt(i)).longValue();
    }

    private DpUserInfo user(int usid) {
        synchronized (users) {
            return users.get(usid);
        }
    }

    private static ConfDatetime datetime(ConfEObject e) throws ConfException {
        // An atom in place of a datetime becomes null.
        return e instanceof ConfEAtom ? null : new ConfDatetime(e);
    }

    private void abortAction(DpActionTrans at) {
        // The state is set to aborted before any callback runs.
        at.changeActionState(-1, DpActionTrans.STATE_ABORTED);
        DpActionCallback acb = getActionCallback(at.getActionPoint(), at.getAPIndex());
        // The abort callback is called only if its mask has M_ABORT. A DpCallbackException is
        // logged, not passed on, so the control loop keeps running.
        if (acb != null && (acb.mask() & DpActionCallback.M_ABORT) != 0) {
            try {
                acb.abort(at);
            } catch (DpCallbackException e) {
                LOGGER.error("action abort callback failed", e);
            }
        }
    }

    private void ctrlReply(ConfEObject term) throws IOException {
        synchronized (ctrl) {
            ConfInternal.termWrite(ctrl, term);
        }
    }

    private static ConfEObject errorTerm(Throwable e) {
        String msg = DEFAULT_FORMATTER.initCauseMessage(e);
        return new ConfETuple(new ConfEObject[] {
            new ConfEAtom("error"), new ConfEBinary(UTF8.getBytes(msg)) });
    }

    /** {Op,Qref,Did,Usid,Args..} -> {90,Qref,Did,ok|{error,Msg}} */
    private void dbRequest(int op, int qref, ConfETuple t) throws IOException {
        // Every DB request gets exactly one DB_REPLY, either ok or {error, Msg}. This holds even
        // when no callback is registered or the callback throws.
        ConfEObject result = new ConfEAtom("ok");
        try {
            if (dbCb == null) {
                throw new DpCallbackException("no DB callback registered");
            }
            DpDbContext dbx = new DpDbContext(user(intAt(t, 3)));
            switch (op) {
            case DpProto.CONFD_PROTO_CANDIDATE_CONFIRMING_COMMIT:
                dbCb.candidateConfirmingCommit(dbx);
                break;
            case DpProto.CONFD_PROTO_CANDIDATE_ROLLBACK_RUNNING:
                dbCb.candidateRollbackRunning(dbx);
                break;
            case DpProto.CONFD_PROTO_CANDIDATE_COMMIT:
                dbCb.candidateCommit(dbx, intAt(t, 4));
                break;
            case DpProto.CONFD_PROTO_CANDIDATE_RESET:
                dbCb.candidateReset(dbx);
                break;
            case DpProto.CONFD_PROTO_CANDIDATE_VALIDATE:
                dbCb.candidateValidate(dbx);
                break;
            case DpProto.CONFD_PROTO_CANDIDATE_CHK_NOT_MODIFIED:
                dbCb.candidateChkNotModified(dbx);
                break;
            case DpProto.CONFD_PROTO_LOCK:
                dbCb.lock(dbx, intAt(t, 4));
                break;
            case DpProto.CONFD_PROTO_UNLOCK:
                dbCb.unlock(dbx, intAt(t, 4));
                break;
            case DpProto.CONFD_PROTO_DELETE_CONFIG:
                dbCb.deleteConfig(dbx, intAt(t, 4));
                break;
            case DpProto.CONFD_PROTO_ADD_CHECKPOINT_RUNNING:
                dbCb.addCheckpointRunning(dbx);
                break;
            case DpProto.CONFD_PROTO_DEL_CHECKPOINT_RUNNING:
                dbCb.delCheckpointRunning(dbx);
                break;
            case DpProto.CONFD_PROTO_ACTIVATE_CHECKPOINT_RUNNING:
                dbCb.activateCheckpointRunning(dbx);
                break;
            case DpProto.CONFD_PROTO_COPY_RUNNING_TO_STARTUP:
                dbCb.copyRunningToStartup(dbx);
                break;
            case DpProto.CONFD_PROTO_LOCK_PARTIAL: {
                // Element 6 is the list of keypaths to lock. Elements 4 and 5 go to the callback
                // as they arrive.
                ConfEList paths = (ConfEList) t.elementAt(6);
                ConfObject[][] kps = new ConfObject[paths.arity()][];
                for (int i = 0; i < kps.length; i++) {
                    kps[i] = ConfInternal.hk_keypath(paths.elementAt(i));
                }
                dbCb.lockPartial(dbx, intAt(t, 4), intAt(t, 5), kps);
                break;
            }
            case DpProto.CONFD_PROTO_UNLOCK_PARTIAL:
                dbCb.unlockPartial(dbx, intAt(t, 4), intAt(t, 5));
                break;
            default:
                // read() routes only the listed DB ops here, so this branch serves
                // RUNNING_CHK_NOT_MODIFIED.
                dbCb.runningChkNotModified(dbx);
                break;
            }
        } catch (Exception e) {
            LOGGER.error("DB callback failed", e);
            result = errorTerm(e);
        }
        ctrlReply(new ConfETuple(new ConfEObject[] {
            new ConfEInt(DpProto.CONFD_PROTO_DB_REPLY), new ConfEInt(qref),
            new ConfEInt(daemonId), result }));
    }

    /** {181,Qref,Did,Method,User,Password,SrcIp,Context} -> {181,Qref,Did,true|false|{error,Msg}} */
    private void authRequest(int qref, ConfETuple t) throws IOException {
        ConfEObject result;
        try {
            if (authCb == null) {
                throw new DpCallbackException("no authentication callback registered");
            }
            ConfEObject ip = t.elementAt(6);
            // An atom in the source address position means no address, and the context gets null.
            ConfObject src = ip instanceof ConfEAtom ? null : ConfObject.decode(ip);
            DpAuthContext atx = new DpAuthContext(str(t.elementAt(3)), str(t.elementAt(4)),
                                                  str(t.elementAt(5)), src,
                                                  str(t.elementAt(7)));
            result = new ConfEAtom(authCb.auth(atx));
        } catch (Exception e) {
            LOGGER.error("auth callback failed", e);
            result = errorTerm(e);
        }
        ctrlReply(new ConfETuple(new ConfEObject[] {
            new ConfEInt(DpProto.CONFD_PROTO_AUTH_CB), new ConfEInt(qref),
            new ConfEInt(daemonId), result }));
    }

    /**
     * {190,Qref,Did,Usid,[Token],Op,[Group]} or
     * {191,Qref,Did,Usid,KP,Op,How,[Group]} -> {Op,Qref,Did,ResultInt|{error,Msg}}
     */
    private void authorizationRequest(int op, int qref, ConfETuple t) throws IOException {
        ConfEObject result;
        try {
            if (authorizationCb == null) {
                throw new DpCallbackException("no authorization callback registered");
            }
            // The group list is the last element in both request shapes, which differ in length.
            ConfEList groups = (ConfEList) t.elementAt(t.arity() - 1);
            String[] g = new String[groups.arity()];
            for (int i = 0; i < g.length; i++) {
                g[i] = str(groups.elementAt(i));
            }
            DpAuthorizationContext ctx = new DpAuthorizationContext(user(intAt(t, 3)), g);
            AuthorizationResult r;
            if (op == DpProto.CONFD_PROTO_CHK_CMD_ACCESS) {
                ConfEList tl = (ConfEList) t.elementAt(4);
                String[] tokens = new String[tl.arity()];
                for (int i = 0; i < tokens.length; i++) {
                    tokens[i] = str(tl.elementAt(i));
                }
                // Element 5 is Op in both shapes. A data check also passes How from element 6.
                r = authorizationCb.checkCommandAccess(
                    ctx, tokens, AuthorizationOperCheck.getType(intAt(t, 5)));
            } else {
                r = authorizationCb.checkDataAccess(
                    ctx, ConfInternal.hk_keypath(t.elementAt(4)),
                    AuthorizationOperCheck.getType(intAt(t, 5)),
                    AuthorizationOperCheck.getType(intAt(t, 6)));
            }
            result = new ConfEInt(r.getValue());
        } catch (Exception e) {
            LOGGER.error("authorization callback failed", e);
            result = errorTerm(e);
        }
        ctrlReply(new ConfETuple(new ConfEObject[] {
            new ConfEInt(op), new ConfEInt(qref), new ConfEInt(daemonId), result }));
    }

    /** {163,Qref,Did,CbId,ReqId,[Target]} / {164,Qref,Did,CbId,ReqId,Target,Bool} */
    private void informRequest(int op, ConfETuple t) {
        // Inform requests get no reply on the control socket. An unknown id is only logged.
        String id = ((ConfEAtom) t.elementAt(3)).atomValue();
        DpSnmpInformResponseCallback cb = null;
        synchronized (this) {
            for (DpSnmpInformResponseCallback c : informCbs) {
                // If several callbacks share an id, the last one registered is used.
                if (id.equals(c.id())) {
                    cb = c;
                }
            }
        }
        if (cb == null) {
            LOGGER.warn("no SNMP inform callback " + id);
            return;
        }
        try {
            if (op == DpProto.CONFD_PROTO_NOTIF_SNMP_INFORM_TARGETS) {
                ConfEList l = (ConfEList) t.elementAt(5);
                ConfETuple[] targets = new ConfETuple[l.arity()];
                for (int i = 0; i < targets.length; i++) {
                    targets[i] = (ConfETuple) l.elementAt(i);
                }
                cb.targets(intAt(t, 4), targets);
            } else {
                cb.result(intAt(t, 4), (ConfETuple) t.elementAt(5),
                          "true".equals(((ConfEAtom) t.elementAt(6)).atomValue()));
            }
        } catch (DpCallbackException e) {
            LOGGER.error("SNMP inform callback failed", e);
        }
    }

    private static String str(ConfEObject e) {
        // A binary becomes text, an atom becomes its name, and anything else becomes its
        // toString().
        if (e instanceof ConfEBinary) {
            return ((ConfEBinary) e).stringValue();
        }
        return e instanceof ConfEAtom ? ((ConfEAtom) e).atomValue() : String.valueOf(e);
    }

    // ------------------------------------------------------------------
    // Worker sockets

    /** Handshake and worker registration {Did, Fd} on a new socket; returns its fd. */
    private int connectWorker(Socket s) throws IOException, ConfException {
        ConfInternal.doConnect(s, IA_CLIENT_DP_WORKER);
        int fd;
        // Worker threads connect sockets concurrently, so the counter is bumped under the
        // workerFds lock. Numbers start at 1 and are never reused, even for sockets that failed
        // the WORKER request.
        synchronized (workerFds) {
            fd = nextFd++;
        }
        ConfResponse r = ConfInternal.requestTerm(s, DpProto.CONFD_PROTO_WORKER, -1, false,
            new ConfETuple(new ConfEObject[] { new ConfEInt(daemonId), new ConfEInt(fd) }));
        if (r.error) {
            throw DpException.mk(r);
        }
        return fd;
    }

    /** {@link #connectWorker} on a socket of our own, closed if that fails. */
    private int connectNewWorker(Socket s) throws IOException, ConfException {
        try {
            return connectWorker(s);
        } catch (IOException | ConfException e) {
            s.close();
            throw e;
        }
    }

    /**
     * Gives a transaction a worker socket: a free one, or a newly
     * connected one.
     *
     * @param trans the transaction
     * @return the worker socket
     */
    public Socket allocWorkerSocket(DpTrans trans) throws IOException, ConfException {
        Socket s;
        synchronized (workerFds) {
            s = freeWorkers.poll();
        }
        // A new socket is connected outside the lock because the handshake is a network round
        // trip. It is recorded only once registered, and connectNewWorker() closes it on failure.
        if (s == null) {
            s = SocketFactory.getSocket(this, ctrl.getInetAddress(), ctrl.getPort());
            int fd = connectNewWorker(s);
            synchronized (workerFds) {
                workerFds.put(s, fd);
            }
        }
        synchronized (workerFds) {
            busyWorkers.put(trans, s);
        }
        return s;
    }

    /**
     * Gives a transaction a particular worker socket; a socket not yet
     * known as a worker socket is connected as one first.
     *
     * @param trans the transaction
     * @param sock the socket
     * @return the worker socket
     */
    public Socket allocWorkerSocket(DpTrans trans, Socket sock)
        throws IOException, ConfException {
        boolean known;
        synchronized (workerFds) {
            known = workerFds.containsKey(sock);
            // The socket is taken out of the free list under the same lock, so
            // allocWorkerSocket(DpTrans) cannot hand it to another transaction in the meantime.
            freeWorkers.remove(sock);
        }
        if (!known) {
            // A socket the caller passed in is not closed on failure, unlike in
            // connectNewWorker().
            int fd = connectWorker(sock);
            synchronized (workerFds) {
                workerFds.put(sock, fd);
            }
        }
        synchronized (workerFds) {
            busyWorkers.put(trans, sock);
        }
        return sock;
    }

    /**
     * Takes back a transaction's worker socket (if it has one) for reuse;
     * a closed socket is dropped.
     *
     * @param trans the transaction
     */
    public void freeWorkerSocket(DpTrans trans) {
        synchronized (workerFds) {
            Socket s = busyWorkers.remove(trans);
            // A transaction without a socket, or one freed a second time, is a no-op.
            if (s == null) {
                return;
            }
            // Once close() has run, a returned socket is dropped rather than queued, because
            // close() has already closed every socket it knew of.
            if (s.isClosed() || closed) {
                workerFds.remove(s);
            } else if (!freeWorkers.contains(s)) {
                // push() puts the socket at the head and allocWorkerSocket() takes from the head
                // with poll(), so the most recently freed socket is reused first. The contains()
                // check keeps one socket from being queued twice and then handed to two
                // transactions.
                freeWorkers.push(s);
            }
        }
    }

    /**
     * Returns the number the daemon knows a worker socket by.
     *
     * @param socket the worker socket
     * @return the number, or null for an unknown socket
     */
    public Integer getWorkerSocketFd(Socket socket) {
        synchronized (workerFds) {
            return workerFds.get(socket);
        }
    }

    // ------------------------------------------------------------------
    // Lookups

    /** Returns the transaction callback, or null. */
    public DpTransCallback getTransCallback() {
        return transCb;
    }

    /** Returns the validation transaction callback (one doing nothing if none is registered). */
    public DpTransValidateCallback getTransValidateCallback() {
        // Never returns null: without a registration, the returned callbacks do nothing.
        return transValidateCb != null ? transValidateCb : NO_TRANS_VALIDATE;
    }

    /**
     * Returns the data callback registered for a callpoint.
     *
     * @param point the callpoint
     * @param index the registration index the daemon sent
     */
    public synchronized DpDataCallback getDataCallback(ConfBuf point, int index) {
        String p = point.toString();
        // Fast path: the daemon sends back the registration index, which is the list position. The
        // name is still compared. On a mismatch or an out-of-range index the list is searched by
        // callpoint, and the first registered match is returned.
        if (index >= 0 && index < dataCbs.size() && p.equals(dataCbs.get(index).callpoint())) {
            return dataCbs.get(index);
        }
        for (DpDataCallback cb : dataCbs) {
            if (p.equals(cb.callpoint())) {
                return cb;
            }
        }
        return null;
    }

    /**
     * Returns the validation callback registered for a valpoint.
     *
     * @param point the valpoint
     * @param index the registration index the daemon sent
     */
    public synchronized DpValpointCallback getValpointCallback(ConfBuf point, int index) {
        String p = point.toString();
        if (index >= 0 && index < valpointCbs.size()
            && p.equals(valpointCbs.get(index).valpoint())) {
            return valpointCbs.get(index);
        }
        for (DpValpointCallback cb : valpointCbs) {
            if (p.equals(cb.valpoint())) {
                return cb;
            }
        }
        return null;
    }

    /**
     * Returns the action callback registered for an actionpoint.
     *
     * @param point the actionpoint
     * @param index the registration index the daemon sent
     */
    public synchronized DpActionCallback getActionCallback(String point, int index) {
        if (index >= 0 && index < actionCbs.size()
            && point.equals(actionCbs.get(index).actionpoint())) {
            return actionCbs.get(index);
        }
        for (DpActionCallback cb : actionCbs) {
            if (point.equals(cb.actionpoint())) {
                return cb;
            }
        }
        return null;
    }

    /**
     * Returns the service callback registered for a servicepoint.
     *
     * @param point the servicepoint
     * @param index the registration index the daemon sent
     */
    public synchronized DpServiceCallback getServiceCallback(ConfBuf point, int index) {
        String p = point.toString();
        if (index >= 0 && index < serviceCbs.size()
            && p.equals(serviceCbs.get(index).servicepoint())) {
            return serviceCbs.get(index);
        }
        for (DpServiceCallback cb : serviceCbs) {
            if (p.equals(cb.servicepoint())) {
                return cb;
            }
        }
        return null;
    }

    /**
     * Returns the nano-service callback registered under an index for a
     * servicepoint.
     *
     * @param point the servicepoint
     * @param index the registration index the daemon sent
     */
    public synchronized DpNanoServiceCallback getNanoServiceCallback(ConfBuf point, int index) {
        // There is no search by name here. Several nano-service callbacks can share one
        // servicepoint and differ only in component type and state, so only the exact registration
        // index picks the right one.
        if (index >= 0 && index < nanoCbs.size()
            && point.toString().equals(nanoCbs.get(index).servicepoint())) {
            return nanoCbs.get(index);
        }
        return null;
    }

    /** Returns the namespaces of the loaded schemas. */
    public ArrayList<ConfNamespace> getNsList() {
        return Maapi.getAutoNsList();
    }

    /** Returns the exception reporter for ended workers, or null (exceptions are thrown on). */
    public ExceptionReporter getExceptionReporter() {
        return null;
    }

    /** Returns the formatter of callback exception messages. */
    public ErrorMessageFormatter getErrorMessageFormatter() {
        return DEFAULT_FORMATTER;
    }

    /**
     * Returns the MAAPI session (on its own socket, opened at first use)
     * that service callbacks attach to their transaction.
     */
    public synchronized Maapi getServicePointMaapi() throws IOException, ConfException {
        // Created once, on the first call, on a new socket to the daemon. The lock makes
        // concurrent callers share one session.
        if (servicePointMaapi == null) {
            servicePointMaapi = new Maapi(SocketFactory.getSocket(this, ctrl.getInetAddress(),
                                                                  ctrl.getPort()));
        }
        return servicePointMaapi;
    }

    /**
     * Closes the data provider: stops the worker threads and closes the
     * control, worker, stream and service sockets.
     */
    public void close() {
        // Set first, so a worker that frees its socket while close() runs drops it instead of
        // queueing it.
        closed = true;
        // shutdownNow() interrupts running worker threads and makes later execute() calls fail.
        pool.shutdownNow();
        List<Socket> all = new ArrayList<>();
        all.add(ctrl);
        // Sockets are collected under their locks and closed outside them, so a slow close does
        // not block freeWorkerSocket() or registration.
        synchronized (workerFds) {
            all.addAll(workerFds.keySet());
            workerFds.clear();
            freeWorkers.clear();
            busyWorkers.clear();
        }
        synchronized (this) {
            all.addAll(streamSockets);
            if (servicePointMaapi != null) {
                all.add(servicePointMaapi.getSocket());
            }
        }
        for (Socket s : all) {
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }
}
