package com.ralnetra.dp;

import com.ralnetra.dp.annotations.NanoServiceCallback;
import com.ralnetra.dp.proto.NanoServiceCBType;
import com.ralnetra.dp.services.NanoServiceContext;
import com.ralnetra.navu.NavuNode;

import java.util.Properties;

/**
 * Callbacks of a nano service component: called when the component
 * reaches (create) or leaves (delete) a state.
 */
public interface DpNanoServiceCallback {

    /** Mask bit: call create(). */
    static final int M_CREATE = 0x1;
    /** Mask bit: call delete(). */
    static final int M_DELETE = 0x2;

    /**
     * @return the servicepoint
     */
    String servicepoint();

    /**
     * @return the component type (an identity, "prefix:name")
     */
    String componentType();

    /**
     * @return the state (an identity, "prefix:name")
     */
    String state();

    /**
     * @return the OR of M_CREATE and M_DELETE
     */
    int mask();

    /**
     * Called when the component enters the state.
     *
     * @param context the service context
     * @param service the service instance
     * @param root the root of the data
     * @param opaque the service's opaque properties
     * @param componentProperties the component's properties
     * @return the new opaque properties (or null)
     * @throws DpCallbackException to fail the request
     */
    @NanoServiceCallback(servicePoint = "", componentType = "", state = "",
                         callType = NanoServiceCBType.CREATE)
    Properties create(NanoServiceContext context, NavuNode service,
                      NavuNode root, Properties opaque,
                      Properties componentProperties)
        throws DpCallbackException;

    /**
     * Called when the component leaves the state (the service is being
     * deleted).
     *
     * @param context the service context
     * @param service the service instance
     * @param root the root of the data
     * @param opaque the service's opaque properties
     * @param componentProperties the component's properties
     * @return the new opaque properties (or null)
     * @throws DpCallbackException to fail the request
     */
    @NanoServiceCallback(servicePoint = "", componentType = "", state = "",
                         callType = NanoServiceCBType.DELETE)
    Properties delete(NanoServiceContext context, NavuNode service,
                      NavuNode root, Properties opaque,
                      Properties componentProperties)
        throws DpCallbackException;
}
