/*
 * Serves callpoint vrf-cp from the sorted map vrfs through the inner class Vrfs. Its data
 * callbacks read and change the map, and its transaction callbacks append to events. Each test
 * starts from a=1:1 and b=2:2 and works through MAAPI cursors, getElem, exists, create, setElem,
 * delete and applyTrans, checking the map and the event order. The tests show that writes reach
 * the map only at apply, between init and prepare. Reads in an open transaction therefore see
 * pending values the map lacks. A last test shows that registration refuses a method whose
 * signature does not fit its callback type.
 */
package com.ralnetra.dp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnetra.StandInRule;
import com.ralnetra.conf.ConfBuf;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfKey;
import com.ralnetra.conf.ConfNoExists;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfTag;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.dp.annotations.DataCallback;
import com.ralnetra.dp.annotations.TransCallback;
import com.ralnetra.dp.proto.DataCBType;
import com.ralnetra.dp.proto.TransCBType;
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
 * A list (/t:vrf-config/vrf, callpoint vrf-cp) served by one class with
 * annotated data and transaction callbacks: read through MAAPI, written and
 * applied, with the transaction callbacks seeing init, prepare, commit and
 * finish in order.
 */
public class DpDataTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private Maapi maapi;
    /**
     * Sorted keys make the iterator return a, b, c in the order the cursor assertions expect.
     */
    private final Map<String, String> vrfs = new ConcurrentSkipListMap<>();
    /**
     * Holds the whole event sequence, which is compared as one list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void start() throws Exception {
        maapi = standIn.maapi();
        Dp dp = new Dp("vrf-daemon", standIn.socket());
        // Vrfs is an inner class, so its callbacks share this test's vrfs and events.
        dp.registerAnnotatedCallbacks(new Vrfs());
        standIn.serve(dp);
        // The callbacks read vrfs on each call, so entries added after serve are still seen by the
        // first read.
        vrfs.put("a", "1:1");
        vrfs.put("b", "2:2");
    }

    @Test
    public void readWriteAndTransactionOrder() throws Exception {
        int th = standIn.writeTrans();
        MaapiCursor c = maapi.newCursor(th, "/t:vrf-config/vrf");
        List<String> keys = new ArrayList<>();
        // getNext returns null after the last key, which ends the loop.
        for (ConfKey k = maapi.getNext(c); k != null; k = maapi.getNext(c)) {
            keys.add(k.elementAt(0).toString());
        }
        assertEquals(Arrays.asList("a", "b"), keys);
        assertEquals("1:1", maapi.getElem(th, "/t:vrf-config/vrf{a}/rd").toString());
        assertEquals("2:2", maapi.getElem(th, "/t:vrf-config/vrf{b}/rd").toString());
        assertTrue(maapi.exists(th, "/t:vrf-config/vrf{b}"));
        // The GET_ELEM callback returns null for the missing key zz, so safeGetElem gives null.
        assertNull(maapi.safeGetElem(th, "/t:vrf-config/vrf{zz}/rd"));

        maapi.create(th, "/t:vrf-config/vrf{%s}", "c");
        maapi.setElem(th, new ConfBuf("3:3"), "/t:vrf-config/vrf{c}/rd");
        maapi.delete(th, "/t:vrf-config/vrf{a}");
        maapi.applyTrans(th, false);
        maapi.finishTrans(th);

        assertEquals("3:3", vrfs.get("c"));
        assertEquals(Arrays.asList("b", "c"), new ArrayList<>(vrfs.keySet()));
        // init, then the writes in the order they were made, then prepare, commit and finish; the
        // data callbacks ran only during apply.
        assertEquals(Arrays.asList("init", "create c", "set c 3:3", "remove a", "prepare", "commit",
                                   "finish"), events);

        int rt = standIn.readTrans();
        // b and c remain after a was removed.
        assertEquals(2, maapi.getNumberOfInstances(rt, "/t:vrf-config/vrf"));
        maapi.finishTrans(rt);
    }

    @Test
    public void nullIteratorIsAnEmptyList() throws Exception {
        // An empty map makes iterator return null, which the cursor reads as no entries.
        vrfs.clear(); // the iterator callback gives null for an empty list
        int rt = standIn.readTrans();
        assertNull(maapi.getNext(maapi.newCursor(rt, "/t:vrf-config/vrf")));
        assertEquals(0, maapi.getNumberOfInstances(rt, "/t:vrf-config/vrf"));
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
        // Validation failed before any vrf write or prepare and commit callback ran.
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
        // The map still holds 2:2; 9:9 lives only in the open transaction.
        assertEquals("2:2", vrfs.get("b"));
        maapi.finishTrans(th);
    }

    @Test
    public void methodThatDoesNotFitItsCallbackIsRefused() throws Exception {
        Dp dp = new Dp("bad-daemon", standIn.socket());
        try {
            // GET_ELEM returns a String here instead of a ConfValue, so registration throws
            // DpCallbackException.
            dp.registerAnnotatedCallbacks(new Object() {
                @DataCallback(callPoint = "vrf-cp", callType = DataCBType.GET_ELEM)
                public String getElem(DpTrans t, ConfObject[] kp) {
                    return null;
                }
            });
            fail("getElem must return a ConfValue");
        } catch (DpCallbackException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("annotation GET_ELEM in class"));
        }
    }

    /**
     * Serves /t:vrf-config/vrf{name}/rd from the map vrfs; its transaction
     * callbacks record init, prepare, commit and finish.
     */
    public class Vrfs {
        @TransCallback(callType = TransCBType.INIT)
        public void init(DpTrans t) {
            events.add("init");
        }

        @TransCallback(callType = TransCBType.PREPARE)
        public void prepare(DpTrans t) {
            events.add("prepare");
        }

        @TransCallback(callType = TransCBType.COMMIT)
        public void commit(DpTrans t) {
            events.add("commit");
        }

        @TransCallback(callType = TransCBType.FINISH)
        public void finish(DpTrans t) {
            events.add("finish");
        }

        /**
         * Returns the first key element of the first ConfKey in kp. kp starts at the leaf, so for
         * /vrf{c}/rd this gives "c"; it returns null when kp has no key.
         */
        private String name(ConfObject[] kp) {
            for (ConfObject o : kp) {
                if (o instanceof ConfKey) {
                    return ((ConfKey) o).elementAt(0).toString();
                }
            }
            return null;
        }

        @DataCallback(callPoint = "vrf-cp", callType = DataCBType.ITERATOR)
        public Iterator<? extends Object> iterator(DpTrans t, ConfObject[] kp) {
            // A copy of the key set, taken at the call, is iterated; an empty map gives null.
            return vrfs.isEmpty() ? null : new ArrayList<>(vrfs.keySet()).iterator();
        }

        @DataCallback(callPoint = "vrf-cp", callType = DataCBType.GET_NEXT)
        public ConfKey getIteratorKey(DpTrans t, ConfObject[] kp, Object obj) {
            // obj is a name string from iterator().
            return new ConfKey(new ConfBuf((String) obj));
        }

        @DataCallback(callPoint = "vrf-cp", callType = DataCBType.GET_ELEM)
        public ConfValue getElem(DpTrans t, ConfObject[] kp) {
            String n = name(kp);
            // A missing name gives null, which callers read as not found.
            if (n == null || !vrfs.containsKey(n)) {
                return null;
            }
            // kp[0] is the leaf: "name" returns the key, and any other leaf returns the rd value.
            String leaf = ((ConfTag) kp[0]).getTag();
            return leaf.equals("name") ? new ConfBuf(n) : new ConfBuf(vrfs.get(n));
        }

        @DataCallback(callPoint = "vrf-cp", callType = DataCBType.GET_OBJECT)
        public ConfObject[] getObject(DpTrans t, ConfObject[] kp) {
            String n = name(kp);
            if (n == null || !vrfs.containsKey(n)) {
                return null;
            }
            String rd = vrfs.get(n);
            // Values come in schema order, name then rd; an empty rd, as left by create, is
            // reported as ConfNoExists.
            return new ConfObject[] {new ConfBuf(n), rd.isEmpty() ? new ConfNoExists() : new ConfBuf(rd)};
        }

        @DataCallback(callPoint = "vrf-cp", callType = DataCBType.SET_ELEM)
        public int setElem(DpTrans t, ConfObject[] kp, ConfValue v) {
            events.add("set " + name(kp) + " " + v);
            vrfs.put(name(kp), v.toString());
            return 0;
        }

        @DataCallback(callPoint = "vrf-cp", callType = DataCBType.CREATE)
        public int create(DpTrans t, ConfObject[] kp) {
            events.add("create " + name(kp));
            // The empty string marks a new entry whose rd is not set yet.
            vrfs.put(name(kp), "");
            return 0;
        }

        @DataCallback(callPoint = "vrf-cp", callType = DataCBType.REMOVE)
        public int remove(DpTrans t, ConfObject[] kp) {
            events.add("remove " + name(kp));
            vrfs.remove(name(kp));
            return 0;
        }

        @DataCallback(callPoint = "vrf-cp", callType = DataCBType.EXISTS_OPTIONAL)
        public boolean existsOptional(DpTrans t, ConfObject[] kp) {
            // Reports every optional node as present.
            return true;
        }
    }
}
