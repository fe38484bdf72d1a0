/*
 * Namespace whose hash, id, URI and prefix are set once in the constructor and returned unchanged
 * by the accessors.
 */
package com.ralnetra.conf;

public class ConfNamespaceStub extends ConfNamespace {
    public final String id;
    public final String uri;
    public final String prefix;
    public final int hash;

    public ConfNamespaceStub(final int hash, final String id, final String uri, final String prefix) {
        this.hash = hash;
        this.id = id;
        this.uri = uri;
        this.prefix = prefix;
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
    public String uri() {
        return uri;
    }

    @Override
    public String xmlUri() {
        // Derived from uri on each call, for example "_mod#urn:ex" becomes "urn:ex", while a uri
        // not shaped like _x#y comes back unchanged.
        return ConfNamespace.truncateToXMLUri(uri);
    }

    @Override
    public String prefix() {
        return prefix;
    }
}
