/*
 * A marker tag for the default case: every instance behaves identically, encoding as the atom
 * "default" and printing as a fixed string.
 */
package com.ralnetra.conf;

import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEObject;

import java.io.Serializable;

@SuppressWarnings("serial")
public class ConfTagDefault extends ConfTag implements Cloneable, Serializable {

    private static final long serialVersionUID = -6045297536011601577L;

    @Override
    public boolean equals(Object o) {
        // Any ConfTagDefault, subclasses included, counts as equal regardless of fields; null
        // fails instanceof and gives false.
        if ((o instanceof ConfTagDefault)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A constant keeps hashCode consistent with that equality.
        return 31;
    }

    @Override
    public ConfEObject encode() {
        return new ConfEAtom("default");
    }

    @Override
    public String toString() {
        return "J_DEFAULT";
    }

    public int compareTo(ConfTagDefault o) {
        return 0;
    }
}
