/*
 * Registers an Aaa object's authentication, command-authorization, data-authorization and
 * data-filter methods on a Dp before each test. The tests then send the standIn rule's
 * password-login, cmd-access and data-access commands and check both the reply text and the record
 * that each callback appends to calls. A successful login replies "usid " followed by a session
 * id, which the access tests strip off and pass on. The data filter decides which data checks
 * reach the callback at all.
 */
package com.ralnetra.dp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnetra.StandInRule;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.dp.annotations.AuthCallback;
import com.ralnetra.dp.annotations.AuthorizationCallback;
import com.ralnetra.dp.proto.AuthCBType;
import com.ralnetra.dp.proto.AuthorizationCBType;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Authentication (@AuthCallback) of a password login and authorization
 * (@AuthorizationCallback) of command and data access, with filters, on the
 * stand-in operator's commands.
 */
public class DpAuthTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    /** The user's AAA code: alice/secret may log in; "reboot" and deleting /t:sys are denied. */
    public static class Aaa {
        /**
         * Each callback appends one line here; the tests compare its toString, so the order of
         * calls matters.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        @AuthCallback(callType = AuthCBType.AUTH)
        public boolean auth(DpAuthContext atx) {
            // Records method, user, context and source; without a third login word the context
            // reads cli, as the first login test shows.
            calls.add(atx.getMethod() + " " + atx.getUserName() + " " + atx.getContext() + " "
                      + atx.getSourceAddress());
            // Only this user and password pair succeeds; any other gives the reply "refused".
            return "alice".equals(atx.getUserName()) && "secret".equals(atx.getPassword());
        }

        @AuthorizationCallback(callType = AuthorizationCBType.CHECK_CMD_ACCESS)
        public AuthorizationResult cmd(DpAuthorizationContext ctx, String[] tokens, AuthorizationOperCheck op) {
            calls.add(ctx.getUserInfo().getUserName() + " " + op + " " + String.join(" ", tokens));
            // Rejects whenever the first token is "reboot"; tokens must not be empty, or tokens[0]
            // throws.
            return "reboot".equals(tokens[0]) ? AuthorizationResult.REJECT : AuthorizationResult.ACCEPT;
        }

        @AuthorizationCallback(callType = AuthorizationCBType.CHECK_DATA_ACCESS)
        public AuthorizationResult data(DpAuthorizationContext ctx, ConfObject[] kp, AuthorizationOperCheck op,
                                        AuthorizationOperCheck how) {
            calls.add(op + " " + how + " " + kp.length);
            // Only DELETE is rejected; the rest return DEFAULT, which the reply shows as "default:
            // permitted (default rules)".
            return op == AuthorizationOperCheck.DELETE ? AuthorizationResult.REJECT : AuthorizationResult.DEFAULT;
        }

        @AuthorizationCallback(callType = AuthorizationCBType.DATA_FILTER)
        public EnumSet<AuthorizationOperCheck> dataFilter() {
            return EnumSet.of(AuthorizationOperCheck.UPDATE, AuthorizationOperCheck.DELETE);
        }
    }

    private final Aaa aaa = new Aaa();

    @Before
    public void start() throws Exception {
        Dp dp = new Dp("aaa-daemon", standIn.socket());
        dp.registerAnnotatedCallbacks(aaa);
        standIn.serve(dp);
    }

    @Test
    public void loginAdmittedOrRefusedByTheCallback() {
        assertTrue(standIn.command("password-login alice secret").startsWith("usid "));
        assertEquals("refused", standIn.command("password-login alice guess netconf"));
        assertEquals("[password alice cli 127.0.0.1, password alice netconf 127.0.0.1]", aaa.calls.toString());
    }

    @Test
    public void commandAccessGetsTheCallbacksResult() {
        // substring(5) drops the five characters of "usid ", leaving the session id.
        String usid = standIn.command("password-login alice secret").substring(5);
        assertEquals("accept: permitted", standIn.command("cmd-access " + usid + " exec show interfaces"));
        assertEquals("reject: denied", standIn.command("cmd-access " + usid + " exec reboot now"));
        assertEquals("alice EXECUTE reboot now", aaa.calls.get(aaa.calls.size() - 1));
    }

    @Test
    public void dataAccessGetsTheCallbacksResultWithinItsFilter() {
        String usid = standIn.command("password-login alice secret").substring(5);
        // Drops the login's record, so calls holds only the data checks.
        aaa.calls.clear();
        assertEquals("reject: denied", standIn.command("data-access " + usid + " delete /t:sys"));
        assertEquals("default: permitted (default rules)", standIn.command("data-access " + usid + " update /t:sys"));
        // read is outside the data filter: the callback is not asked
        assertEquals("default: permitted (default rules)", standIn.command("data-access " + usid + " read /t:sys"));
        // One entry per filtered check: operation, how, and a keypath length of 1 for /t:sys.
        assertEquals("[DELETE FINAL 1, UPDATE FINAL 1]", aaa.calls.toString());
    }
}
