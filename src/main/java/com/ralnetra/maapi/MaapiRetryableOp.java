package com.ralnetra.maapi;

import com.ralnetra.conf.ConfException;

import java.io.IOException;

/**
 * An operation that may be retried.
 *
 */
public interface MaapiRetryableOp {

    /**
     * Contains the operation to be run.
     *
     * @param maapi Maapi object
     * @param counter Number of retries
     * @return
     *   true if the operation should be rerun. false if the operation shouldn't be rerun.
     */
    boolean execute(Maapi maapi, int counter) throws IOException, ConfException, MaapiException;
}
