/*
 * Checks the schema information loaded over a Maapi connection: namespace lookups by prefix, URI,
 * hash and root tag, tag hash conversions, the schema node tree, and typed conversion between
 * strings and ConfValue. The class rule and BeforeClass set this up once, and every test reads the
 * static sch that Maapi.getSchemas returns. Hashes are compared with standin.Schema.hash and the
 * Ncs constants rather than with fixed numbers.
 */
package com.ralnetra.maapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnetra.StandInRule;
import com.ralnetra.conf.ConfEnumeration;
import com.ralnetra.conf.ConfNamespace;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.ncs.ns.Ncs;
import com.ralnetra.ncs.ns.NetconfNcs;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

import standin.Schema;

/**
 * Connect and load schemas: against the stand-in, a new Maapi loads the
 * schemas; namespaces, tags, nodes and typed values are then looked up.
 */
public class SchemaLoadTest {
    private static final String TEST_URI = "http://ralnetra.example.com/ns/test";

    /**
     * A class rule is started once for the whole class, before connect runs.
     */
    @ClassRule
    public static final StandInRule STAND_IN = new StandInRule();
    private static MaapiSchemas sch;

    @BeforeClass
    public static void connect() throws Exception {
        STAND_IN.maapi();
        // getSchemas is static and relies on the connection made just before it.
        sch = Maapi.getSchemas();
    }

    @Test
    public void namespacesAndTagsByNameAndHash() {
        assertNotNull(sch);
        ConfNamespace t = ConfNamespace.findNamespaceFromPrefix("t");
        assertEquals(TEST_URI, t.uri());
        assertEquals("test", t.id());
        // The namespace hash equals Schema.hash applied to the URI.
        assertEquals(Schema.hash(TEST_URI), t.hash());
        assertEquals("t", ConfNamespace.lookupNamespaceFromURI(TEST_URI).prefix());
        assertEquals(t.hash(), ConfNamespace.lookupNamespaceFromHash(t.hash()).hash());
        // An unknown prefix yields null rather than an exception.
        assertNull(ConfNamespace.findNamespaceFromPrefix("nope"));
        // the daemon's own namespace classes hold the same numbers
        assertEquals(Ncs.hash, ConfNamespace.findNamespaceFromPrefix(Ncs.prefix).hash());
        assertEquals(NetconfNcs.uri, ConfNamespace.findNamespace(NetconfNcs.hash, null).uri());
        assertEquals("ncs", ConfNamespace.findNamespaceFromRootTag("devices").prefix());

        // Tag names hash the same way, and hashToString inverts stringToHash.
        int h = ConfNamespace.stringToHash("hostname");
        assertEquals(Schema.hash("hostname"), h);
        assertEquals("hostname", ConfNamespace.hashToString(h));
        // In Ncs, _devices holds a hash and _devices_ the matching tag string; _ned_id and
        // _ned_id_ pair the same way.
        assertEquals(Ncs._devices, ConfNamespace.stringToHash(Ncs._devices_));
        assertEquals(Ncs._ned_id_, ConfNamespace.hashToString(Ncs._ned_id));
        // For unknown tags, the instance methods return -1 and null.
        assertEquals(-1, sch.stringToHash("no-such-tag"));
        assertNull(sch.hashToString(12345));
    }

