package com.ralnetra.dp;

import com.ralnetra.dp.annotations.SnmpInformResponseCallback;
import com.ralnetra.dp.proto.SnmpInformResponseCBType;
import com.ralnetra.proto.ConfETuple;

/**
 * Interface describing methods necessary to implement when a
 * SnmpInformResponse Callback is needed.
 *
 */
public interface DpSnmpInformResponseCallback {

    /**
     * Call Point ID for this callback
     * @return callpoint id string
     */
    public String id();

    /**
     * Mask of this snmp inform response callback flags.
     * @return int describing what functions this
     * callback defines.
     */
    public int mask();

    /**
     * Reporting the targets used to send the inform to
     * @param requestId Request Id
     * @param targets Array of Targets
     * @throws DpCallbackException
     */
    @SnmpInformResponseCallback(callPoint = "", callType = SnmpInformResponseCBType.TARGETS)
    public void targets(Integer requestId, ConfETuple[] targets)
        throws DpCallbackException;

    /**
     * ConfD is reporting the result of the inform request
     * @param requestId Request Id
     * @param target Target
     * @param success Success
     * @throws DpCallbackException
     */
    @SnmpInformResponseCallback(callPoint = "", callType = SnmpInformResponseCBType.RESULT)
    public void result(Integer requestId, ConfETuple target,Boolean success)
        throws DpCallbackException;
}
