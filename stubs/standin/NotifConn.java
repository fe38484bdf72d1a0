// Stand-in for the daemon (not the daemon itself): the event part. Serves an
// event subscriber (client id 11, the library's Notif): takes its
// subscription, then sends it the events the stand-in's own work causes
// (user sessions, commits, progress, stream notifications) and those the
// operator causes (HA, forward info, SNMP traps received), in the tuple
// shapes the library's notif/Notif.java decodes, plus heartbeats and health
// checks at the asked intervals. Other parts call the static methods below
// when such a thing happens.
package standin;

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
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** One event subscriber connection, and the event API of the other parts. */
public class NotifConn {

    // NotificationType values (the subscription mask bits and the event tuples' first element)
    static final long AUDIT = 1;
    static final long COMMIT_SIMPLE = 8;
    static final long COMMIT_DIFF = 16;
    static final long USER_SESSION = 32;
    static final long HA_INFO = 64;
    static final long SNMPA = 512;
    static final long FORWARD_INFO = 1024;
    static final long HEARTBEAT = 8192;
    static final long COMMIT_PROGRESS = 65536;
    static final long AUDIT_SYNC = 131072;
    static final long HEALTH_CHECK = 262144;
    static final long STREAM_EVENT = 524288;
    static final long HA_INFO_SYNC = 1048576;
    static final long PROGRESS = 16777216;

    /** User session event types (UserSessNotification). */
    static final int USESS_START = 1;
    static final int USESS_STOP = 2;

    /** Audit message numbers the stand-in sends (its own numbering). */
    static final int AUDIT_LOGIN = 1;
    static final int AUDIT_LOGOUT = 2;
    static final int AUDIT_COMMIT = 3;

    /** Verbosity levels (Maapi.Verbosity ordinals). */
    public static final int NORMAL = 0;
    public static final int VERBOSE = 1;

    /** How long the stand-in waits for a subscriber's acknowledgement. */
    private static final long WAIT_MS = 30000;
    private static final ConfEAtom UNDEFINED = new ConfEAtom("undefined");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A stored stream notification. */
    private static final class Stored {
        final long micros;
        final ConfEObject time;
        final ConfEObject params;

        Stored(long micros, ConfEObject time, ConfEObject params) {
            this.micros = micros;
            this.time = time;
            this.params = params;
        }
    }

    /** The event state of one stand-in. */
    private static final class State {
        final List<NotifConn> subs = new CopyOnWriteArrayList<>();
        /** Open user sessions: usid to the user session term {Usid, User, Ctx, Proto, Ip}. */
        final Map<Integer, ConfETuple> sessions = new ConcurrentHashMap<>();
        /** Stream logs (streams with replay), by stream name; also the lock for stream delivery. */
        final Map<String, List<Stored>> logs = new HashMap<>();
        /** Usids of operator logins (apart from the MAAPI connections' ones). */
        final AtomicInteger logins = new AtomicInteger(1000000);
    }

    private static final Map<Daemon, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    private static State state(Daemon d) {
        return STATES.computeIfAbsent(d, k -> new State());
    }

    private final Daemon d;
    private final DataInputStream in;
    private final OutputStream out;
    private long mask;
    private int verbosity;
    private String stream;
    /** The stream subscription's XPath filter (null: none). */
    private String filter;
    /** Live stream notifications held while a data provider replays (null: none); guarded by the logs lock. */
    private List<Stored> queue;
    /** Replay stop time in microseconds (Long.MAX_VALUE: none). */
    private long stopMicros = Long.MAX_VALUE;
    private boolean completeSent;
    private volatile boolean closed;
    /** Acknowledgements received and not yet taken by a waiting event. */
    private final List<String> acks = new ArrayList<>();

    public NotifConn(Daemon d, Socket s, DataInputStream in, OutputStream out) {
        this.d = d;
        this.in = in;
        this.out = out;
    }

