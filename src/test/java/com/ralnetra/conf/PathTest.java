package com.ralnetra.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnetra.StandInRule;
import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEBinary;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Paths (job 4): parse path strings with the schema loaded from the
 * stand-in into keypaths, encode them, and print them back.
 */
public class PathTest {
    @ClassRule
    public static final StandInRule STAND_IN = new StandInRule();

    @BeforeClass
    public static void loadSchemas() throws Exception {
        // Creating the Maapi loads the schemas, and every ConfPath below needs them to resolve
        // names, so this must run before any test.
        STAND_IN.maapi();
    }

    /**
     * CRC32 of the UTF-8 bytes, masked to the low 30 bits, so the value always fits a non-negative
     * int and the (int) casts below keep it whole.
     */
    private static long hash(String s) {
        CRC32 crc = new CRC32();
        crc.update(s.getBytes(StandardCharsets.UTF_8));
        return crc.getValue() & 0x3FFFFFFF;
    }

    private static final String T = "http://ralnetra.example.com/ns/test";
    private static final String NCS = "http://ralnetra.example.com/ns/ncs";

    /**
     * A namespace-qualified tag is a two-element list of namespace hash and name hash, marked not
     * proper. It is expected wherever the path enters a namespace, as at the root sys.
     */
    private static ConfEList nsTag(String uri, String name) {
        ConfEList l = new ConfEList(new ConfEObject[] {
                new ConfELong(hash(uri)), new ConfELong(hash(name)) });
        l.setProper(false);
        return l;
    }

    /**
     * A step in the same namespace as its parent carries only the name hash.
     */
    private static ConfEObject tag(String name) {
        return new ConfELong(hash(name));
    }

    @Test
    public void keyPathWithOneKey() throws Exception {
        ConfPath p = new ConfPath("/t:sys/host{%s}/ip", "h1");
        assertFalse(p.isRel());
        assertFalse(p.isParsingDeferred());
        // The keypath runs leaf first: kp[0] is ip, kp[1] the key of host, kp[2] host, and kp[3]
        // sys with the hash of the t namespace URI.
        ConfObject[] kp = p.getKP();
        assertEquals(4, kp.length);
        assertEquals("ip", ((ConfTag) kp[0]).getTag());
        assertEquals(new ConfKey(new ConfBuf("h1")), kp[1]);
        assertEquals("sys", ((ConfTag) kp[3]).getTag());
        assertEquals((int) hash(T), ((ConfTag) kp[3]).getNSHash());
        // The expected term mirrors the keypath's order, and the string key becomes a tuple
        // holding one binary.
        ConfEObject expected = new ConfEList(new ConfEObject[] {
                tag("ip"),
                new ConfETuple(new ConfEObject[] {new ConfEBinary("h1".getBytes())}),
                tag("host"),
                nsTag(T, "sys")});
        assertEquals(expected, p.encode());
        assertEquals("/t:sys/host{h1}/ip", p.toString());
        // The XPath form prefixes every step and turns the key into a predicate on the key leaf,
        // name.
        assertEquals("/t:sys/t:host[t:name='h1']/t:ip", p.toXPathString());
        // a positional "[N]" (0 = first entry) is XPath's [N+1]
        assertEquals("/t:sys/t:host[1]/t:ip", new ConfPath("/t:sys/host[0]/ip").toXPathString());
        // and back from the keypath and from its term
        assertEquals("/t:sys/host{h1}/ip", new ConfPath(kp).toString());
        // Rebuilding from the keypath array gives the same term as parsing the string.
        assertEquals(expected, new ConfPath(kp).encode());
        // The encoded term also decodes back into a path that prints the same.
        assertEquals(p.toString(), new ConfPath((ConfEList) p.encode()).toString());
    }

    @Test
    public void keyPathWithTwoTypedKeys() throws Exception {
        // The two %s arguments fill the two keys in order, and each is parsed to its key leaf's
        // type: the prefix becomes a ConfIPv4Prefix while vrf stays a ConfBuf.
        ConfPath p = new ConfPath("/t:sys/route{%s %s}/next-hop", "10.0.0.0/8", "red");
        ConfKey key = (ConfKey) p.getKP()[1];
        assertEquals(2, key.length());
        assertTrue(key.elementAt(0) instanceof ConfIPv4Prefix);
        assertEquals(new ConfBuf("red"), key.elementAt(1));
        ConfEList enc = (ConfEList) p.encode();
        // Element 1 of the leaf-first term is the key tuple, and element 2 is route.
        assertEquals(key.encode(), enc.elementAt(1));
        assertEquals(tag("route"), enc.elementAt(2));
        assertEquals("/t:sys/route{10.0.0.0/8 red}/next-hop", p.toString());
        // prints back to a string that parses to the same keypath
        assertEquals(p.encode(), new ConfPath(p.toString()).encode());
        // the same node through an XPath with the predicates in any order
        ConfXPath xp = new ConfXPath("/t:sys/t:route[t:vrf='red'][t:prefix='10.0.0.0/8']/t:next-hop");
        // ConfXPath matches predicates to key leaves by name, so the reversed predicate order
        // still yields the same ConfKey as the {prefix vrf} form.
        ConfObject[] xkp = xp.getKP();
        assertEquals(4, xkp.length);
        assertEquals(key, xkp[1]);
    }

