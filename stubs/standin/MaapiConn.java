// Stand-in for the daemon (not the daemon itself): the MAAPI part. Serves one
// MAAPI connection (client id 7): user session, transactions, reads and writes
// over the stand-in's datastore, commit with commit parameters, XPath, iterate
// and diff iterate, as the library's Maapi fixes them.
package standin;

import static standin.Wire.bin;
import static standin.Wire.intOf;
import static standin.Wire.isAtom;

import com.ralnetra.conf.ErrorCode;
import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEBinary;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** One MAAPI connection: the request loop and the MAAPI ops. */
public class MaapiConn {

    // op codes as in the library's maapi/MaapiProto
    static final int GET_MY_USER_SESSION = 105;
    static final int START_TRANS = 140;
    static final int STOP_TRANS = 142;
    static final int APPLY_TRANS = 143;
    static final int NCS_APPLY_TRANS_PARAMS = 150;
    static final int EXISTS = 164;
    static final int NUM_INSTANCES = 165;
    static final int GET_ELEM = 166;
    static final int GET_NEXT = 169;
    static final int SET_ELEM = 172;
    static final int SET_ELEM2 = 173;
    static final int DELETE = 174;
    static final int CREATE = 175;
    static final int INSERT = 180;
    static final int DIFF_ITER = 183;
    static final int GET_CASE = 186;
    static final int MOVE_ORDERED = 191;
    static final int GET_VALUES = 194;
    static final int SET_VALUES = 195;
    static final int ITERATE = 198;
    static final int ATTACH = 220;
    static final int DETACH = 221;
    static final int XPATH_EVAL = 246;
    static final int XPATH_EVAL_EXPR = 247;
    static final int DEREF = 252;
    static final int GET_MOUNT_ID = 265;
    static final int NCS_SHARED_CREATE = 364;
    static final int SHARED_SET_ELEM = 368;
    static final int SHARED_SET_ELEM2 = 369;
    static final int SHARED_SET_VALUES = 371;

    // DiffIterateResultFlag numbers
    static final int ITER_STOP = 1;
    static final int ITER_RECURSE = 2;
    static final int ITER_CONTINUE = 3;

    private static final AtomicInteger USID = new AtomicInteger(10);
    private static final AtomicLong QUEUE_ID = new AtomicLong(1000000001L);
    private static final ConfEAtom UNDEFINED = new ConfEAtom("undefined");

    private final Daemon d;
    private final Store store;
    private final Schema schema;
    private final DataInputStream in;
    private final OutputStream out;
    final int usid = USID.incrementAndGet();
    /** Transactions this connection started or attached to. */
    private final Set<Integer> mine = new HashSet<>();

    public MaapiConn(Daemon d, Socket s, DataInputStream in, OutputStream out) {
        this.d = d;
        this.store = d.store;
        this.schema = d.schema;
        this.in = in;
        this.out = out;
    }

    /** The request loop; returns at EOF. */
    public void run() throws IOException {
        // At connect the stub opens a user session for admin in context maapi by itself; the
        // library's Maapi makes the client start a user session before transactions, and here none
        // is asked for.
        NotifConn.userSession(d, usid, "admin", "maapi", true);
        try {
            while (true) {
                serve(Wire.read(in));
            }
        } catch (EOFException | SocketException e) {
            // the client went away
        } finally {
            NotifConn.userSession(d, usid, null, null, false);
        }
    }

    /** Answers one request (a schema-load op, or a MAAPI op). */
    void serve(Wire.Req r) throws IOException {
        if (SchemaOps.handle(d, r, out) || MaapiMore.handle(d, this, r, out)
            || ServiceOps.handle(d, this, r, out)) {
            return;
        }
        try {
            // DP hook: callpoint data, valpoints and DP commit at apply, DP close at finish, actions
            if (!(DpConn.handle(d, this, r, out)
                  || sessionOps(r) || transOps(r) || dataOps(r) || streamOps(r) || moreOps(r))) {
                // An op the stub does not serve answers ERR_PROTOUSAGE with its op number, not the
                // answer the daemon would give for that op.
                Wire.error(out, r.op, ErrorCode.ERR_PROTOUSAGE, "op " + r.op + " not served by the stand-in");
            }
        } catch (Store.StoreException e) {
            Wire.error(out, r.op, e.code, e.getMessage());
        } catch (RuntimeException e) {
            Wire.error(out, r.op, ErrorCode.ERR_PROTOUSAGE, "bad request " + r + ": " + e);
        }
    }

    // ------------------------------------------------------------------
    // extension points: later work adds its op groups here

