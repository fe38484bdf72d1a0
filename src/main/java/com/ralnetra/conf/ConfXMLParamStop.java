package com.ralnetra.conf;

import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEObject;

/**
 * Stop tag of a container or list entry in a tagged value array.
 */
public class ConfXMLParamStop extends ConfXMLParam {
    private static final long serialVersionUID = -4137402926364927580L;

    /**
     * @param nsHash namespace hash
     * @param tagHash tag hash
     */
    public ConfXMLParamStop(int nsHash, int tagHash) {
        super(nsHash, tagHash);
    }

    /**
     * @param ns namespace of the tag
     * @param tag tag name
     */
    public ConfXMLParamStop(ConfNamespace ns, String tag) {
        super(ns, tag);
    }

    /**
     * Used by decodeParams, where either the name or the hashes are known.
     */
    ConfXMLParamStop(int nsHash, int tagHash, String tag) {
        super(nsHash, tagHash, tag);
    }

    @Override
    ConfEObject valueTerm() {
        // The atom stop closes the level of the matching start; decodeParams pops that namespace
        // off its stack.
        return new ConfEAtom("stop");
    }
}
