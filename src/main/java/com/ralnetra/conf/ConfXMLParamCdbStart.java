package com.ralnetra.conf;

/**
 * Start tag of a container in a tagged value array for
 * {@link com.ralnetra.cdb.CdbSession#getValues}, which takes this class
 * instead of ConfXMLParamStart.
 */
public class ConfXMLParamCdbStart extends ConfXMLParamStart {
    private static final long serialVersionUID = -1526781030468420393L;

    /**
     * @param ns namespace of the tag
     * @param tag tag name
     */
    public ConfXMLParamCdbStart(ConfNamespace ns, String tag) {
        // Encodes exactly like a start tag. Equality also compares classes, so it never equals a
        // plain start tag with the same name.
        super(ns, tag);
    }
}
