// Stand-in for the daemon (not the daemon itself): the CDB part. Serves one
// CDB connection (client id 5): sessions on running, startup, operational
// and pre-commit running with their locks, over the stand-in's Store, the
// control calls, and the subscriber side (subscribe, notifications after a
// commit into running, the end of a CDB session that wrote operational data
// or a trigger, diff iteration, modifications, sync).
// Op numbers: those Cdb, CdbSession and CdbSubscription send.
package standin;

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
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/** One CDB connection: a session socket or a subscriber socket. */
public class CdbConn {

    // ops of Cdb and CdbSession
    static final int NEW_SESSION = 1;
    static final int END_SESSION = 2;
    static final int SET_NAMESPACE = 3;
    static final int GET_ELEM = 4;
    static final int CD = 5;
    static final int PUSHD = 6;
    static final int POPD = 7;
    static final int EXISTS = 8;
    static final int NUM_INSTANCES = 9;
    static final int GETCWD = 10;
    static final int GET_OBJECT = 12;
    static final int GET_OBJECTS = 13;
    static final int GET_VALUES = 14;
    static final int KEY_INDEX = 15;
    static final int NEXT_INDEX = 16;
    static final int GET_CASE = 17;
    static final int IS_DEFAULT = 18;
    static final int SET_ELEM = 48;
    static final int CREATE = 50;
    static final int DELETE = 51;
    static final int SET_OBJECT = 52;
    static final int SET_VALUES = 53;
    static final int SET_CASE = 54;
    static final int WAIT_START = 64;
    static final int GET_PHASE = 65;
    static final int GET_TXID = 66;
    static final int TRIGGER_SUBS = 68;
    static final int SET_TIMEOUT = 73;
    static final int TRIGGER_OPER_SUBS = 75;
    static final int GET_MOUNT_ID = 78;
    // ops of CdbSubscription
    static final int SUBSCRIBE = 30;
    static final int SUBSCRIBE_DONE = 31;
    static final int SUB_EVENT = 32;
    static final int SYNC_SUB = 33;
    static final int SUB_ITERATE = 34;
    static final int GET_MODIFICATIONS = 35;

    // CdbDBType values
    static final int DB_RUNNING = 1;
    static final int DB_STARTUP = 2;
    static final int DB_OPER = 3;
    static final int DB_PRE = 4;

    // DiffIterateResultFlag values
    static final int ITER_STOP = 1;
    static final int ITER_RECURSE = 2;

    static final int SUB_COMMIT = 2;
    static final int SUB_OPER = 4;
    static final int MODS_INCLUDE_LISTS = 1;

    private static final ConfEAtom UNDEFINED = new ConfEAtom("undefined");
    private static final ConfEAtom NOT_FOUND = new ConfEAtom("not_found");
    private static final Map<Daemon, Hub> HUBS = new WeakHashMap<>();

    private final Daemon d;
    private final Store store;
    private final Hub hub;
    private final DataInputStream in;
    private final OutputStream out;

    // the session (db 0: none)
    private int db;
    private boolean upgrade;
    private boolean lockSession;
    private boolean lockRequest;
    private boolean lockWait;
    private boolean locked;
    private boolean lockExclusive;
    private long timeoutMs;
    private List<Store.Step> cwd = new ArrayList<>();
    private final Deque<List<Store.Step>> dirs = new ArrayDeque<>();
    private Store.Node operBefore; // operational data when an operational session started

    // the subscriber side (guarded by hub)
    private boolean subscribeDone;
    private Map<Integer, List<Store.Change>> current;

    public CdbConn(Daemon d, Socket s, DataInputStream in, OutputStream out) {
        this.d = d;
        this.store = d.store;
        this.hub = hub(d);
        this.in = in;
        this.out = out;
    }

    private static synchronized Hub hub(Daemon d) {
        Hub h = HUBS.get(d);
        if (h == null) {
            h = new Hub(d.store);
            HUBS.put(d, h);
        }
        return h;
    }

    /** Reads the name frame, then serves requests until the client goes away. */
    public void run() throws IOException {
        Wire.frame(in);
        try {
            while (true) {
                Wire.Req r;
                try {
                    r = Wire.read(in);
                } catch (EOFException e) {
                    return;
                }
                serve(r);
            }
        } finally {
            if (locked) {
                hub.unlock(db, lockExclusive);
            }
            hub.gone(this);
        }
    }

    private void serve(Wire.Req r) throws IOException {
        boolean reqLock = false;
        try {
            if (lockRequest && !locked && r.op != END_SESSION && r.op != NEW_SESSION) {
                hub.lock(db, lockExclusive, lockWait, timeoutMs);
                locked = true;
                reqLock = true;
            }
            handle(r);
        } catch (Store.StoreException e) {
            Wire.error(out, r.op, e.code, e.getMessage());
        } catch (RuntimeException e) {
            Wire.error(out, r.op, ErrorCode.ERR_PROTOUSAGE, "bad request " + r + ": " + e);
        } finally {
            if (reqLock && locked) {
                hub.unlock(db, lockExclusive);
                locked = false;
            }
        }
    }

