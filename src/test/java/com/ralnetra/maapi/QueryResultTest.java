/*
 * Tests a MAAPI query over the host list that selects two leaves per entry, with results as
 * KeyPathValue. rows walks a QueryResult and joins each entry's selected values with spaces,
 * giving one string per list entry. The same QueryResult is read again after reset and reset with
 * an offset, and resultCount throws once stop has ended it.
 */
package com.ralnetra.maapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ralnetra.StandInRule;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * A query over a list of four entries selecting two leaves, read in chunks;
 * reset, reset to an offset, count and stop.
 */
public class QueryResultTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private Maapi maapi;

    @Before
    public void connect() throws Exception {
        maapi = standIn.maapi();
    }

    private static List<String> rows(QueryResult<ResultType.KeyPathValue> qr) {
        List<String> l = new ArrayList<>();
        for (QueryResult.Entry<ResultType.KeyPathValue> e : qr) {
            StringBuilder b = new StringBuilder();
            for (ResultType.KeyPathValue v : e.value()) {
                b.append(b.length() == 0 ? "" : " ").append(v.value());
            }
            l.add(b.toString());
        }
        return l;
    }

    @Test
    public void fourRowsResetCountStop() throws Exception {
        int th = standIn.writeTrans();
        // h1, h2 are in running; h3, h4 only in this transaction
        maapi.create(th, "/t:sys/host{h3}");
        maapi.setElem(th, "10.0.0.3", "/t:sys/host{h3}/ip");
        maapi.create(th, "/t:sys/host{h4}");
        maapi.setElem(th, "10.0.0.4", "/t:sys/host{h4}/ip");

        // The query runs inside the write transaction, so it sees h3 and h4 next to the committed
        // h1 and h2.
        QueryResult<ResultType.KeyPathValue> qr = maapi.queryStart(
            th, "/t:sys/host", null, 3, 1, Arrays.asList("name", "t:ip"));
        List<String> want = Arrays.asList("h1 10.0.0.1", "h2 10.0.0.2", "h3 10.0.0.3", "h4 10.0.0.4");
        assertEquals(want, rows(qr));
        assertEquals(4, qr.resultCount());
        // the keypath of a selected leaf
        qr.reset();
        // Element 1 of the first row is h1's ip; a select that names a node also carries that
        // node's keypath.
        ResultType.KeyPathValue ip = qr.iterator().next().value().get(1);
        assertEquals("/t:sys/host{h1}/ip", new ConfPath(ip.keyPath()).toString());
        qr.reset();
        assertEquals(want, rows(qr));
        // reset(1) yields all four rows, as many as resultCount, and reset(3) yields only h3 and
        // h4, so offsets count from 1.
        assertEquals(qr.resultCount(), rows(resetTo(qr, 1)).size());
        assertEquals(want.subList(2, 4), rows(resetTo(qr, 3)));
        qr.stop();
        try {
            qr.resultCount();
            fail("count after stop");
        } catch (ConfException e) {
            // expected
        }

        // a select that is not a node, and one that selects nothing
        QueryResult<ResultType.KeyPathValue> q2 = maapi.queryStart(
            th, "/t:sys/host[name='h2']", "/t:sys", 10, 1, Arrays.asList("concat(name, ':', port)", "ip6"));
        // The first select is an expression rather than a node, so it has a value but no keypath;
        // ip6 is unset for h2, so both of its fields are null.
        List<ResultType.KeyPathValue> row = q2.iterator().next().value();
        assertNull(row.get(0).keyPath());
        assertEquals("h2:8080", row.get(0).value().toString());
        assertNull(row.get(1).keyPath());
        assertNull(row.get(1).value());
        q2.stop();
        maapi.finishTrans(th);
    }

    /**
     * Returns the same QueryResult after the reset so the call can be passed straight into rows.
     */
    private static QueryResult<ResultType.KeyPathValue> resetTo(QueryResult<ResultType.KeyPathValue> qr, int offset)
        throws Exception {
        qr.reset(offset);
        return qr;
    }
}
