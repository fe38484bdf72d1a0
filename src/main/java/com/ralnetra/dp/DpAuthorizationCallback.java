package com.ralnetra.dp;

import com.ralnetra.conf.ConfObject;
import com.ralnetra.dp.annotations.AuthorizationCallback;
import com.ralnetra.dp.proto.AuthorizationCBType;

import java.util.EnumSet;

/**
 * Authorization callbacks: the daemon asks them whether a user may run a
 * command or access data. {@link AuthorizationResult#DEFAULT} leaves the
 * decision to the daemon's own rules.
 */
public interface DpAuthorizationCallback {

    /**
     * @return the OR of the {@link AuthorizationCBType} values
     *         CHECK_CMD_ACCESS and CHECK_DATA_ACCESS that are implemented
     */
    int mask();

    /**
     * @param context the user session and groups
     * @param commandTokens the command, as tokens
     * @param operation READ or EXECUTE
     * @return the decision
     * @throws DpCallbackException to fail the request
     */
    @AuthorizationCallback(callType = AuthorizationCBType.CHECK_CMD_ACCESS)
    AuthorizationResult checkCommandAccess(DpAuthorizationContext context,
                                           String[] commandTokens,
                                           AuthorizationOperCheck operation)
        throws DpCallbackException;

    /**
     * @param context the user session and groups
     * @param kp the data node (leaf first)
     * @param operation the access (READ, CREATE, UPDATE, DELETE, WRITE,
     *        EXECUTE)
     * @param how INTERMEDIATE or FINAL (or null)
     * @return the decision
     * @throws DpCallbackException to fail the request
     */
    @AuthorizationCallback(callType = AuthorizationCBType.CHECK_DATA_ACCESS)
    AuthorizationResult checkDataAccess(DpAuthorizationContext context,
                                        ConfObject[] kp,
                                        AuthorizationOperCheck operation,
                                        AuthorizationOperCheck how)
        throws DpCallbackException;

    /**
     * @return the command operations the callback wants to check (null:
     *         all)
     */
    @AuthorizationCallback(callType = AuthorizationCBType.CMD_FILTER)
    EnumSet<AuthorizationOperCheck> commandFilter();

    /**
     * @return the data operations the callback wants to check (null: all)
     */
    @AuthorizationCallback(callType = AuthorizationCBType.DATA_FILTER)
    EnumSet<AuthorizationOperCheck> dataFilter();
}
