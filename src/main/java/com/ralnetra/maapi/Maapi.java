package com.ralnetra.maapi;

import com.ralnetra.conf.ConfEnumeration;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfIdentityRef;
import com.ralnetra.conf.ConfInternal;
import com.ralnetra.conf.ConfIterateFlags;
import com.ralnetra.conf.ConfKey;
import com.ralnetra.conf.ConfNamespace;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfResponse;
import com.ralnetra.conf.ConfTag;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.conf.DiffIterateFlags;
import com.ralnetra.conf.DiffIterateResultFlag;
import com.ralnetra.conf.ErrorCode;
import com.ralnetra.progress.Attributes;
import com.ralnetra.progress.Span;
import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEBinary;
import com.ralnetra.proto.ConfEBoolean;
import com.ralnetra.proto.ConfEInt;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A MAAPI connection to the daemon: transactions and their data, actions,
 * XPath evaluation, iteration, queries, config load, rollbacks, progress
 * tracing. The first Maapi created in a JVM loads the daemon's schemas
 * (see getSchemas()).
 */
public class Maapi {
    private static final Logger LOGGER = LogManager.getLogger(Maapi.class);

    private static final int IA_CLIENT_MAAPI = 7;
    /**
     * Shared atom sent in place of absent values.
     */
    private static final ConfEAtom UNDEFINED = new ConfEAtom("undefined");

    /**
     * These are static and shared by every Maapi in the JVM. They are null until the first load.
     */
    private static volatile MaapiSchemas schemas;
    private static volatile ArrayList<ConfNamespace> nsList;

    private final Socket socket;

    /**
     * Verbosity of progress events and spans. The order is the number sent
     * to the daemon (ordinal()).
     */
    public enum Verbosity {
        /** Normal verbosity (0). */
        NORMAL,
        /** Verbose (1). */
        VERBOSE,
        /** Very verbose (2). */
        VERY_VERBOSE,
        /** Debug (3). */
        DEBUG
    }

    /**
     * Connects a MAAPI session on a socket to the daemon, and loads the
     * schemas if they are not loaded yet.
     *
     * @param socket socket connected to the daemon
     * @throws IOException on a socket error
     * @throws ConfException if the daemon refuses the connection
     */
    public Maapi(Socket socket) throws IOException, ConfException {
        this.socket = socket;
        ConfInternal.doConnect(socket, IA_CLIENT_MAAPI);
        // This check is not locked. Several Maapi constructed at once before the first load may
        // each load, and the last load to finish stays.
        if (schemas == null) {
            loadSchemas();
        }
    }

    /**
     * Returns the loaded schemas, or null if no Maapi has loaded them yet.
     */
    public static MaapiSchemas getSchemas() {
        return schemas;
    }

    /**
     * Returns the namespaces of the loaded schemas (null before loading).
     */
    public static ArrayList<ConfNamespace> getAutoNsList() {
        return nsList;
    }

    /**
     * Returns the given namespace list, or the namespaces of the loaded
     * schemas when it is null.
     *
     * @param nsList a namespace list, or null
     */
    public static ArrayList<ConfNamespace> getAutoNsList(
            ArrayList<ConfNamespace> nsList) {
        return nsList != null ? nsList : Maapi.nsList;
    }

    /**
     * Loads (again) the schemas of the daemon: namespaces, tag hashes,
     * schema trees and mount namespace maps.
     *
     * @throws ConfException if loading fails
     */
    public void loadSchemas() throws ConfException {
        try {
            MaapiSchemas loaded = MaapiSchemas.load(this);
            // nsList is written before schemas. Both are volatile, so a thread that reads the new
            // schemas also sees the nsList from the same load.
            nsList = loaded.getNamespaces();
            schemas = loaded;
        } catch (ConfException e) {
            throw e;
        } catch (Exception e) {
            throw new MaapiException("failed to load schemas",
                                     ErrorCode.ERR_OS, e);
        }
    }

    /**
     * Returns the socket of this session.
     */
    public Socket getSocket() {
        return socket;
    }

    /**
     * Sends a request without transaction handle and reads the reply.
     *
     * @param op operation (MaapiProto)
     * @param term argument, or null
     * @return the reply (check its error flag)
     */
    public ConfResponse requestTerm(int op, ConfEObject term)
            throws ConfException, IOException {
        // -1 means no transaction handle.
        return requestTerm(op, -1, false, term);
    }

