package com.ralnetra.proto;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * ErlangBigInt
 *
 */

public class ConfEBig extends ConfEObject
    implements Serializable, Cloneable {

    private static final long serialVersionUID = 8626417721458904926L;

    private BigInteger val;

    /**
     * Construct an ErlangBigInt from an array of bytes.
     *
     * @param val The representation of the term.
     */
    public ConfEBig(byte[] val) {
        // BigInteger reads the bytes as a big-endian two's-complement value, so {0xFF} gives -1
        // and {0x00, 0xFF} gives 255; an empty array throws NumberFormatException.
        this.val = new BigInteger(val);
    }

    /**
     * Construct an ErlangBigInt from a BigInteger value
     *
     * @param val The value of the term.
     */
    public ConfEBig(BigInteger val) {
        // BigInteger is immutable, so keeping the caller's instance cannot let later changes leak
        // in.
        this.val = val;
    }

    /**
     * Construct an ErlangBigInt from a ConfInputStream
     *
     * @param buf An ConfInputStream which will be read
     * @throws ConfEDecodeException
     *             When decode fails, when the ConfInputStream with the
     *             arguments is incomplete.
     */
    public ConfEBig(ConfInputStream buf) throws ConfEDecodeException {
        this.val = buf.read_big();
    }

    /**
     * Return an BigInteger representation of the term.
     *
     * @return The BigInteger representation of the term.
     */
    public BigInteger bigValue() {
        return this.val;
    }

    /**
     * Return an long representation of the term
     *
     * @return A long representation of the term.
     */
    public long longValue() {
        // Keeps only the low 64 bits, so values outside the long range wrap without an error, e.g.
        // 2^64 + 5 gives 5.
        return val.longValue();
    }

    /**
     * Return a float representation of the term.
     *
     * @return A float representation of the term.
     */
    public float floatValue() {
        // Values beyond the float range become Infinity and large values lose precision; no range
        // exception is thrown here.
        return val.floatValue();
    }

    /**
     * Generate a text representation of the term.
     *
     * @return A text representation of the term, e.g. "123".
     */
    @Override
    public String toString() {
        return val.toString();
    }

    /**
     * Encode the term into a ConfOutputStream.
     *
     * @param buf
     *            The ConfOutputStream to encode into.
     */
    @Override
    public void encode(ConfOutputStream buf) {
        buf.write_big(val);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        if (!(o instanceof ConfEBig)) {
            return false;
        }
        // Equal only to another ConfEBig with the same numeric value; a ConfELong holding the same
        // number is not equal because of the class check.
        return this.val.equals(((ConfEBig)o).bigValue());
    }

    @Override
    public int hashCode() {
        return this.val.hashCode();
    }




}
