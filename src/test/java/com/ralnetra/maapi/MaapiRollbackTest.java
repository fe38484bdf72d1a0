package com.ralnetra.maapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnetra.conf.Conf;
import com.ralnetra.conf.ConfBuf;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ErrorCode;

import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Daemon;

/**
 * Rollbacks: two commits are listed with their numbers; loading the newer
 * one and applying restores the values before it; loading the older one
 * goes back before both.
 */
public class MaapiRollbackTest {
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

    private int write() throws Exception {
        return maapi.startTrans(Conf.DB_RUNNING, Conf.MODE_READ_WRITE, null, null, null, null);
    }

    private void commit(int th) throws Exception {
        maapi.applyTrans(th, false);
        maapi.finishTrans(th);
    }

    private String get(String path) throws Exception {
        int th = maapi.startTrans(Conf.DB_RUNNING, Conf.MODE_READ, null, null, null, null);
        try {
            return maapi.exists(th, path) ? maapi.getElem(th, path).toString() : null;
        } finally {
            maapi.finishTrans(th);
        }
    }

    @Test
    public void listAndLoadBack() throws Exception {
        int th = write();
        maapi.setElem(th, new ConfBuf("one"), "/t:sys/hostname");
        commit(th);
        th = write();
        maapi.setElem(th, new ConfBuf("two"), "/t:sys/hostname");
        maapi.setElem(th, "9", "/t:sys/counter");
        maapi.create(th, "/t:sys/host{h5}");
        maapi.setElem(th, "10.0.0.5", "/t:sys/host{h5}/ip");
        maapi.delete(th, "/t:sys/host{h2}");
        commit(th);

        MaapiRollback[] rbs = maapi.listRollbacks();
        assertEquals(2, rbs.length);
        assertEquals(0, rbs[0].getNR());
        assertEquals(1, rbs[1].getNR());
        assertTrue(rbs[0].getFixedNR() > rbs[1].getFixedNR());
        assertFalse(rbs[0].getDate().isEmpty());

        th = write();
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
        th = write();
        maapi.loadRollback(th, 2);
        commit(th);
        assertEquals("box-1", get("/t:sys/hostname"));

        th = write();
        try {
            maapi.loadRollback(th, 99);
            fail("loaded a rollback that is not there");
        } catch (ConfException e) {
            assertEquals(ErrorCode.ERR_NOEXISTS, e.getErrorCode());
        }
        maapi.finishTrans(th);
    }
}