    /**
     * Sends a request and reads the reply.
     *
     * @param op operation (MaapiProto)
     * @param th transaction (or query) handle, -1 for none
     * @param isRel true if the argument holds a relative path
     * @param term argument, or null
     * @return the reply (check its error flag)
     */
    public synchronized ConfResponse requestTerm(int op, int th, boolean isRel,
                                                 ConfEObject term)
            throws ConfException, IOException {
        return ConfInternal.requestTerm(socket, op, th, isRel, term);
    }

    /**
     * Returns the user session id of this MAAPI session.
     */
    public int getMyUserSession() throws IOException, ConfException {
        return intOf(request(MaapiProto.MAAPI_GET_MY_USER_SESSION, -1,
                             null, null));
    }

    // ----------------------------------------------------------------
    // Transactions

    /**
     * Starts a transaction.
     *
     * @param db datastore, e.g. Conf.DB_RUNNING
     * @param mode Conf.MODE_READ or Conf.MODE_READ_WRITE
     * @param vendor vendor, or null
     * @param product product, or null
     * @param version version, or null
     * @param clientId client id, or null
     * @return the transaction handle
     */
    public int startTrans(int db, int mode, String vendor, String product,
                          String version, String clientId)
            throws IOException, ConfException {
        ConfETuple req = tuple(new ConfEInt(db), new ConfEInt(mode),
                               str(vendor), str(product), str(version),
                               str(clientId));
        int th = intOf(request(MaapiProto.MAAPI_START_TRANS, -1, null, req));
        LOGGER.debug("startTrans(" + db + "," + mode + ") --> " + th);
        return th;
    }

    /**
     * Attaches this session to a transaction started elsewhere (e.g. the
     * transaction of a data provider or service callback).
     *
     * @param th transaction handle
     * @param ns namespace hash, 0 for none
     */
    public void attach(int th, int ns) throws IOException, ConfException {
        // 0 means no namespace.
        request(MaapiProto.MAAPI_ATTACH, th, null, new ConfEInt(ns));
    }

    /**
     * Detaches this session from a transaction.
     *
     * @param th transaction handle
     */
    public void detach(int th) throws IOException, ConfException {
        request(MaapiProto.MAAPI_DETACH, th, null, null);
    }

    /**
     * Applies (validates and commits) a transaction.
     *
     * @param th transaction handle
     * @param keepOpen true to keep the transaction writable afterwards
     */
    public void applyTrans(int th, boolean keepOpen)
            throws IOException, ConfException {
        request(MaapiProto.MAAPI_APPLY_TRANS, th, null,
                new ConfEBoolean(keepOpen));
    }

    /**
     * Applies a transaction with commit parameters.
     *
     * @param th transaction handle
     * @param keepOpen true to keep the transaction writable afterwards
     * @param params commit parameters (dry-run, commit queue ...)
     * @return a DryRunResult for a dry-run, a CommitQueueResult when the
     *         daemon reports a commit queue item, else an ApplyResult
     */
    public ApplyResult applyTrans(int th, boolean keepOpen,
                                  CommitParams params)
            throws IOException, ConfException {
        List<ConfXMLParam> list = params.getConfXMLParam();
        // A null parameter list is sent as an empty list.
        ConfEObject eparams = list == null ? new ConfEList()
            : ConfXMLParam.encodeHKP(list.toArray(new ConfXMLParam[0]));
        ConfResponse res = request(MaapiProto.MAAPI_NCS_APPLY_TRANS_PARAMS, th,
                                   null, tuple(new ConfEBoolean(keepOpen),
                                               eparams));
        // A reply that is not a list is treated as an empty list, so the arity check below cannot
        // fail on the cast.
        if (!(res.term instanceof ConfEList)) {
            res.term = new ConfEList();
        }
        // Dry-run is checked first, so a dry-run never yields a CommitQueueResult, whatever the
        // reply list holds.
        if (params.isDryRun()) {
            return new DryRunResult(res);
        }
        if (((ConfEList) res.term).arity() > 0) {
            return new CommitQueueResult(res);
        }
        return new ApplyResult(res);
    }

    /**
     * Finishes (closes) a transaction.
     *
     * @param th transaction handle
     */
    public void finishTrans(int th) throws IOException, ConfException {
        request(MaapiProto.MAAPI_STOP_TRANS, th, null, null);
    }

