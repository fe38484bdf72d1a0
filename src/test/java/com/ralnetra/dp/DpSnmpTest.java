/*
 * Registers an SNMP notifier with notify name "std", context "ctx1" and the inform callbacks of an
 * Informs instance. It sends linkUp with two varbinds and reads the standIn rule's record of sent
 * notifications. For an inform with request id 42, the TARGETS callback gets all targets once,
 * then RESULT is called once per target. A latch of two lets the test wait for both results.
 */
package com.ralnetra.dp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnetra.StandInRule;
import com.ralnetra.conf.ConfBuf;
import com.ralnetra.conf.ConfInt32;
import com.ralnetra.conf.SnmpVarbind;
import com.ralnetra.dp.annotations.SnmpInformResponseCallback;
import com.ralnetra.dp.annotations.SnmpInformResponseCallbackProxy;
import com.ralnetra.dp.proto.SnmpInformResponseCBType;
import com.ralnetra.proto.ConfETuple;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * An SNMP notification sent through a DpSnmpNotifier is recorded by the
 * stand-in with its varbinds; an inform gives the inform response callback
 * (annotated methods) its targets and a result per target.
 */
public class DpSnmpTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private DpSnmpNotifier notifier;
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Counted down by each RESULT call; the inform test sets up two targets.
     */
    private final CountDownLatch results = new CountDownLatch(2);

    /** The user's inform response callbacks. */
    public class Informs {
        @SnmpInformResponseCallback(callPoint = "inform-cb", callType = SnmpInformResponseCBType.TARGETS)
        public void targets(Integer requestId, ConfETuple[] targets) {
            calls.add("targets " + requestId + " " + Arrays.toString(targets));
        }

        @SnmpInformResponseCallback(callPoint = "inform-cb", callType = SnmpInformResponseCBType.RESULT)
        public void result(Integer requestId, ConfETuple target, Boolean success) {
            calls.add("result " + requestId + " " + target + " " + success);
            results.countDown();
        }
    }

    @Before
    public void start() throws Exception {
        Dp dp = new Dp("snmp-daemon", standIn.socket());
        notifier = dp.registerSnmpNotifier("std", "ctx1",
            SnmpInformResponseCallbackProxy.getSnmpInformResponseCallbackProxys(new Informs())[0]);
        standIn.serve(dp);
    }

    private static SnmpVarbind[] varbinds() {
        return new SnmpVarbind[] {new SnmpVarbind("ifIndex", new ConfInt32(3)),
                                  new SnmpVarbind("ifDescr", new ConfBuf("eth0"))};
    }

    /** The stand-in's record of the sent notifications, once it has n of them. */
    private String sent(int n) throws Exception {
        // Retries until the record has at least n lines, up to 100 times 50 ms apart, then returns
        // whatever is there.
        for (int k = 0; k < 100; k++) {
            String s = standIn.command("snmp-sent");
            // "".split gives one element, so empty output must not count as one line.
            if (!s.isEmpty() && s.split("\n").length >= n) {
                return s;
            }
            Thread.sleep(50);
        }
        return standIn.command("snmp-sent");
    }

    @Test
    public void notificationIsRecordedWithItsVarbinds() throws Exception {
        notifier.send("linkUp", varbinds());
        assertEquals("linkUp notify=std context=ctx1 ifIndex=3 ifDescr=eth0", sent(1));
    }

    @Test
    public void informGivesTargetsAndResults() throws Exception {
        assertEquals("ok", standIn.command("snmp-target 10.0.0.9 162"));
        // The "down" target is the one whose result is false.
        assertEquals("ok", standIn.command("snmp-target 10.0.0.10 1162 down"));
        // 42 is the request id both callbacks receive.
        notifier.send("linkUp", varbinds(), 42);
        assertTrue(results.await(5, TimeUnit.SECONDS));
        assertEquals("[targets 42 [{{10,0,0,9},162}, {{10,0,0,10},1162}], "
                     + "result 42 {{10,0,0,9},162} true, result 42 {{10,0,0,10},1162} false]", calls.toString());
        assertEquals("linkUp notify=std context=ctx1 ifIndex=3 ifDescr=eth0 inform=2", sent(1));
    }
}
