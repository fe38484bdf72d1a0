/*
 * Holds one loaded namespace's values, given once to the constructor and returned through
 * ConfNamespace's accessors. xmlUri is derived from uri through the inherited truncateToXMLUri.
 */
package com.ralnetra.maapi;

import com.ralnetra.conf.ConfNamespace;

/**
 * This class represents a namespace from a loaded namespace request.
 */
public class MaapiSchemaNS extends ConfNamespace {
    private int hash;
    private String id;
    private String prefix;
    private String uri;

    /**
     * The argument order is hash, uri, id, prefix, so callers must pass the uri second.
     */
    public MaapiSchemaNS(final int hash, final String uri, final String id, final String prefix) {
        this.hash = hash;
        this.id = id;
        this.prefix = prefix;
        this.uri = uri;
    }

    @Override
    public int hash() {
        return hash;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String prefix() {
        return prefix;
    }

    @Override
    public String uri() {
        return uri;
    }

    @Override
    public String xmlUri() {
        return truncateToXMLUri(uri);
    }
}