    /**
     * Runs an operation, again as long as it asks to be rerun, at most
     * maxRetries times.
     *
     * @param op the operation
     * @param maxRetries the largest number of runs
     * @return true if the operation completed (did not ask for a rerun)
     */
    public boolean runWithRetry(MaapiRetryableOp op, int maxRetries)
            throws IOException, ConfException {
        // The counter starts at 0 and is passed to op; op returns true to ask for a rerun. With
        // maxRetries 3, op runs with 0, 1 and 2, and false is returned if all three ask for a
        // rerun. If maxRetries is 0 or less, op never runs and false is returned.
        for (int counter = 0; counter < maxRetries; counter++) {
            if (!op.execute(this, counter)) {
                return true;
            }
            LOGGER.debug("runWithRetry: rerun " + (counter + 1));
        }
        return false;
    }

    // ----------------------------------------------------------------
    // Data

    /**
     * Tells whether a node exists.
     */
    public boolean exists(int th, String fmt, Object... args)
            throws IOException, ConfException {
        ConfPath path = path(th, fmt, args);
        // Any nonzero reply means the node exists.
        return intOf(request(MaapiProto.MAAPI_EXISTS, th, path,
                             path.encode())) != 0;
    }

    /**
     * Returns the number of entries of a list or leaf-list.
     */
    public int getNumberOfInstances(int th, String fmt, Object... args)
            throws IOException, ConfException {
        ConfPath path = path(th, fmt, args);
        return intOf(request(MaapiProto.MAAPI_NUM_INSTANCES, th, path,
                             path.encode()));
    }

    /**
     * Returns the value of a leaf; throws (ERR_NOEXISTS) if it is unset.
     */
    public ConfValue getElem(int th, String fmt, Object... args)
            throws IOException, ConfException {
        ConfPath path = path(th, fmt, args);
        ConfResponse res = request(MaapiProto.MAAPI_GET_ELEM, th, path,
                                   path.encode());
        // The reply is decoded and cast, so a reply that is not a value throws ClassCastException.
        return (ConfValue) ConfObject.decode(res.term);
    }

    /**
     * Returns the value of a leaf, or null if it is unset.
     */
    public ConfValue safeGetElem(int th, String fmt, Object... args)
            throws IOException, ConfException {
        try {
            return getElem(th, fmt, args);
        } catch (ConfException e) {
            // Only ERR_NOEXISTS becomes null; every other error propagates.
            if (e.getErrorCode() == ErrorCode.ERR_NOEXISTS) {
                return null;
            }
            throw e;
        }
    }

    /**
     * Sets the value of a leaf.
     */
    public void setElem(int th, ConfValue val, String fmt, Object... args)
            throws IOException, ConfException {
        setElem(MaapiProto.MAAPI_SET_ELEM, th, val, path(th, fmt, args));
    }

    /**
     * Sets the value of a leaf from its string form.
     */
    public void setElem(int th, String strVal, String fmt, Object... args)
            throws IOException, ConfException {
        ConfPath path = path(th, fmt, args);
        // The string is parsed locally with the leaf's type. If the path has no schema node or no
        // schemas are loaded, this throws ERR_BADPATH before anything is sent.
        setElem(MaapiProto.MAAPI_SET_ELEM, th, parse(path, strVal), path);
    }

    /**
     * Sets the value of a leaf, shared (service code: reference counted).
     */
    public void sharedSetElem(int th, ConfValue val, String fmt,
                              Object... args)
            throws IOException, ConfException {
        setElem(MaapiProto.MAAPI_SHARED_SET_ELEM, th, val,
                path(th, fmt, args));
    }

    /**
     * Sets the value of a leaf from its string form, shared.
     */
    public void sharedSetElem(int th, String strVal, String fmt,
                              Object... args)
            throws IOException, ConfException {
        ConfPath path = path(th, fmt, args);
        setElem(MaapiProto.MAAPI_SHARED_SET_ELEM, th, parse(path, strVal),
                path);
    }

    /**
     * Creates a list entry or presence container; throws if it exists.
     */
    public void create(int th, String fmt, Object... args)
            throws IOException, ConfException {
        pathOp(MaapiProto.MAAPI_CREATE, th, path(th, fmt, args));
    }

    /**
     * Creates a list entry or presence container unless it exists.
     */
    public void safeCreate(int th, String fmt, Object... args)
            throws IOException, ConfException {
        // These are two requests, not one atomic step. If the node appears in between, create
        // still throws.
        if (!exists(th, fmt, args)) {
            create(th, fmt, args);
        }
    }

    /**
     * Creates a node, shared (service code: reference counted); no error
     * if it exists.
     */
    public void sharedCreate(int th, String fmt, Object... args)
            throws IOException, ConfException {
        pathOp(MaapiProto.MAAPI_NCS_SHARED_CREATE, th, path(th, fmt, args));
    }

