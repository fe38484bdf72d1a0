package com.ralnetra.proto;

import java.io.Serializable;

/**
 * ErlangFloat represents a 32 bit float
 *
 *
 */
public class ConfEFloat extends ConfEDouble implements Serializable, Cloneable {

    static final long serialVersionUID = -2231546377289456934L;

    /**
     * Constructor for 32 bit float
     *
     * @param f
     *            The value of the float
     */
    public ConfEFloat(float f) {
        // A float widens to double exactly, so floatValue() on this object returns the same float
        // without a range error.
        super(f);
    }

    /**
     * Constructor for a 32 bit float from a {@link ConfInputStream}
     *
     * @param buf
     *            The {@link ConfInputStream} to parse
     * @throws ConfEDecodeException
     *             When decode fails, when the ConfInputStream with the
     *             arguments is incomplete.
     * @throws ConfERangeException
     *             On overflow
     */
    public ConfEFloat(ConfInputStream buf) throws ConfEDecodeException,
        ConfERangeException {
        // Reads through the ConfEDouble constructor, so the stored value comes from
        // buf.read_double().
        super(buf);
    }
}
