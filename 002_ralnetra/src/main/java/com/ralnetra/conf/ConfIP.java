package com.ralnetra.conf;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * Base of the IP address values {@link ConfIPv4} and {@link ConfIPv6}.
 */
public abstract class ConfIP extends ConfValue implements Serializable {

    private static final long serialVersionUID = 2215968470139812651L;

    /**
     * Get the address.
     *
     * @return the address as an InetAddress
     */
    public abstract InetAddress getAddress();
}
