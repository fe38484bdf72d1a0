package com.ralnetra.dp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnetra.StandInRule;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.conf.ConfWarningException;
import com.ralnetra.dp.annotations.TransValidateCallback;
import com.ralnetra.dp.annotations.ValidateCallback;
import com.ralnetra.dp.proto.TransValidateCBType;
import com.ralnetra.maapi.Maapi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * A valpoint (mtu-vp on /t:sys/mtu) validated by an annotated callback on
 * commit: a valid value passes, an invalid one fails with the callback's
 * message, a warning reaches the committer.
 */
public class DpValidateTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private Maapi maapi;
    private final MtuValidator validator = new MtuValidator();

    /** The user's validation code. */
    public static class MtuValidator {
        /**
         * A CopyOnWriteArrayList because the callbacks run on the daemon's serving thread while
         * the test thread reads the list; entries are appended in call order.
         */
        final List<String> phases = new CopyOnWriteArrayList<>();

        @TransValidateCallback(callType = TransValidateCBType.INIT)
        public void init(DpTrans t) {
            phases.add("init");
        }

        @TransValidateCallback(callType = TransValidateCBType.STOP)
        public void stop(DpTrans t) {
            phases.add("stop");
        }

        @ValidateCallback(callPoint = "mtu-vp")
        public void validate(DpTrans t, ConfObject[] kp, ConfValue v)
            throws DpCallbackException {
            // The value must print as a decimal integer; anything else makes Long.parseLong throw
            // NumberFormatException rather than a DpCallbackException.
            long mtu = Long.parseLong(v.toString());
            // Values from 576 to 9000 inclusive pass silently; 100 fails here, and 9216 goes on to
            // the warning below.
            if (mtu < 576) {
                throw new DpCallbackException("mtu " + mtu + " is too small");
            }
            if (mtu > 9000) {
                // With applyTrans(th, false) the warning surfaces as a ConfWarningException and
                // the value is not committed, which is why running stays at 1400 after 9216.
                throw new DpCallbackWarningException("jumbo mtu " + mtu);
            }
        }
    }

    @Before
    public void start() throws Exception {
        maapi = standIn.maapi();
        Dp dp = new Dp("mtu-daemon", standIn.socket());
        dp.registerAnnotatedCallbacks(validator);
        standIn.serve(dp);
    }

    /**
     * Returns null on success, "warning [...]" or "error <message>" otherwise; finishTrans in the
     * finally block releases the handle on every path, including the failing ones.
     */
    private String commitMtu(String mtu) throws Exception {
        int th = standIn.writeTrans();
        try {
            maapi.setElem(th, mtu, "/t:sys/mtu");
            maapi.applyTrans(th, false);
            return null;
        } catch (ConfWarningException e) {
            return "warning " + e.getWarnings();
        } catch (ConfException e) {
            return "error " + e.getMessage();
        } finally {
            maapi.finishTrans(th);
        }
    }

    private String runningMtu() throws Exception {
        int th = standIn.readTrans();
        try {
            return maapi.getElem(th, "/t:sys/mtu").toString();
        } finally {
            maapi.finishTrans(th);
        }
    }

    @Test
    public void validInvalidAndWarning() throws Exception {
        assertEquals(null, commitMtu("1400"));
        assertEquals("1400", runningMtu());
        // Only the first commit's phases are asserted: exactly one init and one stop around the
        // validation.
        assertEquals("[init, stop]", validator.phases.toString());

        String err = commitMtu("100");
        assertTrue(err, err.startsWith("error ") && err.contains("mtu 100 is too small"));
        // A rejected commit leaves the previously committed value in running.
        assertEquals("1400", runningMtu());

        String warn = commitMtu("9216");
        assertTrue(warn, warn.startsWith("warning ") && warn.contains("jumbo mtu 9216"));
        assertEquals("1400", runningMtu());
    }
}
