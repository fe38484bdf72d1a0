package com.ralnetra.conf;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Base of the IP address values {@link ConfIPv4} and {@link ConfIPv6}.
 */
public abstract class ConfIP extends ConfValue implements Serializable {

    private static final long serialVersionUID = 2215968470139812651L;

    /** The address bytes: 4 for IPv4, 16 for IPv6. */
    protected byte[] addr;

    /**
     * Get the address.
     *
     * @return the address as an InetAddress
     */
    public InetAddress getAddress() {
        try {
            // getByAddress takes only 4 or 16 bytes. For any other length its UnknownHostException
            // is rethrown unchecked.
            return InetAddress.getByAddress(addr);
        } catch (UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }
}