    @Test
    public void nodeTree() {
        // The path is resolved in the schema, with %s filled from the trailing argument.
        MaapiSchemas.CSNode ip = sch.findCSNode(null, TEST_URI, "/t:sys/host{%s}/ip", "h1");
        assertTrue(ip.isLeaf());
        assertEquals("ip", ip.getTag());
        // A minOccurs of 1 marks ip as required.
        assertEquals(1, ip.getNodeInfo().getMinOccurs());
        MaapiSchemas.CSNode host = ip.getParentNode();
        assertTrue(host.isList());
        assertEquals(1, host.getKeys().size());
        MaapiSchemas.CSNode route = sch.findCSNode(null, TEST_URI, "/t:sys/route");
        // route has two keys, counted the same by the NodeInfo key array and the keys list, and
        // the second is vrf.
        assertEquals(2, route.getNodeInfo().getKeys().length);
        assertEquals("vrf", route.getKeys().get(1).getTag());
        assertTrue(sch.findCSNode(null, TEST_URI, "/t:sys/dns").isLeafList());
        assertTrue(sch.findCSNode(null, TEST_URI, "/t:sys/debug").isEmptyLeaf());
        assertTrue(sch.findCSNode(null, TEST_URI, "/t:sys/primary-host").isLeafref());
        // An unknown path yields null.
        assertNull(sch.findCSNode(null, TEST_URI, "/t:sys/nothing"));
        // augmented service list under ncs:services
        MaapiSchemas.CSNode vr = sch.findCSNode(null, Ncs.uri, "/ncs:services/t:vrouter{x}/vlan");
        assertEquals(Schema.hash(TEST_URI), vr.getNSHash());
        // action params and results
        MaapiSchemas.CSNode reboot = sch.findCSNode(null, TEST_URI, "/t:sys/reboot");
        assertTrue(reboot.isAction());
        // The three-argument form finds a child of the given node by tag hash, here with 0 as the
        // second argument: delay is an action parameter and result an action result.
        assertTrue(sch.findCSNode(reboot, 0, Schema.hash("delay")).isActionParam());
        assertTrue(sch.findCSNode(reboot, 0, Schema.hash("result")).isActionResult());
        // choice with a default case and a nested choice
        List<MaapiSchemas.CSChoice> choices = host.getNodeInfo().getChoices();
        assertEquals(1, choices.size());
        MaapiSchemas.CSChoice transport = choices.get(0);
        assertEquals("transport", transport.getTag());
        assertEquals("tcp", transport.getDefaultCase().getTag());
        // The third case, held as tls, contains the nested choice auth, whose getCaseParent leads
        // back to that case.
        MaapiSchemas.CSCase tls = transport.getCases().get(2);
        assertEquals("auth", tls.getChoices().get(0).getTag());
        assertEquals(tls, tls.getChoices().get(0).getCaseParent());
        // Looking up password under host finds a case node.
        assertTrue(sch.findCSNode(host, 0, Schema.hash("password")).isCase());
        // the module's top-level nodes
        MaapiSchemas.CSSchema test = sch.findCSSchema(Schema.hash(TEST_URI));
        assertEquals(TEST_URI, test.getURI());
        // Counts the module's top-level nodes as siblings of its root node.
        assertTrue(test.getRootNode().getSiblings().size() >= 4);
        // The map from findCSMNsMap with null resolves prefix t to the test URI.
        assertEquals(TEST_URI, sch.findCSMNsMap(null).getNSByPrefix("t"));
    }

    @Test
    public void typedValues() throws Exception {
        MaapiSchemas.CSNode kind = sch.findCSNode(null, TEST_URI, "/t:sys/host/kind");
        // Enumerations convert by name: peer has ordinal 5 and turns back into peer.
        ConfValue v = sch.stringToValue(kind.getType(), "peer");
        assertEquals(5, ((ConfEnumeration) v).getOrdinalValue());
        assertEquals("peer", sch.valueToString(kind.getType(), v));

        // Each pair must round-trip exactly through stringToValue and valueToString, including the
        // six-digit fraction and offset of the timestamp, 2^64 - 1 for octets, and an address
        // prefix.
        String[][] cases = {
            {"/t:sys/load", "0.25"},
            {"/t:sys/host/ip", "10.0.0.1"},
            {"/t:sys/host/ip6", "2001:db8::1"},
            {"/t:sys/updated", "2024-01-31T10:20:30.000000+00:00"},
            {"/t:sys/octets", "18446744073709551615"},
            {"/t:sys/counter", "-7"},
            {"/t:sys/hostname", "box one"},
            {"/t:sys/enabled", "false"},
            {"/t:sys/route/prefix", "10.1.0.0/16"},
        };
        for (String[] c : cases) {
            MaapiSchemas.CSNode n = sch.findCSNode(null, TEST_URI, c[0]);
            ConfValue val = sch.stringToValue(n.getType(), c[1]);
            // The leaf path is the assertion message, so a failure names the leaf.
            assertEquals(c[0], c[1], sch.valueToString(n.getType(), val));
        }

        MaapiSchemas.CSNode ned = sch.findCSNode(null, Ncs.uri, "/ncs:devices/device/device-type/netconf/ned-id");
        ConfValue id = sch.stringToValue(ned.getType(), "ncs:router-nc-1.0");
        assertEquals("ncs:router-nc-1.0", sch.valueToString(ned.getType(), id));

        MaapiSchemas.CSNode dns = sch.findCSNode(null, TEST_URI, "/t:sys/dns");
        // A leaf-list element converts with the element type from getListType.
        ConfValue d = sch.stringToValue(dns.getNodeInfo().getType().getListType(), "10.0.0.53");
        assertEquals("10.0.0.53", d.toString());
    }

    @Test
    public void badValuesAreRefused() throws Exception {
        // Each pair must be refused with MaapiException: an unknown enum name, 256 for weight, a
        // three-part address, three decimals for load where 0.25 passes, and yes for a boolean.
        String[][] bad = {
            {"/t:sys/host/kind", "nope"},
            {"/t:sys/host/weight", "256"},
            {"/t:sys/host/ip", "10.0.0"},
            {"/t:sys/load", "0.255"},
            {"/t:sys/enabled", "yes"},
        };
        for (String[] c : bad) {
            MaapiSchemas.CSNode n = sch.findCSNode(null, TEST_URI, c[0]);
            try {
                sch.stringToValue(n.getType(), c[1]);
                fail(c[0] + " accepted " + c[1]);
            } catch (MaapiException e) {
                // refused
            }
        }
    }
}