    private void handle(Wire.Req r) throws IOException, Store.StoreException {
        ConfEObject t = r.term;
        switch (r.op) {
        case NEW_SESSION:
            newSession((ConfETuple) t);
            ok(r);
            break;
        case END_SESSION:
            endSession();
            ok(r);
            break;
        case SET_NAMESPACE:
            session();
            if (d.schema.module((int) ((ConfELong) t).longValue()) == null) {
                throw new Store.StoreException(ErrorCode.ERR_NOEXISTS, "no namespace " + t);
            }
            ok(r);
            break;
        case GET_ELEM: {
            List<Store.Step> p = path(r, t);
            ConfEObject v = store.getElem(tree(p), p);
            if (v == null) {
                throw new Store.StoreException(ErrorCode.ERR_NOEXISTS, Store.pathString(p) + " not set");
            }
            Wire.reply(out, r.op, v);
            break;
        }
        case CD:
        case PUSHD: {
            List<Store.Step> p = path(r, t);
            if (store.find(tree(p), p) == null) {
                throw new Store.StoreException(ErrorCode.ERR_NOEXISTS, Store.pathString(p) + " does not exist");
            }
            if (r.op == PUSHD) {
                dirs.push(cwd);
            }
            cwd = p;
            ok(r);
            break;
        }
        case POPD:
            session();
            if (dirs.isEmpty()) {
                throw new Store.StoreException(ErrorCode.ERR_BADSTATE, "popd: the directory stack is empty");
            }
            cwd = dirs.pop();
            ok(r);
            break;
        case EXISTS: {
            List<Store.Step> p = path(r, t);
            Wire.reply(out, r.op, new ConfELong(store.exists(tree(p), p) ? 1 : 0));
            break;
        }
        case NUM_INSTANCES: {
            List<Store.Step> p = path(r, t);
            Wire.reply(out, r.op, new ConfELong(store.numInstances(tree(p), p)));
            break;
        }
        case GETCWD:
            session();
            Wire.reply(out, r.op, t instanceof ConfEAtom ? Store.kp(cwd)
                       : new ConfEBinary(Store.pathString(cwd).getBytes(StandardCharsets.UTF_8)));
            break;
        case GET_OBJECT: {
            List<Store.Step> p = path(r, t);
            Wire.reply(out, r.op, object(p));
            break;
        }
        case GET_OBJECTS: {
            ConfETuple a = (ConfETuple) t;
            List<Store.Step> p = path(r, a.elementAt(0));
            int first = (int) ((ConfELong) a.elementAt(1)).longValue();
            int num = (int) ((ConfELong) a.elementAt(2)).longValue();
            List<ConfEObject> l = new ArrayList<>();
            synchronized (store) {
                List<ConfETuple> keys = store.keys(tree(p), p);
                List<Store.Step> up = p.subList(0, p.size() - 1);
                Schema.Node list = p.get(p.size() - 1).sn;
                for (int i = first; i < first + num && i < keys.size(); i++) {
                    l.add(object(Store.plus(up, list, keys.get(i))));
                }
            }
            Wire.reply(out, r.op, list(l));
            break;
        }
        case GET_VALUES: {
            ConfETuple a = (ConfETuple) t;
            List<Store.Step> p = path(r, a.elementAt(1));
            List<ConfEObject> l = new ArrayList<>();
            synchronized (store) {
                getParams(elements(a.elementAt(0)), 0, p, l);
            }
            Wire.reply(out, r.op, list(l));
            break;
        }
        case KEY_INDEX: {
            List<Store.Step> p = path(r, t);
            int i = store.index(tree(p), p);
            if (i < 0) {
                throw new Store.StoreException(ErrorCode.ERR_NOEXISTS, Store.pathString(p) + " does not exist");
            }
            Wire.reply(out, r.op, new ConfELong(i));
            break;
        }
        case NEXT_INDEX: {
            List<Store.Step> p = path(r, t);
            Store.Step last = p.get(p.size() - 1);
            if (last.sn.kind != Schema.Kind.LIST || last.key == null) {
                throw new Store.StoreException(ErrorCode.ERR_BADPATH, "not a list entry: " + Store.pathString(p));
            }
            List<ConfETuple> keys = store.keys(tree(p), Store.plus(p.subList(0, p.size() - 1), last.sn, null));
            int next = -1;
            for (int i = 0; i < keys.size() && next < 0; i++) {
                if (Store.compare(keys.get(i), last.key) > 0) {
                    next = i;
                }
            }
            Wire.reply(out, r.op, new ConfELong(next));
            break;
        }
        case GET_CASE: {
            ConfETuple a = (ConfETuple) t;
            List<Store.Step> p = path(r, a.elementAt(1));
            Schema.Node choice = choice(p, a.elementAt(0));
            Schema.Node cs = store.getCase(tree(p), p, choiceName(choice, p));
            if (cs == null) { // the message NavuContextBase.getCase tolerates
                Wire.error(out, r.op, ErrorCode.ERR_UNSET_CHOICE, "No case selected and no default");
                break;
            }
            Wire.reply(out, r.op, tag(cs));
            break;
        }
        case IS_DEFAULT: {
            List<Store.Step> p = path(r, t);
            boolean def;
            synchronized (store) {
                Store.Node n = store.find(tree(p), p);
                def = (n == null || n.value == null) && store.getElem(tree(p), p) != null;
            }
            Wire.reply(out, r.op, new ConfELong(def ? 1 : 0));
            break;
        }
        case SET_ELEM: {
            ConfETuple a = (ConfETuple) t;
            List<Store.Step> p = path(r, a.elementAt(1));
            setElem(p, a.elementAt(0));
            written();
            ok(r);
            break;
        }
        case CREATE: {
            List<Store.Step> p = path(r, t);
            checkWrite(p);
            store.create(tree(p), p, parents(p));
            written();
            ok(r);
            break;
        }
        case DELETE: {
            List<Store.Step> p = path(r, t);
            checkWrite(p);
            store.delete(tree(p), p);
            written();
            ok(r);
            break;
        }
        case SET_OBJECT: {
            ConfETuple a = (ConfETuple) t;
            List<Store.Step> p = path(r, a.elementAt(1));
            List<Schema.Node> leaves = new ArrayList<>();
            objectLeaves(p.get(p.size() - 1).sn, leaves);
            ConfEObject[] vs = elements(a.elementAt(0));
            synchronized (store) {
                for (int i = 0; i < vs.length && i < leaves.size(); i++) {
                    List<Store.Step> lp = leafPath(p, leaves.get(i));
                    if (!NOT_FOUND.equals(vs[i])) {
                        setElem(lp, vs[i]);
                    } else if (store.find(tree(lp), lp) != null && !isKey(leaves.get(i))) {
                        checkWrite(lp);
                        store.delete(tree(lp), lp);
                    }
                }
            }
            written();
            ok(r);
            break;
        }
        case SET_VALUES: {
            ConfETuple a = (ConfETuple) t;
            List<Store.Step> p = path(r, a.elementAt(1));
            synchronized (store) {
                setParams(elements(a.elementAt(0)), 0, p);
            }
            written();
            ok(r);
            break;
        }
        case SET_CASE: {
            ConfETuple a = (ConfETuple) t;
            ConfETuple cc = (ConfETuple) a.elementAt(0);
            List<Store.Step> p = path(r, a.elementAt(1));
            setCase(p, choice(p, cc.elementAt(0)), caseName(cc.elementAt(1)));
            written();
            ok(r);
            break;
        }
        case WAIT_START:
            ok(r);
            break;
        case GET_PHASE:
            Wire.reply(out, r.op, new ConfETuple(new ConfEObject[] {
                        new ConfELong(2), new ConfEAtom(hub.upgrading() ? "upgrade" : "none")}));
            break;
        case GET_TXID:
            Wire.reply(out, r.op, new ConfETuple(new ConfEObject[] {
                        new ConfELong(hub.boot), new ConfELong(store.txid()), new ConfELong(0)}));
            break;
        case TRIGGER_SUBS:
            hub.trigger(ints(t), false);
            ok(r);
            break;
        case TRIGGER_OPER_SUBS: {
            ConfETuple a = (ConfETuple) t;
            hub.trigger(ints(a.elementAt(0)), true);
            ok(r);
            break;
        }
        case SET_TIMEOUT:
            timeoutMs = ((ConfELong) t).longValue() * 1000;
            ok(r);
            break;
        case GET_MOUNT_ID:
            store.path(t, cwd, r.rel);
            Wire.reply(out, r.op, new ConfEList());
            break;
        case SUBSCRIBE: {
            ConfETuple a = (ConfETuple) t;
            List<Store.Step> p = store.path(a.elementAt(1), null, false);
            int prio = (int) ((ConfELong) a.elementAt(0)).longValue();
            int type = (int) ((ConfELong) a.elementAt(2)).longValue();
            if (type != DB_RUNNING && type != DB_OPER) {
                throw new Store.StoreException(ErrorCode.ERR_PROTOUSAGE, "no subscription points in datastore "
                                               + type);
            }
            Wire.reply(out, r.op, new ConfELong(hub.subscribe(this, prio, p, type == DB_OPER)));
            break;
        }
        case SUBSCRIBE_DONE:
            hub.done(this);
            ok(r);
            break;
        case SYNC_SUB:
            synchronized (hub) {
                if (current == null) {
                    throw new Store.StoreException(ErrorCode.ERR_BADSTATE, "no notification to sync");
                }
            }
            ok(r);
            hub.synced(this);
            break;
        case SUB_ITERATE: {
            ConfETuple a = (ConfETuple) t;
            List<Store.Change> changes = pointChanges((int) ((ConfELong) a.elementAt(0)).longValue());
            ok(r);
            if (iterate(changes)) {
                Wire.untagged(out, new ConfETuple(new ConfEObject[] {new ConfEAtom("return")}));
            }
            break;
        }
        case GET_MODIFICATIONS: {
            ConfETuple a = (ConfETuple) t;
            int point = (int) ((ConfELong) a.elementAt(0)).longValue();
            List<Store.Change> changes = pointChanges(point);
            boolean lists = (((ConfELong) a.elementAt(1)).longValue() & MODS_INCLUDE_LISTS) != 0;
            List<Store.Step> base = UNDEFINED.equals(a.elementAt(2)) ? hub.pointPath(point)
                : store.path(a.elementAt(2), null, false);
            List<Store.Change> sel = new ArrayList<>();
            select(changes, base, sel);
            List<ConfEObject> l = new ArrayList<>();
            for (Store.Change c : sel) {
                modifications(c, base, lists, l);
            }
            Wire.reply(out, r.op, list(l));
            break;
        }
        default:
            throw new Store.StoreException(ErrorCode.ERR_PROTOUSAGE, "unknown CDB op " + r.op);
        }
    }

