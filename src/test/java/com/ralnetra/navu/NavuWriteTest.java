/*
 * Exercises NAVU writes on t:sys. One test makes many edits in a single write context, applies
 * them and checks the result through a second read context. Another checks a context that takes
 * over a second context's transaction, and a third checks that rejected sets leave data as it was.
 * List order, moves included, is asserted through keys(), which turns a list's entries into their
 * key strings in iteration order.
 */
package com.ralnetra.navu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ralnetra.StandInRule;
import com.ralnetra.conf.ConfBuf;
import com.ralnetra.conf.ConfNamespace;
import com.ralnetra.conf.ConfUInt8;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.maapi.Maapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * NAVU write against the stand-in: create, set, delete and move through a
 * NavuContext's transaction, apply, and read the result in a new one.
 */
public class NavuWriteTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private Maapi maapi;

    @Before
    public void connect() throws Exception {
        maapi = standIn.maapi();
    }

    /**
     * Same navigation as in the other NAVU tests: the module found by the prefix-t namespace hash,
     * then its sys container.
     */
    private static NavuContainer sys(NavuContext ctx) throws Exception {
        return new NavuContainer(ctx)
            .container(ConfNamespace.findNamespaceFromPrefix("t").hash()).container("sys");
    }

    private static List<String> keys(NavuList list) throws Exception {
        List<String> l = new ArrayList<>();
        for (NavuContainer e : list.elements()) {
            l.add(e.getKey().toString());
        }
        return l;
    }

    @Test
    public void createSetDeleteMoveApply() throws Exception {
        NavuContext ctx = new NavuContext(maapi);
        ctx.startRunningTrans(2);
        NavuContainer sys = sys(ctx);
        NavuContainer h3 = sys.list("host").create("h3");
        h3.leaf("ip").set("10.0.0.3");
        // weight is set with a typed ConfUInt8 rather than a string, and reads back as 9.
        h3.leaf("weight").set(new ConfUInt8("9"));
        h3.leaf("kind").set("peer");
        sys.leaf("hostname").set("box-2");
        // create() on a leaf without a value makes it exist, which the read checks with exists().
        sys.leaf("debug").create();
        sys.list("host").delete("h2");
        sys.list("rule").create("allow-web").leaf("action").set("permit");
        // Rule order traced: allow-ssh, deny-all, then the new allow-web; moving allow-web before
        // deny-all gives allow-ssh, allow-web, deny-all; moving deny-all first gives deny-all,
        // allow-ssh, allow-web, as the read asserts.
        sys.list("rule").move("allow-web", NavuList.WhereTo.BEFORE, "deny-all");
        sys.list("rule").move("deny-all", NavuList.WhereTo.FIRST, null);
        NavuLeafList tags = sys.leafList("tags");
        // Tags traced: a, b, c; deleting a leaves b, c; moving c before b gives c, b.
        tags.create("a");
        tags.create("b");
        tags.create("c");
        tags.delete("a");
        tags.move("c", NavuLeafList.WhereTo.BEFORE, "b");
        // Applies and finishes the write transaction; the edits are checked only afterwards, in a
        // new read context.
        ctx.applyClearTrans();

        NavuContext rd = new NavuContext(maapi);
        rd.startRunningTrans(1);
        NavuContainer after = sys(rd);
        assertEquals(Arrays.asList("{h1}", "{h3}"), keys(after.list("host")));
        NavuContainer e = after.list("host").elem("h3");
        assertEquals("10.0.0.3", e.leaf("ip").valueAsString());
        assertEquals("9", e.leaf("weight").valueAsString());
        assertEquals("peer", e.leaf("kind").valueAsString());
        // elem on a deleted key returns null rather than throwing.
        assertNull(after.list("host").elem("h2"));
        assertEquals("box-2", after.leaf("hostname").valueAsString());
        assertEquals(true, after.leaf("debug").exists());
        assertEquals(Arrays.asList("{deny-all}", "{allow-ssh}", "{allow-web}"), keys(after.list("rule")));
        // Leaf-list elements come back as ConfBuf values, compared in order.
        assertEquals(Arrays.asList(new ConfBuf("c"), new ConfBuf("b")),
                     new ArrayList<ConfValue>(after.leafList("tags").elements()));
        rd.finishClearTrans();
    }

    @Test
    public void copiedContextWritesAndFirstMovedFirstStays() throws Exception {
        NavuContext rw = new NavuContext(maapi);
        rw.startRunningTrans(2);
        NavuContext ctx = new NavuContext(maapi);
        // ctx opens no transaction of its own; after set(rw), nodes built from ctx work in rw's
        // write transaction.
        ctx.set(rw);
        NavuList rules = sys(ctx).list("rule");
        assertEquals(Arrays.asList("{allow-ssh}", "{deny-all}"), keys(rules));
        // Moving the entry that is already first keeps the order and does not fail.
        rules.move("allow-ssh", NavuList.WhereTo.FIRST, null);
        assertEquals(Arrays.asList("{allow-ssh}", "{deny-all}"), keys(rules));
        rw.finishClearTrans();
    }

    @Test
    public void setOfABadValueFails() throws Exception {
        NavuContext ctx = new NavuContext(maapi);
        ctx.startRunningTrans(2);
        NavuContainer h1 = sys(ctx).list("host").elem("h1");
        try {
            // 300 is not a valid address octet, so the set throws NavuException.
            h1.leaf("ip").set("10.0.0.300");
            fail("set ip 10.0.0.300");
        } catch (NavuException expected) {
            // a value the leaf's type does not take
        }
        // The failed set left the old value in place.
        assertEquals("10.0.0.1", h1.leaf("ip").valueAsString());
        try {
            sys(ctx).container("stats").leaf("uptime").set("5");
            fail("config write of an oper leaf");
        } catch (NavuException expected) {
            // oper data needs an operational transaction
        }
        // The rejected oper write did not disturb config: debug still does not exist.
        assertFalse(sys(ctx).leaf("debug").exists());
        ctx.finishClearTrans();
    }
}
