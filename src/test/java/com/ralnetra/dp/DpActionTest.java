/*
 * Registers the annotated methods of a Reboot instance on a Dp before each test, serves it through
 * the standIn rule, then drives action point reboot-ap three ways: MAAPI requestActionTh, a
 * NavuAction call in the same read transaction, and the rule's text commands for a CLI command and
 * for completion. Reboot reads an optional delay parameter. It turns delay 666 into a
 * DpCallbackException, whose message the MAAPI caller finds inside a ConfException. Any other
 * delay gives one result parameter built from the action name, the first keypath element and the
 * delay.
 */
package com.ralnetra.dp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnetra.StandInRule;
import com.ralnetra.conf.ConfBuf;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfQname;
import com.ralnetra.conf.ConfTag;
import com.ralnetra.conf.ConfUInt32;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.conf.ConfXMLParamValue;
import com.ralnetra.dp.annotations.ActionCallback;
import com.ralnetra.dp.proto.ActionCBType;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.navu.NavuContainer;
import com.ralnetra.navu.NavuContext;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * The action /t:sys/reboot (actionpoint reboot-ap) answered by an
 * @ActionCallback-annotated object: through Maapi.requestActionTh and
 * NavuAction.call, as a CLI command and a completion, and a callback error.
 */
public class DpActionTest {
    /**
     * Namespace value put into every ConfXMLParamValue built here; it comes from hash, the same
     * function that gives the tag values.
     */
    private static final int NS = hash("http://ralnetra.example.com/ns/test");

    @Rule
    public final StandInRule standIn = new StandInRule();
    private Maapi maapi;

    /**
     * Gives the CRC32 of the string's UTF-8 bytes, masked to the low 30 bits so the int is never
     * negative.
     */
    private static int hash(String s) {
        CRC32 c = new CRC32();
        c.update(s.getBytes(StandardCharsets.UTF_8));
        return (int) (c.getValue() & 0x3FFFFFFF);
    }

    /** The user's action code. */
    public static class Reboot {
        @ActionCallback(callPoint = "reboot-ap", callType = ActionCBType.ACTION)
        public ConfXMLParam[] reboot(DpActionTrans t, ConfTag name, ConfObject[] kp,
                                     ConfXMLParam[] params) throws DpCallbackException {
            // Stays 0 when no "delay" parameter arrives; if several arrive, the last one wins.
            long delay = 0;
            for (ConfXMLParam p : params) {
                if ("delay".equals(p.getTag())) {
                    // Assumes the value is a ConfUInt32, as delay() builds it; any other type
                    // throws ClassCastException here.
                    delay = ((ConfUInt32) p.getValue()).longValue();
                }
            }
            // 666 is the delay that callbackErrorGivesItsMessage sends to reach this refusal.
            if (delay == 666) {
                throw new DpCallbackException("reboot refused");
            }
            // Example: name tag "reboot", kp[0] printing as t:sys and delay 5 give "reboot of
            // t:sys in 5s". kp must hold at least one element.
            return new ConfXMLParam[] {new ConfXMLParamValue(NS, hash("result"),
                new ConfBuf(name.getTag() + " of " + kp[0] + " in " + delay + "s"))};
        }

        @ActionCallback(callPoint = "reboot-ap", callType = ActionCBType.COMMAND)
        public String[] command(DpActionTrans t, String cmd, String path, String[] args) {
            // For "cli-command reboot-ap reboot now force", cmd is "reboot" and args are now and
            // force; the rule joins the two lines with a newline.
            return new String[] {"ran " + cmd, "args " + String.join(",", args)};
        }

        @ActionCallback(callPoint = "reboot-ap", callType = ActionCBType.COMPLETION)
        public Completion complete(DpActionTrans t, char style, String token, char complChar,
                                   ConfObject[] kp, String cmdPath, String id, ConfQname qname,
                                   String extra) {
            CompletionReply r = Completion.newReply();
            for (String mode : new String[] {"warm", "cold"}) {
                // Offers each mode that starts with token: "wa" gives warm, an empty token gives
                // warm then cold, and "x" gives nothing.
                if (mode.startsWith(token)) {
                    r.addCompletion(mode, mode + " reboot");
                }
            }
            return r;
        }
    }

    @Before
    public void start() throws Exception {
        maapi = standIn.maapi();
        Dp dp = new Dp("reboot-daemon", standIn.socket());
        // Picks up Reboot's three reboot-ap methods, one each for the ACTION, COMMAND and
        // COMPLETION types.
        dp.registerAnnotatedCallbacks(new Reboot());
        standIn.serve(dp);
    }

    /**
     * One delay parameter in the test namespace, as Reboot.reboot reads it.
     */
    private static ConfXMLParam[] delay(long s) {
        return new ConfXMLParam[] {new ConfXMLParamValue(NS, hash("delay"), new ConfUInt32(s))};
    }

    @Test
    public void actionThroughMaapiAndNavu() throws Exception {
        int th = standIn.readTrans();
        ConfXMLParam[] out = maapi.requestActionTh(th, delay(5), "/t:sys/reboot");
        assertEquals(1, out.length);
        assertEquals("result", out[0].getTag());
        assertEquals("reboot of t:sys in 5s", out[0].getValue().toString());

        // Goes from the namespace root to the sys container, the same node as /t:sys/reboot, in
        // the same transaction th.
        NavuContainer sys = new NavuContainer(new NavuContext(maapi, th)).container(NS).container("sys");
        out = sys.action("reboot").call(delay(7));
        assertEquals("reboot of t:sys in 7s", out[0].getValue().toString());
        maapi.finishTrans(th);
    }

    @Test
    public void callbackErrorGivesItsMessage() throws Exception {
        int th = standIn.readTrans();
        try {
            maapi.requestActionTh(th, delay(666), "/t:sys/reboot");
            // Reached only when requestActionTh returns normally.
            fail("the action should fail");
        } catch (ConfException e) {
            // The message doubles as the assertion text, so a mismatch shows what came back.
            assertTrue(e.getMessage(), e.getMessage().contains("reboot refused"));
        }
        maapi.finishTrans(th);
    }

    @Test
    public void cliCommandAndCompletion() throws Exception {
        assertEquals("ran reboot\nargs now,force", standIn.command("cli-command reboot-ap reboot now force"));
        assertEquals("warm", standIn.command("cli-complete reboot-ap wa"));
        assertEquals("warm\ncold", standIn.command("cli-complete reboot-ap"));
        assertEquals("", standIn.command("cli-complete reboot-ap x"));
    }
}