    private void ok(Wire.Req r) throws IOException {
        Wire.reply(out, r.op, null);
    }

    // ------------------------------------------------------------------
    // sessions and locks

    private void newSession(ConfETuple t) throws Store.StoreException {
        if (db != 0) {
            throw new Store.StoreException(ErrorCode.ERR_PROTOUSAGE, "a session is already open");
        }
        int type = (int) ((ConfELong) t.elementAt(0)).longValue();
        if (type < DB_RUNNING || type > DB_PRE) {
            throw new Store.StoreException(ErrorCode.ERR_PROTOUSAGE, "bad datastore " + type);
        }
        boolean htags = false;
        boolean ls = false;
        boolean lr = false;
        boolean lw = false;
        for (ConfEObject f : elements(t.elementAt(1))) {
            switch (((ConfEAtom) f).atomValue()) {
            case "usehtags":
                htags = true;
                break;
            case "lock_session":
                ls = true;
                break;
            case "lock_request":
                lr = true;
                break;
            case "lock_wait":
                lw = true;
                break;
            default:
                // lock_partial: the whole datastore is locked
                break;
            }
        }
        boolean up = !htags && type != DB_OPER && type != DB_PRE;
        boolean excl = up || type == DB_OPER;
        if (up || ls) {
            hub.lock(type, excl, lw, timeoutMs);
            locked = true;
        }
        db = type;
        upgrade = up;
        lockSession = up || ls;
        lockRequest = !lockSession && lr;
        lockWait = lw;
        lockExclusive = excl;
        if (up) {
            hub.upgrade(1);
        }
        cwd = new ArrayList<>();
        dirs.clear();
        if (type == DB_OPER) {
            synchronized (store) {
                operBefore = store.live(Store.OPERATIONAL).copy();
            }
        }
    }

    private void endSession() {
        if (db == 0) {
            return;
        }
        if (locked) {
            hub.unlock(db, lockExclusive);
            locked = false;
        }
        if (upgrade) {
            hub.upgrade(-1);
        }
        if (db == DB_OPER) {
            hub.queue(store.diff(operBefore, store.live(Store.OPERATIONAL)), null, null, true);
            operBefore = null;
        }
        db = 0;
        upgrade = false;
        lockSession = false;
        lockRequest = false;
    }

    private void session() throws Store.StoreException {
        if (db == 0) {
            throw new Store.StoreException(ErrorCode.ERR_BADSTATE, "no CDB session");
        }
    }

