package com.ralnetra.ncs.ns;

import com.ralnetra.conf.ConfNamespace;

/**
 * Namespace class of the daemon's commit parameters and results
 * (module "netconf-ncs").
 */
public class NetconfNcs extends ConfNamespace {
    /** The namespace hash. */
    public static final int hash = 273461337;
    /** The module name. */
    public static final String id = "netconf-ncs";
    /** The namespace URI. */
    public static final String uri = "http://ralnetra.example.com/ns/netconf-ncs";
    /** The namespace prefix. */
    public static final String prefix = "ncsnc";

    /** Creates the namespace object. */
    public NetconfNcs() {
    }

    /**
     * The accessors return the static constants, so instances carry no state.
     */
    @Override
    public int hash() {
        return NetconfNcs.hash;
    }

    @Override
    public String id() {
        return NetconfNcs.id;
    }

    @Override
    public String uri() {
        return NetconfNcs.uri;
    }

    @Override
    public String xmlUri() {
        // The XML form is computed from uri on every call, so it always follows uri.
        return ConfNamespace.truncateToXMLUri(NetconfNcs.uri);
    }

    @Override
    public String prefix() {
        return NetconfNcs.prefix;
    }
}