    /**
     * Ops of later work: crypto keys (settings file), query, config load
     * stream, rollbacks, progress; actions (to the action callback); reads
     * under a callpoint (to a data provider). False when not handled.
     */
    boolean moreOps(Wire.Req r) throws IOException, Store.StoreException {
        if (r.op == 241) { // REQUEST_ACTION_TH that no DP daemon took (DpConn serves registered actionpoints)
            List<Store.Step> p = path(r, ((ConfETuple) r.term).elementAt(1));
            Schema.Node an = p.isEmpty() ? null : p.get(p.size() - 1).sn;
            if (an == null || an.kind != Schema.Kind.ACTION) {
                throw new Store.StoreException(ErrorCode.ERR_BADPATH, "not an action: " + Store.pathString(p));
            }
            throw new Store.StoreException(ErrorCode.ERR_BADSTATE, "no registration found for actionpoint "
                                           + an.actionpoint);
        }
        return false;
    }

    // ------------------------------------------------------------------
    // session and transactions

    private boolean sessionOps(Wire.Req r) throws IOException {
        switch (r.op) {
        case GET_MY_USER_SESSION:
            Wire.reply(out, r.op, new ConfELong(usid));
            return true;
        // GET_MOUNT_ID always answers an empty list in this stub, whatever the request holds.
        case GET_MOUNT_ID:
            Wire.reply(out, r.op, new ConfEList());
            return true;
        default:
            return false;
        }
    }

    private boolean transOps(Wire.Req r) throws IOException, Store.StoreException {
        switch (r.op) {
        case START_TRANS: {
            ConfETuple t = (ConfETuple) r.term;
            int db = intOf(t.elementAt(0));
            int mode = intOf(t.elementAt(1));
            // A transaction on any database but operational or pre-commit-running, such as
            // candidate or startup, is opened on running in this stub, so candidate transactions
            // write running.
            if (db != Store.OPERATIONAL && db != Store.PRE_COMMIT_RUNNING) {
                db = Store.RUNNING;
            }
            Store.Trans tr = store.startTrans(db, mode, usid);
            mine.add(tr.th);
            Wire.reply(out, r.op, new ConfELong(tr.th));
            return true;
        }
        case ATTACH:
            store.trans(r.th);
            mine.add(r.th);
            Wire.reply(out, r.op, null);
            return true;
        case DETACH:
            trans(r);
            mine.remove(r.th);
            Wire.reply(out, r.op, null);
            return true;
        case STOP_TRANS:
            trans(r);
            store.finishTrans(r.th);
            mine.remove(r.th);
            Wire.reply(out, r.op, null);
            return true;
        case APPLY_TRANS: {
            Store.Trans t = trans(r);
            NotifConn.commit(d, t, store.apply(t, false));
            if (isTrue(r.term)) {
                store.reopen(t);
            }
            Wire.reply(out, r.op, null);
            return true;
        }
        case NCS_APPLY_TRANS_PARAMS:
            applyParams(r);
            return true;
        default:
            return false;
        }
    }

    /** The transaction of a request; ERR_NOEXISTS unless this connection started or attached it. */
    private Store.Trans trans(Wire.Req r) throws Store.StoreException {
        if (!mine.contains(r.th)) {
            throw new Store.StoreException(ErrorCode.ERR_NOEXISTS, "no transaction " + r.th + " on this socket");
        }
        return store.trans(r.th);
    }

    /**
     * Apply with commit parameters {KeepOpen, Params}: a dry-run answers the
     * changes (DryRunResult shape) without writing; a commit-queue commit
     * writes and answers its queue item (CommitQueueResult shape); else [].
     */
    private void applyParams(Wire.Req r) throws IOException, Store.StoreException {
        Store.Trans t = trans(r);
        ConfETuple req = (ConfETuple) r.term;
        Map<String, ConfEObject> cp = commitParams(req.elementAt(1));
        int nc = schema.module("ncsnc").hash;
        List<ConfEObject> res = new ArrayList<>();
        if (cp.containsKey("dry-run")) {
            Store.Commit c = store.apply(t, true);
            ConfEObject of = cp.get("dry-run/outformat");
            Schema.Node ofNode = schema.find("/ncsnc:commit-params/dry-run/outformat");
            String label = of instanceof ConfETuple && ofNode != null
                ? ofNode.type.enumLabel(intOf(((ConfETuple) of).elementAt(1))) : null;
            String top = label == null || label.equals("xml") ? "result-xml" : label;
            res.add(param(nc, top, "start"));
            res.add(param(nc, "local-node", "start"));
            // The dry-run data is always the stub's own plain "+ path value" lines from
            // dryRunText, whatever outformat was asked, not config in the chosen format; only the
            // wrapping element's name follows outformat.
            res.add(param(nc, "data", new ConfEBinary(dryRunText(c.changes).getBytes(StandardCharsets.UTF_8))));
            res.add(param(nc, "local-node", "stop"));
            res.add(param(nc, top, "stop"));
        } else {
            NotifConn.commit(d, t, store.apply(t, false));
            if (isTrue(req.elementAt(0))) {
                store.reopen(t);
            }
            if (cp.containsKey("commit-queue") && !cp.containsKey("commit-queue/bypass")) {
                boolean sync = cp.containsKey("commit-queue/sync");
                res.add(param(nc, "commit-queue", "start"));
                // Queue item ids come from a process-wide counter in this stub; no queue is kept,
                // and the commit is already written above.
                res.add(param(nc, "id", tagged(8, new ConfELong(QUEUE_ID.getAndIncrement()))));
                // status enumeration: async 0, completed 1 (a sync item completes at once here)
                res.add(param(nc, "status", tagged(10, new ConfELong(sync ? 1 : 0))));
                res.add(param(nc, "commit-queue", "stop"));
            }
        }
        Wire.reply(out, r.op, list(res));
    }

