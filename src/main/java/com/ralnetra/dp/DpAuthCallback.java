package com.ralnetra.dp;

import com.ralnetra.dp.annotations.AuthCallback;
import com.ralnetra.dp.proto.AuthCBType;

/**
 * Authentication callback: the daemon asks it whether a user may log in.
 */
public interface DpAuthCallback {

    /**
     * @param atx who logs in, how and from where
     * @return true to accept the login, false to reject it
     * @throws DpCallbackException to fail the request
     */
    @AuthCallback(callType = AuthCBType.AUTH)
    boolean auth(DpAuthContext atx) throws DpCallbackException;
}
