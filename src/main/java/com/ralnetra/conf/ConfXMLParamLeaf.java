package com.ralnetra.conf;

import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEObject;

/**
 * A leaf without a value in a tagged value array: in a read request it
 * asks for the leaf's value; for a leaf of type empty it means the leaf
 * exists.
 */
public class ConfXMLParamLeaf extends ConfXMLParam {
    private static final long serialVersionUID = 2960871262740458124L;

    /**
     * @param nsHash namespace hash
     * @param tagHash tag hash
     */
    public ConfXMLParamLeaf(int nsHash, int tagHash) {
        super(nsHash, tagHash);
    }

    /**
     * @param ns namespace of the tag
     * @param tag tag name
     */
    public ConfXMLParamLeaf(ConfNamespace ns, String tag) {
        super(ns, tag);
    }

    /**
     * Used by decodeParams, where either the name or the hashes are known.
     */
    ConfXMLParamLeaf(int nsHash, int tagHash, String tag) {
        super(nsHash, tagHash, tag);
    }

    @Override
    ConfEObject valueTerm() {
        // Sent as the atom leaf; decodeParams maps that atom back to this class, and getValue
        // stays null.
        return new ConfEAtom("leaf");
    }
}
