package com.ralnetra;

import com.ralnetra.conf.Conf;
import com.ralnetra.dp.Dp;
import com.ralnetra.maapi.Maapi;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.rules.ExternalResource;

import standin.Daemon;

/**
 * Test fixture: the daemon stand-in started in-process on a free port, with
 * the sockets, the Maapi and the data providers a test opens on it; all are
 * closed, and the stand-in stopped, when the test (or class) ends.
 */
public class StandInRule extends ExternalResource {
    private Daemon daemon;
    private Maapi maapi;
    /**
     * This is used as a stack, so after() closes things in the reverse order of opening.
     */
    private final Deque<AutoCloseable> opened = new ArrayDeque<>();

    @Override
    protected void before() throws Throwable {
        daemon = Daemon.start(0);
    }

    @Override
    protected void after() {
        while (!opened.isEmpty()) {
            try {
                opened.pop().close();
            } catch (Exception e) {
                // closing anyway
            }
        }
        maapi = null;
        daemon.stop();
    }

    /** The running stand-in. */
    public Daemon daemon() {
        return daemon;
    }

    /** Runs an operator command on the stand-in and gives its answer. */
    public String command(String line) {
        return daemon.command(line);
    }

    /** A new socket to the stand-in, with a 10 s read timeout. */
    public Socket socket() throws IOException {
        Socket s = new Socket("127.0.0.1", daemon.port());
        // With 10000 ms, a missing reply fails the test instead of hanging it.
        s.setSoTimeout(10000);
        opened.push(s);
        return s;
    }

    /** A Maapi on its own socket, made at the first call (it loads the schemas). */
    public Maapi maapi() throws Exception {
        if (maapi == null) {
            maapi = new Maapi(socket());
        }
        return maapi;
    }

    /** Starts a read transaction on running. */
    public int readTrans() throws Exception {
        return maapi().startTrans(Conf.DB_RUNNING, Conf.MODE_READ, null, null, null, null);
    }

    /** Starts a read-write transaction on running. */
    public int writeTrans() throws Exception {
        return maapi().startTrans(Conf.DB_RUNNING, Conf.MODE_READ_WRITE, null, null, null, null);
    }

    /** Ends dp's registration and runs its control loop in a thread until the test ends. */
    public Dp serve(Dp dp) throws Exception {
        dp.registerDone();
        // This is pushed before the reader starts. Closing dp in after() makes read() throw, which
        // ends the loop.
        opened.push(dp::close);
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    dp.read();
                }
            } catch (Exception e) {
                // closed
            }
        });
        // The reader is a daemon thread, so one still blocked in read() does not keep the JVM
        // running.
        reader.setDaemon(true);
        reader.start();
        return dp;
    }
}