    /**
     * Deletes a node; throws (ERR_NOEXISTS) if it does not exist.
     */
    public void delete(int th, String fmt, Object... args)
            throws IOException, ConfException {
        pathOp(MaapiProto.MAAPI_DELETE, th, path(th, fmt, args));
    }

    /**
     * Deletes a node if it exists.
     */
    public void safeDelete(int th, String fmt, Object... args)
            throws IOException, ConfException {
        try {
            delete(th, fmt, args);
        } catch (ConfException e) {
            // Only ERR_NOEXISTS is ignored; every other error propagates.
            if (e.getErrorCode() != ErrorCode.ERR_NOEXISTS) {
                throw e;
            }
        }
    }

    /**
     * Inserts an entry into a list without keys.
     *
     * @param createBackpointer true to create a service backpointer
     */
    public void insert(int th, boolean createBackpointer, String fmt,
                       Object... args)
            throws IOException, ConfException {
        ConfPath path = path(th, fmt, args);
        request(MaapiProto.MAAPI_INSERT, th, path,
                tuple(new ConfEBoolean(createBackpointer), path.encode()));
    }

    /**
     * Moves an entry of an ordered-by-user list.
     *
     * @param where where to move it
     * @param to the key the entry moves before or after (MOVE_BEFORE,
     *        MOVE_AFTER), else ignored
     */
    public void moveOrdered(int th, MoveWhereFlag where, ConfKey to,
                            String fmt, Object... args)
            throws IOException, ConfException {
        ConfPath path = path(th, fmt, args);
        // The enum name without "MOVE_" in lower case gives the atom; for example, MOVE_BEFORE
        // gives "before".
        String w = where.name().substring("MOVE_".length())
            .toLowerCase(Locale.ROOT);
        // The key is encoded only for before and after. Otherwise undefined is sent, so to may
        // then be null.
        boolean needsKey = where == MoveWhereFlag.MOVE_BEFORE
            || where == MoveWhereFlag.MOVE_AFTER;
        request(MaapiProto.MAAPI_MOVE_ORDERED, th, path,
                tuple(new ConfEAtom(w),
                      needsKey ? to.encode() : UNDEFINED, path.encode()));
    }

    /**
     * Returns the selected case of a choice (or its default case).
     *
     * @param choice the choice name ("c" or nested "c1/c2")
     * @param path the node that holds the choice
     */
    public ConfTag getCase(int th, String choice, ConfPath path)
            throws IOException, ConfException {
        prepare(th, path);
        ConfResponse res = request(MaapiProto.MAAPI_GET_CASE, th, path,
                                   tuple(new ConfEBinary(choice),
                                         path.encode()));
        // A missing term or undefined means no case is selected and there is no default.
        if (res.term == null || isUndefined(res.term)) {
            throw new MaapiException("No case selected and no default",
                                     ErrorCode.ERR_UNSET_CHOICE);
        }
        return new ConfTag(res.term);
    }

    /**
     * Reads the values that params name, below a path.
     *
     * @return the params with values filled in
     */
    public ConfXMLParam[] getValues(int th, ConfXMLParam[] params,
                                    ConfPath path)
            throws IOException, ConfException {
        return paramsOp(MaapiProto.MAAPI_GET_VALUES, th, params, path);
    }

    /**
     * Writes the values in params below a path.
     */
    public void setValues(int th, ConfXMLParam[] params, ConfPath path)
            throws IOException, ConfException {
        paramsOp(MaapiProto.MAAPI_SET_VALUES, th, params, path);
    }

    /**
     * Writes the values in params below a path, shared.
     */
    public void sharedSetValues(int th, ConfXMLParam[] params, ConfPath path)
            throws IOException, ConfException {
        paramsOp(MaapiProto.MAAPI_SHARED_SET_VALUES, th, params, path);
    }

    /**
     * Invokes an action in a transaction.
     *
     * @param params the action's input
     * @return the action's output
     */
    public ConfXMLParam[] requestActionTh(int th, ConfXMLParam[] params,
                                          String fmt, Object... args)
            throws IOException, ConfException {
        return paramsOp(MaapiProto.MAAPI_REQUEST_ACTION_TH, th, params,
                        path(th, fmt, args));
    }

    /**
     * Returns the keypaths a leafref or instance-identifier leaf points to.
     */
    public ConfObject[][] deref(int th, String fmt, Object... args)
            throws IOException, ConfException {
        ConfPath path = path(th, fmt, args);
        ConfEList kps = (ConfEList) request(MaapiProto.MAAPI_DEREF, th, path,
                                            path.encode()).term;
        // Each list element is one keypath, in reply order.
        ConfObject[][] res = new ConfObject[kps.arity()][];
        for (int i = 0; i < res.length; i++) {
            res[i] = ConfInternal.hk_keypath(kps.elementAt(i));
        }
        return res;
    }

