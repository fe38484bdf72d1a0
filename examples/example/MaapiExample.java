/*
 * Writes a host entry and a load value to the running datastore in one read-write transaction,
 * applies it, then reads them back and counts host entries in a second, read-only transaction over
 * the same socket.
 */
package example;

import com.ralnetra.conf.Conf;
import com.ralnetra.conf.ConfIPv4;
import com.ralnetra.conf.ConfInt8;
import com.ralnetra.maapi.Maapi;

import java.net.Socket;

/**
 * Example: connects to the daemon, creates a host entry, sets leaves of
 * several types, applies, and reads them back in a new transaction.
 * The daemon's port comes from RALNETRA_PORT (default 4569).
 */
public class MaapiExample {

    public static void main(String[] args) throws Exception {
        // A system property wins over the environment variable, and 4569 is used only when neither
        // is set.
        String port = System.getProperty("RALNETRA_PORT",
            System.getenv().getOrDefault("RALNETRA_PORT", "4569"));
        // The {%s} key is filled from the trailing name argument of each call, so the first
        // program argument selects the host entry.
        String host = "/t:sys/host{%s}";
        String name = args.length > 0 ? args[0] : "example";
        try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(port))) {
            Maapi maapi = new Maapi(socket);

            int th = maapi.startTrans(Conf.DB_RUNNING, Conf.MODE_READ_WRITE,
                                      null, null, null, "example");
            maapi.create(th, host, name);
            maapi.setElem(th, new ConfIPv4("10.0.0.7"), host + "/ip", name);
            maapi.setElem(th, new ConfInt8("5"), host + "/prio", name);
            maapi.setElem(th, "123456789012", host + "/size", name);
            maapi.setElem(th, "2.75", "/t:sys/load");
            maapi.applyTrans(th, false);
            maapi.finishTrans(th);

            // A fresh read transaction is started because the first one was already applied and
            // finished.
            th = maapi.startTrans(Conf.DB_RUNNING, Conf.MODE_READ,
                                  null, null, null, "example");
            for (String leaf : new String[] {"ip", "prio", "size"}) {
                System.out.println(leaf + " = "
                    + maapi.getElem(th, host + "/" + leaf, name));
            }
            System.out.println("load = " + maapi.getElem(th, "/t:sys/load"));
            System.out.println("hosts = "
                + maapi.getNumberOfInstances(th, "/t:sys/host"));
            maapi.finishTrans(th);
        }
    }
}