    /** The commit parameters by name path ("dry-run", "dry-run/outformat", "commit-queue/async" ...) to value. */
    private Map<String, ConfEObject> commitParams(ConfEObject params) {
        Map<String, ConfEObject> m = new LinkedHashMap<>();
        List<String> stack = new ArrayList<>();
        for (ConfEObject p : elems(params)) {
            ConfETuple t = (ConfETuple) p;
            String name = schema.name(tagOf(t.elementAt(0))[1]);
            ConfEObject v = t.elementAt(1);
            String prefix = stack.isEmpty() ? "" : stack.get(stack.size() - 1) + "/";
            if (isAtom(v, "stop")) {
                stack.remove(stack.size() - 1);
                continue;
            }
            m.put(prefix + name, v);
            if (isAtom(v, "start")) {
                stack.add(prefix + name);
            }
        }
        return m;
    }

    /** The changes of a dry-run as text, a line each: "+" created/set, "-" deleted, "~" moved. */
    private static String dryRunText(List<Store.Change> changes) {
        StringBuilder b = new StringBuilder();
        for (Store.Change c : new Store.Commit(0, 0, changes).flat()) {
            String p = Store.pathString(c.path);
            Schema.Node sn = c.path.get(c.path.size() - 1).sn;
            switch (c.op) {
            case Store.MOP_CREATED:
                b.append("+ ").append(p).append('\n');
                break;
            case Store.MOP_DELETED:
                b.append("- ").append(p).append(c.oldValue == null ? "" : " " + text(sn, c.oldValue)).append('\n');
                break;
            case Store.MOP_VALUE_SET:
                b.append("+ ").append(p).append(' ').append(text(sn, c.newValue))
                    .append(c.oldValue == null ? "" : " (was " + text(sn, c.oldValue) + ")").append('\n');
                break;
            case Store.MOP_MOVED_AFTER:
                b.append("~ ").append(p).append(" moved after ").append(c.newValue).append('\n');
                break;
            default:
                break;
            }
        }
        return b.toString();
    }

    // ------------------------------------------------------------------
    // data ops

