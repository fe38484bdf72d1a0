package com.ralnetra.conf;

import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEObject;

import java.io.Serializable;

/**
 * Represents a value of the YANG type <tt>boolean</tt>; its term is the atom <tt>true</tt> or
 * <tt>false</tt>.
 */
public class ConfBool extends ConfValue implements Cloneable, Serializable, Comparable<ConfBool> {

    private static final long serialVersionUID = 3391546237580471923L;

    private boolean val;

    /**
     * Create a boolean.
     *
     * @param value the value
     */
    public ConfBool(boolean value) {
        this.val = value;
    }

    /**
     * Create a boolean from its string form, <tt>true</tt> or <tt>false</tt>.
     *
     * @param str the string form
     * @throws ConfException (ERR_BADTYPE) if the string is neither
     */
    public ConfBool(String str) throws ConfException {
        // A null string falls through to the error branch instead of failing here. Surrounding
        // whitespace is accepted, but case is not: "TRUE" is rejected.
        String s = str == null ? null : str.trim();
        if ("true".equals(s)) {
            val = true;
        } else if ("false".equals(s)) {
            val = false;
        } else {
            throw badString("boolean", str, null);
        }
    }

    /**
     * Create a boolean from its term, the atom <tt>true</tt> or <tt>false</tt>.
     *
     * @param term the term
     * @throws ConfException if the term is neither atom
     */
    public ConfBool(ConfEObject term) throws ConfException {
        // Any term that is not an atom becomes null and ends in badTerm.
        String a = term instanceof ConfEAtom ? ((ConfEAtom) term).atomValue() : null;
        if ("true".equals(a)) {
            val = true;
        } else if ("false".equals(a)) {
            val = false;
        } else {
            throw badTerm("boolean", term, null);
        }
    }

    /**
     * Get the value.
     *
     * @return the value
     */
    public boolean booleanValue() {
        return val;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ConfBool) && ((ConfBool) o).val == val;
    }

    @Override
    public int hashCode() {
        // These are the same values Boolean.hashCode gives, so the hash equals
        // Boolean.hashCode(val).
        return val ? 1231 : 1237;
    }

    @Override
    public String toString() {
        return String.valueOf(val);
    }

    @Override
    public ConfEObject encode() {
        return new ConfEAtom(val ? "true" : "false");
    }

    @Override
    public int compareTo(ConfBool o) {
        // false sorts before true.
        return Boolean.compare(val, o.val);
    }
}
