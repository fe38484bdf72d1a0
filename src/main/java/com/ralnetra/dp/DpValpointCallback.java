package com.ralnetra.dp;

import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.dp.annotations.ValidateCallback;

/**
 * Interface used to implement validation points
 *
 */
public interface DpValpointCallback {

    /**
     * Must return the valpoint to which this interface
     * corresponds.
     *
     * @return valpoint
     */
    String valpoint();


    /**
     * Called by NSO during validation.
     *
     * @param tx the transaction
     * @param kp the keypath of the validation point
     * @param value The value to be validated
     * @throws DpCallbackException ConfErrorException
     * @throws DpCallbackWarningException Exception signaling warning
     */
    @ValidateCallback(callPoint="")
    void validate(DpTrans tx, ConfObject[] kp,
                   ConfValue value)
        throws DpCallbackException, DpCallbackWarningException;
}