    /**
     * Takes the subscription {Mask, HbSecs, HcSecs, StreamSpec|undefined,
     * Verbosity}, answers it, replays a stream if asked, then reads the
     * subscriber's acknowledgements until EOF.
     */
    public void run() throws IOException {
        State st = state(d);
        try {
            ConfETuple sub = (ConfETuple) Wire.decode(Wire.frame(in), 0);
            mask = longOf(sub.elementAt(0));
            int hb = (int) longOf(sub.elementAt(1));
            int hc = (int) longOf(sub.elementAt(2));
            verbosity = (int) longOf(sub.elementAt(4));
            boolean streamSub = has(STREAM_EVENT) && sub.elementAt(3) instanceof ConfETuple;
            synchronized (out) {
                // subscribed before the answer, so no event raised after it is missed
                if (!streamSub) {
                    st.subs.add(this);
                }
                Wire.untagged(out, new ConfEAtom("ok"));
            }
            if (streamSub) {
                subscribeStream(st, (ConfETuple) sub.elementAt(3));
            }
            if (has(HEARTBEAT) && hb > 0) {
                ticker(hb * 1000L, tuple(new ConfELong(HEARTBEAT)));
            }
            if (has(HEALTH_CHECK) && hc > 0) {
                ticker(hc * 1000L, tuple(new ConfELong(HEALTH_CHECK)));
            }
            while (true) {
                ack(Wire.decode(Wire.frame(in), 0));
            }
        } catch (EOFException | SocketException e) {
            // the subscriber went away
        } finally {
            st.subs.remove(this);
            synchronized (this) {
                closed = true;
                notifyAll();
            }
        }
    }

    /**
     * StreamSpec {Stream, Start|undefined, Stop|undefined, XPath|undefined, Usid, 0}: replay, then live;
     * live notifications sent while a data provider replays are queued and sent after the replay.
     */
    private void subscribeStream(State st, ConfETuple spec) throws IOException {
        stream = ((ConfEAtom) spec.elementAt(0)).atomValue();
        filter = spec.elementAt(3) instanceof ConfEBinary ? ((ConfEBinary) spec.elementAt(3)).stringValue() : null;
        if (spec.elementAt(2) instanceof ConfETuple) {
            stopMicros = micros(spec.elementAt(2));
        }
        ConfEObject start = spec.elementAt(1);
        if (start instanceof ConfETuple) {
            synchronized (st.logs) {
                queue = new ArrayList<>();
                st.subs.add(this);
            }
        }
        if (start instanceof ConfETuple && DpEvents.replay(d, stream, start, spec.elementAt(2), e -> {
                ConfEObject x = ((ConfETuple) e).elementAt(1);
                synchronized (st.logs) {
                    if (!(x instanceof ConfETuple && ((ConfETuple) x).elementAt(0) instanceof ConfETuple)) {
                        send(e); // the replay ended: the queued live notifications, then live ones
                        flush();
                    } else if (selects(((ConfETuple) x).elementAt(1))) {
                        send(e);
                    }
                }
            })) {
            start = UNDEFINED; // replayed by the stream's data provider
        }
        synchronized (st.logs) {
            if (start instanceof ConfETuple) {
                List<Stored> log = st.logs.get(stream);
                if (log == null) {
                    send(tuple(new ConfELong(STREAM_EVENT), tuple(new ConfEAtom("replay_failed"),
                        new ConfEBinary("stream " + stream + " has no replay log"))));
                    flush();
                } else {
                    queue = null; // the log holds the queued notifications too
                    long from = micros(start);
                    for (Stored s : log) {
                        if (s.micros >= from && s.micros <= stopMicros && selects(s.params)) {
                            send(streamEvent(s));
                        }
                    }
                    send(tuple(new ConfELong(STREAM_EVENT), new ConfEAtom("replay_complete")));
                }
            }
            if (stopMicros <= nowMicros() && !completeSent) {
                completeSent = true;
                send(tuple(new ConfELong(STREAM_EVENT), new ConfEAtom("notification_complete")));
            } else if (!st.subs.contains(this)) {
                st.subs.add(this);
            }
        }
    }

    /** Sends a live stream notification (queued while a replay runs); called with the logs lock held. */
    private void deliver(Stored s) {
        if (queue != null) {
            queue.add(s);
        } else if (completeSent) {
            // the subscription has ended
        } else if (s.micros > stopMicros) {
            completeSent = true;
            send(tuple(new ConfELong(STREAM_EVENT), new ConfEAtom("notification_complete")));
        } else if (selects(s.params)) {
            send(streamEvent(s));
        }
    }

    /** Ends the queueing: sends the queued notifications; called with the logs lock held. */
    private void flush() {
        List<Stored> q = queue;
        queue = null;
        if (q != null) {
            for (Stored s : q) {
                deliver(s);
            }
        }
    }

