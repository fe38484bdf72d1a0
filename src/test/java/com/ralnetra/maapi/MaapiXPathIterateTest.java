/*
 * Tests three ways of walking data through MAAPI: XPath evaluation with a per-node callback and as
 * an expression returning a string, iterate over a subtree, and diffIterate over a write
 * transaction's changes. Each callback appends what it receives to a list, which is then compared
 * with the expected sequence, so the order of delivery is checked as well as the content.
 */
package com.ralnetra.maapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnetra.StandInRule;
import com.ralnetra.conf.ConfInt32;
import com.ralnetra.conf.ConfIterateFlags;
import com.ralnetra.conf.ConfIterateResultFlag;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.DiffIterateFlags;
import com.ralnetra.conf.DiffIterateResultFlag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** XPath evaluation, iterate and diff iterate against the stand-in. */
public class MaapiXPathIterateTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private Maapi maapi;

    @Before
    public void connect() throws Exception {
        maapi = standIn.maapi();
    }

    @Test
    public void xpathWithPredicateReturnsMatchingEntries() throws Exception {
        int th = standIn.readTrans();
        List<String> found = new ArrayList<>();
        // The callback gets each selected node's keypath and value; only h2 has a port above 100
        // (8080 against 22), so one node is reported.
        maapi.xpathEval(th, (kp, v, st) -> {
                found.add(new ConfPath(kp) + "=" + v);
                return XPathNodeIterateResultFlag.ITER_CONTINUE;
            }, null, "/t:sys/t:host[t:port > 100]/t:name", null, null);
        assertEquals(Arrays.asList("/t:sys/host{h2}/name=h2"), found);
        // The expression result comes back as text; the last argument is the context node, so
        // t:port resolves under host h1.
        assertEquals("2", maapi.xpathEvalExpr(th, "count(/t:sys/t:host)", null, null));
        assertEquals("true", maapi.xpathEvalExpr(th, "t:port = 22", null, "/t:sys/host{h1}"));
        List<String> trace = new ArrayList<>();
        // The third argument is a trace callback, which here receives the single message shown.
        assertEquals("2", maapi.xpathEvalExpr(th, "count(t:host)", msg -> {
                    trace.add(msg);
                    return XPathNodeIterateResultFlag.ITER_CONTINUE;
                }, "/t:sys"));
        assertEquals(Arrays.asList("xpath count(t:host): 2"), trace);
        maapi.finishTrans(th);
    }

    @Test
    public void iterateWalksASubtree() throws Exception {
        int th = standIn.readTrans();
        List<String> seen = new ArrayList<>();
        // Returning ITER_RECURSE keeps descending; from host h1, only its four leaves are
        // reported, each with its value.
        maapi.iterate(th, (kp, v, attrs, st) -> {
                seen.add(new ConfPath(kp) + (v == null ? "" : "=" + v));
                return ConfIterateResultFlag.ITER_RECURSE;
            }, EnumSet.noneOf(ConfIterateFlags.class), null, "/t:sys/host{h1}");
        assertEquals(Arrays.asList("/t:sys/host{h1}/name=h1", "/t:sys/host{h1}/ip=10.0.0.1",
                                   "/t:sys/host{h1}/port=22", "/t:sys/host{h1}/kind=1"), seen);
        maapi.finishTrans(th);
    }

    @Test
    public void diffIterateReportsCreateModifyDelete() throws Exception {
        int th = standIn.writeTrans();
        maapi.create(th, "/t:sys/host{h3}");
        maapi.setElem(th, "10.0.0.3", "/t:sys/host{h3}/ip");
        maapi.setElem(th, new ConfInt32(8), "/t:sys/counter");
        maapi.delete(th, "/t:sys/host{h2}");
        List<String> seen = new ArrayList<>();
        // The callback gets the operation, keypath and old and new values; a created or deleted
        // list entry carries null for both values, and the created entry's leaves follow it.
        maapi.diffIterate(th, null, EnumSet.noneOf(DiffIterateFlags.class), (kp, op, o, n, st) -> {
                seen.add(op + " " + new ConfPath(kp) + " " + o + " " + n);
                // the callback may read the transaction in the middle of the stream
                try {
                    // exists throws checked exceptions, which cannot leave the lambda, so they are
                    // wrapped.
                    assertTrue(maapi.exists(th, "/t:sys/host{h3}"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return DiffIterateResultFlag.ITER_RECURSE;
            }, null);
        // counter moves from 7 to 8, and h2 is reported once, with no lines for its leaves.
        assertEquals(Arrays.asList(
            "MOP_VALUE_SET /t:sys/counter 7 8",
            "MOP_DELETED /t:sys/host{h2} null null",
            "MOP_CREATED /t:sys/host{h3} null null",
            "MOP_VALUE_SET /t:sys/host{h3}/name null h3",
            "MOP_VALUE_SET /t:sys/host{h3}/ip null 10.0.0.3"), seen);
        maapi.finishTrans(th);
    }
}
