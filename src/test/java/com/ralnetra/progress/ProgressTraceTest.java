package com.ralnetra.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnetra.StandInRule;
import com.ralnetra.conf.ConfException;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.notif.Notif;
import com.ralnetra.notif.NotificationType;
import com.ralnetra.notif.ProgressNotification;

import java.util.EnumSet;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import standin.MaapiMore;
import standin.MaapiMore.Progress;

/**
 * Progress tracing: an event and spans (with an attribute and a link) inside
 * a transaction reach the stand-in with the right trace, span and parent ids;
 * endSpan closes the span and makes its parent current.
 */
public class ProgressTraceTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private Maapi maapi;

    @Before
    public void connect() throws Exception {
        maapi = standIn.maapi();
    }

    @Test
    public void eventAndSpansInTransaction() throws Exception {
        int th = standIn.writeTrans();
        // a span outside the transaction, to link to
        Span other = new ProgressTrace(maapi, -1).startSpan("other work");

        ProgressTrace pt = new ProgressTrace(maapi, th);
        Span outer = pt.startSpan("outer");
        pt.event(Maapi.Verbosity.VERBOSE, "inside", new Attributes("step", "1"));
        // The link to other is stored on inner's start record as a trace id and span id pair.
        Span inner = pt.startSpan(Maapi.Verbosity.DEBUG, "inner", new Attributes("device", "r1"),
                                  new Span[] {other});
        assertEquals(inner.getSpanId(), pt.getCurrentSpan().getSpanId());
        assertEquals(outer.getTraceId(), inner.getTraceId());
        assertNotEquals(other.getTraceId(), inner.getTraceId());
        pt.endSpan(inner, "done");
        assertEquals(outer.getSpanId(), pt.getCurrentSpan().getSpanId());
        pt.endSpan(outer);
        // With no span open, a current span is still returned, but its span id is null.
        assertNull(pt.getCurrentSpan().getSpanId());
        try {
            pt.endSpan(inner);
            fail("ended a span twice");
        } catch (ConfException e) {
            // expected
        }

        List<Progress> ev = MaapiMore.progress(standIn.daemon());
        // Six records: index 0 is other's start, then outer's start, the inside event, inner's
        // start, inner's stop and outer's stop.
        assertEquals(6, ev.size());
        Progress start = ev.get(1);
        assertEquals(MaapiMore.EV_START, start.type);
        assertEquals(outer.getSpanId(), start.spanId);
        // outer is the first span of its trace, so it has no parent.
        assertNull(start.parentSpanId);
        assertEquals(th, start.tid);
        Progress info = ev.get(2);
        assertEquals(MaapiMore.EV_INFO, info.type);
        assertEquals("inside", info.message);
        assertEquals(outer.getSpanId(), info.spanId);
        assertEquals(outer.getTraceId(), info.traceId);
        // Verbosity is stored as the enum ordinal.
        assertEquals(Maapi.Verbosity.VERBOSE.ordinal(), info.verbosity);
        assertEquals("1", info.attributes.get("step"));
        Progress in = ev.get(3);
        assertEquals(inner.getSpanId(), in.spanId);
        assertEquals(outer.getSpanId(), in.parentSpanId);
        assertEquals("r1", in.attributes.get("device"));
        assertEquals(1, in.links.size());
        assertEquals(other.getTraceId(), in.links.get(0)[0]);
        assertEquals(other.getSpanId(), in.links.get(0)[1]);
        Progress stop = ev.get(4);
        assertEquals(MaapiMore.EV_STOP, stop.type);
        assertEquals(inner.getSpanId(), stop.spanId);
        assertEquals("done", stop.annotation);
        // The stop record carries a non-negative duration and the annotation passed to endSpan.
        assertNotNull(stop.duration);
        assertTrue(stop.duration >= 0);
        assertEquals(outer.getSpanId(), ev.get(5).spanId);
        maapi.finishTrans(th);
    }

    @Test
    public void notifProgressSubscriberGetsSpan() throws Exception {
        Notif notif = new Notif(standIn.socket(),
                                EnumSet.of(NotificationType.NOTIF_PROGRESS));
        int th = standIn.readTrans();
        ProgressTrace pt = new ProgressTrace(maapi, th);
        // a debug event is above the subscriber's (normal) verbosity
        pt.event(Maapi.Verbosity.DEBUG, "not sent");
        // NORMAL is within the subscriber's verbosity, so this start is the first notification
        // read.
        Span sp = pt.startSpan(Maapi.Verbosity.NORMAL, "sent", new Attributes("a", "b"), null);
        ProgressNotification n = (ProgressNotification) notif.read();
        assertEquals(ProgressNotification.ProgressEventType.START, n.getProgressEventType());
        assertEquals("sent", n.getMessage());
        assertEquals(sp.getSpanId(), n.getSpanId());
        assertEquals(sp.getTraceId(), n.getTraceId());
        assertEquals(th, n.getTransactionId());
        assertTrue(n.getAttributes().containsKey("a"));
        pt.endSpan(sp);
        // Ending the span sends a STOP with the same span id.
        n = (ProgressNotification) notif.read();
        assertEquals(ProgressNotification.ProgressEventType.STOP, n.getProgressEventType());
        assertEquals(sp.getSpanId(), n.getSpanId());
        maapi.finishTrans(th);
    }

    @Test
    public void nedTraceCarriesDeviceAndPhase() throws Exception {
        // A trace tied to device r1 and to no transaction, as the tid of -1 below shows.
        ProgressTraceNed ned = new ProgressTraceNed(maapi, "r1");
        try {
            ned.event("no phase yet");
            fail("event without a device phase");
        } catch (ConfException e) {
            // expected
        }
        ned.setPhase("connect");
        ned.event("connecting");
        // The failed event stored nothing, so the first record is the connecting event.
        Progress p = MaapiMore.progress(standIn.daemon()).get(0);
        assertEquals("connecting", p.message);
        assertEquals(-1, p.tid);
        assertEquals("r1", p.attributes.get("device"));
        // The device and the phase set before the event are added as attributes.
        assertEquals("connect", p.attributes.get("device_phase"));
        assertNotNull(p.traceId);
    }
}
