// Stand-in for the daemon (not the daemon itself): the DP events that a
// person or a manager causes, not the stand-in's own work. DB operations
// (lock, unlock, candidate commit/reset/validate, delete-config), a login with
// a password, command and data access checks go to the data provider that
// registered the DB, authentication or authorization callback; notifications
// that a data provider sends on a stream go to the stream's log and
// subscribers (NotifConn), a subscriber's replay goes to the stream's replay
// callback; SNMP notifications are recorded, and an inform is answered with
// the inform response callback's targets and result calls. Frames: those of the library's Dp.
package standin;

import static standin.Wire.bin;
import static standin.Wire.intOf;
import static standin.Wire.str;

import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** DB, authentication, authorization, stream and SNMP events between the stand-in and its data providers. */
public final class DpEvents {

    /** How long a replay may take. */
    private static final long WAIT_MS = 30000;
    private static final ConfEAtom UNDEFINED = new ConfEAtom("undefined");
    /** The usid of the operator's console session (as DpConn's CLI session). */
    private static final int OPERATOR_USID = 1;

    /** Help text of the operator commands below. */
    static final String HELP = "db-lock DB, db-unlock DB, candidate-commit [TIMEOUT], candidate-reset, "
        + "candidate-validate, delete-config DB, password-login USER PASSWORD [CONTEXT], "
        + "cmd-access USID read|exec TOKEN..., data-access USID read|create|update|delete|write|exec PATH, "
        + "stream-log STREAM, snmp-target IP PORT [down], snmp-sent";

    /** What a data provider registered besides data, validation and action callbacks. */
    private static final class Reg {
        volatile int dbMask;
        volatile boolean auth;
        volatile int authzMask;
        volatile int cmdFilter;
        volatile int dataFilter;
        /** stream name to its mask (MASK_NOTIF_*). */
        final Map<String, Integer> streams = new ConcurrentHashMap<>();
        /** SNMP inform callback id to its mask. */
        final Map<String, Integer> informs = new ConcurrentHashMap<>();
    }

    /** A running replay for a subscriber. */
    private static final class Replay {
        final Consumer<ConfEObject> sink;
        final CountDownLatch done = new CountDownLatch(1);

        Replay(Consumer<ConfEObject> sink) {
            this.sink = sink;
        }
    }

    /** The state of one stand-in. */
    private static final class Events {
        final Map<DpConn.Prov, Reg> regs = Collections.synchronizedMap(new WeakHashMap<>());
        final Set<Integer> locked = Collections.synchronizedSet(new HashSet<>());
        final Map<Integer, Replay> replays = new ConcurrentHashMap<>();
        /** SNMP inform targets {{A,B,C,D}, Port} and whether each answers. */
        final Map<ConfETuple, Boolean> targets = Collections.synchronizedMap(new LinkedHashMap<>());
        final List<String> snmpSent = new CopyOnWriteArrayList<>();
        /** Usids of password logins. */
        final AtomicInteger logins = new AtomicInteger(2000000);
    }

    private static final Map<Daemon, Events> EVENTS = Collections.synchronizedMap(new WeakHashMap<>());

    private DpEvents() {
    }

    private static Events events(Daemon d) {
        return EVENTS.computeIfAbsent(d, k -> new Events());
    }

    private static Reg reg(Daemon d, DpConn.Prov p) {
        return events(d).regs.computeIfAbsent(p, k -> new Reg());
    }

    // ------------------------------------------------------------------
    // hooks from DpConn

    /**
     * A registration on a control socket (DpConn answers it): DB_CB_REGISTER
     * (10) {@code Mask}, REGISTER (3) {@code {Kind, Point, Index, Mask, Extra}}
     * of kind 181 auth, 137 authorization (Extra {CmdFilter, DataFilter}),
     * 133 stream (Point the stream), 136 SNMP inform (Point the callback id).
     */
    static void registration(Daemon d, DpConn.Prov p, int op, ConfEObject term) {
        if (op == 10) {
            reg(d, p).dbMask = intOf(term);
            return;
        }
        if (op != 3) {
            return;
        }
        ConfETuple t = (ConfETuple) term;
        int mask = intOf(t.elementAt(3));
        switch (intOf(t.elementAt(0))) {
        case 181:
            reg(d, p).auth = true;
            break;
        case 137: {
            Reg r = reg(d, p);
            r.authzMask = mask;
            ConfETuple f = (ConfETuple) t.elementAt(4);
            r.cmdFilter = intOf(f.elementAt(0));
            r.dataFilter = intOf(f.elementAt(1));
            break;
        }
        case 133:
            reg(d, p).streams.put(str(t.elementAt(1)), mask);
            break;
        case 136:
            reg(d, p).informs.put(str(t.elementAt(1)), mask);
            break;
        default:
            break;
        }
    }

