package com.ralnetra.conf;

import com.ralnetra.proto.ConfEDouble;
import com.ralnetra.proto.ConfEObject;

import java.io.Serializable;

/**
 * Represents a single-precision float value; its term is <tt>{9, Float}</tt>.
 */
public class ConfFloat extends ConfValue implements Cloneable, Serializable, Comparable<ConfFloat> {

    private static final long serialVersionUID = 1917543309823167215L;

    private float val;

    /**
     * Create a float from its string form, a decimal number.
     *
     * @param str the string form
     * @throws ConfException (ERR_BADTYPE) if the string is not a number
     */
    public ConfFloat(String str) throws ConfException {
        // A null string fails at trim and is reported as ERR_BADTYPE. parseFloat also accepts
        // forms such as "NaN", "Infinity" and a trailing f or d.
        try {
            this.val = Float.parseFloat(str.trim());
        } catch (RuntimeException e) {
            throw badString("float", str, e);
        }
    }

    /**
     * Create a float from its term, <tt>{9, Float}</tt> or a bare float.
     *
     * @param term the term
     * @throws ConfException if the term is not a float
     */
    public ConfFloat(ConfEObject term) throws ConfException {
        ConfEObject v = untag(term, 9);
        if (!(v instanceof ConfEDouble)) {
            throw badTerm("float", term, null);
        }
        // Narrowing may round, and magnitudes beyond float range become infinity.
        this.val = (float) ((ConfEDouble) v).doubleValue();
    }

    @Override
    public boolean equals(Object o) {
        // Float.compare makes NaN equal to NaN and 0.0 unequal to -0.0, consistent with
        // Float.hashCode.
        return (o instanceof ConfFloat) && Float.compare(((ConfFloat) o).val, val) == 0;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(val);
    }

    @Override
    public String toString() {
        return Float.toString(val);
    }

    @Override
    public ConfEObject encode() {
        // Widened back to double exactly, e.g. 0.1f encodes as 0.10000000149011612.
        return tagged(9, new ConfEDouble(val));
    }

    @Override
    public int compareTo(ConfFloat o) {
        return Float.compare(val, o.val);
    }
}
