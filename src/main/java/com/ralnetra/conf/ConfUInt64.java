package com.ralnetra.conf;

import com.ralnetra.proto.ConfEObject;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * Represents a value of the YANG type <tt>uint64</tt>; its term is <tt>{8, Int}</tt>, where
 * Int is a big integer when it does not fit in a signed 64-bit integer.
 */
public class ConfUInt64 extends ConfValue implements Cloneable, Serializable, Comparable<ConfUInt64> {

    private static final long serialVersionUID = -2998645371012760934L;

    /** The value's 64 bits, read as unsigned. */
    private long val;

    /**
     * Create a uint64 from its string form, a decimal number.
     *
     * @param str the string form
     * @throws ConfException (ERR_BADTYPE) if the string is not a uint64
     */
    public ConfUInt64(String str) throws ConfException {
        try {
            // parseUnsignedLong takes 0..18446744073709551615 and rejects a minus sign; values
            // from 2^63 up are kept as negative longs with the same bits.
            this.val = Long.parseUnsignedLong(str.trim());
        } catch (RuntimeException e) {
            throw badString("uint64", str, e);
        }
    }

    /**
     * Create a uint64 from its term, <tt>{8, Int}</tt> or a bare integer.
     *
     * @param term the term
     * @throws ConfException if the term is not a uint64
     */
    public ConfUInt64(ConfEObject term) throws ConfException {
        this.val = unsigned64(untag(term, 8));
    }

    /**
     * Get the value.
     *
     * @return the value
     */
    public BigInteger bigIntegerValue() {
        // Goes through the unsigned string so that a set top bit stays positive, e.g. the bits of
        // -1 give 18446744073709551615.
        return new BigInteger(Long.toUnsignedString(val));
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ConfUInt64) && ((ConfUInt64) o).val == val;
    }

    @Override
    public int hashCode() {
        return 31 * 7 + Long.hashCode(val);
    }

    @Override
    public String toString() {
        return Long.toUnsignedString(val);
    }

    @Override
    public ConfEObject encode() {
        // Values at or above 2^63 are negative here and go out as a big integer.
        return tagged(8, unsigned64(val));
    }

    @Override
    public int compareTo(ConfUInt64 o) {
        // Unsigned order: the bits of -1 are the largest uint64, not the smallest.
        return Long.compareUnsigned(val, o.val);
    }
}
