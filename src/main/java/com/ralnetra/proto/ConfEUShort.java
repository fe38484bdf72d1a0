package com.ralnetra.proto;

import java.io.Serializable;

public class ConfEUShort  extends ConfELong implements Serializable, Cloneable {

    static final long serialVersionUID = 300370950578307246L;

    /**
     * Constructor for an unsigned 16 bit short
     *
     * @param s
     *            The value of the short
     */
    public ConfEUShort(short s) throws ConfERangeException {
        // A short argument tops out at 32767, so larger unsigned values cannot be built here.
        super(s);
        uShortValue(); // throws ConfERangeException when negative
    }

    /**
     * Constructor, read an unsigned integer from a ConfInputStream
     *
     * @param buf
     *            The ConfInputStream to read
     * @throws ConfERangeException
     *             The range parsed does not fit in an integer.
     * @throws ConfEDecodeException
     *             When decode fails, when the ConfInputStream with the
     *             arguments is incomplete.
     * @see com.ralnetra.proto.ConfEException
     */
    public ConfEUShort(ConfInputStream buf) throws ConfERangeException,
        ConfEDecodeException {
        // Adds no check of its own after reading; the short constructor checks for negatives.
        super(buf);
    }
}
