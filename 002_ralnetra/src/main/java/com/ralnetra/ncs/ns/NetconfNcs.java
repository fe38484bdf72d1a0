package com.ralnetra.ncs.ns;

import com.ralnetra.conf.ConfNamespace;

/**
 * Namespace class of the daemon's commit parameters and results
 * (module "netconf-ncs").
 */
public class NetconfNcs extends ConfNamespace {
    public static final int hash = 273461337;
    public static final String id = "netconf-ncs";
    public static final String uri = "http://ralnetra.example.com/ns/netconf-ncs";
    public static final String prefix = "ncsnc";

    public NetconfNcs() {
    }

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
        return ConfNamespace.truncateToXMLUri(NetconfNcs.uri);
    }

    @Override
    public String prefix() {
        return NetconfNcs.prefix;
    }
}
