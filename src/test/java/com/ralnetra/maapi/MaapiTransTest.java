/*
 * Exercises MAAPI transactions against the StandInRule. Values are written in a write transaction,
 * applied and finished, then read back in a new read transaction. The assertions show the starting
 * data: hostname box-1, counter 7, hosts h1 and h2, and rules allow-ssh then deny-all. Failing
 * calls are told apart by their ErrorCode, and the safe variants of create, delete and getElem are
 * checked alongside the plain ones. runWithRetry and a second attached session show how an
 * operation can be rerun and how a transaction can be shared.
 */
package com.ralnetra.maapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnetra.StandInRule;
import com.ralnetra.conf.Conf;
import com.ralnetra.conf.ConfBuf;
import com.ralnetra.conf.ConfIPv4;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfInt32;
import com.ralnetra.conf.ConfKey;
import com.ralnetra.conf.ConfNamespace;
import com.ralnetra.conf.ConfNoExists;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfUInt16;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.conf.ConfXMLParamLeaf;
import com.ralnetra.conf.ConfXMLParamStart;
import com.ralnetra.conf.ConfXMLParamStop;
import com.ralnetra.conf.ConfXMLParamValue;
import com.ralnetra.conf.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * MAAPI transaction against the stand-in: write, apply, read back in a new
 * transaction, count and walk a list; a bad value fails and applies nothing.
 */
