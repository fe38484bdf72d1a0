package com.ralnetra.proto;

import java.io.Serializable;

public class ConfEUInt extends ConfELong implements Serializable, Cloneable {

    static final long serialVersionUID = -1450956122937471885L;

    /**
     * Constructor for an unsigned 32 bit integer
     *
     * @param i
     *            The value of the integer
     */
    public ConfEUInt(int i) throws ConfERangeException {
        // An int argument tops out at 2147483647, so larger unsigned values cannot be built here.
        super(i);
        uIntValue(); // throws ConfERangeException when negative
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
    public ConfEUInt(ConfInputStream buf) throws ConfERangeException,
        ConfEDecodeException {
        // Adds no check of its own after reading; the int constructor checks for negatives.
        super(buf);
    }
}