    /**
     * Creates a cursor over the entries of a list or leaf-list.
     */
    public MaapiCursor newCursor(int th, String fmt, Object... args)
            throws ConfException {
        return new MaapiCursor(th, path(th, fmt, args));
    }

    /**
     * Creates a cursor over the entries of a list or leaf-list.
     */
    public MaapiCursor newCursor(int th, ConfPath path) throws ConfException {
        prepare(th, path);
        return new MaapiCursor(th, path);
    }

    /**
     * Returns the key of the next entry of a cursor (for a leaf-list a key
     * holding the value), or null at the end.
     */
    public ConfKey getNext(MaapiCursor cursor)
            throws IOException, ConfException {
        // Once the end has been seen, later calls return null without contacting the daemon.
        if (cursor.done) {
            return null;
        }
        ConfResponse res = request(MaapiProto.MAAPI_GET_NEXT, cursor.th,
                                   cursor.path,
                                   tuple(cursor.path.encode(),
                                         cursor.prev == null ? UNDEFINED
                                                             : cursor.prev));
        // Any reply that is not a tuple marks the end of the list.
        if (!(res.term instanceof ConfETuple)) {
            cursor.done = true;
            return null;
        }
        cursor.prev = res.term;
        ConfKey key = new ConfKey(res.term);
        key.setPath(cursor.path);
        return key;
    }

    // ----------------------------------------------------------------
    // XPath and iteration

    /**
     * Evaluates an XPath expression to a string.
     *
     * @param expr the expression
     * @param trace receives trace lines, or null
     * @param context path of the context node, or null for the root
     * @return the result as a string
     */
    public String xpathEvalExpr(int th, String expr, MaapiXPathEvalTrace trace,
                                String context)
            throws IOException, ConfException {
        // A null context is sent as an empty list, meaning the root.
        ConfPath ctx = context == null ? null : path(th, context);
        ConfETuple res = (ConfETuple) request(
            MaapiProto.MAAPI_XPATH_EVAL_EXPR, th, ctx,
            tuple(new ConfEBinary(expr), pathOrRoot(ctx),
                  new ConfEBoolean(trace != null))).term;
        if (trace != null) {
            // Element 1 is read only when a trace was asked for, since the request told the daemon
            // whether to trace.
            ConfEList lines = (ConfEList) res.elementAt(1);
            for (int i = 0; i < lines.arity(); i++) {
                trace.trace(stringOf(lines.elementAt(i)));
            }
        }
        // Element 0 holds the result; a non-binary result gives null.
        return stringOf(res.elementAt(0));
    }

    /**
     * Evaluates an XPath expression and gives each selected node to
     * result, in this thread; the callbacks may use this Maapi.
     *
     * @param result receives the selected nodes
     * @param trace receives trace lines, or null
     * @param expr the expression
     * @param initstate passed to result
     * @param context path of the context node, or null for the root
     */
    public synchronized void xpathEval(int th, MaapiXPathEvalResult result,
                                       MaapiXPathEvalTrace trace, String expr,
                                       Object initstate, String context)
            throws IOException, ConfException {
        ConfPath ctx = context == null ? null : path(th, context);
        request(MaapiProto.MAAPI_XPATH_EVAL, th, ctx,
                tuple(new ConfEBinary(expr), pathOrRoot(ctx),
                      new ConfEBoolean(trace != null)));
        // Every event the daemon sends must get a reply before the next one arrives, except
        // "return" and "error", which end the exchange with no reply. The method is synchronized
        // on the same monitor as requestTerm, so no other request from another thread can
        // interleave on the socket. Java monitors are reentrant, so a callback in this thread can
        // still issue requests.
        while (true) {
            ConfETuple ev = (ConfETuple) ConfInternal.termRead(socket).term;
            String what = ((ConfEAtom) ev.elementAt(0)).atomValue();
            XPathNodeIterateResultFlag flag;
            if (what.equals("return")) {
                return;
            } else if (what.equals("error")) {
                // An error event throws without writing a reply.
                throw new MaapiException(stringOf(ev.elementAt(1)),
                                         ErrorCode.ERR_BADPATH);
            } else if (what.equals("trace")) {
                flag = trace.trace(stringOf(ev.elementAt(1)));
            } else {
                ConfObject[] kp = ConfInternal.hk_keypath(ev.elementAt(1));
                // Undefined means the node has no value; the callback then gets null.
                ConfValue v = isUndefined(ev.elementAt(2)) ? null
                    : (ConfValue) ConfObject.decode(ev.elementAt(2));
                flag = result.result(kp, v, initstate);
            }
            boolean stop = flag == XPathNodeIterateResultFlag.ITER_STOP;
            // The callback's XPathNodeIterateResultFlag is sent as a DiffIterateResultFlag value.
            // Any result other than ITER_STOP, including null, is sent as continue.
            ConfInternal.write(socket, stop
                               ? DiffIterateResultFlag.ITER_STOP.getValue()
                               : DiffIterateResultFlag.ITER_CONTINUE.getValue(),
                               -1);
            if (stop) {
                return;
            }
        }
    }

