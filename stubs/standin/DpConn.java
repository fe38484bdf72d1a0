// Stand-in for the daemon (not the daemon itself): the data provider (DP)
// part. It takes a data provider's control socket (client id 1) and worker
// sockets (client id 2) and its registrations, and calls the callbacks where
// the daemon would: MAAPI reads and writes under a registered callpoint run in
// a DP transaction, an apply runs the valpoints and commits the DP writes, a
// MAAPI action request goes to the action callback, in the frames the
// library's Dp, DpTrans, DpActionTrans and DpValidateTrans fix.
package standin;

import static standin.Wire.bin;
import static standin.Wire.intOf;
import static standin.Wire.isAtom;
import static standin.Wire.str;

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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The DP part: one connection (control or worker socket) of a data provider, and the calls into it. */
public class DpConn {

    /** How long the stand-in waits for a data provider's answer. */
    private static final long WAIT_MS = 30000;
    private static final ConfEAtom UNDEFINED = new ConfEAtom("undefined");
    /** What written() answers for a path created earlier in the transaction. */
    private static final ConfEAtom CREATED = new ConfEAtom("created");
    /** The usid of the operator's CLI session (cli-command, cli-complete). */
    private static final int CLI_USID = 1;

    /** A connected data provider (its control socket) and its registrations. */
    static final class Prov {
        final int did;
        final String name;
        final OutputStream ctrl;
        volatile boolean done;
        int transMask;
        /** point name to registration index, per kind. */
        final Map<String, Integer> callpoints = new ConcurrentHashMap<>();
        /** callpoint to the data callback's mask. */
        final Map<String, Integer> dataMasks = new ConcurrentHashMap<>();
        final Map<String, Integer> valpoints = new ConcurrentHashMap<>();
        final Map<String, Integer> actionpoints = new ConcurrentHashMap<>();
        /** worker fd to the worker socket's output. */
        final Map<Integer, OutputStream> workers = new ConcurrentHashMap<>();
        final Set<Integer> usids = Collections.synchronizedSet(new HashSet<>());

        Prov(int did, String name, OutputStream ctrl) {
            this.did = did;
            this.name = name;
            this.ctrl = ctrl;
        }
    }

    /** One write of a MAAPI transaction under a callpoint, sent to the callback at commit. */
    static final class Write {
        final int protoOp;
        final String point;
        final int idx;
        final ConfEObject[] args;

        Write(int protoOp, String point, int idx, ConfEObject... args) {
            this.protoOp = protoOp;
            this.point = point;
            this.idx = idx;
            this.args = args;
        }
    }

    /** The DP transaction of one MAAPI transaction at one data provider. */
    static final class Tx {
        final Prov p;
        final int tid;
        final OutputStream w;
        final List<Write> writes = new ArrayList<>();
        /** list keypath to {IterPos, LastKey} of the running get-next. */
        final Map<String, ConfEObject[]> iters = new HashMap<>();

        Tx(Prov p, int tid, OutputStream w) {
            this.p = p;
            this.tid = tid;
            this.w = w;
        }
    }

    /** The DP state of one stand-in. */
    static final class State {
        final Map<Integer, Prov> provs = new ConcurrentHashMap<>();
        final Map<Integer, BlockingQueue<ConfETuple>> pending = new ConcurrentHashMap<>();
        /** MAAPI thandle to (daemon id to DP transaction). */
        final Map<Integer, Map<Integer, Tx>> txs = new HashMap<>();
        final AtomicInteger ids = new AtomicInteger(1);
    }

    private static final Map<Daemon, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    static State state(Daemon d) {
        return STATES.computeIfAbsent(d, k -> new State());
    }

    private final State st;
    private final Daemon d;
    private final DataInputStream in;
    private final OutputStream out;
    /** The provider whose control socket this is, or whose worker socket this is. */
    private Prov prov;
    private boolean control;
    private int fd = -1;

    public DpConn(Daemon d, Socket s, DataInputStream in, OutputStream out) {
        this.st = state(d);
        this.d = d;
        this.in = in;
        this.out = out;
    }

