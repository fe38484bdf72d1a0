package com.ralnetra.notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnetra.StandInRule;
import com.ralnetra.conf.Conf;
import com.ralnetra.conf.ConfDatetime;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.maapi.Maapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Notif against the stand-in: session, progress and commit events in order,
 * a commit that waits for the diff subscriber, heartbeats, a stream
 * replay from a start time, and forward info and SNMP trap events.
 */
public class NotifTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private Maapi maapi;

    @Before
    public void start() throws Exception {
        maapi = standIn.maapi();
        maapi.getMyUserSession(); // a round trip: its session start comes before any subscription
    }

    private int writeTwo() throws Exception {
        int th = standIn.writeTrans();
        maapi.setElem(th, "box-7", "/t:sys/hostname");
        maapi.setElem(th, "7", "/t:sys/counter");
        return th;
    }

    @Test
    public void loginThenCommitGiveSessionProgressAndCommitInOrder() throws Exception {
        Notif notif = new Notif(standIn.socket(), EnumSet.of(NotificationType.NOTIF_COMMIT_SIMPLE,
            NotificationType.NOTIF_USER_SESSION, NotificationType.NOTIF_PROGRESS));
        assertTrue(standIn.command("login alice").startsWith("usid "));
        int th = writeTwo();
        maapi.applyTrans(th, false);

        UserSessNotification us = (UserSessNotification) notif.read();
        assertEquals(UserSessNotification.USER_SESS_START, us.getUserSessionType());
        assertEquals("alice", us.getUserInfo().getUserName());

        List<String> spans = new ArrayList<>();
        Notification n;
        // Progress events are read until the first notification of another kind, which must be the
        // commit; n keeps that notification after the loop.
        while ((n = notif.read()) instanceof ProgressNotification) {
            ProgressNotification p = (ProgressNotification) n;
            assertEquals(th, p.getTransactionId());
            spans.add(p.getProgressEventType() + " " + p.getMessage());
        }
        // Each span is stored as its type and message; the apply span opens first and closes last,
        // enclosing the commit span.
        assertEquals("START applying transaction", spans.get(0));
        assertEquals("STOP applying transaction", spans.get(spans.size() - 1));
        assertTrue(spans.contains("STOP commit"));
        assertFalse(spans.contains("START write-start")); // verbose: not at normal verbosity

        CommitNotification c = (CommitNotification) n;
        assertEquals(Conf.DB_RUNNING, c.GetDatabase());
        // The commit is made through the Maapi session as admin, not by alice, who only logged in.
        assertEquals("admin", c.getUserInfo().getUserName());
        // getMyUserSession gives the session id that the commit notification reports.
        assertEquals(maapi.getMyUserSession(), c.getUserInfo().getUserId());
    }

    @Test
    public void commitWaitsForDiffNotificationDone() throws Exception {
        Notif notif = new Notif(standIn.socket(), EnumSet.of(NotificationType.NOTIF_COMMIT_DIFF));
        int th = writeTwo();
        // The commit runs on another thread because the test expects it to block until the diff
        // subscriber reports done.
        CompletableFuture<Void> commit = CompletableFuture.runAsync(() -> {
            try {
                maapi.applyTrans(th, false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        CommitDiffNotification diff = (CommitDiffNotification) notif.read();
        assertEquals(th, diff.getTransaction());
        // Leaves time for an unblocked commit to finish; the commit must still be pending.
        Thread.sleep(300);
        assertFalse(commit.isDone());
        // Releases the commit; the get waits up to five seconds and rethrows any failure from the
        // apply.
        notif.diffNotificationDone(th);
        commit.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void heartbeatAtTheAskedInterval() throws Exception {
        // The final argument asks for a heartbeat every second.
        Notif notif = new Notif(standIn.socket(), EnumSet.of(NotificationType.NOTIF_HEARTBEAT), 1);
        long t0 = System.nanoTime();
        assertTrue(notif.read() instanceof HeartbeatNotification);
        long t1 = System.nanoTime();
        assertTrue(notif.read() instanceof HeartbeatNotification);
        long t2 = System.nanoTime();
        // Nanoseconds to milliseconds: each gap must be at least 900 ms, which leaves slack under
        // the one-second interval, and the second gap must stay under 2000 ms.
        assertTrue((t1 - t0) / 1000000 >= 900 && (t2 - t1) / 1000000 >= 900);
        assertTrue((t2 - t1) / 1000000 < 2000);
    }

    @Test
    public void streamReplayFromStartTimeThenLive() throws Exception {
        // eth0 is sent before the start time taken below, so the replay must skip it; the sleeps
        // keep the timestamps apart.
        standIn.command("notify interfaces link-up if-name=eth0");
        Thread.sleep(20);
        ConfDatetime from = ConfDatetime.getConfDatetime();
        Thread.sleep(20);
        standIn.command("notify interfaces link-up if-name=eth1");
        standIn.command("notify interfaces link-down if-name=eth2");
        NotificationCfg cfg = new NotificationCfg();
        cfg.setStreamName("interfaces");
        cfg.setStartTime(from);
        // Replay gives the events after from (eth1 and eth2), then a replay-complete marker, then
        // live events.
        Notif notif = new Notif(standIn.socket(), EnumSet.of(NotificationType.NOTIF_STREAM_EVENT), cfg);

        assertEquals("link-up eth1", event(notif));
        assertEquals("link-down eth2", event(notif));
        StreamNotification done = (StreamNotification) notif.read();
        assertEquals(StreamNotification.STREAM_REPLAY_COMPLETE, done.getStreamNotificationType());
        standIn.command("notify interfaces link-up if-name=eth3");
        assertEquals("link-up eth3", event(notif));

        cfg.setXPathFilter("/t:link-down | /t:link-up[t:if-name='eth5']"); // only what the filter selects
        // The same cfg with the filter added: of the replayed events only eth2's link-down
        // matches, and eth1 and eth3 are dropped; of the two live link-ups only eth5 matches.
        Notif filtered = new Notif(standIn.socket(), EnumSet.of(NotificationType.NOTIF_STREAM_EVENT), cfg);
        assertEquals("link-down eth2", event(filtered));
        assertEquals(StreamNotification.STREAM_REPLAY_COMPLETE,
                     ((StreamNotification) filtered.read()).getStreamNotificationType());
        standIn.command("notify interfaces link-up if-name=eth4");
        standIn.command("notify interfaces link-up if-name=eth5");
        assertEquals("link-up eth5", event(filtered));
    }

    @Test
    public void forwardInfoAndSnmpTrapCarryTheirData() throws Exception {
        Notif notif = new Notif(standIn.socket(), EnumSet.of(NotificationType.NOTIF_FORWARD_INFO,
            NotificationType.NOTIF_SNMPA));
        // substring(5) drops the "usid " prefix, leaving the session id.
        String usid = standIn.command("login alice").substring(5);
        standIn.command("forward down node2 " + usid);
        ForwardNotification f = (ForwardNotification) notif.read();
        assertEquals(ForwardNotification.FORWARD_INFO_DOWN, f.getForwardType());
        assertEquals("node2", f.getTarget());
        assertEquals("alice", f.getUserInfo().getUserName());

        // The enterprise OID, generic and specific codes and timestamp come back in the v1 trap
        // info; each name=value pair becomes a varbind, and a name with an index keeps the name
        // and splits the index.
        standIn.command("snmp-trap 10.0.0.5 162 1.3.6.1.4.1.9 6 17 4200 1.3.6.1.2.1.1.5.0=box ifDescr[7.2]=eth7");
        SnmpaNotification s = (SnmpaNotification) notif.read();
        assertEquals("TrapInfo[enterprise=[1, 3, 6, 1, 4, 1, 9], generic=6, specific=17, timestamp=4200]",
                     s.getV1Trap().toString());
        assertEquals("[Varbind[[1, 3, 6, 1, 2, 1, 1, 5, 0]=box, vartype=4], Varbind[ifDescr[7, 2]=eth7, vartype=4]]",
                     Arrays.toString(s.getVarbinds()));
    }

    /** A stream notification as "name if-name". */
    private static String event(Notif notif) throws Exception {
        StreamNotification s = (StreamNotification) notif.read();
        assertEquals(StreamNotification.STREAM_NOTIFICATION_EVENT, s.getStreamNotificationType());
        ConfXMLParam[] v = s.getValues();
        // Param 0's tag is the event name, and param 1 holds the if-name value.
        return v[0].getTag() + " " + v[1].getValue();
    }
}