    private boolean dataOps(Wire.Req r) throws IOException, Store.StoreException {
        switch (r.op) {
        case EXISTS: {
            Store.Trans t = trans(r);
            List<Store.Step> p = path(r, r.term);
            Wire.reply(out, r.op, new ConfELong(store.exists(tree(t, p), p) ? 1 : 0));
            return true;
        }
        case NUM_INSTANCES: {
            Store.Trans t = trans(r);
            List<Store.Step> p = path(r, r.term);
            Wire.reply(out, r.op, new ConfELong(store.numInstances(tree(t, p), p)));
            return true;
        }
        case GET_ELEM: {
            Store.Trans t = trans(r);
            List<Store.Step> p = path(r, r.term);
            ConfEObject v = store.getElem(tree(t, p), p);
            if (v == null) {
                throw new Store.StoreException(ErrorCode.ERR_NOEXISTS, Store.pathString(p) + " not found");
            }
            Wire.reply(out, r.op, v);
            return true;
        }
        case SET_ELEM:
        case SET_ELEM2:
        case SHARED_SET_ELEM:
        case SHARED_SET_ELEM2: {
            Store.Trans t = trans(r);
            t.checkWrite();
            ConfETuple a = (ConfETuple) r.term;
            List<Store.Step> p = path(r, a.elementAt(1));
            ConfEObject v = a.elementAt(0);
            if (r.op == SET_ELEM2 || r.op == SHARED_SET_ELEM2) {
                v = parse(p, v);
            }
            store.setElem(t.tree, p, v, false);
            Wire.reply(out, r.op, null);
            return true;
        }
        case CREATE:
        case INSERT: {
            Store.Trans t = trans(r);
            t.checkWrite();
            ConfEObject pt = r.op == INSERT ? ((ConfETuple) r.term).elementAt(1) : r.term;
            store.create(t.tree, path(r, pt), false);
            Wire.reply(out, r.op, null);
            return true;
        }
        case NCS_SHARED_CREATE: {
            Store.Trans t = trans(r);
            t.checkWrite();
            List<Store.Step> p = path(r, r.term);
            if (store.find(t.tree, p) == null) {
                store.create(t.tree, p, false);
            }
            Wire.reply(out, r.op, null);
            return true;
        }
        case DELETE: {
            Store.Trans t = trans(r);
            t.checkWrite();
            store.delete(t.tree, path(r, r.term));
            Wire.reply(out, r.op, null);
            return true;
        }
        case MOVE_ORDERED: {
            Store.Trans t = trans(r);
            t.checkWrite();
            ConfETuple a = (ConfETuple) r.term;
            String where = ((ConfEAtom) a.elementAt(0)).atomValue();
            ConfETuple to = a.elementAt(1) instanceof ConfETuple ? (ConfETuple) a.elementAt(1) : null;
            store.move(t.tree, path(r, a.elementAt(2)), where, to);
            Wire.reply(out, r.op, null);
            return true;
        }
        case GET_CASE: {
            Store.Trans t = trans(r);
            ConfETuple a = (ConfETuple) r.term;
            String choice = ((ConfEBinary) a.elementAt(0)).stringValue();
            Schema.Node cs = store.getCase(t.tree, path(r, a.elementAt(1)), choice);
            Wire.reply(out, r.op, cs == null ? UNDEFINED : tag(cs.ns, cs.tag));
            return true;
        }
        case GET_NEXT: {
            Store.Trans t = trans(r);
            ConfETuple a = (ConfETuple) r.term;
            ConfEObject prev = a.elementAt(1);
            List<Store.Step> p = path(r, a.elementAt(0));
            ConfETuple next = store.nextKey(tree(t, p), p, prev instanceof ConfETuple ? (ConfETuple) prev : null);
            Wire.reply(out, r.op, next == null ? new ConfEAtom("false") : next);
            return true;
        }
        case DEREF: {
            Store.Trans t = trans(r);
            Wire.reply(out, r.op, deref(t, path(r, r.term)));
            return true;
        }
        case GET_VALUES: {
            Store.Trans t = trans(r);
            ConfETuple a = (ConfETuple) r.term;
            Wire.reply(out, r.op, getValues(t, a.elementAt(0), path(r, a.elementAt(1))));
            return true;
        }
        case SET_VALUES:
        case SHARED_SET_VALUES: {
            Store.Trans t = trans(r);
            t.checkWrite();
            ConfETuple a = (ConfETuple) r.term;
            setValues(t, a.elementAt(0), path(r, a.elementAt(1)));
            Wire.reply(out, r.op, null);
            return true;
        }
        default:
            return false;
        }
    }

    private List<Store.Step> path(Wire.Req r, ConfEObject kp) throws Store.StoreException {
        return store.path(kp, null, r.rel);
    }

    /** The tree a read of p sees: config false data of a running transaction comes from operational. */
    private Store.Node tree(Store.Trans t, List<Store.Step> p) {
        if (t.db != Store.OPERATIONAL && !p.isEmpty() && !p.get(p.size() - 1).sn.config) {
            return store.live(Store.OPERATIONAL);
        }
        return t.tree;
    }

    /** A value sent in string form, parsed with the leaf's type (ERR_BADTYPE if it is none of it). */
    private static ConfEObject parse(List<Store.Step> p, ConfEObject v) throws Store.StoreException {
        Schema.Node sn = p.get(p.size() - 1).sn;
        String s = v instanceof ConfEBinary ? ((ConfEBinary) v).stringValue() : v.toString();
        try {
            return Schema.parse(sn.type, s);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new Store.StoreException(ErrorCode.ERR_BADTYPE, "bad value \"" + s + "\" for " + sn.name);
        }
    }

    /** The keypaths a leafref points to (the entry of the list whose key it names, when it exists). */
    private ConfEObject deref(Store.Trans t, List<Store.Step> p) throws Store.StoreException {
        Schema.Node sn = p.get(p.size() - 1).sn;
        if (sn.type == null || sn.type.target == null) {
            throw new Store.StoreException(ErrorCode.ERR_BADTYPE, sn.name + " is not a leafref");
        }
        ConfEObject v = store.getElem(t.tree, p);
        List<ConfEObject> res = new ArrayList<>();
        if (v != null) {
            List<Schema.Node> chain = new ArrayList<>();
            for (Schema.Node n = sn.type.target; n != null; n = n.dataParent()) {
                chain.add(0, n);
            }
            List<Store.Step> tp = new ArrayList<>();
            boolean ok = true;
            for (Schema.Node n : chain) {
                ConfETuple key = null;
                if (n.kind == Schema.Kind.LIST) {
                    // Deref here only follows a leafref that targets the single key leaf of a
                    // list; any other target yields an empty list.
                    if (n.keys.size() == 1 && n.keys.get(0) == sn.type.target) {
                        key = new ConfETuple(new ConfEObject[] {v});
                    } else {
                        ok = false;
                    }
                }
                tp.add(new Store.Step(n, key));
            }
            if (ok && store.exists(t.tree, tp)) {
                res.add(Store.kp(tp));
            }
        }
        return list(res);
    }