    /** The request loop of a control or worker socket; returns at EOF. */
    public void run() throws IOException {
        try {
            while (true) {
                byte[] b = Wire.frame(in);
                if (b.length > 0 && (b[0] & 0xff) == 131) {
                    answer((ConfETuple) Wire.decode(b, 0));
                } else {
                    request(b);
                }
            }
        } catch (EOFException | SocketException e) {
            // the data provider went away
        } finally {
            if (prov != null && control) {
                st.provs.remove(prov.did);
            } else if (prov != null) {
                prov.workers.remove(fd);
            }
        }
    }

    /** An answer from the data provider: to the caller waiting for its qref. */
    private void answer(ConfETuple t) {
        if (intOf(t.elementAt(0)) == 29) {
            return; // a callback asks for more time: the stand-in waits anyway
        }
        BlockingQueue<ConfETuple> q = st.pending.get(intOf(t.elementAt(1)));
        if (q != null) {
            q.add(t);
        }
    }

    /** A request [len][op][th?][131 term?] from the data provider. */
    private void request(byte[] b) throws IOException {
        int op = Wire.int32(b, 0) & ~Wire.FLAG;
        int pos = 4;
        if (b.length - pos >= 4 && (b[pos] & 0xff) != 131) {
            pos += 4;
        }
        ConfEObject term = b.length > pos ? Wire.decode(b, pos) : null;
        switch (op) {
        case 1: { // daemon: Name -> Did
            prov = new Prov(st.ids.incrementAndGet(), str(term), out);
            control = true;
            st.provs.put(prov.did, prov);
            Wire.reply(out, op, new ConfELong(prov.did));
            return;
        }
        case 2: { // worker: {Did, Fd}
            ConfETuple t = (ConfETuple) term;
            Prov p = st.provs.get(intOf(t.elementAt(0)));
            if (p == null) {
                Wire.error(out, op, ErrorCode.ERR_NOEXISTS, "no such daemon");
                return;
            }
            prov = p;
            fd = intOf(t.elementAt(1));
            p.workers.put(fd, out);
            Wire.reply(out, op, null);
            return;
        }
        case 15: // a notification stream's or SNMP notifier's request
            DpEvents.streamRequest(d, prov, term, out);
            return;
        default:
            break;
        }
        if (!control) {
            Wire.error(out, op, ErrorCode.ERR_PROTOUSAGE, "op " + op + " before daemon registration");
            return;
        }
        DpEvents.registration(d, prov, op, term);
        switch (op) {
        case 3: { // register: {Kind, Point, Index, Mask, Extra}
            ConfETuple t = (ConfETuple) term;
            int kind = intOf(t.elementAt(0));
            String point = str(t.elementAt(1));
            int idx = intOf(t.elementAt(2));
            if (kind == 130) {
                prov.callpoints.put(point, idx);
                prov.dataMasks.put(point, intOf(t.elementAt(3)));
            } else if (kind == 131) {
                prov.valpoints.put(point, idx);
            } else if (kind == 132) {
                prov.actionpoints.put(point, idx);
            } else if (kind == 139) {
                ServiceOps.register(st, prov, point, idx, intOf(t.elementAt(3)));
            }
            break;
        }
        case 9: // trans callback: Mask
            prov.transMask = intOf(term);
            break;
        case 10: // DB callback: DpEvents took it
            break;
        case 16: // nano-service callback
            ServiceOps.registerNano(st, prov, (ConfETuple) term);
            break;
        case 11: // register done: Flags
            prov.done = true;
            break;
        default:
            Wire.error(out, op, ErrorCode.ERR_PROTOUSAGE, "op " + op + " not served on the DP control socket");
            return;
        }
        Wire.reply(out, op, null);
    }

    // ------------------------------------------------------------------
    // calls into a data provider

    private static int qref(State st) {
        return st.ids.incrementAndGet();
    }