    // ------------------------------------------------------------------
    // paths and trees

    private List<Store.Step> path(Wire.Req r, ConfEObject kp) throws Store.StoreException {
        session();
        return store.path(positional(r, kp), cwd, r.rel);
    }

    /**
     * A keypath with positional list elements "[N]" (a proper list of one
     * integer, 0 = first entry; NavuCursor enumerates lists so) with each replaced by
     * the key of that entry in the session's data.
     */
    private ConfEObject positional(Wire.Req r, ConfEObject kp) throws Store.StoreException {
        ConfEObject[] els = kp instanceof ConfEList ? ((ConfEList) kp).elements() : null;
        for (int i = els == null ? -1 : els.length - 1; i >= 0; i--) {
            if (els[i] instanceof ConfEList && ((ConfEList) els[i]).proper() && ((ConfEList) els[i]).arity() == 1
                && ((ConfEList) els[i]).elementAt(0) instanceof ConfELong) {
                int n = (int) ((ConfELong) ((ConfEList) els[i]).elementAt(0)).longValue();
                ConfEObject[] above = new ConfEObject[els.length - 1 - i];
                System.arraycopy(els, i + 1, above, 0, above.length);
                List<Store.Step> p = store.path(new ConfEList(above), cwd, r.rel);
                Store.Node list = store.find(tree(p), p);
                if (list == null || !list.isList() || n < 0 || n >= list.entries().size()) {
                    throw new Store.StoreException(ErrorCode.ERR_NOEXISTS, "no entry [" + n + "] in "
                                                   + Store.pathString(p));
                }
                els = els.clone();
                els[i] = list.entries().get(n).key;
            }
        }
        return els == null ? kp : new ConfEList(els);
    }

    /** The tree a session reads and writes a node in. */
    private Store.Node tree(List<Store.Step> p) {
        if (db == DB_OPER) {
            boolean config = p.isEmpty() || p.get(p.size() - 1).sn.config;
            return store.live(config ? Store.RUNNING : Store.OPERATIONAL);
        }
        if (db == DB_PRE) {
            Store.Node pre = hub.pre();
            if (pre != null) {
                return pre;
            }
        }
        return store.live(Store.RUNNING);
    }

    /** Writes go to operational data, or to running and startup in an upgrade session. */
    private void checkWrite(List<Store.Step> p) throws Store.StoreException {
        if (upgrade) {
            return;
        }
        if (db == DB_OPER) {
            if (p.isEmpty() || p.get(p.size() - 1).sn.config) {
                throw new Store.StoreException(ErrorCode.ERR_NOT_WRITABLE,
                                               Store.pathString(p) + " is configuration, not operational data");
            }
            return;
        }
        throw new Store.StoreException(ErrorCode.ERR_NOT_WRITABLE,
                                       "the datastore is read-only outside an upgrade session");
    }

    /**
     * Whether a write may make the nodes above it: for operational data,
     * when the list entries above exist (in running for configuration lists).
     */
    private boolean parents(List<Store.Step> p) throws Store.StoreException {
        if (db != DB_OPER) {
            return false;
        }
        for (int i = 0; i < p.size() - 1; i++) {
            Store.Step s = p.get(i);
            if (s.key != null) {
                List<Store.Step> q = p.subList(0, i + 1);
                if (store.find(tree(q), q) == null) {
                    throw new Store.StoreException(ErrorCode.ERR_NOEXISTS, Store.pathString(q) + " does not exist");
                }
            }
        }
        return true;
    }

    private void setElem(List<Store.Step> p, ConfEObject v) throws Store.StoreException {
        checkWrite(p);
        store.setElem(tree(p), p, v, parents(p));
    }

    private void written() {
        if (upgrade) {
            hub.refresh();
        }
    }

    // ------------------------------------------------------------------
    // objects: the leaves of a container or list entry, sub-containers
    // flattened, lists and presence containers left out

    private void objectLeaves(Schema.Node sn, List<Schema.Node> out) {
        for (Schema.Node c : sn.dataChildren()) {
            if (db != DB_OPER && !c.config) {
                continue;
            }
            if (c.kind == Schema.Kind.LEAF || c.kind == Schema.Kind.LEAF_LIST) {
                out.add(c);
            } else if (c.kind == Schema.Kind.CONTAINER && !c.presence) {
                objectLeaves(c, out);
            }
        }
    }

    private static List<Store.Step> leafPath(List<Store.Step> p, Schema.Node leaf) {
        List<Schema.Node> chain = new ArrayList<>();
        Schema.Node top = p.get(p.size() - 1).sn;
        for (Schema.Node n = leaf; n != top; n = n.dataParent()) {
            chain.add(0, n);
        }
        List<Store.Step> l = new ArrayList<>(p);
        for (Schema.Node n : chain) {
            l.add(new Store.Step(n, null));
        }
        return l;
    }

    private static boolean isKey(Schema.Node leaf) {
        Schema.Node p = leaf.dataParent();
        return p != null && p.keys.contains(leaf);
    }

    private ConfEList object(List<Store.Step> p) throws Store.StoreException {
        synchronized (store) {
            if (store.find(tree(p), p) == null) {
                throw new Store.StoreException(ErrorCode.ERR_NOEXISTS, Store.pathString(p) + " does not exist");
            }
            List<Schema.Node> leaves = new ArrayList<>();
            objectLeaves(p.get(p.size() - 1).sn, leaves);
            List<ConfEObject> l = new ArrayList<>();
            for (Schema.Node leaf : leaves) {
                List<Store.Step> lp = leafPath(p, leaf);
                ConfEObject v = store.getElem(tree(lp), lp);
                l.add(v == null ? NOT_FOUND : v);
            }
            return list(l);
        }
    }

    // ------------------------------------------------------------------
    // tagged values ({Tag, start | stop | leaf | V} lists, ConfXMLParam)