    /**
     * A request [len][15][131 term] on a stream socket: 170 a notification
     * (live, or replayed for a subscriber when SubId is set), 171 replay
     * complete, 172 replay failed, 173 an SNMP notification, 174 flush
     * (answered with one frame).
     */
    static void streamRequest(Daemon d, DpConn.Prov p, ConfEObject term, OutputStream out)
        throws IOException {
        if (term instanceof ConfELong) {
            if (intOf(term) == 174) {
                Wire.untagged(out, new ConfEAtom("ok"));
            }
            return;
        }
        ConfETuple t = (ConfETuple) term;
        Events ev = events(d);
        switch (intOf(t.elementAt(0))) {
        case 170: { // {170, Stream, SubId|undefined, Time, 0, {hxml, Params}, Path}
            ConfEObject params = ((ConfETuple) t.elementAt(5)).elementAt(1);
            if (t.elementAt(2) instanceof ConfELong) {
                Replay r = ev.replays.get(intOf(t.elementAt(2)));
                if (r != null) {
                    r.sink.accept(streamEvent(tuple(t.elementAt(3), params)));
                }
            } else {
                NotifConn.stream(d, str(t.elementAt(1)), t.elementAt(3), params);
            }
            break;
        }
        case 171: // {171, Stream, SubId}
        case 172: { // {172, Stream, SubId, Msg}
            Replay r = t.elementAt(2) instanceof ConfELong ? ev.replays.remove(intOf(t.elementAt(2))) : null;
            if (r != null) {
                r.sink.accept(streamEvent(intOf(t.elementAt(0)) == 171 ? new ConfEAtom("replay_complete")
                    : tuple(new ConfEAtom("replay_failed"), bin(str(t.elementAt(3))))));
                r.done.countDown();
            }
            break;
        }
        case 173:
            snmp(d, ev, t);
            break;
        default:
            break;
        }
    }

    private static ConfETuple streamEvent(ConfEObject e) {
        return tuple(new ConfELong(NotifConn.STREAM_EVENT), e);
    }

    // ------------------------------------------------------------------
    // hook from NotifConn

