/*
 * Applies hostname changes with applyTrans and a CommitParams, then checks which ApplyResult
 * subtype comes back. A dry run gives a DryRunResult holding the change as XML and leaves running
 * at "box-1". An async commit-queue apply gives a CommitQueueResult with status ASYNC and a
 * positive id, and the new hostname is then readable from running. Each test opens and finishes
 * its own transactions.
 */
package com.ralnetra.maapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ralnetra.StandInRule;
import com.ralnetra.conf.ConfBuf;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** Apply with CommitParams against the stand-in: dry-run and commit queue. */
public class CommitParamsTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private Maapi maapi;

    @Before
    public void connect() throws Exception {
        maapi = standIn.maapi();
    }

    /**
     * Uses its own read transaction, so it sees running rather than any pending write transaction.
     */
    private String hostname() throws Exception {
        int rt = standIn.readTrans();
        String s = maapi.getElem(rt, "/t:sys/hostname").toString();
        maapi.finishTrans(rt);
        return s;
    }

    @Test
    public void dryRunShowsTheChangeAndWritesNothing() throws Exception {
        int th = standIn.writeTrans();
        maapi.setElem(th, new ConfBuf("dry-box"), "/t:sys/hostname");
        CommitParams p = new CommitParams();
        p.setDryRunXml();
        ApplyResult r = maapi.applyTrans(th, false, p);
        assertTrue(r instanceof DryRunResult);
        DryRunResult dr = (DryRunResult) r;
        assertEquals(DryRunResult.Format.XML, dr.getFormat());
        // Only the first entry is checked; for this change it is of the LOCAL_NODE type.
        DryRunResult.DryRunEntry e = dr.iterator().next();
        assertEquals(DryRunResult.DryRunEntry.Type.LOCAL_NODE, e.getType());
        assertTrue(e.getData(), e.getData().contains("/t:sys/hostname dry-box"));
        // Finishing after a dry run writes nothing, so running keeps the earlier hostname.
        maapi.finishTrans(th);
        assertEquals("box-1", hostname());
    }

    @Test
    public void commitQueueReturnsItsQueueId() throws Exception {
        long[] ids = new long[2];
        for (int i = 0; i < 2; i++) {
            int th = standIn.writeTrans();
            maapi.setElem(th, new ConfBuf("queued-" + i), "/t:sys/hostname");
            CommitParams p = new CommitParams();
            p.setCommitQueueAsync();
            ApplyResult r = maapi.applyTrans(th, false, p);
            assertTrue(r instanceof CommitQueueResult);
            CommitQueueResult q = (CommitQueueResult) r;
            assertEquals(CommitQueueResult.Status.ASYNC, q.getStatus());
            // A queue id is positive; the loop then requires the two queued commits to get
            // different ids.
            assertTrue(q.getId() > 0);
            ids[i] = q.getId();
            maapi.finishTrans(th);
            // Even though the apply was async, the new value is readable from running as soon as
            // the transaction is finished.
            assertEquals("queued-" + i, hostname());
        }
        assertNotEquals(ids[0], ids[1]);
    }
}
