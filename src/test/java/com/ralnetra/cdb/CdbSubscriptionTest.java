package com.ralnetra.cdb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnetra.StandInRule;
import com.ralnetra.conf.ConfNoExists;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfUInt32;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.conf.DiffIterateOperFlag;
import com.ralnetra.conf.DiffIterateResultFlag;
import com.ralnetra.maapi.Maapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/**
 * CDB subscription against the stand-in: a MAAPI commit that creates one
 * host and changes another notifies the host subscriber, whose diff
 * iteration reports both; the route subscriber is not notified by it.
 * A commit that deletes an entry shows in getModifications. An operational
 * point is notified with SUB_OPER by a CDB operational write and by a trigger.
 */
public class CdbSubscriptionTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    /** Records each change as "path op old new". */
    private static List<String> changes(CdbSubscription sub, int point) throws Exception {
        List<String> l = new ArrayList<>();
        sub.diffIterate(point, new CdbDiffIterate() {
                public DiffIterateResultFlag iterate(ConfObject[] kp, DiffIterateOperFlag op,
                                                     ConfObject oldValue, ConfObject newValue,
                                                     Object state) {
                    l.add(new ConfPath(kp) + " " + op + " " + oldValue + " " + newValue);
                    // Recursing brings in the leaves under created and modified entries, such as
                    // h3/name and h3/ip.
                    return DiffIterateResultFlag.ITER_RECURSE;
                }
            }, null, null);
        return l;
    }

    @Test
    public void commitNotifiesAndDiffIterates() throws Exception {
        Cdb cdb = new Cdb("test", standIn.socket());
        CdbSubscription sub = cdb.newSubscription();
        // Routes get priority 0 and hosts get 1. The returned ids are what read() reports.
        int routes = sub.subscribe(0, "/t:sys/route");
        int hosts = sub.subscribe(1, "/t:sys/host");
        // Called once, after all subscribe calls and before any read().
        sub.subscribeDone();

        Maapi maapi = standIn.maapi();
        int th = standIn.writeTrans();
        maapi.create(th, "/t:sys/host{h3}");
        maapi.setElem(th, "10.0.0.3", "/t:sys/host{h3}/ip");
        maapi.setElem(th, "8081", "/t:sys/host{h2}/port");
        maapi.applyTrans(th, false);
        maapi.finishTrans(th);

        // routes has the lower priority number, so it would come first if hit
        assertArrayEquals(new int[] {hosts}, sub.read());
        assertEquals(CdbNotificationType.SUB_COMMIT, sub.getLatestNotificationType());
        // In the expected order, h2 comes before h3 and each entry's line comes before its leaves.
        // The key leaf name shows as set even though only the entry was created.
        assertEquals(Arrays.asList(
                "/t:sys/host{h2} MOP_MODIFIED null null",
                "/t:sys/host{h2}/port MOP_VALUE_SET 8080 8081",
                "/t:sys/host{h3} MOP_CREATED null null",
                "/t:sys/host{h3}/name MOP_VALUE_SET null h3",
                "/t:sys/host{h3}/ip MOP_VALUE_SET null 10.0.0.3"), changes(sub, hosts));
        List<String> mods = new ArrayList<>();
        // INCLUDE_LISTS makes list entries appear as params, not only leaf values.
        for (ConfXMLParam p : sub.getModifications(hosts,
                 EnumSet.of(CdbGetModificationFlag.CDB_GET_MODS_INCLUDE_LISTS), null)) {
            mods.add(p.getTag() + "=" + p.getValue());
        }
        // Only membership is checked, so order and extra params do not matter.
        assertTrue(mods.toString(), mods.contains("port=8081") && mods.contains("ip=10.0.0.3"));
        // Each read() is followed by sync(), which acknowledges that notification before the next
        // one is read.
        sub.sync();

        // a trigger notifies the route point: its entry comes as created
        cdb.triggerSubscriptions(new int[] {routes});
        assertArrayEquals(new int[] {routes}, sub.read());
        assertEquals("/t:sys/route{10.1.0.0/16 red} MOP_CREATED null null", changes(sub, routes).get(0));
        sub.sync();

        // a deleted entry: its start, key, delete marker (not_found) and stop
        th = standIn.writeTrans();
        maapi.delete(th, "/t:sys/host{h3}");
        maapi.applyTrans(th, false);
        maapi.finishTrans(th);
        // Only hosts is notified; the delete does not touch routes.
        assertArrayEquals(new int[] {hosts}, sub.read());
        mods.clear();
        for (ConfXMLParam p : sub.getModifications(hosts,
                 EnumSet.of(CdbGetModificationFlag.CDB_GET_MODS_INCLUDE_LISTS), null)) {
            mods.add(p.getTag() + "=" + p.getValue());
        }
        // The deleted entry shows as its start tag, its key, the entry tag with ConfNoExists as
        // the delete marker, and its stop tag.
        assertEquals("[host=null, name=h3, host=" + new ConfNoExists() + ", host=null]", mods.toString());
        sub.sync();
        sub.close();
    }

    @Test
    public void operWriteAndTriggerNotifyOperPoint() throws Exception {
        Cdb cdb = new Cdb("test", standIn.socket());
        CdbSubscription sub = cdb.newSubscription();
        // Here the database type is given explicitly, and the path is parsed with cdb.
        int stats = sub.subscribe(CdbDBType.CDB_OPERATIONAL, 0, new ConfPath(cdb, "/t:sys/stats"));
        sub.subscribeDone();

        CdbSession s = cdb.startSession(CdbDBType.CDB_OPERATIONAL);
        s.setElem(new ConfUInt32(7200), "/t:sys/stats/uptime");
        s.endSession();
        assertArrayEquals(new int[] {stats}, sub.read());
        assertEquals(CdbNotificationType.SUB_OPER, sub.getLatestNotificationType());
        assertEquals(Arrays.asList("/t:sys/stats/uptime MOP_VALUE_SET 3600 7200"), changes(sub, stats));
        sub.sync();

        // An operational trigger also arrives as SUB_OPER, even though nothing changed.
        cdb.triggerOperSubscriptions(new int[] {stats});
        assertArrayEquals(new int[] {stats}, sub.read());
        assertEquals(CdbNotificationType.SUB_OPER, sub.getLatestNotificationType());
        sub.sync();
        sub.close();
    }
}
