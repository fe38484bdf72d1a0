// Stand-in for the daemon (not the daemon itself): a loopback server that
// speaks the library's wire protocol over an in-memory schema and datastore,
// so that the library's jobs can run here. Started by tests in-process on a
// free port, or standalone (see README) on the port from RALNETRA_PORT.
package standin;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The stand-in daemon: accepts connections and hands each to its part. */
public class Daemon {

    /** The schema the stand-in serves. */
    public final Schema schema;
    /** The datastore (running and operational). */
    public final Store store;

    private final ServerSocket server;
    private final byte[] secret;
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<>());
    private volatile boolean running = true;

    private Daemon(int port, byte[] secret) throws IOException {
        this.secret = secret;
        this.schema = Schema.load();
        this.store = new Store(this);
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "standin-accept");
        t.setDaemon(true);
        t.start();
    }

    /** Starts a stand-in on the loopback port (0 = a free port), with the secret file from the settings. */
    public static Daemon start(int port) throws IOException {
        return start(port, setting("RALNETRA_IPC_ACCESS_FILE", null));
    }

    /** Starts a stand-in that asks connecting clients for the secret in the file (null = none). */
    public static Daemon start(int port, String secretFile) throws IOException {
        byte[] secret = secretFile == null ? null : Files.readAllBytes(Paths.get(secretFile));
        return new Daemon(port, secret);
    }

    /** A setting from a system property, else the environment, else the default. */
    public static String setting(String name, String def) {
        String v = System.getProperty(name);
        if (v == null) {
            v = System.getenv(name);
        }
        return v == null ? def : v;
    }

    /** The port the stand-in listens on. */
    public int port() {
        return server.getLocalPort();
    }

    /** Stops the stand-in and closes every connection. */
    public void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException e) {
            // closing anyway
        }
        synchronized (open) {
            for (Socket s : open) {
                try {
                    s.close();
                } catch (IOException e) {
                    // closing anyway
                }
            }
        }
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        open.add(s);
        try {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] hello = new byte[9];
            in.readFully(hello);
            int id = hello[0] & 0x3f;
            if ((hello[0] & 0xc0) == 0xc0 || secret != null) {
                if (!challenge(in, out, (hello[0] & 0xc0) == 0xc0)) {
                    return;
                }
            }
            out.write(new byte[] {0, 0, 77, 0, 0, 0, 77, 0, 0});
            out.flush();
            switch (id) {
            case 5:
                new CdbConn(this, s, in, out).run();
                break;
            case 7:
                new MaapiConn(this, s, in, out).run();
                break;
            case 8: // client stream socket (config load data)
                new StreamConn(this, s, in, out).run();
                break;
            case 1: // DP control socket
            case 2: // DP worker socket
                new DpConn(this, s, in, out).run();
                break;
            case 11: // event subscriber (Notif)
                new NotifConn(this, s, in, out).run();
                break;
            default:
                // parts that serve other client ids add their case here
                break;
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            open.remove(s);
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    /** The access-secret challenge; false when the client is refused. */
    private boolean challenge(DataInputStream in, OutputStream out, boolean asked)
        throws IOException {
        if (secret == null || !asked) {
            out.write(1);
            out.flush();
            return false;
        }
        byte[] chal = new byte[33];
        chal[0] = 11;
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        System.arraycopy(random, 0, chal, 1, 32);
        out.write(chal);
        out.flush();
        byte[] resp = new byte[33];
        in.readFully(resp);
        byte[] want;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(secret);
            md.update(random);
            want = md.digest();
        } catch (Exception e) {
            throw new IOException(e);
        }
        boolean ok = resp[0] == 12 && Arrays.equals(want, Arrays.copyOfRange(resp, 1, 33));
        out.write(ok ? 0 : 1);
        out.flush();
        return ok;
    }

    /**
     * The operator interface: one command line, as typed on the standalone
     * stand-in's console; returns the answer to print.
     */
    public String command(String line) {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
        case "help":
            return "commands: help, stop, cli-command ACTIONPOINT CMD [ARG...], cli-complete ACTIONPOINT [TOKEN], progress, "
                + NotifConn.HELP + ", " + DpEvents.HELP;
        case "cli-command": // DP: run an actionpoint's CLI command callback
            return DpConn.cliCommand(this, w);
        case "cli-complete": // DP: run an actionpoint's CLI completion callback
            return DpConn.cliComplete(this, w);
        case "progress": // MAAPI: the progress events and spans recorded
            return MaapiMore.progressCommand(this);
        case "login": // Notif: start a user session (logout USID ends it)
        case "logout":
        case "notify": // Notif: a notification on a stream, stored in its replay log
        case "ha": // Notif: an HA event
        case "forward": // Notif: a forward info event
        case "snmp-trap": // Notif: an SNMPv1 trap received
            return NotifConn.command(this, w);
        case "db-lock": // DP: DB callbacks
        case "db-unlock":
        case "candidate-commit":
        case "candidate-reset":
        case "candidate-validate":
        case "delete-config":
        case "password-login": // DP: the authentication callback
        case "cmd-access": // DP: the authorization callback
        case "data-access":
        case "stream-log": // DP: a stream's log
        case "snmp-target": // DP: SNMP inform targets, and the SNMP notifications sent
        case "snmp-sent":
            return DpEvents.command(this, w);
        case "stop":
            stop();
            return "stopped";
        default:
            return "unknown command: " + w[0];
        }
    }

    /** Runs the stand-in standalone; reads operator commands from the console. */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(setting("RALNETRA_PORT", "4569"));
        Daemon d = start(port);
        System.out.println("stand-in daemon listening on 127.0.0.1:" + d.port());
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (d.running && (line = r.readLine()) != null) {
            if (!line.isBlank()) {
                System.out.println(d.command(line));
            }
        }
        // no console left: serve until stopped
        while (d.running) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
