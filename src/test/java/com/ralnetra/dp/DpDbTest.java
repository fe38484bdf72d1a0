/*
 * Registers a Db object's lock, unlock and candidate-commit callbacks, then sends the standIn
 * rule's db-lock, db-unlock, candidate-commit and candidate-reset commands and compares the
 * replies with the calls list. A refused lock raises DpCallbackException, whose message shows in
 * the reply after "error: ". Per the assertions, running is database 1 and startup is database 2.
 */
package com.ralnetra.dp;

import static org.junit.Assert.assertEquals;

import com.ralnetra.StandInRule;
import com.ralnetra.conf.Conf;
import com.ralnetra.dp.annotations.DBCallback;
import com.ralnetra.dp.proto.DBCBType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * DB callbacks (@DBCallback) called on the stand-in operator's lock, unlock
 * and candidate commands; a lock the callback refuses is refused with its
 * message.
 */
public class DpDbTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    /** The user's DB callbacks: running can be locked, startup cannot. */
    public static class Db {
        /**
         * Callbacks append here in call order.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        @DBCallback(callType = DBCBType.LOCK)
        public void lock(DpDbContext dbx, int db) throws DpCallbackException {
            calls.add("lock " + db + " by " + dbx.getUserInfo().getUserName());
            // Any database but running is refused; the call is recorded before the throw.
            if (db != Conf.DB_RUNNING) {
                throw new DpCallbackException("only running can be locked");
            }
        }

        @DBCallback(callType = DBCBType.UNLOCK)
        public void unlock(DpDbContext dbx, int db) {
            calls.add("unlock " + db);
        }

        @DBCallback(callType = DBCBType.CANDIDATE_COMMIT)
        public void commit(DpDbContext dbx, int timeout) {
            calls.add("commit " + timeout);
        }
    }

    private final Db db = new Db();

    @Before
    public void start() throws Exception {
        Dp dp = new Dp("db-daemon", standIn.socket());
        dp.registerAnnotatedCallbacks(db);
        standIn.serve(dp);
    }

    @Test
    public void lockAndUnlockRunning() {
        assertEquals("ok", standIn.command("db-lock running"));
        // The second lock is refused without a second callback, since calls holds a single lock
        // entry.
        assertEquals("error: database 1 is locked", standIn.command("db-lock running"));
        assertEquals("ok", standIn.command("db-unlock running"));
        assertEquals("[lock 1 by admin, unlock 1]", db.calls.toString());
    }

    @Test
    public void refusedLockGivesTheCallbacksMessage() {
        assertEquals("error: only running can be locked", standIn.command("db-lock startup"));
        // The refused lock never took hold, so this unlock is rejected and unlock is not called.
        assertEquals("error: database 2 is not locked", standIn.command("db-unlock startup"));
    }

    @Test
    public void onlyRegisteredOperationsReachTheCallback() {
        assertEquals("ok", standIn.command("candidate-commit 30"));
        // No callback is registered for candidate-reset, so it replies ok but records nothing.
        assertEquals("ok", standIn.command("candidate-reset"));
        assertEquals("[commit 30]", db.calls.toString());
    }
}