    /** The schema node a param tag names below the node at base. */
    private Schema.Node child(List<Store.Step> base, ConfEObject tag) throws Store.StoreException {
        int ns = 0;
        int hash;
        if (tag instanceof ConfEList) {
            ConfEObject[] e = ((ConfEList) tag).elements();
            if (e[0] instanceof ConfEAtom) {
                Schema.Module m = d.schema.moduleByUri(((ConfEAtom) e[0]).atomValue());
                ns = m == null ? -1 : m.hash;
                hash = Schema.hash(((ConfEAtom) e[1]).atomValue());
            } else {
                ns = (int) ((ConfELong) e[0]).longValue();
                hash = (int) ((ConfELong) e[1]).longValue();
            }
        } else {
            hash = (int) ((ConfELong) tag).longValue();
        }
        Schema.Node n = base.isEmpty() ? d.schema.top(ns, hash) : base.get(base.size() - 1).sn.child(ns, hash);
        if (n == null) {
            throw new Store.StoreException(ErrorCode.ERR_BADPATH, "bad tag " + tag + " at " + Store.pathString(base));
        }
        return n;
    }

    private static boolean is(ConfEObject v, String atom) {
        return v instanceof ConfEAtom && ((ConfEAtom) v).atomValue().equals(atom);
    }

    /** The key of a list entry from the {KeyTag, V} params after its start; the keys read are added to out. */
    private ConfETuple keyParams(ConfEObject[] ps, int i, Schema.Node list, List<ConfEObject> out)
        throws Store.StoreException {
        ConfEObject[] k = new ConfEObject[list.keys.size()];
        for (int j = 0; j < k.length; j++) {
            if (i + j >= ps.length) {
                throw new Store.StoreException(ErrorCode.ERR_BADPATH, "no key for list " + list.name);
            }
            ConfETuple kt = (ConfETuple) ps[i + j];
            k[j] = kt.elementAt(1);
            if (out != null) {
                out.add(kt);
            }
        }
        return new ConfETuple(k);
    }

    /** Answers params from index i until the stop of the enclosing start (returned) or the end. */
    private int getParams(ConfEObject[] ps, int i, List<Store.Step> base, List<ConfEObject> out)
        throws Store.StoreException {
        while (i < ps.length) {
            ConfETuple t = (ConfETuple) ps[i];
            ConfEObject v = t.elementAt(1);
            if (is(v, "stop")) {
                return i;
            }
            Schema.Node sn = child(base, t.elementAt(0));
            if (is(v, "start")) {
                out.add(t);
                List<Store.Step> p;
                if (sn.kind == Schema.Kind.LIST) {
                    ConfETuple key = keyParams(ps, i + 1, sn, out);
                    p = Store.plus(base, sn, key);
                    i += 1 + key.arity();
                    if (store.find(tree(p), p) == null) {
                        throw new Store.StoreException(ErrorCode.ERR_NOEXISTS, Store.pathString(p) + " does not exist");
                    }
                } else {
                    p = Store.plus(base, sn, null);
                    i++;
                }
                i = getParams(ps, i, p, out);
                if (i < ps.length) {
                    out.add(ps[i]);
                }
                i++;
            } else {
                List<Store.Step> p = Store.plus(base, sn, null);
                ConfEObject val = sn.kind == Schema.Kind.CONTAINER
                    ? (store.find(tree(p), p) != null ? new ConfEAtom("leaf") : null)
                    : store.getElem(tree(p), p);
                if (val != null && "empty".equals(sn.type == null ? null : sn.type.effective().name)) {
                    val = new ConfEAtom("leaf");
                }
                out.add(new ConfETuple(new ConfEObject[] {t.elementAt(0), val == null ? NOT_FOUND : val}));
                i++;
            }
        }
        return i;
    }

    /** Writes params from index i until the stop of the enclosing start (returned) or the end. */
    private int setParams(ConfEObject[] ps, int i, List<Store.Step> base) throws Store.StoreException {
        while (i < ps.length) {
            ConfETuple t = (ConfETuple) ps[i];
            ConfEObject v = t.elementAt(1);
            if (is(v, "stop")) {
                return i;
            }
            Schema.Node sn = child(base, t.elementAt(0));
            if (is(v, "start")) {
                List<Store.Step> p;
                if (sn.kind == Schema.Kind.LIST) {
                    ConfETuple key = keyParams(ps, i + 1, sn, null);
                    p = Store.plus(base, sn, key);
                    i += 1 + key.arity();
                } else {
                    p = Store.plus(base, sn, null);
                    i++;
                }
                if ((sn.kind == Schema.Kind.LIST || sn.presence) && store.find(tree(p), p) == null) {
                    checkWrite(p);
                    store.create(tree(p), p, parents(p));
                }
                i = setParams(ps, i, p) + 1;
            } else {
                List<Store.Step> p = Store.plus(base, sn, null);
                if (is(v, "not_found")) {
                    if (store.find(tree(p), p) != null) {
                        checkWrite(p);
                        store.delete(tree(p), p);
                    }
                } else if (sn.kind == Schema.Kind.CONTAINER) {
                    if (store.find(tree(p), p) == null) {
                        checkWrite(p);
                        store.create(tree(p), p, parents(p));
                    }
                } else {
                    setElem(p, is(v, "leaf") ? new ConfEAtom("true") : v);
                }
                i++;
            }
        }
        return i;
    }

    // ------------------------------------------------------------------
    // choices

    private static int tagHash(ConfEObject e) {
        if (e instanceof ConfEList) {
            ConfEObject[] p = ((ConfEList) e).elements();
            return p[1] instanceof ConfEAtom ? Schema.hash(((ConfEAtom) p[1]).atomValue())
                : (int) ((ConfELong) p[1]).longValue();
        }
        if (e instanceof ConfEAtom) {
            return Schema.hash(((ConfEAtom) e).atomValue());
        }
        if (e instanceof ConfEBinary) {
            return Schema.hash(new String(((ConfEBinary) e).binaryValue(), StandardCharsets.UTF_8));
        }
        return (int) ((ConfELong) e).longValue();
    }

