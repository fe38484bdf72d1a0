/*
 * Each test registers stream "interfaces" on a Dp with a replay lambda, serves the Dp, then sends
 * three link-up notifications at minutes 0, 10 and 20 and flushes them. A Notif subscriber with a
 * start time, and in the second test a stop time, then reads the events. The lambda picks what to
 * replay by comparing times strictly after start and before stop. The subscriber receives those
 * events, then STREAM_REPLAY_COMPLETE, then live events. A lambda that throws gives
 * STREAM_REPLAY_FAILED carrying its message.
 */
package com.ralnetra.dp;

import static org.junit.Assert.assertEquals;

import com.ralnetra.StandInRule;
import com.ralnetra.conf.ConfBuf;
import com.ralnetra.conf.ConfDatetime;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.conf.ConfXMLParamStart;
import com.ralnetra.conf.ConfXMLParamStop;
import com.ralnetra.conf.ConfXMLParamValue;
import com.ralnetra.notif.Notif;
import com.ralnetra.notif.NotificationCfg;
import com.ralnetra.notif.NotificationType;
import com.ralnetra.notif.StreamNotification;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;

/**
 * Notifications sent on the stream "interfaces" through a DpNotifStream are
 * kept in the stream's log with their times; a subscriber with a start time
 * gets, through the replay callback, those after it, then replay complete.
 */
public class DpNotifStreamTest {
    /**
     * Namespace value for the link-up parameters, from the same hash as the tags.
     */
    private static final int NS = hash("http://ralnetra.example.com/ns/test");

    @Rule
    public final StandInRule standIn = new StandInRule();
    /** The application's own log, which its replay callback replays. */
    private final List<Object[]> sent = new ArrayList<>();
    /**
     * Holds the start and stop of each replay call.
     */
    private final List<String> replays = new ArrayList<>();
    /**
     * Set after registration so the replay lambda can send live; a lambda cannot use the local
     * stream inside its own initializer.
     */
    private DpNotifStream live;

    private static int hash(String s) {
        CRC32 c = new CRC32();
        c.update(s.getBytes(StandardCharsets.UTF_8));
        // The CRC32 of the UTF-8 bytes, masked to the low 30 bits so the int is never negative.
        return (int) (c.getValue() & 0x3FFFFFFF);
    }

    private static ConfXMLParam[] linkUp(String ifName) {
        // The link-up container holds one if-name leaf, so getValues()[1] in event() is that leaf.
        return new ConfXMLParam[] {new ConfXMLParamStart(NS, hash("link-up")),
            new ConfXMLParamValue(NS, hash("if-name"), new ConfBuf(ifName)),
            new ConfXMLParamStop(NS, hash("link-up"))};
    }

    private static ConfDatetime at(int min) {
        // Times that differ only in the minute.
        return new ConfDatetime(2024, 1, 1, 10, min, 0, 0, 0, 0);
    }