    /**
     * Whether the XPath filter (none: every notification) selects a
     * notification: evaluated (as a boolean, names by local name) against a
     * DOM of its params [{Tag, V}...], the notification as document element.
     */
    private boolean selects(ConfEObject params) {
        if (filter == null) {
            return true;
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            org.w3c.dom.Node at = doc;
            for (ConfEObject o : ((ConfEList) params).elements()) {
                ConfETuple p = (ConfETuple) o;
                ConfEObject tag = p.elementAt(0);
                ConfEObject v = p.elementAt(1);
                String what = v instanceof ConfEAtom ? ((ConfEAtom) v).atomValue() : "";
                if (what.equals("stop")) {
                    at = at.getParentNode();
                    continue;
                }
                int ns = tag instanceof ConfEList ? (int) longOf(((ConfEList) tag).elementAt(0)) : 0;
                int tg = (int) longOf(tag instanceof ConfEList ? ((ConfEList) tag).elementAt(1) : tag);
                Schema.Node parent = (Schema.Node) at.getUserData("sn");
                Schema.Node sn = at == doc ? d.schema.top(ns, tg) : parent == null ? null : parent.child(ns, tg);
                Element el = doc.createElement(sn != null ? sn.name : d.schema.name(tg));
                el.setUserData("sn", sn, null);
                at.appendChild(el);
                if (what.equals("start")) {
                    at = el;
                } else if (!what.equals("leaf")) {
                    el.setTextContent(text(sn, v));
                }
            }
            return (Boolean) XPathFactory.newInstance().newXPath()
                .evaluate(MaapiConn.localNames(filter), doc, XPathConstants.BOOLEAN);
        } catch (Exception e) {
            return false; // a filter that does not evaluate selects nothing
        }
    }

    /** The string form of a value (its leaf's, when known). */
    private static String text(Schema.Node sn, ConfEObject v) {
        try {
            return sn != null ? Schema.format(sn.type, v) : String.valueOf(v);
        } catch (RuntimeException e) {
            return String.valueOf(v);
        }
    }

    private boolean has(long bit) {
        return (mask & bit) != 0;
    }

    /** Sends t every everyMs until the subscriber goes away. */
    private void ticker(long everyMs, ConfEObject t) {
        Thread th = new Thread(() -> {
            while (!closed) {
                try {
                    Thread.sleep(everyMs);
                } catch (InterruptedException e) {
                    return;
                }
                if (!closed) {
                    send(t);
                }
            }
        }, "standin-notif-ticker");
        th.setDaemon(true);
        th.start();
    }

    /** Sends one event; a broken subscriber is dropped. */
    private void send(ConfEObject t) {
        if (closed) {
            return;
        }
        try {
            Wire.untagged(out, t);
        } catch (IOException e) {
            closed = true;
        }
    }

    /** An acknowledgement: {Thandle, done}, {Usid, synced}, ha_synced, {Usid, audit_network_sync}. */
    private synchronized void ack(ConfEObject t) {
        acks.add(ackKey(t));
        notifyAll();
    }

    private static String ackKey(ConfEObject t) {
        if (t instanceof ConfETuple && ((ConfETuple) t).arity() == 2) {
            ConfETuple a = (ConfETuple) t;
            return ((ConfEAtom) a.elementAt(1)).atomValue() + ":" + longOf(a.elementAt(0));
        }
        return t instanceof ConfEAtom ? ((ConfEAtom) t).atomValue() : String.valueOf(t);
    }