    /** The choice a choice path (a keypath of choice names, leaf first) names under the node at p. */
    private Schema.Node choice(List<Store.Step> p, ConfEObject choicePath) throws Store.StoreException {
        if (p.isEmpty()) {
            throw new Store.StoreException(ErrorCode.ERR_BADPATH, "no choice at /");
        }
        ConfEObject[] names = elements(choicePath);
        List<Schema.Node> scope = p.get(p.size() - 1).sn.children;
        Schema.Node ch = null;
        for (int i = names.length - 1; i >= 0; i--) {
            int h = tagHash(names[i]);
            Schema.Node step = null; // a nested choice named "choice/case/choice"
            for (Schema.Node k : ch == null ? new ArrayList<Schema.Node>() : ch.children) {
                step = k.tag == h ? k : step;
            }
            if (step != null) {
                scope = step.children;
                continue;
            }
            ch = null;
            for (Schema.Node k : scope) {
                if (k.kind == Schema.Kind.CHOICE && k.tag == h) {
                    ch = k;
                }
                if (k.kind == Schema.Kind.CASE) {
                    for (Schema.Node kk : k.children) {
                        if (kk.kind == Schema.Kind.CHOICE && kk.tag == h) {
                            ch = kk;
                        }
                    }
                }
            }
            if (ch == null) {
                throw new Store.StoreException(ErrorCode.ERR_BADPATH, "no choice " + choicePath + " at "
                                               + Store.pathString(p));
            }
            List<Schema.Node> next = new ArrayList<>();
            for (Schema.Node cs : ch.children) {
                next.addAll(cs.children);
            }
            scope = next;
        }
        return ch;
    }

    /** The "outer/inner" name Store.getCase takes for a choice below the node at p. */
    private static String choiceName(Schema.Node choice, List<Store.Step> p) {
        Schema.Node holder = p.get(p.size() - 1).sn;
        String name = choice.name;
        for (Schema.Node n = choice.parent; n != null && n != holder; n = n.parent) {
            if (n.kind == Schema.Kind.CHOICE) {
                name = n.name + "/" + name;
            }
        }
        return name;
    }

    private static String caseName(ConfEObject c) {
        if (c instanceof ConfEList) {
            ConfEObject[] e = ((ConfEList) c).elements();
            c = e[e.length - 1];
        }
        return c instanceof ConfEAtom ? ((ConfEAtom) c).atomValue() : c.toString();
    }

    /** Selects a case (recorded, so getCase returns it): the data of the choice's other cases is removed. */
    private void setCase(List<Store.Step> p, Schema.Node choice, String cs) throws Store.StoreException {
        Schema.Node chosen = null;
        for (Schema.Node c : choice.children) {
            if (c.name.equals(cs)) {
                chosen = c;
            }
        }
        if (chosen == null && !cs.isEmpty()) {
            throw new Store.StoreException(ErrorCode.ERR_BADPATH, "no case " + cs + " in choice " + choice.name);
        }
        synchronized (store) {
            checkWrite(Store.plus(p, choice, null));
            for (Schema.Node c : choice.children) {
                if (c != chosen) {
                    removeCase(p, c);
                }
            }
            store.chooseCase(tree(p), p, choice, chosen);
        }
    }

    private void removeCase(List<Store.Step> p, Schema.Node cs) throws Store.StoreException {
        for (Schema.Node k : cs.children) {
            if (k.kind == Schema.Kind.CHOICE) {
                for (Schema.Node c : k.children) {
                    removeCase(p, c);
                }
            } else if (k.kind != Schema.Kind.CASE) {
                List<Store.Step> kp = Store.plus(p, k, null);
                Store.Node parent = store.find(tree(kp), p);
                if (parent != null && parent.child(k) != null) {
                    checkWrite(kp);
                    parent.kids.remove(k);
                }
            }
        }
    }

    private static ConfEList tag(Schema.Node n) {
        ConfEList l = new ConfEList(new ConfEObject[] {new ConfELong(n.ns), new ConfELong(n.tag)});
        l.setProper(false);
        return l;
    }

    // ------------------------------------------------------------------
    // subscriptions: the changes of a notification, diff iteration, modifications

    private List<Store.Change> pointChanges(int point) throws Store.StoreException {
        synchronized (hub) {
            if (current == null) {
                throw new Store.StoreException(ErrorCode.ERR_BADSTATE, "no notification is being delivered");
            }
            List<Store.Change> l = current.get(point);
            if (l == null) {
                throw new Store.StoreException(ErrorCode.ERR_NOEXISTS, "point " + point + " is not in the notification");
            }
            return l;
        }
    }

    /** Sends the changes as diff events, parents first; false if the client stopped. */
    private boolean iterate(List<Store.Change> changes) throws IOException {
        for (Store.Change c : changes) {
            Wire.untagged(out, new ConfETuple(new ConfEObject[] {
                        c.kp(), new ConfELong(c.op),
                        c.oldValue == null ? UNDEFINED : c.oldValue,
                        c.newValue == null ? UNDEFINED : c.newValue, UNDEFINED}));
            byte[] b = Wire.frame(in);
            int res = b.length == 4 ? Wire.int32(b, 0) : ITER_STOP;
            if (res == ITER_STOP) {
                return false;
            }
            if (res == ITER_RECURSE && !iterate(c.sub)) {
                return false;
            }
        }
        return true;
    }

