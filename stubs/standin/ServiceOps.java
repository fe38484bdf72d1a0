// Stand-in for the daemon (not the daemon itself): the service part. A MAAPI
// apply that creates, changes or deletes an instance of a list with a
// registered servicepoint runs the service's callbacks (create, pre/post-
// modification as the mask asks; for a nano service, create per registered
// component state of the plan the schema file declares, delete per reached
// one in reverse when the instance is deleted) in the DP transaction
// of the applied MAAPI transaction; the callback writes into that transaction
// through a MAAPI session attached to it. What a create wrote is undone before
// the next create of the instance and when the instance is deleted. The
// opaque a callback returns is kept with the instance. Service log entries
// (MAAPI 374) and plan states are operational data under the instance.
// Frames: REGISTER kind 139, REGISTER_NANO 16, request 28 with proto ops
// 200/201/202/205, 210 and 211.
package standin;

import static standin.Wire.bin;
import static standin.Wire.intOf;
import static standin.Wire.str;

import com.ralnetra.conf.ErrorCode;
import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** The service part: servicepoint registrations, service runs at apply, service log and plan. */
public class ServiceOps {

    private static final ConfEAtom UNDEFINED = new ConfEAtom("undefined");
    private static final int CREATE = 0;
    private static final int UPDATE = 1;
    private static final int DELETE = 2;
    private static final DateTimeFormatter WHEN =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC);

    /** A service callback registration (REGISTER kind 139). */
    static final class Reg {
        final DpConn.Prov p;
        final int idx;
        final int mask;

        Reg(DpConn.Prov p, int idx, int mask) {
            this.p = p;
            this.idx = idx;
            this.mask = mask;
        }
    }

    /** A nano-service callback registration (REGISTER_NANO). */
    static final class NanoReg {
        final Reg reg;
        final String sp;
        final String compType;
        final String state;

        NanoReg(Reg reg, String sp, String compType, String state) {
            this.reg = reg;
            this.sp = sp;
            this.compType = compType;
            this.state = state;
        }
    }

    /** What is kept of a service instance: its opaque and how to undo what its callbacks wrote. */
    static final class Inst {
        final List<Store.Step> path;
        final boolean deleted;
        ConfEObject opaque = UNDEFINED;
        List<Store.Change> undo;
        Store.Node undoSrc;

        Inst(List<Store.Step> path, boolean deleted) {
            this.path = path;
            this.deleted = deleted;
        }
    }

    /** The service state of one stand-in. */
    static final class Svc {
        final Map<String, Reg> services = new HashMap<>();
        final List<NanoReg> nanos = new ArrayList<>();
        /** Committed instances by path string. */
        final Map<String, Inst> insts = new HashMap<>();
        /** Runs in a transaction not yet committed: th to (path string to instance). */
        final Map<Integer, Map<String, Inst>> inTrans = new HashMap<>();
        final Map<Integer, Store.Trans> trans = new HashMap<>();
        boolean listening;
        long lastWhen;
    }

    private static final Map<DpConn.State, Svc> SVCS = Collections.synchronizedMap(new WeakHashMap<>());

    private static Svc svc(DpConn.State st) {
        return SVCS.computeIfAbsent(st, k -> new Svc());
    }

    private static Svc svc(Daemon d) {
        Svc s = svc(DpConn.state(d));
        synchronized (s) {
            if (!s.listening) {
                s.listening = true;
                d.store.addCommitListener(c -> committed(d, s));
            }
        }
        return s;
    }

    // ------------------------------------------------------------------
    // registrations (from DpConn)

    /** REGISTER {139, ServicePoint, Index, Mask, _}. */
    static void register(DpConn.State st, DpConn.Prov p, String sp, int idx, int mask) {
        Svc s = svc(st);
        synchronized (s) {
            s.services.put(sp, new Reg(p, idx, mask));
        }
    }

    /** REGISTER_NANO {ServicePoint, <<ComponentType>>, <<State>>, Index, Mask}. */
    static void registerNano(DpConn.State st, DpConn.Prov p, ConfETuple t) {
        Svc s = svc(st);
        synchronized (s) {
            s.nanos.add(new NanoReg(new Reg(p, intOf(t.elementAt(3)), intOf(t.elementAt(4))),
                                    str(t.elementAt(0)), str(t.elementAt(1)), str(t.elementAt(2))));
        }
    }

    private static boolean alive(DpConn.State st, Reg r) {
        return r != null && r.p.done && st.provs.get(r.p.did) == r.p;
    }

    private static Reg service(DpConn.State st, Svc s, String sp) {
        synchronized (s) {
            Reg r = s.services.get(sp);
            return alive(st, r) ? r : null;
        }
    }

    private static NanoReg nano(DpConn.State st, Svc s, String sp, Schema.Identity comp, Schema.Identity state) {
        synchronized (s) {
            for (NanoReg n : s.nanos) {
                if (n.sp.equals(sp) && sameId(n.compType, comp) && sameId(n.state, state) && alive(st, n.reg)) {
                    return n;
                }
            }
        }
        return null;
    }

    private static boolean hasNano(DpConn.State st, Svc s, String sp) {
        synchronized (s) {
            for (NanoReg n : s.nanos) {
                if (n.sp.equals(sp) && alive(st, n.reg)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** An identity named "prefix:name", "module:name" or "name". */
    private static boolean sameId(String s, Schema.Identity id) {
        int c = s.indexOf(':');
        if (c < 0) {
            return s.equals(id.name);
        }
        String m = s.substring(0, c);
        return s.substring(c + 1).equals(id.name) && (m.equals(id.module.prefix) || m.equals(id.module.name));
    }

    // ------------------------------------------------------------------
    // apply (from DpConn, before the DP commit)

    /**
     * Runs the services that transaction t creates, changes or deletes:
     * undoes what the instance's last create wrote, then calls the
     * callbacks (which write into t); keeps the result for the commit.
     * A callback error fails the apply with its message.
     */
    static void apply(Daemon d, DpConn.State st, Store.Trans t) throws IOException, Store.StoreException {
        Svc s = svc(d);
        Map<String, Object[]> todo = new LinkedHashMap<>();
        for (Store.Change c : new Store.Commit(0, 0, d.store.diff(t)).flat()) {
            int k = instIndex(c.path);
            if (k < 0 || !c.path.get(c.path.size() - 1).sn.config) {
                continue;
            }
            String sp = c.path.get(k).sn.servicepoint;
            if (service(st, s, sp) == null && !hasNano(st, s, sp)) {
                continue;
            }
            int op = UPDATE;
            if (c.path.size() == k + 1 && c.op == Store.MOP_CREATED) {
                op = CREATE;
            } else if (c.path.size() == k + 1 && c.op == Store.MOP_DELETED) {
                op = DELETE;
            }
            List<Store.Step> ip = new ArrayList<>(c.path.subList(0, k + 1));
            todo.putIfAbsent(Store.pathString(ip), new Object[] {ip, op});
        }
        for (Map.Entry<String, Object[]> e : todo.entrySet()) {
            @SuppressWarnings("unchecked")
            List<Store.Step> ip = (List<Store.Step>) e.getValue()[0];
            run(d, st, s, t, e.getKey(), ip, (Integer) e.getValue()[1]);
        }
    }

    /** Index of the first step of a path that is an entry of a list with a servicepoint; -1 if none. */
    private static int instIndex(List<Store.Step> path) {
        for (int i = 0; i < path.size(); i++) {
            Store.Step s = path.get(i);
            if (s.sn.servicepoint != null && s.key != null) {
                return i;
            }
        }
        return -1;
    }

    private static void run(Daemon d, DpConn.State st, Svc s, Store.Trans t, String key,
                            List<Store.Step> ip, int op) throws IOException, Store.StoreException {
        Inst prev;
        Inst now = new Inst(ip, op == DELETE);
        synchronized (s) {
            Map<String, Inst> mine = s.inTrans.computeIfAbsent(t.th, k -> new HashMap<>());
            s.trans.put(t.th, t);
            prev = mine.containsKey(key) ? mine.get(key) : s.insts.get(key);
            mine.put(key, now);
        }
        if (prev != null) {
            now.opaque = prev.opaque;
            if (prev.undo != null) {
                d.store.replay(t, prev.undo, prev.undoSrc);
            }
        }
        Store.Node before;
        synchronized (d.store) {
            before = t.tree.copy();
        }
        String sp = ip.get(ip.size() - 1).sn.servicepoint;
        try {
            Reg reg = service(st, s, sp);
            if (reg != null) {
                runService(st, reg, t, sp, ip, op, now);
            } else if (op != DELETE) {
                runNano(d, st, s, t, sp, ip, now);
            } else {
                deleteNano(d, st, s, t, sp, ip, now);
            }
        } finally {
            if (op != DELETE) {
                now.undo = d.store.diff(t.tree, before);
                now.undoSrc = before;
            }
        }
    }

    /** pre-modification, (pre-lock-create,) create, post-modification as the mask asks. */
    private static void runService(DpConn.State st, Reg reg, Store.Trans t, String sp, List<Store.Step> ip,
                                   int op, Inst now) throws IOException, Store.StoreException {
        DpConn.Tx x = DpConn.tx(st, reg.p, t);
        ConfEList kp = Store.kp(ip);
        ConfEObject opq = now.opaque;
        if ((reg.mask & 0x01) != 0) {
            opq = DpConn.data(st, x, sp, reg.idx, 200, kp, opq, i(-1), i(op));
        }
        if (op != DELETE && (reg.mask & 0x20) != 0) {
            opq = DpConn.data(st, x, sp, reg.idx, 205, kp, opq, i(-1));
        }
        if (op != DELETE && (reg.mask & 0x04) != 0) {
            opq = DpConn.data(st, x, sp, reg.idx, 202, kp, opq, i(-1));
        }
        if ((reg.mask & 0x02) != 0) {
            opq = DpConn.data(st, x, sp, reg.idx, 201, kp, opq, i(-1), i(op));
        }
        now.opaque = opq;
    }

    /**
     * Walks the plan the schema file declares for the servicepoint: each
     * component (name "self" for ncs:self, else the instance's key) and its
     * states in order. A state with a registered create callback is reached
     * when the callback returns (unless it set the status itself); one
     * without is reached at once; a component stops at a state not reached.
     * The plan is written to operational data under the instance.
     */
    private static void runNano(Daemon d, DpConn.State st, Svc s, Store.Trans t, String sp,
                                List<Store.Step> ip, Inst now) throws IOException, Store.StoreException {
        List<Schema.Component> comps = d.schema.nanoServices.get(sp);
        Schema.Node plan = ip.get(ip.size() - 1).sn.child("plan");
        if (comps == null || plan == null) {
            return;
        }
        Schema.Node statusSn = plan.child("component").child("state").child("status");
        Store.Node oper = d.store.live(Store.OPERATIONAL);
        Store.Step last = ip.get(ip.size() - 1);
        String instName = Schema.format(last.sn.keys.get(0).type, last.key.elementAt(0));
        ConfEObject notReached = Schema.parse(statusSn.type, "not-reached");
        ConfEObject reached = Schema.parse(statusSn.type, "reached");
        ConfEList serviceKp = Store.kp(ip);
        // the plan, all states not reached
        List<List<List<Store.Step>>> statusPaths = new ArrayList<>();
        for (Schema.Component c : comps) {
            String cname = c.type.name.equals("self") ? "self" : instName;
            List<List<Store.Step>> sps = new ArrayList<>();
            for (Schema.Identity state : c.states) {
                List<Store.Step> statusPath = statusPath(ip, plan, c, cname, state);
                d.store.setElem(oper, statusPath, notReached, true);
                sps.add(statusPath);
            }
            statusPaths.add(sps);
        }
        ConfEObject opq = now.opaque;
        for (int ci = 0; ci < comps.size(); ci++) {
            Schema.Component c = comps.get(ci);
            String cname = c.type.name.equals("self") ? "self" : instName;
            ConfEList props = new ConfEList(new ConfEObject[] {
                new ConfETuple(new ConfEObject[] {new ConfEAtom("name"), bin(cname)}) });
            for (int si = 0; si < c.states.size(); si++) {
                List<Store.Step> statusPath = statusPaths.get(ci).get(si);
                NanoReg n = nano(st, s, sp, c.type, c.states.get(si));
                if (n == null || (n.reg.mask & 0x01) == 0) {
                    d.store.setElem(oper, statusPath, reached, true);
                    continue;
                }
                d.store.delete(oper, statusPath);
                List<Store.Step> statePath = statusPath.subList(0, statusPath.size() - 1);
                try {
                    DpConn.Tx x = DpConn.tx(st, n.reg.p, t);
                    opq = DpConn.data(st, x, sp, n.reg.idx, 210, Store.kp(statePath), opq, i(-1), props,
                                      serviceKp);
                } catch (Store.StoreException e) {
                    d.store.setElem(oper, statusPath, notReached, true);
                    now.opaque = opq;
                    throw new Store.StoreException(e.code, e.getMessage() + " (component " + c.type + " "
                                                   + cname + ": state " + c.states.get(si) + " not reached)");
                }
                ConfEObject v = d.store.getElem(oper, statusPath);
                if (v == null) {
                    d.store.setElem(oper, statusPath, reached, true);
                } else if (!Store.same(v, reached)) {
                    break; // the callback left the state not reached (or failed): the component stops here
                }
            }
        }
        now.opaque = opq;
    }

    /** The path of the status leaf of a state of a component in the plan under instance ip. */
    private static List<Store.Step> statusPath(List<Store.Step> ip, Schema.Node plan, Schema.Component c,
                                               String cname, Schema.Identity state) {
        Schema.Node compSn = plan.child("component");
        Schema.Node stateSn = compSn.child("state");
        ConfETuple ckey = new ConfETuple(new ConfEObject[] {
            Schema.parse(compSn.keys.get(0).type, c.type.toString()), bin(cname) });
        ConfETuple skey = new ConfETuple(new ConfEObject[] {
            Schema.parse(stateSn.keys.get(0).type, state.toString()) });
        List<Store.Step> cp = Store.plus(Store.plus(ip, plan, null), compSn, ckey);
        return Store.plus(Store.plus(cp, stateSn, skey), stateSn.child("status"), null);
    }

    /**
     * Deleting a nano service instance: calls the delete callback of each
     * registered state its plan shows reached, last state first, components
     * in reverse order. The instance is back in the transaction while they
     * run (they read it); its plan goes at the commit.
     */
    private static void deleteNano(Daemon d, DpConn.State st, Svc s, Store.Trans t, String sp,
                                   List<Store.Step> ip, Inst now) throws IOException, Store.StoreException {
        List<Schema.Component> comps = d.schema.nanoServices.get(sp);
        Schema.Node plan = ip.get(ip.size() - 1).sn.child("plan");
        if (comps == null || plan == null) {
            return;
        }
        Store.Node oper = d.store.live(Store.OPERATIONAL);
        Store.Step last = ip.get(ip.size() - 1);
        String instName = Schema.format(last.sn.keys.get(0).type, last.key.elementAt(0));
        ConfEObject reached = Schema.parse(plan.child("component").child("state").child("status").type, "reached");
        d.store.replay(t, Collections.singletonList(new Store.Change(Store.MOP_CREATED, ip, null, null)), t.base);
        ConfEObject opq = now.opaque;
        try {
            for (int ci = comps.size() - 1; ci >= 0; ci--) {
                Schema.Component c = comps.get(ci);
                String cname = c.type.name.equals("self") ? "self" : instName;
                ConfEList props = new ConfEList(new ConfEObject[] {
                    new ConfETuple(new ConfEObject[] {new ConfEAtom("name"), bin(cname)}) });
                for (int si = c.states.size() - 1; si >= 0; si--) {
                    List<Store.Step> statusPath = statusPath(ip, plan, c, cname, c.states.get(si));
                    NanoReg n = nano(st, s, sp, c.type, c.states.get(si));
                    if (n != null && (n.reg.mask & 0x02) != 0
                        && Store.same(d.store.getElem(oper, statusPath), reached)) {
                        opq = DpConn.data(st, DpConn.tx(st, n.reg.p, t), sp, n.reg.idx, 211,
                                          Store.kp(statusPath.subList(0, statusPath.size() - 1)), opq, i(-1), props,
                                          Store.kp(ip));
                    }
                }
            }
        } finally {
            now.opaque = opq;
            d.store.delete(t.tree, ip);
        }
    }

    /** After each commit: keeps the runs of the transactions now applied (deleted instances: their oper data goes). */
    private static void committed(Daemon d, Svc s) {
        List<Inst> gone = new ArrayList<>();
        synchronized (s) {
            Iterator<Map.Entry<Integer, Map<String, Inst>>> it = s.inTrans.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, Map<String, Inst>> e = it.next();
                Store.Trans t = s.trans.get(e.getKey());
                if (t == null || !t.applied) {
                    continue;
                }
                for (Map.Entry<String, Inst> ie : e.getValue().entrySet()) {
                    if (ie.getValue().deleted) {
                        s.insts.remove(ie.getKey());
                        gone.add(ie.getValue());
                    } else {
                        s.insts.put(ie.getKey(), ie.getValue());
                    }
                }
                s.trans.remove(e.getKey());
                it.remove();
            }
        }
        Store.Node oper = d.store.live(Store.OPERATIONAL);
        for (Inst g : gone) {
            try {
                if (d.store.find(oper, g.path) != null) {
                    d.store.delete(oper, g.path);
                }
            } catch (Store.StoreException e) {
                // already gone
            }
        }
    }

    // ------------------------------------------------------------------
    // MAAPI ops (chained from MaapiConn)

    /**
     * NCS_WRITE_SERVICE_LOG_ENTRY (374) {P, Msg, Type, Level}: a log entry
     * (when, type, level, message) under the instance, operational data.
     * Writes of config false leaves under a service instance in a running
     * transaction (a nano callback setting its state's status) go to
     * operational data, where reads of them look. STOP_TRANS (142) drops
     * the transaction's uncommitted service runs (and returns false).
     */
    static boolean handle(Daemon d, MaapiConn c, Wire.Req r, OutputStream out) throws IOException {
        try {
            switch (r.op) {
            case 374:
                log(d, (ConfETuple) r.term);
                Wire.reply(out, r.op, null);
                return true;
            case 142: {
                Svc s = svc(d);
                synchronized (s) {
                    s.inTrans.remove(r.th);
                    s.trans.remove(r.th);
                }
                return false;
            }
            case 172: case 173: case 368: case 369:
                return operWrite(d, r, out, ((ConfETuple) r.term).elementAt(1), ((ConfETuple) r.term).elementAt(0));
            case 174:
                return operWrite(d, r, out, r.term, null);
            default:
                return false;
            }
        } catch (Store.StoreException e) {
            Wire.error(out, r.op, e.code, e.getMessage());
            return true;
        } catch (RuntimeException e) {
            if (r.op != 374) {
                return false; // MaapiConn answers
            }
            Wire.error(out, r.op, ErrorCode.ERR_PROTOUSAGE, "bad request " + r + ": " + e);
            return true;
        }
    }

    private static void log(Daemon d, ConfETuple a) throws Store.StoreException {
        List<Store.Step> ip = d.store.path(a.elementAt(0), null, false);
        Schema.Node list = ip.isEmpty() ? null : ip.get(ip.size() - 1).sn;
        Schema.Node logSn = list == null || list.servicepoint == null ? null : list.child("log");
        if (logSn == null || ip.get(ip.size() - 1).key == null) {
            throw new Store.StoreException(ErrorCode.ERR_BADPATH, "not a service instance: " + Store.pathString(ip));
        }
        Schema.Node entrySn = logSn.child("log-entry");
        Svc s = svc(d);
        long us;
        synchronized (s) {
            Instant now = Instant.now();
            us = Math.max(now.getEpochSecond() * 1000000L + now.getNano() / 1000, s.lastWhen + 1);
            s.lastWhen = us;
        }
        String when = WHEN.format(Instant.ofEpochSecond(us / 1000000L, (us % 1000000L) * 1000));
        ConfETuple key = new ConfETuple(new ConfEObject[] {Schema.parse(entrySn.keys.get(0).type, when)});
        List<Store.Step> ep = Store.plus(Store.plus(ip, logSn, null), entrySn, key);
        Store.Node oper = d.store.live(Store.OPERATIONAL);
        d.store.setElem(oper, Store.plus(ep, entrySn.child("type"), null), a.elementAt(2), true);
        d.store.setElem(oper, Store.plus(ep, entrySn.child("level"), null), a.elementAt(3), true);
        d.store.setElem(oper, Store.plus(ep, entrySn.child("message"), null), a.elementAt(1), true);
    }

    /** A write (v == null: delete) of a config false node under a service instance in a running transaction. */
    private static boolean operWrite(Daemon d, Wire.Req r, OutputStream out, ConfEObject pt, ConfEObject v)
        throws IOException, Store.StoreException {
        List<Store.Step> p;
        Store.Trans t;
        try {
            t = d.store.trans(r.th);
            p = d.store.path(pt, null, r.rel);
        } catch (Store.StoreException | RuntimeException e) {
            return false; // MaapiConn answers
        }
        if (t.db == Store.OPERATIONAL || p.isEmpty() || p.get(p.size() - 1).sn.config || instIndex(p) < 0) {
            return false;
        }
        Store.Node oper = d.store.live(Store.OPERATIONAL);
        if (v == null) {
            d.store.delete(oper, p);
        } else {
            if (r.op == 173 || r.op == 369) {
                try {
                    v = Schema.parse(p.get(p.size() - 1).sn.type, str(v));
                } catch (IllegalArgumentException e) {
                    throw new Store.StoreException(ErrorCode.ERR_BADTYPE, "bad value " + str(v));
                }
            }
            d.store.setElem(oper, p, v, false);
        }
        Wire.reply(out, r.op, null);
        return true;
    }

    // ------------------------------------------------------------------
    // terms

    private static ConfELong i(int v) {
        return new ConfELong(v);
    }

}
