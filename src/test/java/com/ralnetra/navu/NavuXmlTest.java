/*
 * Checks XML input to NAVU. setValues parses a document rooted at sys and writes it into the
 * context's transaction. prepareXMLCall makes a statement whose question-mark placeholders are
 * filled by position before its setValues. Unknown elements make both setValues and
 * XMLtoConfXMLParam throw a NavuException that names the element. One test also shows that
 * NavuParser and XMLtoConfXMLParam turn the same XML into the same sequence of params.
 */
package com.ralnetra.navu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnetra.StandInRule;
import com.ralnetra.conf.ConfNamespace;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.util.XMLtoConfXMLParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** NAVU XML import against the stand-in: setValues(xml), prepared statements, XMLtoConfXMLParam. */
public class NavuXmlTest {
    /**
     * Namespace URI of the t module; each XML root element carries it so that its elements map
     * onto that schema.
     */
    private static final String NS = "http://ralnetra.example.com/ns/test";
    /**
     * One host entry, h5, with a kind and a tls container; the test asserts that writing tls
     * selects the tls case of the transport choice.
     */
    private static final String H5 =
        "<sys xmlns=\"" + NS + "\"><host><name>h5</name><ip>10.0.0.5</ip><kind>peer</kind>"
        + "<tls><cert>c5</cert></tls></host></sys>";

    @Rule
    public final StandInRule standIn = new StandInRule();
    private Maapi maapi;

    @Before
    public void connect() throws Exception {
        maapi = standIn.maapi();
    }

    private static NavuContainer sys(NavuContext ctx) throws Exception {
        return new NavuContainer(ctx)
            .container(ConfNamespace.findNamespaceFromPrefix("t").hash()).container("sys");
    }

    /**
     * Renders each param as class, tag and value, so that two param arrays can be compared as
     * strings.
     */
    private static String show(ConfXMLParam[] params) {
        List<String> l = new ArrayList<>();
        for (ConfXMLParam p : params) {
            l.add(p.getClass().getSimpleName() + " " + p.getTag() + " " + p.getValue());
        }
        return l.toString();
    }

    @Test
    public void setValuesWritesAnEntry() throws Exception {
        NavuContext ctx = new NavuContext(maapi);
        ctx.startRunningTrans(2);
        NavuContainer sys = sys(ctx);
        sys.setValues(H5);
        // A fresh navigation in the same context sees the entry before anything is applied.
        NavuContainer h5 = sys(ctx).list("host").elem("h5");
        assertEquals("10.0.0.5", h5.leaf("ip").valueAsString());
        assertEquals("peer", h5.leaf("kind").valueAsString());
        assertEquals("c5", h5.container("tls").leaf("cert").valueAsString());
        assertEquals("tls", h5.getSelectedCase("transport").getTag());

        // Both parsers get the same XML, sys's path and set mode; NavuParser also takes sys's
        // schema node.
        assertEquals(show(new NavuParser(H5, sys.getInfo().getCsNode(), sys.getConfPath(),
                                         NavuParser.MODE_SET).parse()),
                     show(new XMLtoConfXMLParam(H5, sys.getConfPath()).toXMLParam(XMLtoConfXMLParam.MODE_SET)));
        ctx.finishClearTrans();
    }

    @Test
    public void preparedStatementWritesTwoEntries() throws Exception {
        NavuContext ctx = new NavuContext(maapi);
        ctx.startRunningTrans(2);
        PreparedXMLStatement st = sys(ctx).prepareXMLCall(
            "<sys xmlns=\"" + NS + "\">"
            + "<host><name>?</name><ip>?</ip></host>"
            + "<host><name>?</name><ip>?</ip><prio>?</prio></host></sys>");
        // Indexes count the ? marks in document order: 0 and 1 fill h6, and 2 to 4 fill h7
        // including its prio.
        st.put(0, "h6");
        st.put(1, "10.0.0.6");
        st.put(2, "h7");
        st.put(3, "10.0.0.7");
        // prio accepts a negative number and reads back as -3.
        st.put(4, "-3");
        st.setValues();
        ctx.applyClearTrans();

        NavuContext rd = new NavuContext(maapi);
        rd.startRunningTrans(1);
        List<String> l = new ArrayList<>();
        for (NavuContainer e : sys(rd).list("host").elements()) {
            l.add(e.leaf("name").valueAsString() + "@" + e.leaf("ip").valueAsString());
        }
        // The existing h1 and h2 come first, then the new h6 and h7.
        assertEquals(Arrays.asList("h1@10.0.0.1", "h2@10.0.0.2", "h6@10.0.0.6", "h7@10.0.0.7"), l);
        assertEquals("-3", sys(rd).list("host").elem("h7").leaf("prio").valueAsString());
        rd.finishClearTrans();
    }

    @Test
    public void anElementTheSchemaLacksFails() throws Exception {
        NavuContext ctx = new NavuContext(maapi);
        ctx.startRunningTrans(2);
        try {
            // h8's name comes before the unknown element, yet the check at the end shows that no
            // h8 entry was written.
            sys(ctx).setValues("<sys xmlns=\"" + NS + "\"><host><name>h8</name><nosuch>1</nosuch></host></sys>");
            fail("unknown element accepted");
        } catch (NavuException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("nosuch"));
        }
        try {
            new XMLtoConfXMLParam("<sys xmlns=\"" + NS + "\"><nosuch/></sys>", sys(ctx).getConfPath())
                .toXMLParam(XMLtoConfXMLParam.MODE_SET);
            fail("unknown element accepted");
        } catch (NavuException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("nosuch"));
        }
        assertEquals(null, sys(ctx).list("host").elem("h8"));
        ctx.finishClearTrans();
    }
}
