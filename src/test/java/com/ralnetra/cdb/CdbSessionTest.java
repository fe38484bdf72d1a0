package com.ralnetra.cdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnetra.conf.ConfBuf;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfInt32;
import com.ralnetra.conf.ConfIPv4;
import com.ralnetra.conf.ConfNoExists;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfUInt32;
import com.ralnetra.conf.ErrorCode;
import com.ralnetra.maapi.Maapi;

import com.ralnetra.StandInRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * CDB sessions against the stand-in: read running (values of three types, a
 * list's size, a whole entry, a relative index, a mount id), write
 * operational data and read it back;
 * an unset leaf reads as null, an unknown path and a write to running fail.
 */
public class CdbSessionTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private Cdb cdb;

    @Before
    public void connect() throws Exception {
        // The rule owns this socket and closes it after the test, so no test closes cdb itself.
        cdb = new Cdb("test", standIn.socket());
    }

    @Test
    public void readRunning() throws Exception {
        CdbSession s = cdb.startSession(CdbDBType.CDB_RUNNING);
        assertEquals(new ConfBuf("box-1"), s.getElem("/t:sys/hostname"));
        assertEquals(new ConfInt32(7), s.getElem("/t:sys/counter"));
        // The %s in the path is filled from the next argument, here the key h2.
        assertEquals(new ConfIPv4("10.0.0.2"), s.getElem("/t:sys/host{%s}/ip", "h2"));
        assertEquals(2, s.getNumberOfInstances("/t:sys/host"));
        // The entry comes back as an array of values by position: slot 0 holds the key, slot 1 the
        // ip, and slot 2 a ConfNoExists for an unset leaf.
        ConfObject[] h1 = s.getObject(20, "/t:sys/host{h1}");
        assertEquals(new ConfBuf("h1"), h1[0]);
        assertEquals(new ConfIPv4("10.0.0.1"), h1[1]);
        assertTrue(h1[2] instanceof ConfNoExists);
        assertEquals("22", h1[6].toString());
        // An unset leaf read through getElem gives null rather than throwing, unlike the
        // ConfNoExists slot from getObject.
        assertNull(s.getElem("/t:sys/host{h1}/ip6"));
        // cd sets the session's current position, so the relative path in the next call resolves
        // under /t:sys.
        s.cd("/t:sys");
        // Positions count from 0, and h2 is the second host after h1, so its index is 1.
        assertEquals(1, s.index("host{h2}"));
        assertTrue(cdb.getMountId(new ConfPath("/t:sys")).isEmpty());
        try {
            s.getElem("/t:sys/no-such-leaf");
            fail("a path the schema lacks was read");
        } catch (ConfException e) {
            // An unknown path fails with ERR_BADPATH and does not return null, which separates it
            // from the unset leaf above.
            assertEquals(ErrorCode.ERR_BADPATH, e.getErrorCode());
        }
        try {
            // A plain session on running is read-only, so setElem must fail with ERR_NOT_WRITABLE.
            s.setElem(new ConfBuf("x"), "/t:sys/hostname");
            fail("running was written outside an upgrade session");
        } catch (ConfException e) {
            assertEquals(ErrorCode.ERR_NOT_WRITABLE, e.getErrorCode());
        }
        s.endSession();
    }

    @Test
    public void writeOperational() throws Exception {
        CdbSession s = cdb.startSession(CdbDBType.CDB_OPERATIONAL);
        s.setElem(new ConfUInt32(7200), "/t:sys/stats/uptime");
        assertEquals(new ConfUInt32(7200), s.getElem("/t:sys/stats/uptime"));

        // The entry sits in the ncsnc namespace, so operational writes are checked outside t as
        // well.
        String entry = "/ncsnc:commit-result/commit-queue/failed-device{r1}";
        s.create(entry);
        s.setElem(new ConfBuf("timeout"), entry + "/reason");
        assertTrue(s.exists(entry));
        assertEquals(new ConfBuf("timeout"), s.getElem(entry + "/reason"));
        // Deleting the entry removes its leaves too: exists turns false and reason reads as null.
        s.delete(entry);
        assertFalse(s.exists(entry));
        assertNull(s.getElem(entry + "/reason"));
        s.endSession();

        // seen from a new session
        s = cdb.startSession(CdbDBType.CDB_OPERATIONAL);
        // The uptime written earlier outlives endSession and is seen by a second session.
        assertEquals(new ConfUInt32(7200), s.getElem("/t:sys/stats/uptime"));
        s.endSession();
    }

    @Test
    public void controlCalls() throws Exception {
        cdb.waitStart();
        CdbPhase phase = cdb.getPhase();
        assertEquals(2, phase.getCurrentPhase());
        CdbTxId before = cdb.getTxId();
        cdb.setTimeout(10);
        // a commit into running gives a new transaction id
        Maapi maapi = standIn.maapi();
        int th = standIn.writeTrans();
        maapi.setElem(th, "box-2", "/t:sys/hostname");
        // Applying the write transaction commits into running, which is what moves the CDB
        // transaction id.
        maapi.applyTrans(th, false);
        maapi.finishTrans(th);
        CdbTxId after = cdb.getTxId();
        assertFalse(before.equals(after));
        // With no commit in between, two reads of the id give equal values.
        assertEquals(after, cdb.getTxId());
    }
}