    /** Sends a request (element 1 its qref) and waits for the answer with that qref. */
    static ConfETuple call(State st, OutputStream o, ConfEObject... req) // package-private for DpEvents
        throws IOException, Store.StoreException {
        int qref = intOf(req[1]);
        BlockingQueue<ConfETuple> q = new LinkedBlockingQueue<>();
        st.pending.put(qref, q);
        try {
            Wire.untagged(o, new ConfETuple(req));
            ConfETuple r = q.poll(WAIT_MS, TimeUnit.MILLISECONDS);
            if (r == null) {
                throw new Store.StoreException(ErrorCode.ERR_INTERNAL, "no answer from the data provider");
            }
            return r;
        } catch (InterruptedException e) {
            throw new IOException(e);
        } finally {
            st.pending.remove(qref);
        }
    }

    /** The result of an answer {Op,Qref,Did,Result}; an error answer {Op,Qref,Did,error,Msg} throws. */
    private static ConfEObject result(ConfETuple r, ErrorCode code) throws Store.StoreException {
        if (r.arity() >= 5 && isAtom(r.elementAt(3), "error")) {
            ConfEObject e = r.elementAt(4);
            if (e instanceof ConfETuple) { // {ExtCode, AppTag, Msg}
                e = ((ConfETuple) e).elementAt(2);
            }
            throw new Store.StoreException(code, str(e));
        }
        return r.elementAt(3);
    }

    private static ConfEObject i(int v) {
        return new ConfELong(v);
    }

    private static ConfEObject[] cbReq(State st, Prov p, int tid, String point, int idx, int protoOp,
                                       ConfEObject... args) {
        return new ConfEObject[] {i(28), i(qref(st)), i(p.did), i(tid), new ConfEAtom(point), i(idx),
                                  i(protoOp), UNDEFINED, UNDEFINED, UNDEFINED, new ConfEList(args)};
    }

    /** NEW_USESS for a user session the provider has not seen. */
    private static void usess(State st, Prov p, int usid, String ctx) throws IOException {
        if (p.usids.add(usid)) {
            ConfETuple us = new ConfETuple(new ConfEObject[] {
                i(usid), new ConfEBinary("admin".getBytes(StandardCharsets.UTF_8)),
                new ConfEBinary(ctx.getBytes(StandardCharsets.UTF_8)), i(0),
                new ConfETuple(new ConfEObject[] {i(127), i(0), i(0), i(1)}) });
            Wire.untagged(p.ctrl, new ConfETuple(new ConfEObject[] {i(40), i(qref(st)), i(p.did), us}));
        }
    }

    /** The DP transaction of a MAAPI transaction at a provider, opened (NEW_TRANS) at first use. */
    static Tx tx(State st, Prov p, Store.Trans t) // package access
        throws IOException, Store.StoreException {
        synchronized (st.txs) {
            Map<Integer, Tx> m = st.txs.get(t.th);
            if (m != null && m.containsKey(p.did)) {
                return m.get(p.did);
            }
        }
        usess(st, p, t.usid, "maapi");
        int tid = st.ids.incrementAndGet();
        ConfETuple r = call(st, p.ctrl, i(20), i(qref(st)), i(p.did), i(tid), i(t.th), i(t.mode),
                            i(t.db), i(t.usid), i(0));
        result(r, ErrorCode.ERR_INTERNAL);
        Tx x = new Tx(p, tid, p.workers.get(intOf(r.elementAt(4))));
        synchronized (st.txs) {
            st.txs.computeIfAbsent(t.th, k -> new LinkedHashMap<>()).put(p.did, x);
        }
        return x;
    }

    /** A data callback request (28) in a DP transaction; returns the result term. */
    static ConfEObject data(State st, Tx x, String point, int idx, int protoOp, ConfEObject... args)
        throws IOException, Store.StoreException {
        return result(call(st, x.w, cbReq(st, x.p, x.tid, point, idx, protoOp, args)), ErrorCode.ERR_INTERNAL);
    }

