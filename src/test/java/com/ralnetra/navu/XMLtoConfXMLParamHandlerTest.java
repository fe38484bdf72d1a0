package com.ralnetra.navu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnetra.StandInRule;
import com.ralnetra.conf.ConfDefault;
import com.ralnetra.conf.ConfList;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.conf.ConfXMLParamLeaf;
import com.ralnetra.conf.ConfXMLParamStart;
import com.ralnetra.conf.ConfXMLParamStop;
import com.ralnetra.conf.ConfXMLParamValue;
import com.ralnetra.util.XMLtoConfXMLParam;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * XML below a schema node to ConfXMLParam (the SAX handlers), with the
 * schema loaded from the stand-in.
 */
public class XMLtoConfXMLParamHandlerTest {

    private static final String NS = "http://ralnetra.example.com/ns/test";

    @ClassRule
    public static final StandInRule STAND_IN = new StandInRule();

    @BeforeClass
    public static void loadSchemas() throws Exception {
        // The returned Maapi is unused; opening the connection loads the schemas that parsing
        // needs.
        STAND_IN.maapi();
    }

    private static ConfXMLParam[] parse(String xml, int mode) throws Exception {
        // Every parse is rooted at /t:sys, so the sys element itself yields no param, only its
        // children do.
        return new XMLtoConfXMLParam(xml, new ConfPath("/t:sys")).toXMLParam(mode);
    }

    /** Class name, tag and value of each param. */
    private static String show(ConfXMLParam[] params) {
        StringBuilder sb = new StringBuilder();
        for (ConfXMLParam p : params) {
            // Strips the shared ConfXMLParam prefix, so that ConfXMLParamValue prints as Value.
            sb.append(p.getClass().getSimpleName().substring("ConfXMLParam".length()))
                .append(' ').append(p.getTag());
            if (p.getValue() != null) {
                sb.append('=').append(p.getValue());
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    @Test
    public void setModeTypesLeavesAndNestsEntries() throws Exception {
        ConfXMLParam[] params = parse(
            "<sys xmlns=\"" + NS + "\">\n"
            + "  <hostname> box1 </hostname>\n"
            + "  <debug/>\n"
            + "  <mtu>9000</mtu>\n"
            + "  <dns>10.0.0.1</dns>\n"
            + "  <dns>10.0.0.2</dns>\n"
            + "  <host><name>h1</name><ip>1.2.3.4</ip><tls/></host>\n"
            + "</sys>", XMLtoConfXMLParam.MODE_SET);
        // Ten params: hostname's spaces are trimmed, the empty debug becomes a Leaf, both dns
        // elements become one Value, and the empty tls container still yields a Start and Stop
        // pair; the dns text is taken from the params, because its ConfList is checked below.
        assertEquals("Value hostname=box1\n"
                     + "Leaf debug\n"
                     + "Value mtu=9000\n"
                     + "Value dns=" + params[3].getValue() + "\n"
                     + "Start host\n"
                     + "Value name=h1\n"
                     + "Value ip=1.2.3.4\n"
                     + "Start tls\n"
                     + "Stop tls\n"
                     + "Stop host\n", show(params));
        assertTrue(params[1] instanceof ConfXMLParamLeaf);
        assertTrue(params[4] instanceof ConfXMLParamStart);
        assertTrue(params[9] instanceof ConfXMLParamStop);
        // Typed by the schema: mtu's value is a ConfUInt16, not a string.
        assertEquals("com.ralnetra.conf.ConfUInt16",
                     params[2].getValue().getClass().getName());
        // Both dns entries sit in one ConfList, in document order.
        ConfList dns = (ConfList) ((ConfXMLParamValue) params[3]).getValue();
        assertEquals(2, dns.elements().length);
        assertEquals("10.0.0.2", dns.elements()[1].toString());
    }

    @Test
    public void getModeGivesLeavesAndKeyValues() throws Exception {
        ConfXMLParam[] params = parse(
            "<sys xmlns=\"" + NS + "\"><hostname/>"
            + "<host><name>h1</name><ip/></host></sys>",
            XMLtoConfXMLParam.MODE_GET);
        // In get mode an empty leaf becomes a Leaf param to fetch, while the key name keeps its
        // value to pick the entry.
        assertEquals("Leaf hostname\n"
                     + "Start host\n"
                     + "Value name=h1\n"
                     + "Leaf ip\n"
                     + "Stop host\n", show(params));
    }

    @Test
    public void prepareModeLeavesPlaceholders() throws Exception {
        ConfXMLParam[] params = parse(
            "<sys xmlns=\"" + NS + "\"><hostname>?</hostname>"
            + "<dns>?</dns><dns>10.0.0.9</dns><mtu>1400</mtu></sys>",
            NavuParser.MODE_SET_PREPARE);
        // Three params: hostname, the folded dns list and mtu.
        assertEquals(3, params.length);
        assertTrue(params[0].getValue() instanceof ConfDefault);
        ConfList dns = (ConfList) params[1].getValue();
        assertTrue(dns.elements()[0] instanceof ConfDefault);
        assertEquals("10.0.0.9", dns.elements()[1].toString());
        assertEquals("mtu", params[2].getTag());
    }

    @Test
    public void setModeRejectsABadValue() throws Exception {
        try {
            parse("<sys xmlns=\"" + NS + "\"><mtu>big</mtu></sys>",
                  XMLtoConfXMLParam.MODE_SET);
            fail("bad value accepted");
        } catch (NavuSAXException e) {
            // The message quotes both the rejected text and the leaf name.
            assertTrue(e.getMessage(), e.getMessage().contains("Bad value \"big\" for \"mtu\""));
        }
    }
}
