package com.ralnetra.proto;

import java.io.Serializable;

/**
 * A 32 bit integer
 *
 */
public class ConfEInt extends ConfELong implements Serializable, Cloneable {

    static final long serialVersionUID = 1229430977614805556L;

    /**
     * Constructor for a 32 bit integer
     *
     * @param i
     *            The value of the integer
     */
    public ConfEInt(int i) {
        // An int widens to a long unchanged.
        super(i);
    }

    /**
     * Constructor, read an integer from a ConfInputStream
     *
     * @param buf
     *            The ConfInputStream to read
     * @throws ConfERangeException
     *             The range parsed does not fit in a integer.
     * @throws ConfEDecodeException
     *             When decode fails, when the ConfInputStream with the
     *             arguments is incomplete.
     * @see com.ralnetra.proto.ConfEException
     */
    public ConfEInt(ConfInputStream buf) throws ConfERangeException,
        ConfEDecodeException {
        super(buf);
        // Called for its range check only; the result is dropped, and on failure the term has
        // already been consumed from buf.
        intValue(); // throws ConfERangeException when out of range
    }
}
