package com.ralnetra.dp.services;

import com.ralnetra.conf.ConfException;
import com.ralnetra.dp.DpCallbackException;
import com.ralnetra.navu.NavuNode;

import java.io.IOException;

/**
 * Per-callback view of a service invocation, covering the service node, the data root, NED lookup
 * and the transaction timeout.
 */
public interface ServiceContext {

    /**
     * The timeout is given in seconds.
     */
    public void setTimeout(int seconds) throws IOException, DpCallbackException;

    /**
     * Returning a {@link NavuNode} for the service instance. If a delete event
     * is ongoing then an DpException will be thrown indicating that a node
     * for a deleted service can't be returned.
     *
     * @return {@link NavuNode}
     * @throws ConfException
     * @throws DpException if service is DELETE
     */
    public NavuNode getServiceNode() throws ConfException;

    /**
     * Root container of the Ncs namespace, read through the same attached context as the service
     * node.
     */
    public NavuNode getRootNode() throws ConfException;

    /**
     * Look up the NED ID associated with the given device in NCS device tree.
     * The value is fetched from /devices/device{name}/device-type.
     *
     * @param name name of device to look up
     * @return NED ID associated with device name in NCS
     * @throws ConfException
     */
    public String getNedIdByDeviceName(String name) throws ConfException;
}
