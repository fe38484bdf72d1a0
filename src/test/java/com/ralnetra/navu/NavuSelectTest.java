package com.ralnetra.navu;

import static org.junit.Assert.assertEquals;

import com.ralnetra.StandInRule;
import com.ralnetra.conf.ConfNamespace;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.DiffIterateOperFlag;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.navu.traversal.NavuTraversalDfsMean;
import com.ralnetra.navu.traversal.NavuTreeTraversal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** NAVU XPath select, change iteration and tree traversal against the stand-in. */
public class NavuSelectTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private Maapi maapi;

    @Before
    public void connect() throws Exception {
        maapi = standIn.maapi();
    }

    /**
     * Walks from the root container into the module whose prefix is t, found by its namespace
     * hash, then into its sys container; the nodes read through the given context's transaction.
     */
    private static NavuContainer sys(NavuContext ctx) throws Exception {
        return new NavuContainer(ctx)
            .container(ConfNamespace.findNamespaceFromPrefix("t").hash()).container("sys");
    }

    @Test
    public void xPathSelectWithAPredicate() throws Exception {
        NavuContext ctx = new NavuContext(maapi);
        // Tests that only read pass 1 here, while tests that write pass 2, as throughout these
        // files.
        ctx.startRunningTrans(1);
        List<String> found = new ArrayList<>();
        // The predicate keeps hosts whose port exceeds 100; only h2 qualifies, so the single
        // result is its ip leaf, cast to NavuLeaf to read the value.
        for (NavuNode n : sys(ctx).xPathSelect("host[port > 100]/ip")) {
            found.add(n.getKeyPath() + "=" + ((NavuLeaf) n).valueAsString());
        }
        assertEquals(Arrays.asList("/t:sys/host{h2}/ip=10.0.0.2"), found);
        found.clear();
        // An absolute path with prefixed steps, selected from the root container; a match on a
        // list entry comes back as a NavuListEntry, and only h1 has kind server.
        for (NavuNode n : new NavuContainer(ctx).xPathSelect("/t:sys/t:host[t:kind='server']")) {
            found.add(n.getClass().getSimpleName() + " " + n.getKeyPath());
        }
        assertEquals(Arrays.asList("NavuListEntry /t:sys/host{h1}"), found);
        ctx.finishClearTrans();
    }

    @Test
    public void changesReportCreateModifyDelete() throws Exception {
        NavuContext ctx = new NavuContext(maapi);
        int th = ctx.startRunningTrans(2);
        // A change outside t:sys, under a device's config; the exact set compared below shows
        // getChanges on sys does not report it.
        maapi.create(th, "/ncs:devices/device{r1}/t:config/vlan{10}");
        NavuContainer sys = sys(ctx);
        // Creating h3 and setting its ip yields three changes: the entry created, plus value sets
        // for its key leaf name and for ip.
        sys.list("host").create("h3").leaf("ip").set("10.0.0.3");
        sys.leaf("hostname").set("box-2");
        sys.list("host").delete("h2");

        // A separate read transaction whose context is handed to getChanges; it is closed with
        // finishTrans at the end.
        int before = standIn.readTrans();
        List<String> changes = new ArrayList<>();
        for (NavuNode n : sys.getChanges(new NavuContext(maapi, before))) {
            // Only leaves carry an old value; hostname reports box-1, while the new leaves of h3
            // have none, so nothing is appended for them.
            String old = n instanceof NavuLeaf && ((NavuLeaf) n).getOldValue() != null
                ? " old=" + ((NavuLeaf) n).getOldValue() : "";
            changes.add(n.getChangeFlag() + " " + n.getKeyPath() + old);
        }
        // Compared as sorted sets, so the order of the change report is not checked.
        assertEquals(new TreeSet<>(Arrays.asList("MOP_CREATED /t:sys/host{h3}",
                                                 "MOP_VALUE_SET /t:sys/host{h3}/name",
                                                 "MOP_VALUE_SET /t:sys/host{h3}/ip",
                                                 "MOP_VALUE_SET /t:sys/hostname old=box-1",
                                                 "MOP_DELETED /t:sys/host{h2}")),
                     new TreeSet<>(changes));
        // a change reported on the list node itself
        NavuChangeDiffIterate onList = new NavuChangeDiffIterate(sys, ctx);
        // Calls iterate directly instead of through a real diff, passing the list path, the
        // MOP_MODIFIED flag and null for the other arguments; the first collected node then
        // carries that flag and path.
        onList.iterate(new ConfPath("/t:sys/host").getKP(), DiffIterateOperFlag.MOP_MODIFIED, null, null, null);
        NavuNode list = onList.getChangeSet().get(0);
        assertEquals("MOP_MODIFIED /t:sys/host", list.getChangeFlag() + " " + list.getKeyPath());
        maapi.finishTrans(before);
        ctx.finishClearTrans();
    }

    @Test
    public void findChangesGivesOneChangePerHost() throws Exception {
        NavuContext ctx = new NavuContext(maapi);
        int th = ctx.startRunningTrans(2);
        maapi.create(th, "/ncs:devices/device{r1}/t:config/vlan{10}");
        NavuContainer sys = sys(ctx);
        sys.list("host").create("h3").leaf("ip").set("10.0.0.3");
        sys.list("host").elem("h1").leaf("port").set("23");
        sys.list("host").delete("h2");
        sys.leaf("hostname").set("box-2");

        int before = standIn.readTrans();
        // Name hashes walked from the parent of sys: first sys, then the host list, so each change
        // below a host entry is grouped under that entry's key.
        Integer[] criteria = {ConfNamespace.stringToHash("sys"), ConfNamespace.stringToHash("host")};
        List<String> found = new ArrayList<>();
        // The search starts at the module container, the parent of sys, because the criteria begin
        // with the sys step.
        for (NavuChange c : ((NavuContainer) sys.getParent())
                 .findChanges(new NavuContext(maapi, before), criteria).values()) {
            found.add(c.getKey() + " " + c.getChange() + " " + c.size());
        }
        // h3's size of 3 matches the create plus the name and ip sets seen in the previous test;
        // hostname lies outside host and is not reported.
        assertEquals(Arrays.asList("{h2} MOP_DELETED 1", "{h1} MOP_MODIFIED 2", "{h3} MOP_CREATED 3"), found);

        // a list inside a list entry, the entry's key matched by 0
        Integer[] inEntry = {ConfNamespace.stringToHash("devices"), ConfNamespace.stringToHash("device"), 0,
                             ConfNamespace.stringToHash("config"), ConfNamespace.stringToHash("vlan")};
        // The search starts at the ncs module container, so the criteria begin at devices, with 0
        // in the device entry's key position.
        NavuContainer ncs = new NavuContainer(ctx).container(ConfNamespace.findNamespaceFromPrefix("ncs").hash());
        found.clear();
        for (NavuChange c : ncs.findChanges(new NavuContext(maapi, before), inEntry).values()) {
            found.add(c.getKey() + " " + c.getChange() + " " + c.size());
        }
        // Only the vlan entry created at the start is found, keyed by its own key 10 rather than
        // by the device's key r1.
        assertEquals(Arrays.asList("{10} MOP_CREATED 2"), found);
        maapi.finishTrans(before);
        ctx.finishClearTrans();
    }

    @Test
    public void depthFirstTraversalWithAFilter() throws Exception {
        NavuContext ctx = new NavuContext(maapi);
        ctx.startRunningTrans(1);
        // A traversal over the context's whole tree, using the depth-first strategy object.
        NavuTreeTraversal trav = NavuTreeTraversal.createInstance(ctx, new NavuTraversalDfsMean());
        List<String> ips = new ArrayList<>();
        // The filter is called for each visited node; it collects the key paths of leaves whose
        // name ends in ip, and h1 comes before h2 in list order.
        trav.addFilter(node -> {
                if (node instanceof NavuLeaf && node.getName().endsWith("ip")) {
                    ips.add(node.getKeyPath());
                }
            });
        // traverse returns the visited key paths from both modules, including a route entry with a
        // two-part key and a device's address leaf.
        Set<String> visited = trav.traverse();
        assertEquals(Arrays.asList("/t:sys/host{h1}/ip", "/t:sys/host{h2}/ip"), ips);
        assertEquals(true, visited.contains("/t:sys/route{10.1.0.0/16 red}/next-hop"));
        assertEquals(true, visited.contains("/ncs:devices/device{r1}/address"));
        ctx.finishClearTrans();
    }
}
