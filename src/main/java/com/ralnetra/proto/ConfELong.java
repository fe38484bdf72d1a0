package com.ralnetra.proto;

import java.io.Serializable;

public class ConfELong extends ConfEObject
    implements Serializable, Cloneable {

    static final long serialVersionUID = 1610466859236755096L;

    private long val;

    /**
     * Construct an ErlangLong from a long.
     *
     * @param l
     *            The long to create the object from
     */
    public ConfELong(long l) {
        val = l;
    }

    /**
     * Construct an ErlangLong from a {@link ConfInputStream}
     *
     * @param buf
     *            The {@link ConfInputStream} to read
     * @throws ConfEDecodeException
     *             When decode fails, when the ConfInputStream with the
     *             arguments is incomplete.
     */
    public ConfELong(ConfInputStream buf) throws ConfEDecodeException {
        this.val = buf.read_long();
    }

    /**
     * Return a long representation of this object.
     *
     * @return A long representation of the term.
     */
    public long longValue() {
        return val;
    }

    /**
     * Return a int representation of this object.
     *
     * @return A int representation of the term.
     * @exception ConfERangeException
     *                The exception is thrown when overflow occurs
     */
    public int intValue() throws ConfERangeException {
        // The cast keeps the low 32 bits, and comparing back to the long detects loss: 2^31 casts
        // to -2^31, which differs, so it throws.
        int i = (int) val;
        if (i == val) {
            return i;
        } else {
            throw new ConfERangeException("Value too large for int: " + val);
        }
    }

    /**
     * Like intValue but also rejects negatives, so the accepted range is 0 to Integer.MAX_VALUE;
     * -1 fits an int yet fails the sign check.
     */
    public int uIntValue() throws ConfERangeException {
        int i = (int) val;
        if (i == val) {
            if (i >= 0)
                return i;
            else
                throw new ConfERangeException("Value not positive: " + val);
        } else {
            throw new ConfERangeException("Value too large for int: " + val);
        }
    }

    /**
     * Return a short representation of this object.
     *
     * @return A short representation of this object.
     * @exception ConfERangeException
     *                The exception is throw when overflow occurs
     */
    public short shortValue() throws ConfERangeException {
        short i = (short) val;
        if (i == val) {
            return i;
        } else {
            throw new ConfERangeException("Value too large for short: " + val);
        }
    }

    /**
     * Same checks as uIntValue for short: 0 to 32767 pass, 40000 fails the fit check and -5 fails
     * the sign check.
     */
    public short uShortValue() throws ConfERangeException {
        short i = (short) val;
        if (i == val) {
            if (i >= 0)
                return i;
            else
                throw new ConfERangeException("Value not positive: " + val);
        } else {
            throw new ConfERangeException("Value too large for short: " + val);
        }
    }



    /**
     * Return a char representation of this object.
     *
     * @return A char representation of this object.
     * @exception ConfERangeException
     *                The exception is throw when overflow occurs
     */
    public char charValue() throws ConfERangeException {
        // char is unsigned 16-bit, so the range is 0 to 65535; -1 casts to 65535, which differs
        // from -1 and throws.
        char i = (char) val;
        if (i == val) {
            return i;
        } else {
            throw new ConfERangeException("Value too large for char: " + val);
        }
    }

    /**
     * Return a byte representation of this object.
     *
     * @return A byte representation of this object.
     * @exception ConfERangeException
     *                The exception is throw when overflow occurs
     */
    public byte byteValue() throws ConfERangeException {
        // Signed byte range is -128 to 127; 200 casts to -56 and is rejected.
        byte i = (byte) val;
        if (i == val) {
            return i;
        } else {
            throw new ConfERangeException("Value too large for byte: " + val);
        }
    }

    /**
     * Generate the text representation of this integer
     *
     * @return A string representing the integer value.
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "" + val;
    }

    @Override
    public void encode(ConfOutputStream buf) {
        buf.write_long(this.val);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ConfELong)) {
            return false;
        }
        ConfELong l = (ConfELong)o;

        // Any ConfELong subclass with the same value matches, so a ConfEShort equals a ConfELong
        // holding the same number; null gives false.
        return (this.val==l.val);

    }
}
