/*
 * Reads the same /t:sys tree through NAVU over two contexts, a MAAPI write transaction and a CDB
 * session on the rule's socket. readSys walks from a root container through the test namespace to
 * sys and checks leaves, a leaf-list, the host list and the two-key route list. The caller passes
 * the case of choice transport expected for h2, which is udp only where the MAAPI test sets
 * udp-port in its transaction. The MAAPI test also lists the nodes of the selected case and
 * follows a nested choice.
 */
package com.ralnetra.navu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnetra.StandInRule;
import com.ralnetra.cdb.Cdb;
import com.ralnetra.conf.ConfBuf;
import com.ralnetra.conf.ConfDecimal64;
import com.ralnetra.conf.ConfIPv4;
import com.ralnetra.conf.ConfInt32;
import com.ralnetra.conf.ConfNamespace;
import com.ralnetra.conf.ConfUInt16;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.maapi.Maapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * NAVU read against the stand-in: a module container, a keyed list, leaves of
 * several types, a leaf-list and a choice's selected case, over a MAAPI
 * transaction and over CDB.
 */
public class NavuReadTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private Maapi maapi;

    @Before
    public void connect() throws Exception {
        maapi = standIn.maapi();
    }

    /**
     * Namespace hash for prefix t, used to pick the module container under the root.
     */
    private static int testNs() {
        return ConfNamespace.findNamespaceFromPrefix("t").hash();
    }

    /** Reads /t:sys through ctx, as a user walks it. */
    private static void readSys(NavuContext ctx, String h2Case) throws Exception {
        // container with a namespace hash reaches the module, and container with a name then
        // reaches its child sys.
        NavuContainer root = new NavuContainer(ctx);
        NavuContainer sys = root.container(testNs()).container("sys");
        assertEquals(new ConfBuf("box-1"), sys.leaf("hostname").value());
        assertEquals(new ConfInt32(7), sys.leaf("counter").value());
        assertEquals(new ConfDecimal64("0.25"), sys.leaf("load").value());
        assertEquals("0.25", sys.leaf("load").valueAsString());
        assertEquals("up", sys.leaf("state").valueAsString());
        assertEquals(new ConfUInt16("1500"), sys.leaf("mtu").value());
        // debug has no value here, so exists is false.
        assertFalse(sys.leaf("debug").exists());
        assertEquals(Arrays.asList(new ConfIPv4("10.0.0.53"), new ConfIPv4("10.0.0.54")),
                     new ArrayList<ConfValue>(sys.leafList("dns").elements()));

        NavuList hosts = sys.list("host");
        assertEquals(2, hosts.size());
        List<String> names = new ArrayList<>();
        for (NavuContainer e : hosts.elements()) {
            names.add(e.leaf("name").valueAsString() + "@" + e.leaf("ip").valueAsString());
        }
        assertEquals(Arrays.asList("h1@10.0.0.1", "h2@10.0.0.2"), names);
        NavuContainer h2 = hosts.elem("h2");
        assertEquals("client", h2.leaf("kind").valueAsString());
        assertEquals("8080", h2.leaf("port").valueAsString());
        assertEquals("/t:sys/host{h2}/port", h2.leaf("port").getKeyPath());
        assertEquals(h2Case, h2.getSelectedCase("transport").getTag());
        assertEquals("tcp", hosts.elem("h1").getSelectedCase("transport").getTag());

        // route has two keys, so the entry is addressed by both values in key order, prefix then
        // vrf.
        NavuContainer route = sys.list("route").elem(new String[] {"10.1.0.0/16", "red"});
        assertEquals(new ConfIPv4("10.0.0.1"), route.leaf("next-hop").value());

        // A missing entry gives null, while a child name the schema lacks throws
        // NoSuchNavuNodeException naming it.
        assertNull(hosts.elem("nosuch"));
        try {
            sys.leaf("nosuch");
            fail("a child the schema lacks");
        } catch (NoSuchNavuNodeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("nosuch"));
        }
    }

    @Test
    public void readOverMaapi() throws Exception {
        int th = standIn.writeTrans();
        // Setting udp-port switches h2 from case tcp to udp, which readSys is told to expect.
        maapi.setElem(th, "53", "/t:sys/host{h2}/udp-port");
        NavuContext ctx = new NavuContext(maapi, th);
        readSys(ctx, "udp");
        List<String> udp = new ArrayList<>();
        // The selected case, taken as nodes, holds only the leaf that was set, udp-port.
        for (NavuNode n : new NavuContainer(ctx).container(testNs()).container("sys")
                 .list("host").elem("h2").getSelectCaseAsNavuNode("transport")) {
            udp.add(n.getName());
        }
        assertEquals(Arrays.asList("udp-port"), udp);
        // a nested choice whose case is removed again has no case selected
        NavuContainer h1 = new NavuContainer(ctx).container(testNs()).container("sys").list("host").elem("h1");
        // password selects case password of the nested choice auth; once deleted, auth has no case
        // and null comes back, and the h1 container made before both writes sees each change.
        maapi.setElem(th, "pw", "/t:sys/host{h1}/password");
        assertEquals("password", h1.getSelectedCase("transport/tls/auth").getTag());
        maapi.delete(th, "/t:sys/host{h1}/password");
        assertNull(h1.getSelectedCase("transport/tls/auth"));
        maapi.finishTrans(th);
    }

    @Test
    public void readOverCdb() throws Exception {
        // Over CDB no udp-port has been set, so h2 reports tcp.
        readSys(new NavuContext(new Cdb("navu-read", standIn.socket())), "tcp");
    }
}