    /**
     * Iterates over the nodes of a subtree, in this thread; the callback
     * may use this Maapi.
     *
     * @param iter receives the nodes
     * @param flags iteration flags
     * @param initstate passed to iter
     */
    public synchronized void iterate(int th, MaapiIterate iter,
                                     EnumSet<ConfIterateFlags> flags,
                                     Object initstate, String fmt,
                                     Object... args)
            throws IOException, ConfException {
        // The flag values are OR'ed together. A null set is treated as empty and sends 0.
        int f = 0;
        for (ConfIterateFlags flag
                 : flags == null ? EnumSet.noneOf(ConfIterateFlags.class) : flags) {
            f |= flag.getValue();
        }
        ConfPath path = path(th, fmt, args);
        request(MaapiProto.MAAPI_ITERATE, th, path,
                tuple(new ConfEInt(f), path.encode()));
        // The request only starts the iteration; the node events are read and answered there, on
        // this socket.
        ConfInternal.diffIterate(socket, iter, initstate);
    }

    /**
     * Iterates over the changes of a transaction, in this thread; the
     * callback may use this Maapi.
     *
     * @param th transaction handle
     * @param initstate passed to iter
     * @param flags iteration flags
     * @param iter receives the changes
     * @param path only changes below this path, or null for all
     */
    public synchronized void diffIterate(int th, Object initstate,
                                         EnumSet<DiffIterateFlags> flags,
                                         MaapiDiffIterate iter, String path)
            throws IOException, ConfException {
        int f = 0;
        for (DiffIterateFlags flag
                 : flags == null ? EnumSet.noneOf(DiffIterateFlags.class) : flags) {
            f |= flag.getValue();
        }
        ConfPath cp = path == null ? null : path(th, path);
        request(MaapiProto.MAAPI_DIFF_ITER, th, cp,
                tuple(new ConfEInt(f), pathOrRoot(cp)));
        ConfInternal.diffIterate(socket, iter, initstate);
    }

    // ----------------------------------------------------------------
    // Queries, config load, rollbacks

    /**
     * Starts a query: for each node that expr selects, the select
     * expressions are evaluated (relative to the node).
     *
     * @param expr XPath expression selecting the result nodes
     * @param context path of the context node, or null for the root
     * @param chunkSize results fetched per request
     * @param initialOffset number of the first result (1 = first)
     * @param select expressions giving the items of each result
     * @return the query result
     */
    public QueryResult<ResultType.KeyPathValue> queryStart(
            int th, String expr, String context, int chunkSize,
            int initialOffset, List<String> select)
            throws IOException, ConfException {
        ConfPath ctx = context == null ? null : path(th, context);
        // select must not be null; an empty list sends no select expressions.
        ConfEObject[] sel = new ConfEObject[select.size()];
        for (int i = 0; i < sel.length; i++) {
            sel[i] = new ConfEBinary(select.get(i));
        }
        ConfResponse res = request(MaapiProto.MAAPI_QUERY_START, th, ctx,
                                   tuple(new ConfEBinary(expr), pathOrRoot(ctx),
                                         new ConfEInt(chunkSize),
                                         new ConfEInt(initialOffset),
                                         new ConfEList(sel)));
        // The reply must be a ConfELong (the query handle), otherwise the cast throws.
        return new QueryResult<ResultType.KeyPathValue>(this,
                                                         (ConfELong) res.term);
    }

    /**
     * Starts loading configuration into a transaction: write the data to
     * the returned stream, close its socket (getLocalSocket()), then ask
     * hasWriteAll() for the result.
     *
     * @param flags MaapiProto.MAAPI_CONFIG_* flags (format etc.)
     * @return the stream to write the configuration to
     */
    public MaapiOutputStream loadConfigStream(int th, int flags)
            throws IOException, ConfException {
        // The reply id names the stream that MaapiOutputStream writes to and asks the result for.
        int id = intOf(request(MaapiProto.MAAPI_LOAD_CONFIG, th, null,
                               new ConfEInt(flags)));
        return new MaapiOutputStream(this, id,
                                     MaapiProto.MAAPI_LOAD_CONFIG_RESULT);
    }

