package com.ralnetra.dp;

import com.ralnetra.conf.ConfObject;
import com.ralnetra.dp.annotations.DBCallback;
import com.ralnetra.dp.proto.DBCBType;

/**
 * DB callbacks: a data provider that owns a database (or a part of one)
 * serves the daemon's database operations. Databases are given as the
 * numbers of {@link com.ralnetra.conf.Conf} (DB_RUNNING...). A method
 * throws DpCallbackException to make the operation fail.
 */
public interface DpDbCallback {

    /**
     * @return the OR of the {@link DBCBType} values that are implemented
     */
    int mask();

    /**
     * Commits the candidate to running (a timeout above 0 starts a confirmed commit that is reverted unless confirmed within that many seconds).
     */
    @DBCallback(callType = DBCBType.CANDIDATE_COMMIT)
    void candidateCommit(DpDbContext dbx, int timeoutSecs) throws DpCallbackException;

    /**
     * Confirms a pending confirmed commit.
     */
    @DBCallback(callType = DBCBType.CANDIDATE_CONFIRMING_COMMIT)
    void candidateConfirmingCommit(DpDbContext dbx) throws DpCallbackException;

    /**
     * Resets the candidate to the contents of running.
     */
    @DBCallback(callType = DBCBType.CANDIDATE_RESET)
    void candidateReset(DpDbContext dbx) throws DpCallbackException;

    /**
     * Checks that the candidate has not been modified (fail if it has).
     */
    @DBCallback(callType = DBCBType.CANDIDATE_CHK_NOT_MODIFIED)
    void candidateChkNotModified(DpDbContext dbx) throws DpCallbackException;

    /**
     * Rolls running back to the checkpoint taken before a confirmed commit.
     */
    @DBCallback(callType = DBCBType.CANDIDATE_ROLLBACK_RUNNING)
    void candidateRollbackRunning(DpDbContext dbx) throws DpCallbackException;

    /**
     * Validates the candidate.
     */
    @DBCallback(callType = DBCBType.CANDIDATE_VALIDATE)
    void candidateValidate(DpDbContext dbx) throws DpCallbackException;

    /**
     * Takes a checkpoint of running (before a confirmed commit).
     */
    @DBCallback(callType = DBCBType.ADD_CHECKPOINT_RUNNING)
    void addCheckpointRunning(DpDbContext dbx) throws DpCallbackException;

    /**
     * Deletes the checkpoint of running.
     */
    @DBCallback(callType = DBCBType.DEL_CHECKPOINT_RUNNING)
    void delCheckpointRunning(DpDbContext dbx) throws DpCallbackException;

    /**
     * Restores running from its checkpoint.
     */
    @DBCallback(callType = DBCBType.ACTIVATE_CHECKPOINT_RUNNING)
    void activateCheckpointRunning(DpDbContext dbx) throws DpCallbackException;

    /**
     * Copies running to startup.
     */
    @DBCallback(callType = DBCBType.COPY_RUNNING_TO_STARTUP)
    void copyRunningToStartup(DpDbContext dbx) throws DpCallbackException;

    /**
     * Locks a database.
     */
    @DBCallback(callType = DBCBType.LOCK)
    void lock(DpDbContext dbx, int db) throws DpCallbackException;

    /**
     * Unlocks a database.
     */
    @DBCallback(callType = DBCBType.UNLOCK)
    void unlock(DpDbContext dbx, int db) throws DpCallbackException;

    /**
     * Deletes the contents of a database.
     */
    @DBCallback(callType = DBCBType.DELETE_CONFIG)
    void deleteConfig(DpDbContext dbx, int db) throws DpCallbackException;

    /**
     * Locks parts (the given paths, leaf first) of a database under a lock id.
     */
    @DBCallback(callType = DBCBType.LOCK_PARTIAL)
    void lockPartial(DpDbContext dbx, int db, int lockId, ConfObject[][] paths) throws DpCallbackException;

    /**
     * Releases a partial lock.
     */
    @DBCallback(callType = DBCBType.UNLOCK_PARTIAL)
    void unlockPartial(DpDbContext dbx, int db, int lockId) throws DpCallbackException;

    /**
     * Checks that running has not been modified (fail if it has).
     */
    @DBCallback(callType = DBCBType.RUNNING_CHK_NOT_MODIFIED)
    void runningChkNotModified(DpDbContext dbx) throws DpCallbackException;
}