    @Test
    public void keyFromConfKeyArgumentAndQuoting() throws Exception {
        ConfKey k = new ConfKey(new ConfObject[] {new ConfBuf("a b")});
        // %x takes a ConfKey argument as it is, with no string parsing.
        ConfPath p = new ConfPath("/t:sys/host{%x}/prio", k);
        assertEquals(k, p.getKP()[1]);
        // A key value containing a space prints in quotes so that reparsing the string gives the
        // same key.
        assertEquals("/t:sys/host{\"a b\"}/prio", p.toString());
        assertEquals(p.encode(), new ConfPath(p.toString()).encode());
    }

    @Test
    public void namespaceChangeBelowAugment() throws Exception {
        // services is in ncs and vrouter in t, so each gets a namespace-qualified tag. vlan stays
        // in t and gets a plain tag, and element 3 is the root.
        ConfPath p = new ConfPath("/ncs:services/t:vrouter{v1}/vlan");
        ConfEList enc = (ConfEList) p.encode();
        assertEquals(nsTag(NCS, "services"), enc.elementAt(3));
        assertEquals(nsTag(T, "vrouter"), enc.elementAt(2));
        assertEquals(tag("vlan"), enc.elementAt(0));
        assertEquals("/ncs:services/t:vrouter{v1}/vlan", p.toString());
    }

    @Test
    public void relativePathsAndAppend() throws Exception {
        // A path without a leading slash is relative and prints as given.
        ConfPath r = new ConfPath("host{h1}/ip");
        assertTrue(r.isRel());
        assertEquals("host{h1}/ip", r.toString());
        ConfPath up = new ConfPath("../mtu");
        assertTrue(up.isRel());
        // The parent step is encoded as the atom ".." at element 1, because the list runs leaf
        // first.
        assertEquals(new ConfEAtom(".."),
                     ((ConfEList) up.encode()).elementAt(1));

        ConfPath p = new ConfPath("/t:sys");
        // append extends the path with relative steps, and the result encodes the same as parsing
        // the whole string.
        p.append("host{h2}");
        p.append("prio");
        assertEquals("/t:sys/host{h2}/prio", p.toString());
        assertEquals(new ConfPath("/t:sys/host{h2}/prio").encode(), p.encode());
        // copyPop returns the path without its last element.
        assertEquals("/t:sys/host{h2}", p.copyPop().toString());
        assertEquals("/", new ConfPath("/").toString());
        // The root prints as "/" and encodes as an empty list.
        assertEquals(new ConfEList(), new ConfPath("/").encode());
    }

    @Test
    public void unknownElementOrBadKeyFails() {
        // The entries fail in turn on an unknown child, an unknown top node, an unknown prefix, an
        // unknown leaf below a key, an unquoted key containing a space, and a key on a non-list
        // leaf.
        String[] bad = {"/t:sys/nosuch", "/t:nosuch", "/nope:sys", "/t:sys/host{h1}/nosuch",
                        "/t:sys/host{a b}/ip", "/t:sys/hostname{x}"};
        for (String s : bad) {
            try {
                new ConfPath(s);
                fail("parsed " + s);
            } catch (ConfException e) {
                assertEquals(ErrorCode.ERR_BADPATH, e.getErrorCode());
                // When the bad name is nosuch, the error message must contain it.
                assertTrue(e.getMessage(), !s.contains("nosuch") || e.getMessage().contains("nosuch"));
            }
        }
        try {
            // A key value is checked against its leaf's type while parsing; only the exception
            // type is asserted here.
            new ConfPath("/t:sys/route{%s red}", "not-a-prefix");
            fail("bad key value accepted");
        } catch (ConfException e) {
            // expected
        }
    }

    @Test
    public void paramsRoundTrip() throws Exception {
        int ns = (int) hash(T);
        // The Start, Value, Leaf and Stop params describe a host entry using the namespace hash
        // and the tag hashes.
        ConfXMLParam[] params = {
            new ConfXMLParamStart(ns, (int) hash("host")),
            new ConfXMLParamValue(ns, (int) hash("name"), new ConfBuf("h1")),
            new ConfXMLParamLeaf(ns, (int) hash("ip")),
            new ConfXMLParamStop(ns, (int) hash("host")),
        };
        ConfEObject term = ConfXMLParam.encode(params);
        // The first param's tag sits as the first element of the first tuple, in
        // namespace-qualified form.
        ConfEList first = (ConfEList) ((ConfETuple) ((ConfEList) term).elementAt(0)).elementAt(0);
        assertEquals(nsTag(T, "host"), first);
        ConfXMLParam[] back = ConfXMLParam.decodeParams(term);
        assertEquals(4, back.length);
        for (int i = 0; i < params.length; i++) {
            assertEquals(params[i], back[i]);
        }
        assertEquals("name", back[1].getTag());
        assertEquals(new ConfBuf("h1"), back[1].getValue());
        assertEquals(Integer.valueOf(ns), back[1].getNSHash());

        // Finding the namespace by URI lets encodeIKP take tag names, and decoding yields the same
        // hashes as the hash helper.
        ConfNamespace tns = ConfNamespace.findNamespace(T, null);
        ConfEObject ikp = ConfXMLParam.encodeIKP(null, new ConfXMLParam[] {
                new ConfXMLParamValue(tns, "hostname", new ConfBuf("x"))});
        ConfXMLParam[] ib = ConfXMLParam.decodeParams(ikp);
        assertEquals("hostname", ib[0].getTag());
        assertEquals(Integer.valueOf(ns), ib[0].getNSHash());
        assertEquals(new ConfBuf("x"), ib[0].getValue());
    }
}