    /**
     * Returns the rollback files, newest first.
     */
    public MaapiRollback[] listRollbacks() throws IOException, ConfException {
        ConfEList list = (ConfEList) request(MaapiProto.MAAPI_LIST_ROLLBACK,
                                             -1, null, null).term;
        MaapiRollback[] res = new MaapiRollback[list.arity()];
        for (int i = 0; i < res.length; i++) {
            res[i] = new MaapiRollback((ConfETuple) list.elementAt(i));
        }
        return res;
    }

    /**
     * Loads the changes of a rollback file into a transaction.
     *
     * @param nr the rollback number (MaapiRollback.getNR())
     */
    public void loadRollback(int th, int nr) throws IOException, ConfException {
        request(MaapiProto.MAAPI_LOAD_ROLLBACK, th, null, new ConfEInt(nr));
    }

    // ----------------------------------------------------------------
    // Progress tracing and service log

    /**
     * Reports a progress event.
     *
     * @param th transaction handle, or -1 for none
     * @param path the service path, or null
     * @param attributes attributes, or null
     */
    public void event(int th, Verbosity verbosity, String message,
                      ConfPath path, Attributes attributes)
            throws IOException, ConfException {
        // -1 selects the request kind without a transaction.
        request(th == -1 ? MaapiProto.MAAPI_REPORT_PROGRESS
                         : MaapiProto.MAAPI_REPORT_PROGRESS_TH, th, null,
                tuple(new ConfEInt(verbosity.ordinal()),
                      new ConfEBinary(message), pathOrUndefined(path),
                      attrs(attributes)));
    }

    /**
     * Starts a progress span.
     *
     * @param th transaction handle, or -1 for none
     * @param path the service path, or null
     * @param attributes attributes, or null
     * @param links spans this span links to, or null
     * @return the new span
     */
    public Span startSpan(int th, Verbosity verbosity, String message,
                          ConfPath path, Attributes attributes, Span[] links)
            throws IOException, ConfException {
        List<ConfEObject> elinks = new ArrayList<ConfEObject>();
        if (links != null) {
            for (Span l : links) {
                // Each link is sent as {traceId, spanId}; null ids become undefined.
                elinks.add(tuple(str(l.getTraceId()), str(l.getSpanId())));
            }
        }
        ConfResponse res = request(
            th == -1 ? MaapiProto.MAAPI_PROGRESS_SPAN
                     : MaapiProto.MAAPI_PROGRESS_SPAN_TH, th, null,
            tuple(new ConfEAtom("start"), new ConfEInt(verbosity.ordinal()),
                  new ConfEBinary(message), pathOrUndefined(path), attrs(attributes),
                  new ConfEList(elinks.toArray(new ConfEObject[0]))));
        // If the reply is not a tuple, null is returned.
        return span(res.term);
    }

    /**
     * Ends a progress span.
     *
     * @param annotation annotation, or null
     * @return the span that is current afterwards (the parent), or null
     */
    public Span endSpan(Span span, String annotation)
            throws IOException, ConfException {
        // This is always sent without a transaction handle; the span is named only by its span id.
        ConfResponse res = request(MaapiProto.MAAPI_PROGRESS_SPAN, -1, null,
                                   tuple(new ConfEAtom("stop"),
                                         str(span.getSpanId()),
                                         str(annotation)));
        return span(res.term);
    }

    /**
     * Writes an entry to the log of a service.
     *
     * @param path the service
     * @param msg the message
     * @param type the entry type
     * @param level the level
     */
    public void ncsWriteServiceLogEntry(ConfPath path, String msg,
                                        ConfIdentityRef type,
                                        ConfEnumeration level)
            throws IOException, ConfException {
        request(MaapiProto.MAAPI_NCS_WRITE_SERVICE_LOG_ENTRY, -1, null,
                tuple(path.encode(), new ConfEBinary(msg), type.encode(),
                      level.encode()));
    }

    // ----------------------------------------------------------------
    // Helpers

