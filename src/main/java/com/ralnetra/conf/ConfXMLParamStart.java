package com.ralnetra.conf;

import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEObject;

/**
 * Start tag of a container or list entry in a tagged value array.
 */
public class ConfXMLParamStart extends ConfXMLParam {
    private static final long serialVersionUID = 6330712245894712057L;

    /**
     * @param nsHash namespace hash
     * @param tagHash tag hash
     */
    public ConfXMLParamStart(int nsHash, int tagHash) {
        super(nsHash, tagHash);
    }

    /**
     * @param ns namespace of the tag
     * @param tag tag name
     */
    public ConfXMLParamStart(ConfNamespace ns, String tag) {
        super(ns, tag);
    }

    /**
     * Used by decodeParams, where either the name or the hashes are known.
     */
    ConfXMLParamStart(int nsHash, int tagHash, String tag) {
        super(nsHash, tagHash, tag);
    }

    @Override
    ConfEObject valueTerm() {
        // The atom start opens a level; decodeParams pushes its namespace so that bare tags inside
        // inherit it.
        return new ConfEAtom("start");
    }
}
