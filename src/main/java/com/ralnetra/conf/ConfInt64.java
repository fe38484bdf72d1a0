package com.ralnetra.conf;

import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * Represents a value of the YANG type <tt>int64</tt>; its term is <tt>{4, Int}</tt>.
 */
public class ConfInt64 extends ConfValue implements Cloneable, Serializable, Comparable<ConfInt64> {

    private static final long serialVersionUID = -8810447320918735522L;

    /** The value (for {@link ConfDecimal64}: the value without its decimal point). */
    protected long val;

    /**
     * Create an int64.
     *
     * @param value the value
     */
    public ConfInt64(long value) {
        this.val = value;
    }

    /**
     * Create an int64 from a BigInteger.
     *
     * @param value the value
     * @throws ArithmeticException if the value does not fit in 64 bits
     */
    public ConfInt64(BigInteger value) {
        // longValueExact throws ArithmeticException outside the long range instead of keeping the
        // low 64 bits; 2^63 fails.
        this.val = value.longValueExact();
    }

    /**
     * Create an int64 from its string form, a decimal number.
     *
     * @param str the string form
     * @throws ConfException (ERR_BADTYPE) if the string is not an int64
     */
    public ConfInt64(String str) throws ConfException {
        this.val = parseLong("int64", str, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    /**
     * Create an int64 from its term, <tt>{4, Int}</tt> or a bare integer.
     *
     * @param term the term
     * @throws ConfException if the term is not an int64
     */
    public ConfInt64(ConfEObject term) throws ConfException {
        this.val = longValue(untag(term, 4), Long.MIN_VALUE, Long.MAX_VALUE);
    }

    /**
     * Get the value.
     *
     * @return the value
     */
    public long longValue() {
        return val;
    }

    @Override
    public boolean equals(Object o) {
        // getClass rather than instanceof, so a ConfDecimal64 never equals a ConfInt64 with the
        // same val, and equals stays symmetric.
        return (o != null) && o.getClass() == getClass() && ((ConfInt64) o).val == val;
    }

    @Override
    public int hashCode() {
        // Long.hashCode folds the high and low 32 bits together.
        return 31 * 7 + Long.hashCode(val);
    }

    @Override
    public String toString() {
        return String.valueOf(val);
    }

    @Override
    public ConfEObject encode() {
        return tagged(4, new ConfELong(val));
    }

    @Override
    public int compareTo(ConfInt64 o) {
        // Compares the raw stored val only.
        return Long.compare(val, o.val);
    }
}
