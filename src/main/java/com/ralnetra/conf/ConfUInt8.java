package com.ralnetra.conf;

import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;

import java.io.Serializable;

/**
 * Represents a value of the YANG type <tt>uint8</tt>; its term is <tt>{5, Int}</tt>.
 */
public class ConfUInt8 extends ConfValue implements Cloneable, Serializable, Comparable<ConfUInt8> {

    private static final long serialVersionUID = 7674918311415852851L;

    private int val;

    /**
     * Create a uint8 from its string form, a decimal number.
     *
     * @param str the string form
     * @throws ConfException (ERR_BADTYPE) if the string is not a uint8
     */
    public ConfUInt8(String str) throws ConfException {
        // Range 0..255 is checked before the cast; Long.parseLong takes leading zeros and a plus
        // sign, so "+007" gives 7.
        this.val = (int) parseLong("uint8", str, 0, 255);
    }

    /**
     * Create a uint8 from its term, <tt>{5, Int}</tt> or a bare integer.
     *
     * @param term the term
     * @throws ConfException if the term is not a uint8
     */
    public ConfUInt8(ConfEObject term) throws ConfException {
        // Takes {5, Int} or a bare Int; the range is checked before narrowing to int.
        this.val = (int) longValue(untag(term, 5), 0, 255);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ConfUInt8) && ((ConfUInt8) o).val == val;
    }

    @Override
    public int hashCode() {
        // Equal values give equal hashes, matching equals.
        return 31 * 7 + val;
    }

    @Override
    public String toString() {
        return String.valueOf(val);
    }

    @Override
    public ConfEObject encode() {
        return tagged(5, new ConfELong(val));
    }

    @Override
    public int compareTo(ConfUInt8 o) {
        return Integer.compare(val, o.val);
    }
}