public class MaapiTransTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private Maapi maapi;

    @Before
    public void connect() throws Exception {
        maapi = standIn.maapi();
    }

    /**
     * Walks the list with a cursor until getNext returns null; element 0 of each key is the first
     * key leaf, so for host this yields the names in the order the cursor returns them.
     */
    private List<String> keys(int th, String list) throws Exception {
        MaapiCursor c = maapi.newCursor(th, list);
        List<String> names = new ArrayList<>();
        ConfKey k;
        while ((k = maapi.getNext(c)) != null) {
            names.add(k.elementAt(0).toString());
        }
        return names;
    }

    @Test
    public void writeApplyReadBackCountAndWalk() throws Exception {
        int th = standIn.writeTrans();
        maapi.setElem(th, new ConfBuf("box-9"), "/t:sys/hostname");
        maapi.setElem(th, "42", "/t:sys/counter");
        maapi.setElem(th, "1.50", "/t:sys/load");
        // The %s is filled from the trailing argument, giving /t:sys/host{h3}.
        maapi.create(th, "/t:sys/host{%s}", "h3");
        maapi.setElem(th, "10.0.0.3", "/t:sys/host{h3}/ip");
        // not visible outside the transaction before apply
        int other = standIn.readTrans();
        assertFalse(maapi.exists(other, "/t:sys/host{h3}"));
        maapi.finishTrans(other);
        maapi.applyTrans(th, false);
        maapi.finishTrans(th);

        int rt = standIn.readTrans();
        assertEquals("box-9", maapi.getElem(rt, "/t:sys/hostname").toString());
        assertEquals(new ConfInt32(42), maapi.getElem(rt, "/t:sys/counter"));
        assertEquals("1.50", maapi.getElem(rt, "/t:sys/load").toString());
        assertEquals("10.0.0.3", maapi.getElem(rt, "/t:sys/host{h3}/ip").toString());
        // safeGetElem returns null for a leaf that has no value instead of failing.
        assertNull(maapi.safeGetElem(rt, "/t:sys/host{h3}/ip6"));
        // a default, and config false data (from operational)
        assertEquals("1500", maapi.getElem(rt, "/t:sys/mtu").toString());
        assertEquals("3600", maapi.getElem(rt, "/t:sys/stats/uptime").toString());
        // Three hosts: h1 and h2 from the start plus h3 from the applied transaction.
        assertEquals(3, maapi.getNumberOfInstances(rt, "/t:sys/host"));
        assertEquals(Arrays.asList("h1", "h2", "h3"), keys(rt, "/t:sys/host"));
        maapi.finishTrans(rt);
    }

    @Test
    public void wrongTypeFailsAndNothingIsApplied() throws Exception {
        int th = standIn.writeTrans();
        maapi.setElem(th, new ConfBuf("box-x"), "/t:sys/hostname");
        try {
            // The type check happens at setElem, not at apply: a string for the int32 counter
            // fails at once with ERR_BADTYPE.
            maapi.setElem(th, new ConfBuf("many"), "/t:sys/counter");
            fail("a string in an int32 leaf was accepted");
        } catch (ConfException e) {
            assertEquals(ErrorCode.ERR_BADTYPE, e.getErrorCode());
        }
        // Finishing without apply discards the earlier hostname change, so the read still sees
        // box-1 and 7.
        maapi.finishTrans(th);

        int rt = standIn.readTrans();
        assertEquals("box-1", maapi.getElem(rt, "/t:sys/hostname").toString());
        assertEquals(new ConfInt32(7), maapi.getElem(rt, "/t:sys/counter"));
        maapi.finishTrans(rt);
    }

    @Test
    public void applyChecksMandatoryLeaves() throws Exception {
        int th = standIn.writeTrans();
        maapi.setElem(th, new ConfBuf("box-m"), "/t:sys/hostname");
        maapi.create(th, "/t:sys/host{h9}");
        try {
            // The mandatory check runs at apply: creating h9 without ip succeeds, but apply fails
            // with a message naming ip.
            maapi.applyTrans(th, false);
            fail("an entry without its mandatory ip was applied");
        } catch (ConfException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ip"));
        }
        // The failed apply leaves the committed data as it was, so neither h9 nor box-m shows up.
        maapi.finishTrans(th);
        int rt = standIn.readTrans();
        assertFalse(maapi.exists(rt, "/t:sys/host{h9}"));
        assertEquals("box-1", maapi.getElem(rt, "/t:sys/hostname").toString());
        maapi.finishTrans(rt);
    }

    @Test
    public void createExistingAndDeleteMissingFail() throws Exception {
        int th = standIn.writeTrans();
        try {
            // h1 already exists, so create fails; safeCreate on the same path returns without
            // error, and safeDelete does the same for the missing entry below.
            maapi.create(th, "/t:sys/host{h1}");
            fail();
        } catch (ConfException e) {
            assertEquals(ErrorCode.ERR_ALREADY_EXISTS, e.getErrorCode());
        }
        maapi.safeCreate(th, "/t:sys/host{h1}");
        try {
            maapi.delete(th, "/t:sys/host{nope}");
            fail();
        } catch (ConfException e) {
            assertEquals(ErrorCode.ERR_NOEXISTS, e.getErrorCode());
        }
        maapi.safeDelete(th, "/t:sys/host{nope}");
        maapi.delete(th, "/t:sys/host{h2}");
        // Counting inside the write transaction sees its own delete: h1 and h2 minus h2 leaves 1.
        assertEquals(1, maapi.getNumberOfInstances(th, "/t:sys/host"));
        maapi.finishTrans(th);
    }

    @Test
    public void valuesCaseMoveAndDeref() throws Exception {
        ConfNamespace t = ConfNamespace.findNamespaceFromPrefix("t");
        int th = standIn.writeTrans();
        // One setValues call builds entry h4 under /t:sys; Start and Stop bracket the entry, name
        // is its key, and each value is given as its typed Conf class.
        maapi.setValues(th, new ConfXMLParam[] {
                new ConfXMLParamStart(t, "host"),
                new ConfXMLParamValue(t, "name", new ConfBuf("h4")),
                new ConfXMLParamValue(t, "ip", new ConfIPv4("10.0.0.4")),
                new ConfXMLParamValue(t, "udp-port", new ConfUInt16("53")),
                new ConfXMLParamStop(t, "host")}, new ConfPath("/t:sys"));
        // getValues answers the requested leaves in order; the unset ip6 may come back as null or
        // as ConfNoExists, so the assertion accepts both.
        ConfXMLParam[] got = maapi.getValues(th, new ConfXMLParam[] {
                new ConfXMLParamLeaf(t, "ip"), new ConfXMLParamLeaf(t, "udp-port"),
                new ConfXMLParamLeaf(t, "ip6")}, new ConfPath("/t:sys/host{h4}"));
        assertEquals("10.0.0.4", got[0].getValue().toString());
        assertEquals(new ConfUInt16("53"), got[1].getValue());
        assertTrue(got[2].getValue() == null || got[2].getValue() instanceof ConfNoExists);
        // The udp-port set on h4 selects case udp of choice transport, while h1 reports tcp.
        assertEquals("udp", maapi.getCase(th, "transport", new ConfPath("/t:sys/host{h4}")).getTag());
        assertEquals("tcp", maapi.getCase(th, "transport", new ConfPath("/t:sys/host{h1}")).getTag());

        assertEquals(Arrays.asList("allow-ssh", "deny-all"), keys(th, "/t:sys/rule"));
        // MOVE_FIRST with a null reference puts deny-all ahead of allow-ssh in the rule list.
        maapi.moveOrdered(th, MoveWhereFlag.MOVE_FIRST, null, "/t:sys/rule{deny-all}");
        assertEquals(Arrays.asList("deny-all", "allow-ssh"), keys(th, "/t:sys/rule"));

        // deref follows the primary-host value to exactly one target, the name key leaf of host
        // h2.
        maapi.setElem(th, "h2", "/t:sys/primary-host");
        ConfObject[][] d = maapi.deref(th, "/t:sys/primary-host");
        assertEquals(1, d.length);
        assertEquals("/t:sys/host{h2}/name", new ConfPath(d[0]).toString());
        maapi.applyTrans(th, false);
        maapi.finishTrans(th);

        int rt = standIn.readTrans();
        assertEquals(Arrays.asList("deny-all", "allow-ssh"), keys(rt, "/t:sys/rule"));
        // After apply, the new rule order and host h4 are visible from a read transaction.
        assertEquals(Arrays.asList("h1", "h2", "h4"), keys(rt, "/t:sys/host"));
        maapi.finishTrans(rt);
    }

    @Test
    public void runWithRetryRerunsUntilTheOperationIsDone() throws Exception {
        // the first run collides with an existing entry and asks to be rerun
        List<Integer> runs = new ArrayList<>();
        // The operation gets a counter starting at 0; returning true asks for another run and
        // false stops, so runWithRetry returns true here after two runs and false below when every
        // run asks again.
        assertTrue(maapi.runWithRetry((m, counter) -> {
            runs.add(counter);
            int th = m.startTrans(Conf.DB_RUNNING, Conf.MODE_READ_WRITE, null, null, null, null);
            try {
                // Run 0 targets the existing h1 and fails, which is caught and returns true; run 1
                // creates h7 with its mandatory ip and applies. The finally block finishes the
                // transaction on both paths.
                m.create(th, counter == 0 ? "/t:sys/host{h1}" : "/t:sys/host{h7}");
                m.setElem(th, "10.0.0.7", "/t:sys/host{h7}/ip");
                m.applyTrans(th, false);
                return false;
            } catch (MaapiException e) {
                return true;
            } finally {
                m.finishTrans(th);
            }
        }, 3));
        assertEquals(Arrays.asList(0, 1), runs);
        int rt = standIn.readTrans();
        assertTrue(maapi.exists(rt, "/t:sys/host{h7}"));
        // an operation that always asks to be rerun gives up after the maximum
        assertFalse(maapi.runWithRetry((m, counter) -> true, 2));
    }

    @Test
    public void anotherSessionAttachesWritesAndDetaches() throws Exception {
        int th = standIn.writeTrans();
        // A second Maapi on its own socket attaches to the first session's transaction, so its
        // write lands in that transaction.
        Maapi other = new Maapi(standIn.socket());
        other.attach(th, 0);
        other.setElem(th, "attached", "/t:sys/hostname");
        other.detach(th);
        try {
            // After detach this session no longer knows the handle and fails with ERR_NOEXISTS,
            // while the owning session still applies the write.
            other.getElem(th, "/t:sys/hostname");
            fail("detached session still reads the transaction");
        } catch (MaapiException e) {
            assertEquals(ErrorCode.ERR_NOEXISTS, e.getErrorCode());
        }
        maapi.applyTrans(th, false);
        maapi.finishTrans(th);
        assertEquals("attached", maapi.getElem(standIn.readTrans(), "/t:sys/hostname").toString());
    }
}
