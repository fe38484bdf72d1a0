package com.ralnetra.conf;

import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;

import java.io.Serializable;

/**
 * Represents a value of the YANG type <tt>int16</tt>; its term is <tt>{2, Int}</tt>.
 */
public class ConfInt16 extends ConfValue implements Cloneable, Serializable, Comparable<ConfInt16> {

    private static final long serialVersionUID = 6103810849197860622L;

    private int val;

    /**
     * Create a int16 from its string form, a decimal number.
     *
     * @param str the string form
     * @throws ConfException (ERR_BADTYPE) if the string is not a int16
     */
    public ConfInt16(String str) throws ConfException {
        // The range check comes before the cast, so the int never holds a value outside int16.
        this.val = (int) parseLong("int16", str, -32768, 32767);
    }

    /**
     * Create a int16 from its term, <tt>{2, Int}</tt> or a bare integer.
     *
     * @param term the term
     * @throws ConfException if the term is not a int16
     */
    public ConfInt16(ConfEObject term) throws ConfException {
        // Takes the tagged {2, Int} or a bare integer, with the same range.
        this.val = (int) longValue(untag(term, 2), -32768, 32767);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ConfInt16) && ((ConfInt16) o).val == val;
    }

    @Override
    public int hashCode() {
        // Same formula as ConfInt8 and ConfInt32, so equal numbers of different widths hash alike;
        // equals still tells the classes apart.
        return 31 * 7 + val;
    }

    @Override
    public String toString() {
        return String.valueOf(val);
    }

    @Override
    public ConfEObject encode() {
        return tagged(2, new ConfELong(val));
    }

    @Override
    public int compareTo(ConfInt16 o) {
        return Integer.compare(val, o.val);
    }
}
