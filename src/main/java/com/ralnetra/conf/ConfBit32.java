package com.ralnetra.conf;

import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;

import java.io.Serializable;

/**
 * Represents a value of a YANG <tt>bits</tt> type with bit positions below 32: the set bits as
 * an unsigned 32-bit mask. Its term is <tt>{21, Int}</tt>; its string form is the mask as an
 * unsigned decimal number.
 */
public class ConfBit32 extends ConfValue implements Cloneable, Serializable, Comparable<ConfBit32> {

    private static final long serialVersionUID = -5324806177384110458L;

    /**
     * The largest unsigned 32-bit value, 4294967295. A long holds masks with bit 31 set as
     * positive numbers.
     */
    private static final long MAX = 0xFFFFFFFFL;

    private long val;

    /**
     * Create a bit mask from its string form, an unsigned decimal number.
     *
     * @param str the string form
     * @throws ConfException (ERR_BADTYPE) if the string is not a 32-bit mask
     */
    public ConfBit32(String str) throws ConfException {
        // Accepts 0 to 4294967295 (all 32 bits set). "4294967296" and negative numbers are
        // rejected.
        this.val = parseLong("bits (32)", str, 0, MAX);
    }

    /**
     * Create a bit mask from its term, <tt>{21, Int}</tt>.
     *
     * @param term the term
     * @throws ConfException if the term is not a 32-bit mask
     */
    public ConfBit32(ConfEObject term) throws ConfException {
        this.val = longValue(untag(term, 21), 0, MAX);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ConfBit32) && ((ConfBit32) o).val == val;
    }

    @Override
    public int hashCode() {
        // Adds the constant 217 (31 * 7). Equal masks give equal hashes.
        return 31 * 7 + Long.hashCode(val);
    }

    @Override
    public String toString() {
        return String.valueOf(val);
    }

    @Override
    public ConfEObject encode() {
        return tagged(21, new ConfELong(val));
    }

    @Override
    public int compareTo(ConfBit32 o) {
        // The masks order as unsigned numbers because val is never negative.
        return Long.compare(val, o.val);
    }
}