    /**
     * Replays a stream for a subscriber through the replay callback of the
     * data provider that registered the stream with replay: sends
     * NOTIF_REPLAY {161,Qref,Did,Stream,SubId,Start,Stop} and hands the
     * subscriber's stream events (the notifications, then replay_complete or
     * replay_failed) to the sink until the replay ends.
     *
     * @return false when no data provider replays the stream (the stand-in's own log is used)
     */
    static boolean replay(Daemon d, String stream, ConfEObject start, ConfEObject stop,
                          Consumer<ConfEObject> sink) throws IOException {
        DpConn.Prov p = null;
        for (DpConn.Prov x : DpConn.state(d).provs.values()) {
            Integer mask = reg(d, x).streams.get(stream);
            if (x.done && mask != null && (mask & 0x2) != 0) {
                p = x;
            }
        }
        if (p == null) {
            return false;
        }
        Events ev = events(d);
        int subId = DpConn.state(d).ids.incrementAndGet();
        Replay r = new Replay(sink);
        ev.replays.put(subId, r);
        Wire.untagged(p.ctrl, tuple(i(161), i(subId), i(p.did), new ConfEAtom(stream), i(subId), start, stop));
        try {
            if (!r.done.await(WAIT_MS, TimeUnit.MILLISECONDS) && ev.replays.remove(subId) != null) {
                sink.accept(streamEvent(tuple(new ConfEAtom("replay_failed"), bin("no replay answer"))));
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return true;
    }

    // ------------------------------------------------------------------
    // calls into a data provider

    /** NEW_USESS for a user session the provider has not seen (the operator's, or one NotifConn knows). */
    private static void usess(Daemon d, DpConn.Prov p, int usid) throws IOException {
        if (p.usids.add(usid)) {
            ConfETuple us = usid == OPERATOR_USID
                ? tuple(i(usid), bin("admin"), bin("cli"), i(0), tuple(i(127), i(0), i(0), i(1)))
                : NotifConn.session(d, usid);
            Wire.untagged(p.ctrl, tuple(i(40), i(DpConn.state(d).ids.incrementAndGet()), i(p.did), us));
        }
    }

    /** Sends {Op, Qref, Did, Args...} to a provider and returns the result element of its answer {Op, Qref, Did, Result}. */
    private static ConfEObject ask(Daemon d, DpConn.Prov p, int op, int usid, ConfEObject... args)
        throws IOException, Store.StoreException {
        if (usid != -1) {
            usess(d, p, usid);
        }
        DpConn.State st = DpConn.state(d);
        ConfEObject[] req = new ConfEObject[3 + args.length];
        req[0] = i(op);
        req[1] = i(st.ids.incrementAndGet());
        req[2] = i(p.did);
        System.arraycopy(args, 0, req, 3, args.length);
        return DpConn.call(st, p.ctrl, req).elementAt(3);
    }

    /** An answer ok/true/Int, or "error: Msg" for {error, Msg}. */
    private static String error(ConfEObject res) {
        if (res instanceof ConfETuple && "error".equals(str(((ConfETuple) res).elementAt(0)))) {
            return "error: " + str(((ConfETuple) res).elementAt(1));
        }
        return null;
    }

    /** The providers whose registration passes the test, in daemon id order. */
    private static List<DpConn.Prov> providers(Daemon d, Predicate<Reg> test) {
        List<DpConn.Prov> l = new ArrayList<>();
        for (DpConn.Prov p : DpConn.state(d).provs.values()) {
            if (p.done && test.test(reg(d, p))) {
                l.add(p);
            }
        }
        l.sort((a, b) -> Integer.compare(a.did, b.did));
        return l;
    }

    // ------------------------------------------------------------------
    // operator commands

    /** The operator commands of this part (w[0] is the command). */
    static String command(Daemon d, String[] w) {
        try {
            switch (w[0]) {
            case "db-lock":
                return lock(d, db(w[1]), true);
            case "db-unlock":
                return lock(d, db(w[1]), false);
            case "candidate-commit":
                return db(d, 62, 0x1, i(w.length > 1 ? Integer.parseInt(w[1]) : 0));
            case "candidate-reset":
                return db(d, 63, 0x4);
            case "candidate-validate":
                return db(d, 64, 0x20);
            case "delete-config":
                return db(d, 68, 0x1000, i(db(w[1])));
            case "password-login":
                return login(d, w[1], w[2], w.length > 3 ? w[3] : "cli");
            case "cmd-access":
            case "data-access":
                return access(d, w);
            case "stream-log":
                return streamLog(d, w[1]);
            case "snmp-target":
                events(d).targets.put(tuple(ip(w[1]), i(Integer.parseInt(w[2]))),
                                      !(w.length > 3 && "down".equals(w[3])));
                return "ok";
            case "snmp-sent":
                return String.join("\n", events(d).snmpSent);
            default:
                return "unknown command: " + w[0];
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return "missing argument; usage: " + HELP;
        } catch (IOException | Store.StoreException | RuntimeException e) {
            return "error: " + e.getMessage();
        }
    }

    /** A database by name (running, startup, operational) or number (Conf.DB_*). */
    private static int db(String s) {
        switch (s) {
        case "running":
            return 1;
        case "startup":
            return 2;
        case "operational":
            return 3;
        default:
            return Integer.parseInt(s);
        }
    }

    /**
     * A DB operation {Op,Qref,Did,Usid,Args..} at each provider whose DB
     * callback has the mask bit; answers "ok", or the first refusal
     * "error: Msg" (the providers after it are not asked).
     */
    private static String db(Daemon d, int op, int bit, ConfEObject... args)
        throws IOException, Store.StoreException {
        ConfEObject[] a = new ConfEObject[args.length + 1];
        a[0] = i(OPERATOR_USID);
        System.arraycopy(args, 0, a, 1, args.length);
        for (DpConn.Prov p : providers(d, r -> (r.dbMask & bit) != 0)) {
            String err = error(ask(d, p, op, OPERATOR_USID, a));
            if (err != null) {
                return err;
            }
        }
        return "ok";
    }

    /**
     * Locks (unlocks) a database: refused if it is (is not) locked, else
     * each DB callback with LOCK (UNLOCK) is asked; a refused lock unlocks
     * the providers that took it and leaves the database unlocked.
     */
    private static String lock(Daemon d, int db, boolean lock) throws IOException, Store.StoreException {
        Set<Integer> locked = events(d).locked;
        synchronized (locked) {
            if (locked.contains(db) == lock) {
                return "error: database " + db + (lock ? " is locked" : " is not locked");
            }
            List<DpConn.Prov> took = new ArrayList<>();
            for (DpConn.Prov p : providers(d, r -> (r.dbMask & (lock ? 0x400 : 0x800)) != 0)) {
                String err = error(ask(d, p, lock ? 66 : 67, OPERATOR_USID, i(OPERATOR_USID), i(db)));
                if (err != null && lock) {
                    for (DpConn.Prov q : took) {
                        if ((reg(d, q).dbMask & 0x800) != 0) {
                            ask(d, q, 67, OPERATOR_USID, i(OPERATOR_USID), i(db));
                        }
                    }
                    return err;
                }
                if (err != null) {
                    return err;
                }
                took.add(p);
            }
            if (lock) {
                locked.add(db);
            } else {
                locked.remove(db);
            }
            return "ok";
        }
    }

    /**
     * A login with a password: the authentication callback's answer
     * {181,Qref,Did,<<password>>,<<User>>,<<Pass>>,SrcIp,<<Ctx>>}; an admitted
     * user gets a user session ("usid N"), a refused one "refused".
     */
    private static String login(Daemon d, String user, String pass, String ctx)
        throws IOException, Store.StoreException {
        List<DpConn.Prov> ps = providers(d, r -> r.auth);
        if (ps.isEmpty()) {
            return "refused: no authentication callback";
        }
        ConfEObject res = ask(d, ps.get(0), 181, -1, bin("password"), bin(user), bin(pass),
                              tuple(i(12), tuple(i(127), i(0), i(0), i(1))), bin(ctx));
        String err = error(res);
        if (err != null) {
            return err;
        }
        if (!"true".equals(str(res))) {
            return "refused";
        }
        int usid = events(d).logins.incrementAndGet();
        NotifConn.userSession(d, usid, user, ctx, true);
        return "usid " + usid;
    }

    private static final String[] OPS = {"read", "exec", "create", "update", "delete", "write"};
    private static final String[] RESULTS = {"accept", "reject", "continue", "default"};

    /**
     * cmd-access USID OP TOKEN... / data-access USID OP PATH: the
     * authorization callback's check (CHK_CMD_ACCESS 190 / CHK_DATA_ACCESS
     * 191, How = final) when its mask and filter cover it, applied: accept
     * "permitted", reject "denied", continue / default / not asked: the
     * stand-in's default rules, "permitted (default rules)".
     */
    private static String access(Daemon d, String[] w) throws IOException, Store.StoreException {
        boolean cmd = w[0].equals("cmd-access");
        int usid = Integer.parseInt(w[1]);
        int opIdx = Arrays.asList(OPS).indexOf(w[2]);
        if (opIdx < 0) {
            return "unknown operation " + w[2];
        }
        int op = 1 << opIdx;
        List<DpConn.Prov> ps = providers(d, r -> (r.authzMask & (cmd ? 1 : 2)) != 0
            && ((cmd ? r.cmdFilter : r.dataFilter) == 0 || ((cmd ? r.cmdFilter : r.dataFilter) & op) != 0));
        int result = 3;
        if (!ps.isEmpty()) {
            ConfEObject res;
            if (cmd) {
                ConfEObject[] tokens = new ConfEObject[w.length - 3];
                for (int k = 3; k < w.length; k++) {
                    tokens[k - 3] = bin(w[k]);
                }
                res = ask(d, ps.get(0), 190, usid, i(usid), new ConfEList(tokens), i(op), new ConfEList());
            } else {
                ConfEList kp = Store.kp(d.store.parsePath(w[3]));
                res = ask(d, ps.get(0), 191, usid, i(usid), kp, i(op), i(512), new ConfEList());
            }
            String err = error(res);
            if (err != null) {
                return err;
            }
            result = intOf(res);
        }
        String name = RESULTS[result];
        return name + ": " + (result == 0 ? "permitted" : result == 1 ? "denied" : "permitted (default rules)");
    }

    /** stream-log STREAM: the stream's log, a line a notification: "Time Name leaf=value...". */
    private static String streamLog(Daemon d, String stream) {
        List<String> lines = new ArrayList<>();
        for (ConfETuple e : NotifConn.log(d, stream)) {
            StringBuilder s = new StringBuilder(Instant.ofEpochSecond(0, NotifConn.micros(e.elementAt(0)) * 1000)
                                                .toString());
            Schema.Node n = null;
            for (ConfEObject o : ((ConfEList) e.elementAt(1)).elements()) {
                ConfETuple p = (ConfETuple) o;
                ConfEList tag = (ConfEList) p.elementAt(0);
                int ns = intOf(tag.elementAt(0));
                int tg = intOf(tag.elementAt(1));
                ConfEObject v = p.elementAt(1);
                if (n == null) {
                    n = d.schema.top(ns, tg);
                    s.append(' ').append(n == null ? String.valueOf(tg) : n.name);
                } else if (!(v instanceof ConfEAtom && "stop".equals(str(v)))) {
                    Schema.Node leaf = n.child(ns, tg);
                    s.append(' ').append(leaf == null ? String.valueOf(tg) : leaf.name).append('=')
                        .append(leaf == null ? String.valueOf(v) : Schema.format(leaf.type, v));
                }
            }
            lines.add(s.toString());
        }
        return String.join("\n", lines);
    }

    /**
     * An SNMP notification {173,<<NotifyName>>,<<Ctx>>,<<Notif>>,0,[Varbind],
     * {CbId,Ref}|none,SrcIp|none}: recorded as "Notif notify=N context=C
     * var=value..."; an inform (with {CbId, Ref}) calls the inform response
     * callback CbId: targets {163,Qref,Did,CbId,Ref,[Target]}, then a result
     * {164,Qref,Did,CbId,Ref,Target,true|false} per target (false for a
     * target that is down).
     */
    private static void snmp(Daemon d, Events ev, ConfETuple t) throws IOException {
        StringBuilder s = new StringBuilder(str(t.elementAt(3)));
        s.append(" notify=").append(str(t.elementAt(1))).append(" context=").append(str(t.elementAt(2)));
        ConfEObject[] vbs = ((ConfEList) t.elementAt(5)).elements();
        for (ConfEObject o : vbs == null ? new ConfEObject[0] : vbs) {
            ConfETuple vb = (ConfETuple) o;
            s.append(' ').append(str(((ConfETuple) vb.elementAt(0)).elementAt(1))).append('=')
                .append(str(vb.elementAt(1)));
        }
        if (!(t.elementAt(6) instanceof ConfETuple)) {
            ev.snmpSent.add(s.toString());
            return;
        }
        ConfETuple ref = (ConfETuple) t.elementAt(6);
        String id = str(ref.elementAt(0));
        List<Map.Entry<ConfETuple, Boolean>> targets;
        synchronized (ev.targets) {
            targets = new ArrayList<>(ev.targets.entrySet());
        }
        s.append(" inform=").append(targets.size());
        ev.snmpSent.add(s.toString());
        for (DpConn.Prov p : providers(d, r -> r.informs.containsKey(id))) {
            int mask = reg(d, p).informs.get(id);
            DpConn.State st = DpConn.state(d);
            if ((mask & 0x1) != 0) {
                ConfEObject[] ts = new ConfEObject[targets.size()];
                for (int k = 0; k < ts.length; k++) {
                    ts[k] = targets.get(k).getKey();
                }
                Wire.untagged(p.ctrl, tuple(i(163), i(st.ids.incrementAndGet()), i(p.did), new ConfEAtom(id),
                                            ref.elementAt(1), new ConfEList(ts)));
            }
            if ((mask & 0x2) != 0) {
                for (Map.Entry<ConfETuple, Boolean> e : targets) {
                    Wire.untagged(p.ctrl, tuple(i(164), i(st.ids.incrementAndGet()), i(p.did), new ConfEAtom(id),
                                                ref.elementAt(1), e.getKey(), new ConfEAtom(e.getValue().toString())));
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // terms

    private static ConfEObject ip(String s) {
        String[] b = s.split("\\.");
        return tuple(i(Integer.parseInt(b[0])), i(Integer.parseInt(b[1])), i(Integer.parseInt(b[2])),
                     i(Integer.parseInt(b[3])));
    }

    private static ConfETuple tuple(ConfEObject... e) {
        return new ConfETuple(e);
    }

    private static ConfEObject i(int v) {
        return new ConfELong(v);
    }

}
