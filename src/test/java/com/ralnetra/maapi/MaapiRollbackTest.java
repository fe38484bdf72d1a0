/*
 * Checks rollback listing and loading through MAAPI, starting from the data the StandInRule
 * provides. Two commits go through the commit helper, the rollback list is read, and one rollback
 * is loaded and committed in a fresh write transaction. Each leaf is then checked through get,
 * which opens its own read transaction per lookup and so sees only committed data. Rollback
 * numbers are relative, with 0 the newest, so each load that is committed adds a rollback and
 * shifts the older numbers up by one.
 */
package com.ralnetra.maapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnetra.StandInRule;
import com.ralnetra.conf.ConfBuf;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ErrorCode;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Rollbacks: two commits are listed with their numbers; loading the newer
 * one and applying restores the values before it; loading the older one
 * goes back before both.
 */
public class MaapiRollbackTest {
    /**
     * JUnit builds a new rule instance for each test method.
     */
    @Rule
    public final StandInRule standIn = new StandInRule();
    private Maapi maapi;

    @Before
    public void connect() throws Exception {
        maapi = standIn.maapi();
    }

    /**
     * Applies and then finishes, so th cannot be used after the call; if apply throws, the
     * exception propagates and finishTrans is skipped.
     */
    private void commit(int th) throws Exception {
        maapi.applyTrans(th, false);
        maapi.finishTrans(th);
    }

    /**
     * Returns the leaf as text, or null when the path does not exist; the finally block finishes
     * the read transaction even when getElem throws.
     */
    private String get(String path) throws Exception {
        int th = standIn.readTrans();
        try {
            return maapi.exists(th, path) ? maapi.getElem(th, path).toString() : null;
        } finally {
            maapi.finishTrans(th);
        }
    }

    @Test
    public void listAndLoadBack() throws Exception {
        int th = standIn.writeTrans();
        maapi.setElem(th, new ConfBuf("one"), "/t:sys/hostname");
        commit(th);
        th = standIn.writeTrans();
        maapi.setElem(th, new ConfBuf("two"), "/t:sys/hostname");
        maapi.setElem(th, "9", "/t:sys/counter");
        maapi.create(th, "/t:sys/host{h5}");
        maapi.setElem(th, "10.0.0.5", "/t:sys/host{h5}/ip");
        maapi.delete(th, "/t:sys/host{h2}");
        commit(th);

        // Newest first: rbs[0] is the second commit with number 0 and rbs[1] the first with number
        // 1, while the fixed numbers run the other way.
        MaapiRollback[] rbs = maapi.listRollbacks();
        assertEquals(2, rbs.length);
        assertEquals(0, rbs[0].getNR());
        assertEquals(1, rbs[1].getNR());
        assertTrue(rbs[0].getFixedNR() > rbs[1].getFixedNR());
        assertFalse(rbs[0].getDate().isEmpty());

        th = standIn.writeTrans();
        // Loading 0 undoes the second commit: hostname goes from two back to one, counter back to
        // 7, h5 disappears and h2 returns with its ip and port.
        maapi.loadRollback(th, rbs[0].getNR());
        commit(th);
        assertEquals("one", get("/t:sys/hostname"));
        assertEquals("7", get("/t:sys/counter"));
        assertEquals(null, get("/t:sys/host{h5}/ip"));
        assertEquals("10.0.0.2", get("/t:sys/host{h2}/ip"));
        assertEquals("8080", get("/t:sys/host{h2}/port"));
        // the load was a commit too: now three, the newest undoes it
        assertEquals(3, maapi.listRollbacks().length);

        // rollback 2 (the first commit) goes back before all three
        th = standIn.writeTrans();
        // The numbering has shifted to 0 for the load, 1 for the second commit and 2 for the
        // first, so loading 2 restores box-1.
        maapi.loadRollback(th, 2);
        commit(th);
        assertEquals("box-1", get("/t:sys/hostname"));

        th = standIn.writeTrans();
        try {
            // Only three rollbacks exist, so 99 fails with ERR_NOEXISTS; the transaction is still
            // finished afterwards.
            maapi.loadRollback(th, 99);
            fail("loaded a rollback that is not there");
        } catch (ConfException e) {
            assertEquals(ErrorCode.ERR_NOEXISTS, e.getErrorCode());
        }
        maapi.finishTrans(th);
    }
}