    @Test
    public void sentNotificationsAreLoggedAndReplayedFromAStartTime() throws Exception {
        standIn.maapi(); // loads the schemas
        Dp dp = new Dp("notif-daemon", standIn.socket());
        DpNotifStream stream = dp.registerNotifStream("interfaces", (s, start, stop) -> {
            replays.add(start + " " + stop);
            try {
                live.send(at(25), linkUp("eth9")); // live during the replay: sent after replay complete
                for (Object[] n : sent) {
                    ConfDatetime t = (ConfDatetime) n[0];
                    // Strict bounds: start at minute 5 drops minute 0 and keeps 10 and 20; a null
                    // stop sets no upper bound.
                    if (t.after(start) && (stop == null || t.before(stop))) {
                        s.send(t, (ConfXMLParam[]) n[1]);
                    }
                }
            } catch (Exception e) {
                // Wraps checked failures, since the lambda can throw only DpCallbackException.
                throw new DpCallbackException(e);
            }
        });
        live = stream;
        standIn.serve(dp);

        for (int k = 0; k < 3; k++) {
            Object[] n = {at(k * 10), linkUp("eth" + k)};
            sent.add(n);
            stream.send((ConfDatetime) n[0], (ConfXMLParam[]) n[1]);
        }
        // Flushes so the log holds all three before stream-log is read.
        stream.flush();
        assertEquals("2024-01-01T10:00:00Z link-up if-name=eth0\n"
                     + "2024-01-01T10:10:00Z link-up if-name=eth1\n"
                     + "2024-01-01T10:20:00Z link-up if-name=eth2", standIn.command("stream-log interfaces"));

        NotificationCfg cfg = new NotificationCfg();
        cfg.setStreamName("interfaces");
        cfg.setStartTime(at(5));
        Notif notif = new Notif(standIn.socket(), EnumSet.of(NotificationType.NOTIF_STREAM_EVENT), cfg);
        assertEquals("eth1 " + at(10), event(notif));
        assertEquals("eth2 " + at(20), event(notif));
        StreamNotification done = (StreamNotification) notif.read();
        assertEquals(StreamNotification.STREAM_REPLAY_COMPLETE, done.getStreamNotificationType());
        // One replay call, with stop null because no stop time was set.
        assertEquals("[" + at(5) + " null]", replays.toString());
        // The eth9 sent live during the replay arrives only after replay complete.
        assertEquals("eth9 " + at(25), event(notif));

        stream.send(at(30), linkUp("eth3")); // live, after the replay
        // After the replay, a send reaches the subscriber directly.
        assertEquals("eth3 " + at(30), event(notif));
    }

    @Test
    public void replayOfATimeRangeAndARefusedReplay() throws Exception {
        standIn.maapi();
        Dp dp = new Dp("notif-daemon", standIn.socket());
        DpNotifStream stream = dp.registerNotifStream("interfaces", (s, start, stop) -> {
            // Any start before minute 0 is refused, and the refusal reaches the subscriber as a
            // failed replay.
            if (start.before(at(0))) {
                throw new DpCallbackException("no log before " + at(0));
            }
            try {
                for (int k = 0; k < 3; k++) {
                    // With start 5 and stop 15, only minute 10 (eth1) passes.
                    if (at(k * 10).after(start) && at(k * 10).before(stop)) {
                        s.send(at(k * 10), linkUp("eth" + k));
                    }
                }
            } catch (Exception e) {
                throw new DpCallbackException(e);
            }
        });
        standIn.serve(dp);
        for (int k = 0; k < 3; k++) {
            stream.send(at(k * 10), linkUp("eth" + k));
        }
        stream.flush();

        NotificationCfg cfg = new NotificationCfg();
        cfg.setStreamName("interfaces");
        cfg.setStartTime(at(5));
        cfg.setStopTime(at(15));
        Notif notif = new Notif(standIn.socket(), EnumSet.of(NotificationType.NOTIF_STREAM_EVENT), cfg);
        assertEquals("eth1 " + at(10), event(notif));
        StreamNotification done = (StreamNotification) notif.read();
        assertEquals(StreamNotification.STREAM_REPLAY_COMPLETE, done.getStreamNotificationType());

        // A start time before at(0), which the lambda refuses.
        cfg.setStartTime(new ConfDatetime(2023, 1, 1, 10, 0, 0, 0, 0, 0));
        notif = new Notif(standIn.socket(), EnumSet.of(NotificationType.NOTIF_STREAM_EVENT), cfg);
        StreamNotification failed = (StreamNotification) notif.read();
        assertEquals(StreamNotification.STREAM_REPLAY_FAILED, failed.getStreamNotificationType());
        assertEquals("no log before " + at(0), failed.getErrorString());
    }

    /** A stream notification as "if-name time". */
    private static String event(Notif notif) throws Exception {
        StreamNotification s = (StreamNotification) notif.read();
        assertEquals(StreamNotification.STREAM_NOTIFICATION_EVENT, s.getStreamNotificationType());
        // Index 1 is the if-name value between the start and stop markers.
        return s.getValues()[1].getValue() + " " + s.getEventTime();
    }
}