    /** Fills in the values a params list asks for below p (as ConfXMLParam.encodeHKP writes it). */
    private ConfEObject getValues(Store.Trans t, ConfEObject params, List<Store.Step> p)
        throws Store.StoreException {
        List<ConfEObject> in = elems(params);
        List<ConfEObject> res = new ArrayList<>();
        List<List<Store.Step>> stack = new ArrayList<>();
        stack.add(p);
        for (int i = 0; i < in.size(); i++) {
            ConfETuple e = (ConfETuple) in.get(i);
            List<Store.Step> cur = stack.get(stack.size() - 1);
            ConfEObject v = e.elementAt(1);
            if (isAtom(v, "stop")) {
                stack.remove(stack.size() - 1);
                res.add(e);
                continue;
            }
            Schema.Node sn = childOf(cur, e.elementAt(0));
            if (isAtom(v, "start")) {
                stack.add(Store.plus(cur, sn, sn.kind == Schema.Kind.LIST ? keyAfter(sn, in, i) : null));
                res.add(e);
            } else if (isAtom(v, "leaf")) {
                List<Store.Step> lp = Store.plus(cur, sn, null);
                ConfEObject val = store.getElem(tree(t, lp), lp);
                res.add(new ConfETuple(new ConfEObject[] {e.elementAt(0),
                                                          val == null ? new ConfEAtom("not_found") : val}));
            } else {
                res.add(e);
            }
        }
        return list(res);
    }

    /** Writes the values of a params list below p (list entries and presence containers are created). */
    private void setValues(Store.Trans t, ConfEObject params, List<Store.Step> p) throws Store.StoreException {
        List<ConfEObject> in = elems(params);
        List<List<Store.Step>> stack = new ArrayList<>();
        stack.add(p);
        for (int i = 0; i < in.size(); i++) {
            ConfETuple e = (ConfETuple) in.get(i);
            List<Store.Step> cur = stack.get(stack.size() - 1);
            ConfEObject v = e.elementAt(1);
            if (isAtom(v, "stop")) {
                stack.remove(stack.size() - 1);
                continue;
            }
            Schema.Node sn = childOf(cur, e.elementAt(0));
            if (isAtom(v, "start")) {
                List<Store.Step> np = Store.plus(cur, sn, sn.kind == Schema.Kind.LIST ? keyAfter(sn, in, i) : null);
                if ((sn.kind == Schema.Kind.LIST || sn.presence) && store.find(t.tree, np) == null) {
                    store.create(t.tree, np, false);
                }
                stack.add(np);
            } else if (isAtom(v, "leaf")) {
                if (sn.type != null && sn.type.effective().name.equals("empty")) {
                    store.setElem(t.tree, Store.plus(cur, sn, null), new ConfEAtom("true"), false);
                }
            } else if (isAtom(v, "not_found")) {
                List<Store.Step> lp = Store.plus(cur, sn, null);
                if (store.exists(t.tree, lp)) {
                    store.delete(t.tree, lp);
                }
            } else {
                store.setElem(t.tree, Store.plus(cur, sn, null), v, false);
            }
        }
    }

    /** The key of the list entry whose start is at params[i]: the key leaf values that follow it. */
    private static ConfETuple keyAfter(Schema.Node list, List<ConfEObject> params, int i)
        throws Store.StoreException {
        ConfEObject[] key = new ConfEObject[list.keys.size()];
        int depth = 0;
        for (int j = i + 1; j < params.size() && depth >= 0; j++) {
            ConfETuple e = (ConfETuple) params.get(j);
            ConfEObject v = e.elementAt(1);
            if (isAtom(v, "start")) {
                depth++;
            } else if (isAtom(v, "stop")) {
                depth--;
            } else if (depth == 0) {
                int tag = tagOf(e.elementAt(0))[1];
                for (int k = 0; k < key.length; k++) {
                    if (list.keys.get(k).tag == tag && !(v instanceof ConfEAtom && isAtom(v, "leaf"))) {
                        key[k] = v;
                    }
                }
            }
        }
        for (ConfEObject k : key) {
            if (k == null) {
                throw new Store.StoreException(ErrorCode.ERR_BADPATH, "keys of " + list.name + " not given");
            }
        }
        return new ConfETuple(key);
    }

