package com.ralnetra.conf;

import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEObject;

/**
 * A leaf with a value in a tagged value array.
 */
public class ConfXMLParamValue extends ConfXMLParam {
    private static final long serialVersionUID = -7797745431258920817L;

    private ConfObject value;

    /**
     * @param nsHash namespace hash
     * @param tagHash tag hash
     * @param value the value
     */
    public ConfXMLParamValue(int nsHash, int tagHash, ConfValue value) {
        super(nsHash, tagHash);
        this.value = value;
    }

    /**
     * @param ns namespace of the tag
     * @param tag tag name
     * @param value the value
     */
    public ConfXMLParamValue(ConfNamespace ns, String tag, ConfValue value) {
        super(ns, tag);
        this.value = value;
    }

    ConfXMLParamValue(int nsHash, int tagHash, String tag, ConfObject value) {
        super(nsHash, tagHash, tag);
        this.value = value;
    }

    /**
     * @return the value
     */
    @Override
    public ConfObject getValue() {
        return value;
    }

    /**
     * @param value the new value
     */
    public void setValue(ConfObject value) {
        this.value = value;
    }

    @Override
    ConfEObject valueTerm() {
        return value == null ? new ConfEAtom("not_found") : value.encode();
    }
}
