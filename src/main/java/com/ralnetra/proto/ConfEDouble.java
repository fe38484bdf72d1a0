package com.ralnetra.proto;

import java.io.Serializable;

public class ConfEDouble extends ConfEObject
    implements Serializable, Cloneable {

    static final long serialVersionUID = 132947104811974021L;

    private double d;

    /**
     * Construct an ConfEDouble from a double value
     *
     * @param value
     *            The double to store in the {@link ConfEDouble}
     */
    public ConfEDouble(double value) {
        d = value;
    }

    /**
     * Construct an ErlangDouble object from a ConfInputStream
     *
     * @param buf
     *            The ConfInputStream to read
     * @throws ConfEDecodeException
     *             When decode fails, when the ConfInputStream with the
     *             arguments is incomplete.
     */
    public ConfEDouble(ConfInputStream buf) throws ConfEDecodeException {
        d = buf.read_double();
    }

    /**
     * Return a double representing this term
     *
     * @return A double representing this term
     */
    public double doubleValue() {
        return d;
    }

    /**
     * Return a float representing the value of this term
     *
     * @return a float representing the value of this term
     * @throws ConfERangeException
     *             When the value cannot be represented exactly as a float
     */
    public float floatValue() throws ConfERangeException {
        // The round trip is exact only when no precision is lost: 0.5 passes, 0.1 throws although
        // it is well inside float range, and NaN always throws because NaN never equals itself.
        float f = (float)d;
        if ((double)f == d) {
            return f;
        }
        throw new ConfERangeException("Value too large for float: " + d);
    }

    /**
     * String representation of the value of this term
     *
     * @return A String containing the string representation of the double
     */
    @Override
    public String toString() {
        // Uses Double.toString, so 1.0 prints as 1.0 and 1e10 prints in exponent form as 1.0E10.
        return "" + d;
    }

    @Override
    public void encode(ConfOutputStream buf) {
        buf.write_double(d);
    }


    @Override
    public boolean equals(Object o) {
        // both are references to the same object: same
        if(o == this) {
            return true;
        }
        // o is null or not the same class: different
        if(o == null || o.getClass() != getClass()) {
            return false;
        }
        if(!(o instanceof ConfEDouble))
            return false;
        ConfEDouble d = (ConfEDouble) o;
        // Primitive == is used, so two distinct instances holding NaN are never equal; the same
        // instance is still equal through the identity check above.
        if(this.d == d.d) {
            return true;
        }
        else {
            return false;
        }
    }


    /**
     * Return a hash value based on the double value of this term, using the
     * bits from {@link java.lang.Double#doubleToLongBits(double)}.
     *
     * @return A hash value.
     */
    @Override
    public int hashCode() {
        long l = Double.doubleToLongBits(this.d);
        int hash = 7;

        // Folds the 64-bit pattern into an int by XOR of its high and low halves, as
        // Double.hashCode does, then mixes in the seed 7.
        hash = 31 * hash + (int)(l ^ (l >>> 32));
        return hash;
    }
}