    /** The schema child of the node at path cur named by a params tag. */
    private Schema.Node childOf(List<Store.Step> cur, ConfEObject tagTerm) throws Store.StoreException {
        int[] nt = tagOf(tagTerm);
        Schema.Node parent = cur.isEmpty() ? null : cur.get(cur.size() - 1).sn;
        Schema.Node sn = parent == null ? schema.top(nt[0], nt[1]) : parent.child(nt[0], nt[1]);
        if (sn == null && parent != null) {
            for (Schema.Node c : parent.children) {
                if (c.tag == nt[1] && (c.kind == Schema.Kind.ACTION || c.kind == Schema.Kind.NOTIFICATION)) {
                    sn = c;
                }
            }
        }
        if (sn == null) {
            throw new Store.StoreException(ErrorCode.ERR_BADPATH, "unknown element " + tagTerm + " below "
                                           + Store.pathString(cur));
        }
        return sn;
    }

    // ------------------------------------------------------------------
    // streamed ops: iterate, diff iterate, xpath

    private boolean streamOps(Wire.Req r) throws IOException, Store.StoreException {
        switch (r.op) {
        case ITERATE: {
            Store.Trans t = trans(r);
            List<Store.Step> p = path(r, ((ConfETuple) r.term).elementAt(1));
            Store.Node n = store.find(t.tree, p);
            if (n == null) {
                throw new Store.StoreException(ErrorCode.ERR_NOEXISTS, Store.pathString(p) + " does not exist");
            }
            Wire.reply(out, r.op, null);
            if (iterate(n, p)) {
                end();
            }
            return true;
        }
        case DIFF_ITER: {
            Store.Trans t = trans(r);
            List<Store.Step> p = path(r, ((ConfETuple) r.term).elementAt(1));
            List<Store.Change> changes = below(store.diff(t), p);
            Wire.reply(out, r.op, null);
            if (diffIterate(changes)) {
                end();
            }
            return true;
        }
        case XPATH_EVAL_EXPR: {
            Store.Trans t = trans(r);
            ConfETuple a = (ConfETuple) r.term;
            String expr = ((ConfEBinary) a.elementAt(0)).stringValue();
            String res;
            try {
                XPathView v = new XPathView(t.tree);
                res = (String) v.eval(expr, path(r, a.elementAt(1)), XPathConstants.STRING);
            } catch (Exception e) {
                throw new Store.StoreException(ErrorCode.ERR_BADPATH, "bad XPath " + expr + ": " + e.getMessage());
            }
            // The trace is one line made by the stub with the expression and its result, not an
            // evaluation trace.
            ConfEList trace = isTrue(a.elementAt(2))
                ? new ConfEList(new ConfEObject[] {bin("xpath " + expr + ": " + res)}) : new ConfEList();
            Wire.reply(out, r.op, new ConfETuple(new ConfEObject[] {bin(res), trace}));
            return true;
        }
        case XPATH_EVAL: {
            Store.Trans t = trans(r);
            ConfETuple a = (ConfETuple) r.term;
            String expr = ((ConfEBinary) a.elementAt(0)).stringValue();
            List<Store.Step> ctx = path(r, a.elementAt(1));
            boolean trace = isTrue(a.elementAt(2));
            XPathView v;
            NodeList nodes;
            String err = null;
            try {
                v = new XPathView(t.tree);
                nodes = (NodeList) v.eval(expr, ctx, XPathConstants.NODESET);
            } catch (Exception e) {
                v = null;
                nodes = null;
                err = "bad XPath " + expr + ": " + e.getMessage();
            }
            Wire.reply(out, r.op, null);
            if (err != null) {
                Wire.untagged(out, new ConfETuple(new ConfEObject[] {new ConfEAtom("error"), bin(err)}));
                return true;
            }
            if (trace && awaitResult(new ConfETuple(new ConfEObject[] {
                        new ConfEAtom("trace"), bin("xpath " + expr + ": " + nodes.getLength() + " nodes")}))
                == ITER_STOP) {
                return true;
            }
            for (int i = 0; i < nodes.getLength(); i++) {
                org.w3c.dom.Node dn = nodes.item(i);
                while (dn != null && !(dn instanceof Element)) {
                    dn = dn instanceof org.w3c.dom.Attr ? ((org.w3c.dom.Attr) dn).getOwnerElement() : dn.getParentNode();
                }
                Object[] at = dn == null ? null : (Object[]) dn.getUserData("at");
                if (at == null) {
                    continue;
                }
                @SuppressWarnings("unchecked")
                List<Store.Step> np = (List<Store.Step>) at[0];
                ConfEObject val = at[1] == null ? UNDEFINED : (ConfEObject) at[1];
                if (awaitResult(new ConfETuple(new ConfEObject[] {new ConfEAtom("result"), Store.kp(np), val}))
                    == ITER_STOP) {
                    return true;
                }
            }
            end();
            return true;
        }
        default:
            return false;
        }
    }

