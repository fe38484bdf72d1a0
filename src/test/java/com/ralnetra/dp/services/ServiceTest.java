package com.ralnetra.dp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnetra.StandInRule;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfIdentityRef;
import com.ralnetra.conf.ConfKey;
import com.ralnetra.dp.Dp;
import com.ralnetra.dp.DpCallbackException;
import com.ralnetra.dp.annotations.ServiceCallback;
import com.ralnetra.dp.proto.ServiceCBType;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.maapi.MaapiCursor;
import com.ralnetra.navu.NavuNode;
import com.ralnetra.ncs.ns.Ncs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * A service (servicepoint vrouter-sp) whose @ServiceCallback create writes
 * a vlan on the device the instance names, logs it and counts its runs in
 * the opaque: commit, read back, change, delete, and a failing create.
 */
public class ServiceTest {
    /**
     * SVC takes the instance name; VLAN takes the device name, then the vlan id.
     */
    private static final String SVC = "/ncs:services/t:vrouter{%s}";
    private static final String VLAN = "/ncs:devices/device{%s}/t:config/vlan{%s}";

    @Rule
    public final StandInRule standIn = new StandInRule();
    private Maapi maapi;
    private Dp dp;
    /** The "runs" opaque property each create got (null on the first). */
    private final List<String> opaques = Collections.synchronizedList(new ArrayList<String>());

    /**
     * CRC32 of the UTF-8 bytes masked to the low 30 bits, so the result always fits a non-negative
     * int and the same string always gives the same number.
     */
    private static int hash(String s) {
        CRC32 c = new CRC32();
        c.update(s.getBytes(StandardCharsets.UTF_8));
        return (int) (c.getValue() & 0x3FFFFFFF);
    }

    /** The user's service code. */
    public class VRouter {
        @ServiceCallback(servicePoint = "vrouter-sp", callType = ServiceCBType.CREATE)
        public Properties create(ServiceContext ctx, NavuNode service, NavuNode root,
                                 Properties opaque) throws DpCallbackException {
            try {
                String name = service.leaf("name").valueAsString();
                String dev = service.leaf("device").valueAsString();
                String vlan = service.leaf("vlan").valueAsString();
                if (vlan.equals("999")) {
                    throw new DpCallbackException("vlan 999 is reserved");
                }
                // Null on the first create of an instance; afterwards the counter the previous run
                // stored.
                String runs = opaque == null ? null : opaque.getProperty("runs");
                opaques.add(runs);
                Maapi m = dp.getServicePointMaapi();
                // Writing on the service node's transaction handle makes the vlan entry part of
                // the same commit as the service instance.
                int th = service.context().getMaapiHandle();
                m.create(th, VLAN, dev, vlan);
                m.setElem(th, "for " + name, VLAN + "/description", dev, vlan);
                // One log entry per create run: the test counts 1 after the first commit and 2
                // after the change.
                ServiceLog.info(service, "vlan " + vlan + " on " + dev,
                                new ConfIdentityRef(Ncs.hash, hash("service-modified")));
                Properties p = new Properties();
                // null gives 1 and "1" gives 2, so the counter equals the number of create runs so
                // far.
                p.setProperty("runs", String.valueOf(runs == null ? 1 : Integer.parseInt(runs) + 1));
                return p;
            } catch (DpCallbackException e) {
                throw e;
            } catch (Exception e) {
                // Any other failure, such as a ConfException from a leaf read or write, is wrapped
                // so it fails the commit.
                throw new DpCallbackException(e);
            }
        }
    }

    @Before
    public void start() throws Exception {
        maapi = standIn.maapi();
        dp = new Dp("vrouter-daemon", standIn.socket());
        dp.registerAnnotatedCallbacks(new VRouter());
        standIn.serve(dp);
    }

    private void commit(int th) throws Exception {
        try {
            maapi.applyTrans(th, false);
        } finally {
            maapi.finishTrans(th);
        }
    }

    @Test
    public void createReadChangeDelete() throws Exception {
        int th = standIn.writeTrans();
        maapi.create(th, SVC, "vr1");
        maapi.setElem(th, "r1", SVC + "/device", "vr1");
        maapi.setElem(th, "10", SVC + "/vlan", "vr1");
        // commit applies and then finishes the transaction in its finally block, even when apply
        // throws.
        commit(th);

        // A write transaction is used only for reading here; it is finished without being applied.
        int rt = standIn.writeTrans();
        assertTrue(maapi.exists(rt, VLAN, "r1", "10"));
        assertEquals("for vr1", maapi.getElem(rt, VLAN + "/description", "r1", "10").toString());
        assertEquals(1, maapi.getNumberOfInstances(rt, SVC + "/log/log-entry", "vr1"));
        MaapiCursor c = maapi.newCursor(rt, SVC + "/log/log-entry", "vr1");
        ConfKey k = maapi.getNext(c);
        assertEquals("vlan 10 on r1",
                     maapi.getElem(rt, SVC + "/log/log-entry{%x}/message", "vr1", k).toString());
        maapi.finishTrans(rt);

        th = standIn.writeTrans();
        maapi.setElem(th, "20", SVC + "/vlan", "vr1");
        commit(th);
        rt = standIn.writeTrans();
        assertFalse(maapi.exists(rt, VLAN, "r1", "10"));
        assertTrue(maapi.exists(rt, VLAN, "r1", "20"));
        assertEquals(2, maapi.getNumberOfInstances(rt, SVC + "/log/log-entry", "vr1"));
        maapi.finishTrans(rt);
        // Two create runs: the first received null, the rerun on change received the first run's
        // "1".
        assertEquals(Arrays.asList(null, "1"), opaques);

        th = standIn.writeTrans();
        maapi.delete(th, SVC, "vr1");
        commit(th);
        rt = standIn.writeTrans();
        assertFalse(maapi.exists(rt, VLAN, "r1", "20"));
        // The device r1 itself stays; only what the service created is removed with it.
        assertTrue(maapi.exists(rt, "/ncs:devices/device{r1}"));
        assertFalse(maapi.exists(rt, SVC, "vr1"));
        maapi.finishTrans(rt);
    }

    @Test
    public void failingCreateFailsTheCommit() throws Exception {
        int th = standIn.writeTrans();
        maapi.create(th, SVC, "vr2");
        maapi.setElem(th, "r1", SVC + "/device", "vr2");
        maapi.setElem(th, "999", SVC + "/vlan", "vr2");
        try {
            commit(th);
            fail("commit should fail");
        } catch (ConfException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("vlan 999 is reserved"));
        }
        int rt = standIn.writeTrans();
        // The rejected create leaves nothing of the transaction behind, not even the service
        // instance.
        assertFalse(maapi.exists(rt, SVC, "vr2"));
        maapi.finishTrans(rt);
    }
}