    /** True if the steps both paths have match (same nodes, keys equal where both have one). */
    static boolean overlaps(List<Store.Step> a, List<Store.Step> b) {
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            Store.Step x = a.get(i);
            Store.Step y = b.get(i);
            if (x.sn != y.sn || (x.key != null && y.key != null && !Store.same(x.key, y.key))) {
                return false;
            }
        }
        return true;
    }

    /** Adds the changes at or below base (and deletes above it) to out. */
    static void select(List<Store.Change> changes, List<Store.Step> base, List<Store.Change> out) {
        for (Store.Change c : changes) {
            if (!overlaps(c.path, base)) {
                continue;
            }
            if (c.path.size() >= base.size() || c.op == Store.MOP_DELETED) {
                out.add(c);
            } else {
                select(c.sub, base, out);
            }
        }
    }

    /**
     * A change as tagged values relative to base; list entries only with lists
     * (a deleted entry: start, keys, {ListTag, not_found}, stop; moves are left out).
     */
    private void modifications(Store.Change c, List<Store.Step> base, boolean lists, List<ConfEObject> out) {
        Store.Step s = c.path.get(c.path.size() - 1);
        boolean atBase = c.path.size() == base.size() && (s.key == null || base.get(base.size() - 1).key != null);
        if (atBase || c.path.size() < base.size()) {
            for (Store.Change k : c.sub) {
                modifications(k, base, lists, out);
            }
            return;
        }
        // the non-presence containers right above c have no change of their own: start and stop them here
        int top = c.path.size() - 1;
        while (top > base.size() && c.path.get(top - 1).sn.kind == Schema.Kind.CONTAINER
               && !c.path.get(top - 1).sn.presence) {
            top--;
        }
        for (int i = top; i < c.path.size() - 1; i++) {
            out.add(new ConfETuple(new ConfEObject[] {tag(c.path.get(i).sn), new ConfEAtom("start")}));
        }
        modification(c, s, base, lists, out);
        for (int i = c.path.size() - 2; i >= top; i--) {
            out.add(new ConfETuple(new ConfEObject[] {tag(c.path.get(i).sn), new ConfEAtom("stop")}));
        }
    }

    /** The tagged values of change c itself (its last step s), relative to base. */
    private void modification(Store.Change c, Store.Step s, List<Store.Step> base, boolean lists, List<ConfEObject> out) {
        ConfEList tag = tag(s.sn);
        if (s.sn.kind == Schema.Kind.LEAF || s.sn.kind == Schema.Kind.LEAF_LIST) {
            ConfEObject v = c.newValue == null ? NOT_FOUND : c.newValue;
            if (c.newValue != null && "empty".equals(s.sn.type.effective().name)) {
                v = new ConfEAtom("leaf");
            }
            out.add(new ConfETuple(new ConfEObject[] {tag, v}));
            return;
        }
        boolean entry = s.key != null;
        if ((entry && !lists) || c.op == Store.MOP_MOVED_AFTER) {
            return;
        }
        if (c.op == Store.MOP_DELETED && !entry) {
            out.add(new ConfETuple(new ConfEObject[] {tag, NOT_FOUND}));
            return;
        }
        out.add(new ConfETuple(new ConfEObject[] {tag, new ConfEAtom("start")}));
        if (entry) {
            for (int i = 0; i < s.key.arity(); i++) {
                out.add(new ConfETuple(new ConfEObject[] {tag(s.sn.keys.get(i)), s.key.elementAt(i)}));
            }
            if (c.op == Store.MOP_DELETED) { // the delete marker of a deleted entry: {ListTag, not_found}
                out.add(new ConfETuple(new ConfEObject[] {tag, NOT_FOUND}));
            }
        }
        for (Store.Change k : c.sub) {
            Schema.Node kn = k.path.get(k.path.size() - 1).sn;
            if (!(entry && s.sn.keys.contains(kn))) {
                modifications(k, base, lists, out);
            }
        }
        out.add(new ConfETuple(new ConfEObject[] {tag, new ConfEAtom("stop")}));
    }

    /** Sends a notification of the points (with their changes) to this subscriber. */
    void sendEvent(Map<Integer, List<Store.Change>> points, int type) throws IOException {
        List<ConfEObject> ids = new ArrayList<>();
        for (int id : points.keySet()) {
            ids.add(new ConfELong(id));
        }
        Wire.reply(out, SUB_EVENT, new ConfETuple(new ConfEObject[] {new ConfELong(type), list(ids)}));
    }

    // ------------------------------------------------------------------
    // helpers

    private static ConfEObject[] elements(ConfEObject l) {
        ConfEObject[] e = ((ConfEList) l).elements();
        return e == null ? new ConfEObject[0] : e;
    }

    private static ConfEList list(List<ConfEObject> l) {
        return l.isEmpty() ? new ConfEList() : new ConfEList(l.toArray(new ConfEObject[0]));
    }

    private static int[] ints(ConfEObject l) {
        ConfEObject[] e = l instanceof ConfEList ? elements(l) : new ConfEObject[0];
        int[] r = new int[e.length];
        for (int i = 0; i < e.length; i++) {
            r[i] = (int) ((ConfELong) e[i]).longValue();
        }
        return r;
    }

    /**
     * The CDB state a stand-in shares between its connections: locks,
     * subscription points, the pre-commit copy of running, and the thread
     * that delivers notifications one at a time.
     */
    static final class Hub implements Store.CommitListener {

        /** A subscription point. */
        static final class Point {
            final int id;
            final int prio;
            final List<Store.Step> path;
            final CdbConn conn;
            final boolean oper;

            Point(int id, int prio, List<Store.Step> path, CdbConn conn, boolean oper) {
                this.id = id;
                this.prio = prio;
                this.path = path;
                this.conn = conn;
                this.oper = oper;
            }
        }

        final Store store;
        final long boot = System.currentTimeMillis() / 1000 % 1000000;
        private final Map<Integer, Point> points = new LinkedHashMap<>();
        private int nextPoint = 1;
        private final int[] readers = new int[DB_PRE + 1];
        private final boolean[] writer = new boolean[DB_PRE + 1];
        private int upgrades;
        private Store.Node shadow;
        private Store.Node pre;
        private final LinkedBlockingQueue<Job> jobs = new LinkedBlockingQueue<>();

        /** A notification to deliver: the points hit with their changes, and running before the change. */
        static final class Job {
            final Map<Point, List<Store.Change>> hit;
            final Store.Node before;

            Job(Map<Point, List<Store.Change>> hit, Store.Node before) {
                this.hit = hit;
                this.before = before;
            }
        }

        Hub(Store store) {
            this.store = store;
            synchronized (store) {
                shadow = store.live(Store.RUNNING).copy();
            }
            store.addCommitListener(this);
            Thread t = new Thread(this::deliverLoop, "standin-cdb-subscriptions");
            t.setDaemon(true);
            t.start();
        }

        synchronized void lock(int db, boolean excl, boolean wait, long timeoutMs) throws Store.StoreException {
            long end = timeoutMs > 0 ? System.currentTimeMillis() + timeoutMs : Long.MAX_VALUE;
            while (writer[db] || (excl && readers[db] > 0)) {
                long left = end - System.currentTimeMillis();
                if (!wait || left <= 0) {
                    throw new Store.StoreException(ErrorCode.ERR_LOCKED, "the datastore is locked");
                }
                try {
                    wait(Math.min(left, 1000));
                } catch (InterruptedException e) {
                    throw new Store.StoreException(ErrorCode.ERR_LOCKED, "interrupted waiting for a lock");
                }
            }
            if (excl) {
                writer[db] = true;
            } else {
                readers[db]++;
            }
        }

        synchronized void unlock(int db, boolean excl) {
            if (excl) {
                writer[db] = false;
            } else if (readers[db] > 0) {
                readers[db]--;
            }
            notifyAll();
        }

        synchronized void upgrade(int delta) {
            upgrades += delta;
        }

        synchronized boolean upgrading() {
            return upgrades > 0;
        }

        /** Running as it was before the commit being delivered (null if none). */
        synchronized Store.Node pre() {
            return pre;
        }

        /** Running was written outside a commit (an upgrade session). */
        void refresh() {
            Store.Node copy;
            synchronized (store) {
                copy = store.live(Store.RUNNING).copy();
            }
            synchronized (this) {
                shadow = copy;
            }
        }

        synchronized int subscribe(CdbConn c, int prio, List<Store.Step> path, boolean oper)
                throws Store.StoreException {
            if (c.subscribeDone) {
                throw new Store.StoreException(ErrorCode.ERR_BADSTATE, "subscribe after subscribeDone");
            }
            Point p = new Point(nextPoint++, prio, path, c, oper);
            points.put(p.id, p);
            return p.id;
        }

        synchronized void done(CdbConn c) {
            c.subscribeDone = true;
        }

        synchronized List<Store.Step> pointPath(int id) throws Store.StoreException {
            Point p = points.get(id);
            if (p == null) {
                throw new Store.StoreException(ErrorCode.ERR_NOEXISTS, "no subscription point " + id);
            }
            return p.path;
        }

        synchronized void synced(CdbConn c) {
            c.current = null;
            notifyAll();
        }

        synchronized void gone(CdbConn c) {
            points.values().removeIf(p -> p.conn == c);
            c.current = null;
            notifyAll();
        }

        @Override
        public void committed(Store.Commit c) {
            if (c.db != Store.RUNNING) {
                return;
            }
            Store.Node copy;
            synchronized (store) {
                copy = store.live(Store.RUNNING).copy();
            }
            Store.Node before;
            synchronized (this) {
                before = shadow;
                shadow = copy;
            }
            queue(c.changes, null, before, false);
        }

        /**
         * Triggers the running (or operational) points (all when ids is empty):
         * their data in running (or operational data) is reported as created.
         */
        void trigger(int[] ids, boolean oper) throws Store.StoreException {
            List<Integer> want = new ArrayList<>();
            synchronized (this) {
                for (int id : ids) {
                    if (!points.containsKey(id)) {
                        throw new Store.StoreException(ErrorCode.ERR_NOEXISTS, "no subscription point " + id);
                    }
                    if (points.get(id).oper != oper) {
                        throw new Store.StoreException(ErrorCode.ERR_PROTOUSAGE, (oper ? "not an" : "an")
                                                       + " operational subscription point: " + id);
                    }
                    want.add(id);
                }
            }
            Store.Trans t = store.startTrans(oper ? Store.OPERATIONAL : Store.RUNNING, 1, 0);
            List<Store.Change> all;
            try {
                t.base.kids.clear();
                all = store.diff(t);
            } finally {
                store.finishTrans(t.th);
            }
            queue(all, want.isEmpty() ? null : want, null, oper);
        }

        /** Finds the running (or operational) points the changes hit and queues a notification of them. */
        private synchronized void queue(List<Store.Change> changes, List<Integer> only, Store.Node before,
                                        boolean oper) {
            Map<Point, List<Store.Change>> hit = new LinkedHashMap<>();
            for (Point p : points.values()) {
                if (!p.conn.subscribeDone || p.oper != oper || (only != null && !only.contains(p.id))) {
                    continue;
                }
                List<Store.Change> sel = new ArrayList<>();
                select(changes, p.path, sel);
                if (!sel.isEmpty()) {
                    hit.put(p, sel);
                }
            }
            if (!hit.isEmpty()) {
                jobs.add(new Job(hit, before != null ? before : shadow));
            }
        }

        private void deliverLoop() {
            while (true) {
                Map<Point, List<Store.Change>> hit;
                try {
                    Job job = jobs.take();
                    hit = job.hit;
                    synchronized (this) {
                        pre = job.before;
                    }
                } catch (InterruptedException e) {
                    return;
                }
                List<Point> ps = new ArrayList<>(hit.keySet());
                Collections.sort(ps, Comparator.comparingInt(p -> p.prio));
                int i = 0;
                while (i < ps.size()) {
                    int prio = ps.get(i).prio;
                    Map<CdbConn, Map<Integer, List<Store.Change>>> level = new LinkedHashMap<>();
                    for (; i < ps.size() && ps.get(i).prio == prio; i++) {
                        Point p = ps.get(i);
                        level.computeIfAbsent(p.conn, k -> new LinkedHashMap<>()).put(p.id, hit.get(p));
                    }
                    deliver(level, ps.get(0).oper ? SUB_OPER : SUB_COMMIT);
                }
                synchronized (this) {
                    pre = null;
                }
            }
        }

        /** Notifies the subscribers of one priority and waits until each has synced (or gone). */
        private void deliver(Map<CdbConn, Map<Integer, List<Store.Change>>> level, int type) {
            for (Map.Entry<CdbConn, Map<Integer, List<Store.Change>>> e : level.entrySet()) {
                CdbConn c = e.getKey();
                synchronized (this) {
                    if (!points.values().stream().anyMatch(p -> p.conn == c)) {
                        continue;
                    }
                    c.current = e.getValue();
                }
                try {
                    c.sendEvent(e.getValue(), type);
                } catch (IOException ex) {
                    synced(c);
                }
            }
            synchronized (this) {
                for (CdbConn c : level.keySet()) {
                    while (c.current != null) {
                        try {
                            wait();
                        } catch (InterruptedException ex) {
                            return;
                        }
                    }
                }
            }
        }
    }
}
