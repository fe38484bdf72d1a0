package com.ralnetra.maapi;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfResponse;

/**
 * The result of Maapi.applyTrans() with CommitParams. A plain commit gives
 * an ApplyResult; a dry-run a DryRunResult; a commit through the commit
 * queue a CommitQueueResult.
 */
public class ApplyResult {

    /**
     * Creates the result from the daemon's reply.
     *
     * @param result the reply
     * @throws ConfException if the reply is an error
     */
    public ApplyResult(ConfResponse result) throws ConfException {
        // An error reply throws; on success nothing from the reply is kept.
        if (result.error) {
            throw MaapiException.mk(result);
        }
    }
}