    /** Waits for the acknowledgement with this key (or the subscriber's end, or the time limit). */
    private synchronized boolean await(String key) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!closed) {
            if (acks.remove(key)) {
                return true;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------
    // the event API other parts call

    /**
     * A user session started (user and ctx given) or stopped (start false):
     * the user session and audit events. MaapiConn calls it for each MAAPI
     * connection (user "admin", context "maapi"); the operator's login too.
     */
    public static void userSession(Daemon d, int usid, String user, String ctx, boolean start) {
        State st = state(d);
        ConfETuple us;
        if (start) {
            us = tuple(new ConfELong(usid), new ConfEBinary(user), new ConfEBinary(ctx), new ConfELong(1),
                       tuple(new ConfELong(127), new ConfELong(0), new ConfELong(0), new ConfELong(1)));
            st.sessions.put(usid, us);
        } else {
            us = st.sessions.remove(usid);
            if (us == null) {
                return;
            }
        }
        ConfETuple ev = tuple(new ConfELong(USER_SESSION), new ConfELong(start ? USESS_START : USESS_STOP),
                              us, new ConfELong(0));
        send(d, USER_SESSION, ev);
        String name = ((ConfEBinary) us.elementAt(1)).stringValue();
        String how = ((ConfEBinary) us.elementAt(2)).stringValue();
        audit(st, start ? AUDIT_LOGIN : AUDIT_LOGOUT, usid, name,
              start ? "user " + name + " logged in over " + how : "user " + name + " logged out");
    }

    /** The user session term of a usid (a system session if the usid is unknown). */
    static ConfETuple session(Daemon d, int usid) {
        ConfETuple us = state(d).sessions.get(usid);
        return us != null ? us : tuple(new ConfELong(usid), new ConfEBinary("system"), new ConfEBinary("system"),
                                       new ConfELong(0), UNDEFINED);
    }

    /** An audit event; waits for each subscriber that asked for audit sync. */
    private static void audit(State st, int logno, int usid, String user, String msg) {
        ConfETuple ev = tuple(new ConfELong(AUDIT), new ConfELong(logno), new ConfEBinary(user),
                              new ConfELong(usid), new ConfEBinary(msg));
        for (NotifConn c : st.subs) {
            if (c.has(AUDIT)) {
                c.send(ev);
                if (c.has(AUDIT_SYNC)) {
                    c.await("synced:" + usid);
                }
            }
        }
    }

    /**
     * A commit of a MAAPI transaction (after Store.apply wrote it): the
     * progress events of the commit, the commit simple and commit diff events
     * (waiting for each diff subscriber's diffNotificationDone, so that the
     * commit completes after it) and an audit event.
     */
    public static void commit(Daemon d, Store.Trans t, Store.Commit c) {
        State st = state(d);
        ConfETuple us = session(d, t.usid);
        String ctx = ((ConfEBinary) us.elementAt(2)).stringValue();
        String trace = newId(16);
        String top = newId(8);
        long now = nowMicros();
        progress(d, NORMAL, span(1, now, null, trace, top, null, t, c, ctx, "applying transaction"));
        String[] phases = {"validate", "write-start", "prepare", "commit"};
        int[] levels = {NORMAL, VERBOSE, NORMAL, NORMAL};
        for (int i = 0; i < phases.length; i++) {
            String sp = newId(8);
            long s = nowMicros();
            progress(d, levels[i], span(1, s, null, trace, sp, top, t, c, ctx, phases[i]));
            long e = nowMicros();
            progress(d, levels[i], span(2, e, e - s, trace, sp, top, t, c, ctx, phases[i]));
        }
        long end = nowMicros();
        progress(d, NORMAL, span(2, end, end - now, trace, top, null, t, c, ctx, "applying transaction"));

        boolean diffs = false;
        for (NotifConn n : st.subs) {
            diffs |= n.has(COMMIT_DIFF);
        }
        ConfETuple simple = tuple(new ConfELong(COMMIT_SIMPLE), new ConfELong(c.db), us, new ConfELong(diffs ? 1 : 0));
        ConfETuple diff = tuple(new ConfELong(COMMIT_DIFF), new ConfELong(c.db), us, new ConfELong(t.th));
        send(d, COMMIT_SIMPLE, simple);
        for (NotifConn n : st.subs) {
            if (n.has(COMMIT_DIFF)) {
                n.send(diff);
                n.await("done:" + t.th);
            }
        }
        audit(st, AUDIT_COMMIT, t.usid, ((ConfEBinary) us.elementAt(1)).stringValue(),
              "commit of transaction " + t.th + " (" + c.changes.size() + " changes), txid " + c.txid);
    }

    /** A progress event tuple of the commit of t (see progress below). */
    private static ConfETuple span(int type, long ts, Long dur, String trace, String span, String parent,
                                   Store.Trans t, Store.Commit c, String ctx, String msg) {
        return tuple(new ConfELong(type), new ConfELong(ts), dur == null ? UNDEFINED : new ConfELong(dur),
            bin(trace), bin(span), bin(parent), new ConfELong(t.usid), new ConfELong(t.th), new ConfELong(c.db),
            bin(ctx), UNDEFINED, bin(msg), UNDEFINED, new ConfEList(), new ConfEList());
    }

    /**
     * A progress event (a span's start or end, or an info event), sent to
     * the progress subscribers whose verbosity covers it (as NOTIF_PROGRESS,
     * or as NOTIF_COMMIT_PROGRESS to those that asked only for that).
     *
     * @param verbosity the event's verbosity (Maapi.Verbosity ordinal)
     * @param event {EvType (1 start, 2 stop, 3 info), TsMicros, DurMicros|undefined, Trace, Span, Parent,
     *        Usid, Tid, Db, Ctx, Subsystem, Msg, Annotation, [{Name, Value}], [{Trace, Span}]}
     *        (strings as binaries, undefined when not set)
     */
    public static void progress(Daemon d, int verbosity, ConfETuple event) {
        for (NotifConn c : state(d).subs) {
            if (c.verbosity < verbosity) {
                continue;
            }
            if (c.has(PROGRESS)) {
                c.send(tuple(new ConfELong(PROGRESS), event));
            } else if (c.has(COMMIT_PROGRESS)) {
                c.send(tuple(new ConfELong(COMMIT_PROGRESS), event));
            }
        }
    }

    /**
     * A notification on a stream (from a data provider's DpNotifStream, or
     * the operator's notify command): kept in the stream's log when the
     * stream has replay, and sent to the stream's subscribers.
     *
     * @param time the event time, a date-and-time term {19,{Y,Mo,D,H,Mi,S,Us,Tz,TzMin}}
     * @param params the notification's content, a params list (HKP form)
     */
    public static void stream(Daemon d, String stream, ConfEObject time, ConfEObject params) {
        State st = state(d);
        Stored s = new Stored(micros(time), time, params);
        synchronized (st.logs) {
            List<Stored> log = st.logs.get(stream);
            if (log == null && hasReplay(d, stream)) {
                log = new ArrayList<>();
                st.logs.put(stream, log);
            }
            if (log != null) {
                log.add(s);
            }
            for (NotifConn c : st.subs) {
                if (c.has(STREAM_EVENT) && stream.equals(c.stream)) {
                    c.deliver(s);
                }
            }
        }
    }

    /** The stream's log: {Time, Params} in arrival order, empty if none. */
    static List<ConfETuple> log(Daemon d, String stream) {
        State st = state(d);
        List<ConfETuple> l = new ArrayList<>();
        synchronized (st.logs) {
            for (Stored s : st.logs.getOrDefault(stream, Collections.emptyList())) {
                l.add(tuple(s.time, s.params));
            }
        }
        return l;
    }

    private static boolean hasReplay(Daemon d, String stream) {
        for (Schema.Stream s : d.schema.streams) {
            if (s.name.equals(stream)) {
                return s.replay;
            }
        }
        return false;
    }

    private static ConfETuple streamEvent(Stored s) {
        return tuple(new ConfELong(STREAM_EVENT), tuple(s.time, s.params));
    }

    /** An HA event {64, Info}; waits for ha_synced from subscribers that asked for HA sync. */
    public static void ha(Daemon d, ConfETuple info) {
        ConfETuple ev = tuple(new ConfELong(HA_INFO), info);
        for (NotifConn c : state(d).subs) {
            if (c.has(HA_INFO)) {
                c.send(ev);
                if (c.has(HA_INFO_SYNC)) {
                    c.await("ha_synced");
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // operator commands

    /** Help text of the operator commands below. */
    static final String HELP = "login USER [CONTEXT], logout USID, "
        + "notify STREAM NOTIFICATION [LEAF=VALUE...], "
        + "ha is-primary|is-none|no-primary N|secondary-died ID [IP]|secondary-arrived ID [IP]"
        + "|secondary-initialized 0|1|besecondary-result N, forward up|down|failed TARGET USID, "
        + "snmp-trap IP PORT ENTERPRISE GENERIC SPECIFIC UPTIME [VAR=VALUE...]";

    /** The operator commands login, logout, notify, ha, forward and snmp-trap (w[0] is the command). */
    static String command(Daemon d, String[] w) {
        try {
            switch (w[0]) {
            case "login": {
                int usid = state(d).logins.incrementAndGet();
                userSession(d, usid, w[1], w.length > 2 ? w[2] : "cli", true);
                return "usid " + usid;
            }
            case "logout":
                userSession(d, Integer.parseInt(w[1]), null, null, false);
                return "ok";
            case "notify":
                return notify(d, w);
            case "ha":
                return haCommand(d, w);
            case "forward": // {1024, Type (1 up, 2 down, 3 failed), <<Target>>, Usess}
                return send(d, FORWARD_INFO, tuple(new ConfELong(FORWARD_INFO),
                    new ConfELong(List.of("up", "down", "failed").indexOf(w[1]) + 1), new ConfEBinary(w[2]),
                    session(d, Integer.parseInt(w[3]))));
            case "snmp-trap":
                return snmpTrap(d, w);
            default:
                return "unknown command: " + w[0];
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return "missing argument; usage: " + HELP;
        } catch (RuntimeException e) {
            return "error: " + e.getMessage();
        }
    }

    /** notify STREAM NOTIFICATION [LEAF=VALUE...]: a notification now, on the stream. */
    private static String notify(Daemon d, String[] w) {
        String name = w[2].substring(w[2].indexOf(':') + 1);
        Schema.Node n = null;
        for (Schema.Node x : d.schema.allNodes()) {
            if (x.kind == Schema.Kind.NOTIFICATION && x.name.equals(name)) {
                n = x;
            }
        }
        if (n == null) {
            return "no notification " + w[2];
        }
        List<ConfEObject> params = new ArrayList<>();
        params.add(tuple(tag(n), new ConfEAtom("start")));
        for (int i = 3; i < w.length; i++) {
            int eq = w[i].indexOf('=');
            Schema.Node leaf = eq < 0 ? null : n.child(w[i].substring(0, eq));
            if (leaf == null) {
                return "no leaf " + w[i] + " in " + n.name;
            }
            params.add(tuple(tag(leaf), Schema.parse(leaf.type, w[i].substring(eq + 1))));
        }
        params.add(tuple(tag(n), new ConfEAtom("stop")));
        ConfEObject time = datetime(nowMicros());
        stream(d, w[1], time, list(params));
        return "ok";
    }

    private static String haCommand(Daemon d, String[] w) {
        ConfETuple info;
        switch (w[1]) {
        case "no-primary":
            info = tuple(new ConfELong(1), new ConfELong(Integer.parseInt(w[2])));
            break;
        case "secondary-died":
            info = tuple(new ConfELong(2), haNode(w));
            break;
        case "secondary-arrived":
            info = tuple(new ConfELong(3), haNode(w));
            break;
        case "secondary-initialized":
            info = tuple(new ConfELong(4), new ConfELong(Integer.parseInt(w[2])));
            break;
        case "is-primary":
            info = tuple(new ConfELong(5));
            break;
        case "is-none":
            info = tuple(new ConfELong(6));
            break;
        case "besecondary-result":
            info = tuple(new ConfELong(7), new ConfELong(Integer.parseInt(w[2])));
            break;
        default:
            return "unknown ha event " + w[1];
        }
        ha(d, info);
        return "ok";
    }

    /**
     * snmp-trap IP PORT ENTERPRISE GENERIC SPECIFIC UPTIME [VAR=VALUE...]: an SNMPv1 trap received from
     * IP:PORT, {512, {1, Uptime, Ip, Port, Generic, Specific, NVars, [Varbind], undefined, EnterpriseOid}};
     * a VAR is an OID (1.3.6.1.2.1.1.5.0), a column and row index (ifDescr[1.2]) or a name, each
     * Varbind {{1|2|3, 4, Name|Oid|RowIndex[, Column]}, <<Value>>} with the value as an octet string (4).
     */
    private static String snmpTrap(Daemon d, String[] w) {
        List<ConfEObject> vbs = new ArrayList<>();
        for (int i = 7; i < w.length; i++) {
            String var = w[i].substring(0, w[i].indexOf('='));
            int b = var.indexOf('[');
            ConfETuple v = Character.isDigit(var.charAt(0)) ? tuple(new ConfELong(2), new ConfELong(4), oid(var))
                : b > 0 ? tuple(new ConfELong(3), new ConfELong(4), oid(var.substring(b + 1, var.length() - 1)),
                                new ConfEAtom(var.substring(0, b)))
                : tuple(new ConfELong(1), new ConfELong(4), new ConfEAtom(var));
            vbs.add(tuple(v, new ConfEBinary(w[i].substring(w[i].indexOf('=') + 1))));
        }
        ConfETuple pdu = tuple(new ConfELong(1), new ConfELong(Long.parseLong(w[6])),
            new ConfETuple(oid(w[1]).elements()), new ConfELong(Integer.parseInt(w[2])),
            new ConfELong(Integer.parseInt(w[4])), new ConfELong(Integer.parseInt(w[5])), new ConfELong(vbs.size()),
            list(vbs), UNDEFINED, oid(w[3]));
        return send(d, SNMPA, tuple(new ConfELong(SNMPA), pdu));
    }

    /** Sends an event to the subscribers of its type; gives the operator's answer. */
    private static String send(Daemon d, long type, ConfETuple ev) {
        for (NotifConn c : state(d).subs) {
            if (c.has(type)) {
                c.send(ev);
            }
        }
        return "ok";
    }

    /** A list of the numbers of a dotted string (an OID, a row index). */
    private static ConfEList oid(String s) {
        List<ConfEObject> l = new ArrayList<>();
        for (String x : s.split("\\.")) {
            l.add(new ConfELong(Long.parseLong(x)));
        }
        return list(l);
    }

    /** An HA node {<<Id>>, {A,B,C,D} | undefined} from "ID [IPv4]". */
    private static ConfETuple haNode(String[] w) {
        ConfEObject ip = UNDEFINED;
        if (w.length > 3) {
            String[] b = w[3].split("\\.");
            ip = tuple(new ConfELong(Integer.parseInt(b[0])), new ConfELong(Integer.parseInt(b[1])),
                       new ConfELong(Integer.parseInt(b[2])), new ConfELong(Integer.parseInt(b[3])));
        }
        return tuple(new ConfEBinary(w[2]), ip);
    }

    // ------------------------------------------------------------------
    // helpers

    /** A new random id of n bytes, as hex (trace ids 16 bytes, span ids 8). */
    static String newId(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }

    static long nowMicros() {
        Instant i = Instant.now();
        return i.getEpochSecond() * 1000000L + i.getNano() / 1000;
    }

    /** The date-and-time term {19,{Y,Mo,D,H,Mi,S,Us,0,0}} (UTC) of a time in microseconds. */
    static ConfEObject datetime(long micros) {
        LocalDateTime t = LocalDateTime.ofEpochSecond(Math.floorDiv(micros, 1000000L), 0, ZoneOffset.UTC);
        return tuple(new ConfELong(19), tuple(new ConfELong(t.getYear()), new ConfELong(t.getMonthValue()),
            new ConfELong(t.getDayOfMonth()), new ConfELong(t.getHour()), new ConfELong(t.getMinute()),
            new ConfELong(t.getSecond()), new ConfELong(Math.floorMod(micros, 1000000L)),
            new ConfELong(0), new ConfELong(0)));
    }

    /** Microseconds since the epoch of a date-and-time term (tagged or not; no zone = UTC). */
    static long micros(ConfEObject time) {
        ConfETuple t = (ConfETuple) time;
        if (t.arity() == 2) {
            t = (ConfETuple) t.elementAt(1);
        }
        int tz = t.elementAt(7) instanceof ConfELong ? (int) longOf(t.elementAt(7)) : 0;
        int tzMin = t.arity() > 8 && t.elementAt(8) instanceof ConfELong ? (int) longOf(t.elementAt(8)) : 0;
        int offset = tz * 3600 + (tz < 0 ? -tzMin : tzMin) * 60;
        LocalDateTime ldt = LocalDateTime.of((int) longOf(t.elementAt(0)), (int) longOf(t.elementAt(1)),
            (int) longOf(t.elementAt(2)), (int) longOf(t.elementAt(3)), (int) longOf(t.elementAt(4)),
            (int) longOf(t.elementAt(5)));
        return ldt.toEpochSecond(ZoneOffset.ofTotalSeconds(offset)) * 1000000L + longOf(t.elementAt(6));
    }

    /** A tag [NsHash|TagHash]. */
    private static ConfEList tag(Schema.Node n) {
        ConfEList l = new ConfEList(new ConfEObject[] {new ConfELong(n.ns), new ConfELong(n.tag)});
        l.setProper(false);
        return l;
    }

    private static ConfETuple tuple(ConfEObject... e) {
        return new ConfETuple(e);
    }

    private static ConfEList list(List<ConfEObject> l) {
        return l.isEmpty() ? new ConfEList() : new ConfEList(l.toArray(new ConfEObject[0]));
    }

    private static ConfEObject bin(String s) {
        return s == null ? UNDEFINED : new ConfEBinary(s);
    }

    private static long longOf(ConfEObject o) {
        return ((ConfELong) o).longValue();
    }
}
