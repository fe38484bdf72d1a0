package com.ralnetra.dp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnetra.StandInRule;
import com.ralnetra.conf.ConfAttributeValue;
import com.ralnetra.conf.ConfBuf;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfFindNextType;
import com.ralnetra.conf.ConfKey;
import com.ralnetra.conf.ConfNoExists;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfTag;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.maapi.MaapiCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * A list (/t:vrf-config/vrf, callpoint vrf-cp) served by a data callback:
 * read through MAAPI, written and applied, with the transaction callbacks
 * seeing init, prepare, commit and finish in order.
 */
public class DpDataTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private Maapi maapi;
    private final Map<String, String> vrfs = new ConcurrentSkipListMap<>();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void start() throws Exception {
        maapi = standIn.maapi();
        Dp dp = new Dp("vrf-daemon", standIn.socket());
        dp.registerTransCallback(new TransCb());
        dp.registerDataCallback(new VrfCb());
        standIn.serve(dp);
        vrfs.put("a", "1:1");
        vrfs.put("b", "2:2");
    }

    @Test
    public void readWriteAndTransactionOrder() throws Exception {
        int th = standIn.writeTrans();
        MaapiCursor c = maapi.newCursor(th, "/t:vrf-config/vrf");
        List<String> keys = new ArrayList<>();
        for (ConfKey k = maapi.getNext(c); k != null; k = maapi.getNext(c)) {
            keys.add(k.elementAt(0).toString());
        }
        assertEquals(Arrays.asList("a", "b"), keys);
        assertEquals("1:1", maapi.getElem(th, "/t:vrf-config/vrf{a}/rd").toString());
        assertEquals("2:2", maapi.getElem(th, "/t:vrf-config/vrf{b}/rd").toString());
        assertTrue(maapi.exists(th, "/t:vrf-config/vrf{b}"));
        assertNull(maapi.safeGetElem(th, "/t:vrf-config/vrf{zz}/rd"));

        maapi.create(th, "/t:vrf-config/vrf{%s}", "c");
        maapi.setElem(th, new ConfBuf("3:3"), "/t:vrf-config/vrf{c}/rd");
        maapi.delete(th, "/t:vrf-config/vrf{a}");
        maapi.applyTrans(th, false);
        maapi.finishTrans(th);

        assertEquals("3:3", vrfs.get("c"));
        assertEquals(Arrays.asList("b", "c"), new ArrayList<>(vrfs.keySet()));
        assertEquals(Arrays.asList("init", "create c", "set c 3:3", "remove a", "prepare", "commit",
                                   "finish"), events);

        int rt = standIn.readTrans();
        assertEquals(2, maapi.getNumberOfInstances(rt, "/t:vrf-config/vrf"));
        maapi.finishTrans(rt);
    }

    @Test
    public void failedValidationNeverCommits() throws Exception {
        int th = standIn.writeTrans();
        maapi.create(th, "/t:vrf-config/vrf{%s}", "c");
        maapi.create(th, "/t:sys/host{%s}", "h9"); // its mandatory ip is missing
        try {
            maapi.applyTrans(th, false);
            fail("apply without the mandatory ip");
        } catch (ConfException e) {
            // the stand-in's own validation fails it
        }
        maapi.finishTrans(th);
        assertFalse(events.contains("prepare") || events.contains("commit") || events.contains("create c"));
        assertFalse(vrfs.containsKey("c"));
    }

    @Test
    public void readsSeeOwnWrites() throws Exception {
        int th = standIn.writeTrans();
        maapi.setElem(th, new ConfBuf("9:9"), "/t:vrf-config/vrf{b}/rd");
        maapi.create(th, "/t:vrf-config/vrf{%s}", "c");
        assertEquals("9:9", maapi.getElem(th, "/t:vrf-config/vrf{b}/rd").toString());
        assertTrue(maapi.exists(th, "/t:vrf-config/vrf{c}"));
        assertEquals("2:2", vrfs.get("b"));
        maapi.finishTrans(th);
    }

    /** The transaction callback: records init, prepare, commit and finish. */
    private class TransCb implements DpTransCallback {
        public int mask() {
            return M_INIT | M_PREPARE | M_COMMIT | M_FINISH;
        }

        public void init(DpTrans t) {
            events.add("init");
        }

        public void transLock(DpTrans t) {
            events.add("lock");
        }

        public void transUnlock(DpTrans t) {
            events.add("unlock");
        }

        public void writeStart(DpTrans t) {
            events.add("write start");
        }

        public void prepare(DpTrans t) {
            events.add("prepare");
        }

        public void abort(DpTrans t) {
            events.add("abort");
        }

        public void commit(DpTrans t) {
            events.add("commit");
        }

        public void finish(DpTrans t) {
            events.add("finish");
        }
    }

    /** Serves /t:vrf-config/vrf{name}/rd from the map vrfs. */
    private class VrfCb implements DpDataCallback {
        public String callpoint() {
            return "vrf-cp";
        }

        public int mask() {
            return DpProto.MASK_DATA_GET_ELEM | DpProto.MASK_DATA_GET_NEXT | DpProto.MASK_DATA_GET_OBJECT
                | DpProto.MASK_DATA_SET_ELEM | DpProto.MASK_DATA_CREATE | DpProto.MASK_DATA_REMOVE
                | DpProto.MASK_DATA_EXISTS_OPTIONAL;
        }

        private String name(ConfObject[] kp) {
            for (ConfObject o : kp) {
                if (o instanceof ConfKey) {
                    return ((ConfKey) o).elementAt(0).toString();
                }
            }
            return null;
        }

        public Iterator<? extends Object> iterator(DpTrans t, ConfObject[] kp) {
            return new ArrayList<>(vrfs.keySet()).iterator();
        }

        public Iterator<? extends Object> iterator(DpTrans t, ConfObject[] kp, DpListFilter f) {
            return iterator(t, kp);
        }

        public Iterator<? extends Object> iterator(DpTrans t, ConfObject[] kp, ConfFindNextType ft,
                                                   ConfKey fk) {
            return iterator(t, kp);
        }

        public Iterator<? extends Object> iterator(DpTrans t, ConfObject[] kp, ConfFindNextType ft,
                                                   ConfKey fk, DpListFilter f) {
            return iterator(t, kp);
        }

        public ConfKey getIteratorKey(DpTrans t, ConfObject[] kp, Object obj) {
            return new ConfKey(new ConfBuf((String) obj));
        }

        public ConfObject[] getIteratorObject(DpTrans t, ConfObject[] kp, Object obj) {
            return getObject(t, new ConfObject[] {new ConfKey(new ConfBuf((String) obj))});
        }

        public List<ConfObject[]> getIteratorObjectList(DpTrans t, ConfObject[] kp, Object obj,
                                                        Iterator<Object> iter) {
            return null;
        }

        public ConfValue getElem(DpTrans t, ConfObject[] kp) {
            String n = name(kp);
            if (n == null || !vrfs.containsKey(n)) {
                return null;
            }
            String leaf = ((ConfTag) kp[0]).getTag();
            return leaf.equals("name") ? new ConfBuf(n) : new ConfBuf(vrfs.get(n));
        }

        public ConfObject[] getObject(DpTrans t, ConfObject[] kp) {
            String n = name(kp);
            if (n == null || !vrfs.containsKey(n)) {
                return null;
            }
            String rd = vrfs.get(n);
            return new ConfObject[] {new ConfBuf(n), rd.isEmpty() ? new ConfNoExists() : new ConfBuf(rd)};
        }

        public int setElem(DpTrans t, ConfObject[] kp, ConfValue v) {
            events.add("set " + name(kp) + " " + v);
            vrfs.put(name(kp), v.toString());
            return 0;
        }

        public int create(DpTrans t, ConfObject[] kp) {
            events.add("create " + name(kp));
            vrfs.put(name(kp), "");
            return 0;
        }

        public int remove(DpTrans t, ConfObject[] kp) {
            events.add("remove " + name(kp));
            vrfs.remove(name(kp));
            return 0;
        }

        public boolean existsOptional(DpTrans t, ConfObject[] kp) {
            return true;
        }

        public int numInstances(DpTrans t, ConfObject[] kp) {
            return vrfs.size();
        }

        public ConfObject getCase(DpTrans t, ConfObject[] kp, ConfObject[] choice) {
            return null;
        }

        public int setCase(DpTrans t, ConfObject[] kp, ConfObject[] choice, ConfTag c) {
            return 0;
        }

        public int getAttrs(DpTrans t, ConfObject[] kp, List<ConfAttributeValue> attrs) {
            return 0;
        }

        public int setAttr(DpTrans t, ConfObject[] kp, ConfAttributeValue a) {
            return 0;
        }

        public int moveAfter(DpTrans t, ConfObject[] kp, ConfKey prev) {
            return 0;
        }

        public int writeAll(DpTrans t, ConfObject[] kp) {
            return 0;
        }
    }
}