    /** A transaction lifecycle request {Op,Qref,Did,Tid,_,_,HideInactive}. */
    private static void life(State st, Tx x, int op) throws IOException, Store.StoreException {
        result(call(st, x.w, i(op), i(qref(st)), i(x.p.did), i(x.tid), UNDEFINED, UNDEFINED, i(0)),
               ErrorCode.ERR_INTERNAL);
    }

    /** The provider that registered a point of a kind, or null. */
    private static Prov provider(State st, String point, int kind) {
        if (point == null) {
            return null;
        }
        for (Prov p : st.provs.values()) {
            Map<String, Integer> m = kind == 130 ? p.callpoints : kind == 131 ? p.valpoints : p.actionpoints;
            if (p.done && m.containsKey(point)) {
                return p;
            }
        }
        return null;
    }

    private static int index(Prov p, String point, int kind) {
        Map<String, Integer> m = kind == 130 ? p.callpoints : kind == 131 ? p.valpoints : p.actionpoints;
        return m.get(point);
    }

    /** The callpoint over a node: its own or its nearest ancestor's. */
    private static String callpoint(Schema.Node n) {
        for (; n != null; n = n.parent) {
            if (n.callpoint != null) {
                return n.callpoint;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------
    // hooks from the MAAPI part

    /**
     * Called by MaapiConn before it serves a request. Reads and writes under
     * a registered callpoint and action requests for a registered actionpoint
     * are served here (true). Apply (143/150) first runs the valpoints and
     * commits the DP writes, finish (142) closes the DP transactions; both
     * then return false, as does every other request, for MaapiConn to serve.
     */
    public static boolean handle(Daemon d, MaapiConn c, Wire.Req r, OutputStream out)
        throws IOException, Store.StoreException {
        State st = STATES.get(d);
        if (st == null || st.provs.isEmpty() || r.th == -1) {
            return false;
        }
        switch (r.op) {
        case 142:
            close(st, r.th);
            return false;
        case 143:
            ServiceOps.apply(d, st, d.store.trans(r.th));
            commit(d, st, d.store.trans(r.th), false);
            return false;
        case 150:
            if (!dryRun(((ConfETuple) r.term).elementAt(1))) {
                ServiceOps.apply(d, st, d.store.trans(r.th));
            }
            commit(d, st, d.store.trans(r.th), dryRun(((ConfETuple) r.term).elementAt(1)));
            return false;
        case 241:
            return action(d, st, r, out);
        case 164: case 165: case 166: case 169: case 172: case 368: case 174: case 175: case 364:
            return data(d, st, r, out);
        default:
            return false;
        }
    }

    private static boolean dryRun(ConfEObject params) {
        if (params instanceof ConfEList) {
            int tag = Schema.hash("dry-run");
            for (ConfEObject e : ((ConfEList) params).elements()) {
                ConfEObject t = ((ConfETuple) e).elementAt(0);
                ConfEObject th = t instanceof ConfEList ? ((ConfEList) t).elementAt(1) : t;
                if (th instanceof ConfELong && intOf(th) == tag) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A data request on a path under a registered callpoint; false if the path is not under one. */
    private static boolean data(Daemon d, State st, Wire.Req r, OutputStream out)
        throws IOException, Store.StoreException {
        ConfEObject pt = r.term;
        if (r.op == 169) {
            pt = ((ConfETuple) r.term).elementAt(0);
        } else if (r.op == 172 || r.op == 368) {
            pt = ((ConfETuple) r.term).elementAt(1);
        }
        if (!(pt instanceof ConfEList)) {
            return false;
        }
        List<Store.Step> p = d.store.path(pt, null, false);
        if (p.isEmpty()) {
            return false;
        }
        Store.Step last = p.get(p.size() - 1);
        String cp = callpoint(last.sn);
        Prov pv = provider(st, cp, 130);
        if (pv == null) {
            return false;
        }
        int idx = index(pv, cp, 130);
        Store.Trans t = d.store.trans(r.th);
        Tx x = tx(st, pv, t);
        ConfEList kp = Store.kp(p);
        switch (r.op) {
        case 166: { // GET_ELEM; a leaf of a list entry through GET_OBJECT when the callback has it
            ConfEObject v = written(x, p);
            Store.Step up = p.size() > 1 ? p.get(p.size() - 2) : null;
            if (v != null && v != CREATED) {
                // the transaction's own write answers
            } else if ((pv.dataMasks.get(cp) & 0x80) != 0 && last.sn.kind == Schema.Kind.LEAF
                && up != null && up.key != null) {
                ConfEObject o = data(st, x, cp, idx, 103, Store.kp(p.subList(0, p.size() - 1)));
                int at = up.sn.dataChildren().indexOf(last.sn);
                v = o instanceof ConfEList && at >= 0 && at < ((ConfEList) o).arity()
                    ? ((ConfEList) o).elementAt(at) : new ConfEAtom("not_found");
            } else {
                v = data(st, x, cp, idx, 102, kp);
            }
            if (isAtom(v, "not_found")) {
                throw new Store.StoreException(ErrorCode.ERR_NOEXISTS, Store.pathString(p) + " not found");
            }
            Wire.reply(out, r.op, v);
            break;
        }
        case 164: { // EXISTS
            ConfEObject v = written(x, p);
            if (v != null) {
                // the transaction's own write answers
            } else if (last.sn.kind == Schema.Kind.LIST && last.key != null) {
                v = data(st, x, cp, idx, 102, keyLeaf(kp, last.sn.keys.get(0)));
            } else if (last.sn.kind == Schema.Kind.CONTAINER) {
                v = last.sn.presence ? data(st, x, cp, idx, 107, kp) : i(1);
            } else {
                v = data(st, x, cp, idx, 102, kp);
            }
            Wire.reply(out, r.op, i(isAtom(v, "not_found") ? 0 : 1));
            break;
        }
        case 165: // NUM_INSTANCES
            Wire.reply(out, r.op, data(st, x, cp, idx, 108, kp));
            break;
        case 169: // GET_NEXT {P, Prev}
            Wire.reply(out, r.op, next(st, x, cp, idx, kp, ((ConfETuple) r.term).elementAt(1)));
            break;
        case 172:
        case 368: // SET_ELEM {V, P}
            t.checkWrite();
            x.writes.add(new Write(104, cp, idx, kp, ((ConfETuple) r.term).elementAt(0)));
            Wire.reply(out, r.op, null);
            break;
        case 175:
        case 364: // CREATE
            t.checkWrite();
            x.writes.add(new Write(105, cp, idx, kp));
            Wire.reply(out, r.op, null);
            break;
        default: // 174 DELETE
            t.checkWrite();
            x.writes.add(new Write(106, cp, idx, kp));
            Wire.reply(out, r.op, null);
            break;
        }
        return true;
    }

    /**
     * What the transaction's own earlier writes say of a path, the latest
     * first: the value set at it, CREATED when it was created, not_found when
     * it or a node above it was deleted, a key leaf's value when its entry was
     * created; null when no write covers the path (the callback answers).
     */
    private static ConfEObject written(Tx x, List<Store.Step> p) {
        ConfEObject[] kp = Store.kp(p).elements();
        Store.Step last = p.get(p.size() - 1);
        Store.Step up = p.size() > 1 ? p.get(p.size() - 2) : null;
        int key = up != null && up.key != null ? up.sn.keys.indexOf(last.sn) : -1;
        for (int k = x.writes.size() - 1; k >= 0; k--) {
            Write w = x.writes.get(k);
            ConfEObject[] wk = ((ConfEList) w.args[0]).elements();
            if (wk.length > kp.length || !Store.same(new ConfEList(Arrays.copyOfRange(kp, kp.length - wk.length,
                                                                                       kp.length)), w.args[0])) {
                continue;
            }
            if (w.protoOp == 106) {
                return new ConfEAtom("not_found");
            }
            if (wk.length == kp.length) {
                return w.protoOp == 104 ? w.args[1] : CREATED;
            }
            if (w.protoOp == 105 && key >= 0 && wk.length == kp.length - 1) {
                return up.key.elementAt(key);
            }
        }
        return null;
    }

    /** The keypath of a list entry's key leaf. */
    private static ConfEList keyLeaf(ConfEList entry, Schema.Node key) {
        ConfEObject[] e = entry.elements();
        ConfEObject[] k = new ConfEObject[e.length + 1];
        k[0] = i(key.tag);
        System.arraycopy(e, 0, k, 1, e.length);
        return new ConfEList(k);
    }

    /**
     * MAAPI's stateless get-next (the key after Prev) over the callback's
     * iteration: continues the running iteration when Prev is its last key,
     * else iterates from the start past Prev.
     */
    private static ConfEObject next(State st, Tx x, String cp, int idx, ConfEList kp, ConfEObject prev)
        throws IOException, Store.StoreException {
        String k = kp.toString();
        ConfEObject[] it = x.iters.get(k);
        ConfEObject pos = i(-1);
        if (prev instanceof ConfETuple) {
            if (it != null && Store.same(it[1], prev)) {
                pos = it[0];
            } else {
                while (true) {
                    ConfEObject res = data(st, x, cp, idx, 101, kp, pos, i(0));
                    if (!(res instanceof ConfETuple)) {
                        x.iters.remove(k);
                        return new ConfEAtom("false");
                    }
                    pos = iterPos(res);
                    if (Store.same(((ConfETuple) res).elementAt(1), prev)) {
                        break;
                    }
                }
            }
        }
        ConfEObject res = data(st, x, cp, idx, 101, kp, pos, i(0));
        if (!(res instanceof ConfETuple)) {
            x.iters.remove(k);
            return new ConfEAtom("false");
        }
        ConfEObject key = ((ConfETuple) res).elementAt(1);
        x.iters.put(k, new ConfEObject[] {iterPos(res), key});
        return key;
    }

    /** {{I,P},Key} or {{filtered,{I,P}},Key} -> {I,P} */
    private static ConfEObject iterPos(ConfEObject res) {
        ConfETuple p = (ConfETuple) ((ConfETuple) res).elementAt(0);
        return isAtom(p.elementAt(0), "filtered") ? p.elementAt(1) : p;
    }

    /**
     * At apply: runs the stand-in's own checks of the transaction (as
     * Store.apply does), validates the changed leaves that have a registered
     * valpoint (an error fails the apply with the callback's message, warnings
     * fail it with ERR_VALIDATION_WARNING), then commits the DP writes of the
     * transaction (lock, write start, the writes, prepare, commit, unlock, as
     * the trans callback's mask registered; abort on an error).
     */
    private static void commit(Daemon d, State st, Store.Trans t, boolean dryRun)
        throws IOException, Store.StoreException {
        d.store.apply(t, true); // the stand-in's own checks (mandatory leaves, keys, types) first, writing nothing
        Map<Prov, List<Store.Change>> byProv = new LinkedHashMap<>();
        for (Store.Change c : new Store.Commit(0, 0, d.store.diff(t)).flat()) {
            Schema.Node sn = c.path.get(c.path.size() - 1).sn;
            Prov pv = provider(st, sn.valpoint, 131);
            if (c.op == Store.MOP_VALUE_SET && c.newValue != null && pv != null) {
                byProv.computeIfAbsent(pv, k -> new ArrayList<>()).add(c);
            }
        }
        List<String> warnings = new ArrayList<>();
        for (Map.Entry<Prov, List<Store.Change>> e : byProv.entrySet()) {
            validate(st, e.getKey(), t, e.getValue(), warnings);
        }
        if (!warnings.isEmpty()) {
            throw new Store.StoreException(ErrorCode.ERR_VALIDATION_WARNING, String.join("\n", warnings));
        }
        if (dryRun) {
            return;
        }
        List<Tx> xs = new ArrayList<>();
        synchronized (st.txs) {
            if (st.txs.containsKey(t.th)) {
                xs.addAll(st.txs.get(t.th).values());
            }
        }
        for (Tx x : xs) {
            if (x.writes.isEmpty()) {
                continue;
            }
            int mask = x.p.transMask;
            try {
                if ((mask & 0x02) != 0) {
                    life(st, x, 21);
                }
                if ((mask & 0x08) != 0) {
                    life(st, x, 23);
                }
                for (Write w : x.writes) {
                    data(st, x, w.point, w.idx, w.protoOp, w.args);
                }
                if ((mask & 0x10) != 0) {
                    life(st, x, 24);
                }
            } catch (Store.StoreException ex) {
                x.writes.clear();
                if ((mask & 0x20) != 0) {
                    life(st, x, 25);
                }
                if ((mask & 0x04) != 0) {
                    life(st, x, 22);
                }
                throw ex;
            }
            x.writes.clear();
            if ((mask & 0x40) != 0) {
                life(st, x, 26);
            }
            if ((mask & 0x04) != 0) {
                life(st, x, 22);
            }
        }
    }

    /** One validation transaction at a provider: NEW_VALIDATE, a 147 per value, CLOSE_VALIDATE. */
    private static void validate(State st, Prov p, Store.Trans t, List<Store.Change> changes,
                                 List<String> warnings) throws IOException, Store.StoreException {
        usess(st, p, t.usid, "maapi");
        int tid = st.ids.incrementAndGet();
        ConfETuple r = call(st, p.ctrl, i(145), i(qref(st)), i(p.did), i(tid), i(t.th), i(t.db), i(t.usid));
        result(r, ErrorCode.ERR_BADSTATE);
        OutputStream w = p.workers.get(intOf(r.elementAt(4)));
        String error = null;
        for (Store.Change c : changes) {
            String vp = c.path.get(c.path.size() - 1).sn.valpoint;
            try {
                ConfEObject v = result(call(st, w, cbReq(st, p, tid, vp, index(p, vp, 131), 147, c.kp(),
                                                         c.newValue)), ErrorCode.ERR_BADSTATE);
                if (v instanceof ConfETuple && isAtom(((ConfETuple) v).elementAt(0), "warning")) {
                    warnings.add(str(((ConfETuple) v).elementAt(1)));
                }
            } catch (Store.StoreException e) {
                error = e.getMessage();
                break;
            }
        }
        try {
            call(st, w, i(146), i(qref(st)), i(p.did), i(tid));
        } catch (Store.StoreException e) {
            // the validation transaction is gone anyway
        }
        if (error != null) {
            throw new Store.StoreException(ErrorCode.ERR_BADSTATE, error);
        }
    }

    /** Closes the DP transactions of a MAAPI transaction (CLOSE_TRANS: the finish callback). */
    private static void close(State st, int th) {
        Map<Integer, Tx> m;
        synchronized (st.txs) {
            m = st.txs.remove(th);
        }
        if (m != null) {
            for (Tx x : m.values()) {
                try {
                    life(st, x, 27);
                } catch (IOException | Store.StoreException e) {
                    // the transaction ends anyway
                }
            }
        }
    }

    /** REQUEST_ACTION_TH {Params, P} for a registered actionpoint: the callback's output params. */
    private static boolean action(Daemon d, State st, Wire.Req r, OutputStream out)
        throws IOException, Store.StoreException {
        ConfETuple a = (ConfETuple) r.term;
        List<Store.Step> p = d.store.path(a.elementAt(1), null, false);
        if (p.isEmpty()) {
            return false;
        }
        Schema.Node an = p.get(p.size() - 1).sn;
        Prov pv = an.kind == Schema.Kind.ACTION ? provider(st, an.actionpoint, 132) : null;
        if (pv == null) {
            return false;
        }
        ConfEList name = new ConfEList(new ConfEObject[] {i(an.ns), i(an.tag)});
        name.setProper(false);
        ConfEObject res = runAction(st, pv, an.actionpoint, d.store.trans(r.th).usid, "maapi", r.th, 152,
                                    name, Store.kp(p.subList(0, p.size() - 1)), a.elementAt(0));
        Wire.reply(out, r.op, ((ConfETuple) res).elementAt(1));
        return true;
    }

    /** NEW_ACTION at a provider, then its one request; returns the result term. */
    private static ConfEObject runAction(State st, Prov p, String point, int usid, String ctx, int th,
                                         int protoOp, ConfEObject... argl)
        throws IOException, Store.StoreException {
        usess(st, p, usid, ctx);
        int tid = st.ids.incrementAndGet();
        int idx = index(p, point, 132);
        ConfETuple r = call(st, p.ctrl, i(150), i(qref(st)), i(p.did), i(tid), i(th), i(usid),
                            new ConfEAtom(point), i(idx));
        result(r, ErrorCode.ERR_INTERNAL);
        OutputStream w = p.workers.get(intOf(r.elementAt(4)));
        return result(call(st, w, cbReq(st, p, tid, point, idx, protoOp, argl)), ErrorCode.ERR_INTERNAL);
    }

    // ------------------------------------------------------------------
    // operator commands

    /**
     * "cli-command ACTIONPOINT CMD [ARG...]": runs the actionpoint's command
     * callback as the CLI would; answers its lines.
     */
    static String cliCommand(Daemon d, String[] w) {
        if (w.length < 3) {
            return "usage: cli-command ACTIONPOINT CMD [ARG...]";
        }
        ConfEObject[] args = new ConfEObject[w.length - 3];
        for (int k = 3; k < w.length; k++) {
            args[k - 3] = bin(w[k]);
        }
        try {
            ConfEObject res = cli(d, w[1], 153, bin(w[2]), bin("/" + w[2]), new ConfEList(args));
            List<String> lines = new ArrayList<>();
            for (ConfEObject l : ((ConfEList) res).elements()) {
                lines.add(str(l));
            }
            return String.join("\n", lines);
        } catch (IOException | Store.StoreException e) {
            return "error: " + e.getMessage();
        }
    }

    /**
     * "cli-complete ACTIONPOINT [TOKEN]": runs the actionpoint's completion
     * callback for TOKEN as the CLI would on TAB; answers the completions,
     * one a line ("info: ", "desc: " lines for info and description,
     * "(default)" for the default completion).
     */
    static String cliComplete(Daemon d, String[] w) {
        if (w.length < 2) {
            return "usage: cli-complete ACTIONPOINT [TOKEN]";
        }
        String token = w.length > 2 ? w[2] : "";
        try {
            ConfEObject res = cli(d, w[1], 154, i('C'), bin(token), i('\t'), new ConfEList(), bin(token),
                                  bin(w[1]), new ConfETuple(new ConfEObject[0]));
            List<String> lines = new ArrayList<>();
            ConfEObject[] els = ((ConfEList) res).elements();
            for (ConfEObject e : els == null ? new ConfEObject[0] : els) {
                if (e instanceof ConfETuple) {
                    ConfETuple t = (ConfETuple) e;
                    int tag = intOf(t.elementAt(0));
                    lines.add((tag == 73 ? "info: " : tag == 68 ? "desc: " : "") + str(t.elementAt(1)));
                } else if (e instanceof ConfEBinary) {
                    lines.add(str(e));
                } else if (els.length == 1 && intOf(e) == 85) {
                    lines.add("(default)");
                }
            }
            return String.join("\n", lines);
        } catch (IOException | Store.StoreException e) {
            return "error: " + e.getMessage();
        }
    }

    private static ConfEObject cli(Daemon d, String point, int protoOp, ConfEObject... argl)
        throws IOException, Store.StoreException {
        State st = state(d);
        Prov p = provider(st, point, 132);
        if (p == null) {
            throw new Store.StoreException(ErrorCode.ERR_NOEXISTS, "no data provider for actionpoint " + point);
        }
        return runAction(st, p, point, CLI_USID, "cli", -1, protoOp, argl);
    }

    // ------------------------------------------------------------------
    // terms

}