    /** Sends {KP, V|undefined, undefined} for each node below n; false if the client stopped. */
    private boolean iterate(Store.Node n, List<Store.Step> p) throws IOException {
        List<Store.Node> kids = new ArrayList<>();
        if (n.isList()) {
            kids.addAll(n.entries());
        } else {
            for (Store.Node k : n.children(schema)) {
                if (k.isList()) {
                    kids.addAll(k.entries());
                } else {
                    kids.add(k);
                }
            }
        }
        List<Store.Step> base = n.isList() ? p.subList(0, p.size() - 1) : p;
        for (Store.Node k : kids) {
            List<Store.Step> kp = Store.plus(base, k.sn, k.key);
            ConfEObject v = k.isLeaf() && k.value != null ? k.value : UNDEFINED;
            // The third element, attributes, is always undefined in this stub.
            int res = awaitResult(new ConfETuple(new ConfEObject[] {Store.kp(kp), v, UNDEFINED}));
            if (res == ITER_STOP) {
                return false;
            }
            if (res == ITER_RECURSE && !k.isLeaf() && !iterate(k, kp)) {
                return false;
            }
        }
        return true;
    }

    /** Sends {KP, Op, Old, New} for each change (children after RECURSE); false if the client stopped. */
    private boolean diffIterate(List<Store.Change> changes) throws IOException {
        for (Store.Change c : changes) {
            ConfEObject ov = c.oldValue == null ? UNDEFINED : c.oldValue;
            ConfEObject nv = c.newValue == null ? UNDEFINED : c.newValue;
            int res = awaitResult(new ConfETuple(new ConfEObject[] {c.kp(), new ConfELong(c.op), ov, nv}));
            if (res == ITER_STOP) {
                return false;
            }
            if (res == ITER_RECURSE && !diffIterate(c.sub)) {
                return false;
            }
        }
        return true;
    }

    /** The changes at or below p (the change tree cut down to p). */
    private static List<Store.Change> below(List<Store.Change> changes, List<Store.Step> p) {
        if (p.isEmpty()) {
            return changes;
        }
        List<Store.Change> l = new ArrayList<>();
        for (Store.Change c : changes) {
            if (prefix(p, c.path)) {
                l.add(c);
            } else if (prefix(c.path, p)) {
                l.addAll(below(c.sub, p));
            }
        }
        return l;
    }

