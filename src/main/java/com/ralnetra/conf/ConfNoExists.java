package com.ralnetra.conf;

import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEObject;

import java.io.Serializable;

/**
 * Represents "no value": a leaf that does not exist. Its term is the atom <tt>not_found</tt>.
 * All instances are equal.
 */
public class ConfNoExists extends ConfValue implements Cloneable, Serializable {

    private static final long serialVersionUID = 8471126402945328661L;

    /**
     * Create a no-value.
     */
    public ConfNoExists() {
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfNoExists;
    }

    @Override
    public int hashCode() {
        // Every instance equals every other, so the hash must be the same constant for all of
        // them.
        return 37;
    }

    @Override
    public String toString() {
        return "J_NOEXISTS";
    }

    @Override
    public ConfEObject encode() {
        return new ConfEAtom("not_found");
    }
}
