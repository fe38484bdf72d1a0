package com.ralnetra.dp;

import com.ralnetra.dp.annotations.TransValidateCallback;
import com.ralnetra.dp.proto.TransValidateCBType;

/**
 * The DpTransValidateCallback interface has methods which
 * must be implemented when validation-transaction is enabled.
 * <p>
 * Used by NSO in YANG models where validation callback points are defined.
 * They are typically used to validate whole configurations:ies when validation
 * rules between nodes renders ordinary validation callback points useless.
 * Validation transactions auto-register agains NSO on startup.
 */
public interface DpTransValidateCallback {

    /**
     * Called each time a validation transaction is started by NSO.
     *
     * @param trans the trans object
     * @throws DpCallbackException exception
     */
    @TransValidateCallback(callType = TransValidateCBType.INIT)
    void init(DpTrans trans) throws DpCallbackException;

    /**
     * Called each time a validation transaction is stopped by NSO. Typically
     * happens on SIGINT or unexpected stops in validation validation
     * transaction socket.
     *
     * @param trans the trans object
     * @throws DpCallbackException exception
     */
    @TransValidateCallback(callType = TransValidateCBType.STOP)
    void stop(DpTrans trans) throws DpCallbackException;

}
