package com.ralnetra.maapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ralnetra.conf.Conf;
import com.ralnetra.conf.ConfBuf;

import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Daemon;

/** Apply with CommitParams against the stand-in: dry-run and commit queue. */
public class CommitParamsTest {
    private Daemon daemon;
    private Socket socket;
    private Maapi maapi;

    @Before
    public void connect() throws Exception {
        daemon = Daemon.start(0);
        socket = new Socket("127.0.0.1", daemon.port());
        maapi = new Maapi(socket);
    }

    @After
    public void close() throws Exception {
        socket.close();
        daemon.stop();
    }

    private String hostname() throws Exception {
        int rt = maapi.startTrans(Conf.DB_RUNNING, Conf.MODE_READ, null, null, null, null);
        String s = maapi.getElem(rt, "/t:sys/hostname").toString();
        maapi.finishTrans(rt);
        return s;
    }

    @Test
    public void dryRunShowsTheChangeAndWritesNothing() throws Exception {
        int th = maapi.startTrans(Conf.DB_RUNNING, Conf.MODE_READ_WRITE, null, null, null, null);
        maapi.setElem(th, new ConfBuf("dry-box"), "/t:sys/hostname");
        CommitParams p = new CommitParams();
        p.setDryRunXml();
        ApplyResult r = maapi.applyTrans(th, false, p);
        assertTrue(r instanceof DryRunResult);
        DryRunResult dr = (DryRunResult) r;
        assertEquals(DryRunResult.Format.XML, dr.getFormat());
        DryRunResult.DryRunEntry e = dr.iterator().next();
        assertEquals(DryRunResult.DryRunEntry.Type.LOCAL_NODE, e.getType());
        assertTrue(e.getData(), e.getData().contains("/t:sys/hostname dry-box"));
        maapi.finishTrans(th);
        assertEquals("box-1", hostname());
    }

    @Test
    public void commitQueueReturnsItsQueueId() throws Exception {
        long[] ids = new long[2];
        for (int i = 0; i < 2; i++) {
            int th = maapi.startTrans(Conf.DB_RUNNING, Conf.MODE_READ_WRITE, null, null, null, null);
            maapi.setElem(th, new ConfBuf("queued-" + i), "/t:sys/hostname");
            CommitParams p = new CommitParams();
            p.setCommitQueueAsync();
            ApplyResult r = maapi.applyTrans(th, false, p);
            assertTrue(r instanceof CommitQueueResult);
            CommitQueueResult q = (CommitQueueResult) r;
            assertEquals(CommitQueueResult.Status.ASYNC, q.getStatus());
            assertTrue(q.getId() > 0);
            ids[i] = q.getId();
            maapi.finishTrans(th);
            assertEquals("queued-" + i, hostname());
        }
        assertNotEquals(ids[0], ids[1]);
    }
}