    /** Sends a request and throws on an error reply. */
    private ConfResponse request(int op, int th, ConfPath path,
                                 ConfEObject term)
            throws IOException, ConfException {
        // The relative-path flag is taken from the path; with no path it is false.
        ConfResponse res = requestTerm(op, th, path != null && path.isRel(),
                                       term);
        if (res.error) {
            // The path is passed so the exception can name the node concerned.
            throw MaapiException.mk(res, path);
        }
        return res;
    }

    /** Sends a request whose argument is a path. */
    private void pathOp(int op, int th, ConfPath path)
            throws IOException, ConfException {
        request(op, th, path, path.encode());
    }

    /** Sends {Value, Path}. */
    private void setElem(int op, int th, ConfValue val, ConfPath path)
            throws IOException, ConfException {
        request(op, th, path, tuple(val.encode(), path.encode()));
    }

    /** Sends {Params, Path} and decodes a params reply, if any. */
    private ConfXMLParam[] paramsOp(int op, int th, ConfXMLParam[] params,
                                    ConfPath path)
            throws IOException, ConfException {
        prepare(th, path);
        ConfEObject eparams =
            ConfXMLParam.encodeHKP(params);
        ConfResponse res = request(op, th, path,
                                   tuple(eparams, path.encode()));
        // A missing reply term gives null, as it does for the set operations.
        return res.term == null ? null : ConfXMLParam.decodeParams(res.term);
    }

    private ConfPath path(int th, String fmt, Object... args)
            throws ConfException {
        return new ConfPath(this, th, fmt, args);
    }

    /** Lets a path whose parsing waits for mount ids resolve them here. */
    private void prepare(int th, ConfPath path) throws ConfException {
        // Only paths whose parsing is deferred get a getter; any other path is left unchanged.
        if (path.isParsingDeferred()) {
            path.setMountIdGetter(new MountIdCb(this, th));
        }
    }

    /** Parses a leaf value from its string form with the leaf's type. */
    private ConfValue parse(ConfPath path, String str) throws ConfException {
        MaapiSchemas.CSNode node = path.getCSNode();
        // schemas is null until some Maapi in the JVM has loaded them.
        if (node == null || schemas == null) {
            throw new MaapiException("no schema node for " + path,
                                     ErrorCode.ERR_BADPATH);
        }
        return schemas.stringToValue(node.getType(), str);
    }

    private static ConfETuple tuple(ConfEObject... elems) {
        return new ConfETuple(elems);
    }

    private static ConfEObject str(String s) {
        // Only null becomes undefined; any other string, whatever its content, is sent as binary.
        return s == null ? UNDEFINED : new ConfEBinary(s);
    }

    private static ConfEObject pathOrRoot(ConfPath path) {
        // A missing path is sent as an empty list, meaning the root, where the request expects a
        // path.
        return path == null ? new ConfEList() : path.encode();
    }

    private static ConfEObject pathOrUndefined(ConfPath path) {
        // A missing path is sent as undefined, meaning no path.
        return path == null ? UNDEFINED : path.encode();
    }

    private static ConfEObject attrs(Attributes attributes) {
        List<ConfEObject> l = new ArrayList<ConfEObject>();
        if (attributes != null) {
            for (Map.Entry<String, String> e : attributes.toMap().entrySet()) {
                l.add(tuple(new ConfEBinary(e.getKey()),
                            new ConfEBinary(e.getValue())));
            }
        }
        return new ConfEList(l.toArray(new ConfEObject[0]));
    }

    private static Span span(ConfEObject term) {
        // If the reply is not a tuple, for example when no span is current, null is returned.
        if (!(term instanceof ConfETuple)) {
            return null;
        }
        ConfETuple t = (ConfETuple) term;
        return new Span(stringOf(t.elementAt(0)), stringOf(t.elementAt(1)));
    }

    private static boolean isUndefined(ConfEObject o) {
        // This matches only an atom named "undefined", not a string with that text.
        return o instanceof ConfEAtom
            && "undefined".equals(((ConfEAtom) o).atomValue());
    }

    private static String stringOf(ConfEObject o) {
        // A reply of any other type yields null.
        return o instanceof ConfEBinary ? ((ConfEBinary) o).stringValue()
                                        : null;
    }

    private static int intOf(ConfResponse res) throws MaapiException {
        // Any non-integer reply, such as a missing term, is reported as ERR_INTERNAL rather than a
        // ClassCastException.
        if (!(res.term instanceof ConfELong)) {
            throw new MaapiException("expected an integer reply: " + res,
                                     ErrorCode.ERR_INTERNAL);
        }
        // The long is narrowed to int, so a reply outside the int range wraps; for example,
        // 4294967297 becomes 1.
        return (int) ((ConfELong) res.term).longValue();
    }
}