    private static boolean prefix(List<Store.Step> a, List<Store.Step> b) {
        if (a.size() > b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i).sn != b.get(i).sn || !Store.same(a.get(i).key, b.get(i).key)) {
                return false;
            }
        }
        return true;
    }

    /** Ends a stream with {return}. */
    private void end() throws IOException {
        Wire.untagged(out, new ConfETuple(new ConfEObject[] {new ConfEAtom("return")}));
    }

    /**
     * Sends a stream event and waits for the client's result; requests that
     * arrive meanwhile (the client's callback reading data) are served.
     */
    private int awaitResult(ConfEObject event) throws IOException {
        Wire.untagged(out, event);
        while (true) {
            byte[] b = Wire.frame(in);
            // a result is [len=4][1..3]; a request without th or term is [len=4][op >= 100]
            if (b.length == 4 && Wire.int32(b, 0) < 100) {
                return Wire.int32(b, 0);
            }
            serve(request(b));
        }
    }

    /** A request from the bytes of a frame (the same rule as Wire.read). */
    private static Wire.Req request(byte[] b) throws IOException {
        Wire.Req r = new Wire.Req();
        int op = Wire.int32(b, 0);
        r.rel = (op & Wire.FLAG) != 0;
        r.op = op & ~Wire.FLAG;
        int pos = 4;
        if (b.length - pos >= 4 && (b[pos] & 0xff) != 131) {
            r.th = Wire.int32(b, pos);
            pos += 4;
        }
        if (b.length > pos) {
            r.term = Wire.decode(b, pos);
        }
        return r;
    }

    // ------------------------------------------------------------------
    // XPath over a DOM view of a tree

    /** A DOM view of a data tree (elements named by local names, leaf text in string form). */
    final class XPathView {
        private final Document doc;
        private final Map<String, org.w3c.dom.Node> byPath = new LinkedHashMap<>();

        XPathView(Store.Node root) throws Exception {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            doc = f.newDocumentBuilder().newDocument();
            // several top-level nodes: the view's document holds them all
            doc.setStrictErrorChecking(false);
            byPath.put("/", doc);
            add(doc, root, new ArrayList<>());
        }

        private void add(org.w3c.dom.Node parent, Store.Node n, List<Store.Step> p) {
            for (Store.Node k : n.children(schema)) {
                if (k.isList()) {
                    for (Store.Node e : k.entries()) {
                        List<Store.Step> ep = Store.plus(p, e.sn, e.key);
                        Element el = element(parent, e.sn, ep, null);
                        add(el, e, ep);
                    }
                } else if (k.sn.kind == Schema.Kind.LEAF_LIST) {
                    List<Store.Step> lp = Store.plus(p, k.sn, null);
                    for (ConfEObject v : elems(k.value)) {
                        Element el = element(parent, k.sn, lp, v);
                        el.setTextContent(text(k.sn, v));
                    }
                } else if (k.isLeaf()) {
                    List<Store.Step> lp = Store.plus(p, k.sn, null);
                    Element el = element(parent, k.sn, lp, k.value);
                    el.setTextContent(text(k.sn, k.value));
                } else {
                    List<Store.Step> cp = Store.plus(p, k.sn, null);
                    add(element(parent, k.sn, cp, null), k, cp);
                }
            }
        }

        private Element element(org.w3c.dom.Node parent, Schema.Node sn, List<Store.Step> p, ConfEObject v) {
            Element el = doc.createElement(sn.name);
            el.setUserData("at", new Object[] {p, v}, null);
            parent.appendChild(el);
            byPath.putIfAbsent(Store.pathString(p), el);
            return el;
        }

        Object eval(String expr, List<Store.Step> ctx, javax.xml.namespace.QName type) throws Exception {
            XPath xp = XPathFactory.newInstance().newXPath();
            org.w3c.dom.Node c = byPath.get(Store.pathString(ctx));
            if (c == null) {
                throw new IllegalArgumentException("no context node " + Store.pathString(ctx));
            }
            return xp.evaluate(localNames(expr), c, type);
        }
    }

    /**
     * The view's elements are named by local names only, so prefixes are stripped and a node named
     * the same in two modules cannot be told apart in this stub's XPath.
     */
    private static final Pattern PREFIX = Pattern.compile("(?<![\\w.:-])[A-Za-z_][\\w.-]*:(?=[A-Za-z_*])");

    /** The expression with the prefixes of names removed (outside string literals). */
    static String localNames(String expr) {
        StringBuilder b = new StringBuilder();
        int i = 0;
        while (i < expr.length()) {
            char ch = expr.charAt(i);
            if (ch == '\'' || ch == '"') {
                int e = expr.indexOf(ch, i + 1);
                e = e < 0 ? expr.length() : e + 1;
                b.append(expr, i, e);
                i = e;
            } else {
                int e = i;
                while (e < expr.length() && expr.charAt(e) != '\'' && expr.charAt(e) != '"') {
                    e++;
                }
                Matcher m = PREFIX.matcher(expr.substring(i, e));
                b.append(m.replaceAll(""));
                i = e;
            }
        }
        return b.toString();
    }

    // ------------------------------------------------------------------
    // helpers

    /** The string form of a value (for XPath and dry-run text). */
    private static String text(Schema.Node sn, ConfEObject v) {
        try {
            return Schema.format(sn.type, v);
        } catch (RuntimeException e) {
            return String.valueOf(v);
        }
    }

    private static ConfETuple param(int ns, String name, String what) {
        return param(ns, name, new ConfEAtom(what));
    }

    private static ConfETuple param(int ns, String name, ConfEObject v) {
        return new ConfETuple(new ConfEObject[] {tag(ns, Schema.hash(name)), v});
    }

    /** A tag [NsHash|TagHash]. */
    private static ConfEList tag(int ns, int tag) {
        ConfEList l = new ConfEList(new ConfEObject[] {new ConfELong(ns), new ConfELong(tag)});
        l.setProper(false);
        return l;
    }

    /** {NsHash, TagHash} of a tag term ([Ns|Tag] or a bare tag hash, ns 0). */
    private static int[] tagOf(ConfEObject t) {
        if (t instanceof ConfEList) {
            ConfEObject[] e = ((ConfEList) t).elements();
            return new int[] {intOf(e[0]), intOf(e[1])};
        }
        return new int[] {0, intOf(t)};
    }

    private static ConfETuple tagged(int tag, ConfEObject v) {
        return new ConfETuple(new ConfEObject[] {new ConfELong(tag), v});
    }

    private static ConfEList list(List<ConfEObject> l) {
        return l.isEmpty() ? new ConfEList() : new ConfEList(l.toArray(new ConfEObject[0]));
    }

    private static List<ConfEObject> elems(ConfEObject l) {
        List<ConfEObject> r = new ArrayList<>();
        if (l instanceof ConfEList && ((ConfEList) l).arity() > 0) {
            for (ConfEObject e : ((ConfEList) l).elements()) {
                r.add(e);
            }
        }
        return r;
    }

    private static boolean isTrue(ConfEObject o) {
        return isAtom(o, "true");
    }
}
