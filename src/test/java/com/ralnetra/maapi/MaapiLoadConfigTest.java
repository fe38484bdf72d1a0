/*
 * Streams XML into a write transaction with loadConfigStream in XML merge mode and checks the
 * result through the stream and through reads. Loaded data shows in the write transaction at once
 * but reaches running only after applyTrans, and merge keeps the host entries already there.
 * Malformed XML, or a value the schema rejects, fails the load: hasWriteAll is false and nothing
 * from that load appears in the transaction.
 */
package com.ralnetra.maapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralnetra.StandInRule;
import com.ralnetra.conf.ConfEnumeration;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Config load through MaapiOutputStream: XML for two list entries lands in
 * the transaction and, after apply, in running; malformed XML fails the load.
 */
public class MaapiLoadConfigTest {
    /**
     * Namespace of the test module, used as the xmlns of the sys element.
     */
    private static final String NS = "http://ralnetra.example.com/ns/test";

    @Rule
    public final StandInRule standIn = new StandInRule();
    private Maapi maapi;

    @Before
    public void connect() throws Exception {
        maapi = standIn.maapi();
    }

    /**
     * The flags are OR-ed, XML format plus merge; closing ends the load, and the stream is
     * returned so the caller can ask hasWriteAll and getErrorString afterwards.
     */
    private MaapiOutputStream load(int th, String xml) throws Exception {
        MaapiOutputStream out = maapi.loadConfigStream(
            th, MaapiProto.MAAPI_CONFIG_XML | MaapiProto.MAAPI_CONFIG_MERGE);
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.close();
        return out;
    }

    @Test
    public void twoEntriesLoadAndApply() throws Exception {
        int th = standIn.writeTrans();
        MaapiOutputStream out = load(th,
            "<config xmlns=\"http://tail-f.com/ns/config/1.0\">\n"
            + "  <sys xmlns=\"" + NS + "\">\n"
            + "    <host><name>h7</name><ip>10.0.0.7</ip><port>7007</port></host>\n"
            + "    <host><name>h8</name><ip>10.0.0.8</ip><kind>peer</kind></host>\n"
            + "    <dns>10.0.0.99</dns>\n"
            + "  </sys>\n"
            + "</config>\n");
        // The stream's error string serves as the assertion message if the load did not complete.
        assertTrue(out.getErrorString(), out.hasWriteAll());
        assertEquals("10.0.0.7", maapi.getElem(th, "/t:sys/host{h7}/ip").toString());
        assertEquals("7007", maapi.getElem(th, "/t:sys/host{h7}/port").toString());
        // enum peer has the value 5
        assertEquals(new ConfEnumeration(5), maapi.getElem(th, "/t:sys/host{h8}/kind"));
        int rt = standIn.readTrans();
        // A separate read transaction sees running, which has no h7 before apply.
        assertFalse(maapi.exists(rt, "/t:sys/host{h7}"));
        maapi.finishTrans(rt);

        maapi.applyTrans(th, false);
        maapi.finishTrans(th);
        rt = standIn.readTrans();
        assertEquals("10.0.0.8", maapi.getElem(rt, "/t:sys/host{h8}/ip").toString());
        // The count includes the hosts that were already in running as well as h7 and h8.
        assertEquals(4, maapi.getNumberOfInstances(rt, "/t:sys/host"));
        // merged: the entries already there stay
        assertEquals("10.0.0.1", maapi.getElem(rt, "/t:sys/host{h1}/ip").toString());
        maapi.finishTrans(rt);
    }

    @Test
    public void malformedXmlFails() throws Exception {
        int th = standIn.writeTrans();
        MaapiOutputStream out = load(th,
            "<config><sys xmlns=\"" + NS + "\"><host><name>h9</name><ip>10.0.0.9</ip></host>");
        assertFalse(out.hasWriteAll());
        assertNotNull(out.getErrorString());
        // Checked on the same write transaction: the entry read before the parse error is not
        // kept.
        assertFalse(maapi.exists(th, "/t:sys/host{h9}"));
        // a bad value fails too, and writes nothing
        out = load(th, "<sys xmlns=\"" + NS + "\"><host><name>h9</name><ip>10.0.0.9</ip></host>"
                   + "<counter>many</counter></sys>");
        // Well-formed XML still fails when a value does not fit its leaf, here "many" for counter.
        assertFalse(out.hasWriteAll());
        assertFalse(maapi.exists(th, "/t:sys/host{h9}"));
        // The transaction is finished without apply, so running is never touched.
        maapi.finishTrans(th);
    }
}
