package com.ralnetra.proto;

import java.io.Serializable;

/**
 * A 8 bit byte
 *
 */
public class ConfEByte extends ConfELong implements Serializable, Cloneable {

    static final long serialVersionUID = 5778019796466613446L;

    /**
     * Constructor for a byte
     *
     * @param b
     *            The value of the byte
     */
    public ConfEByte(byte b) {
        // A byte widens to a long in -128..127.
        super(b);
    }

    /**
     * Constructor, read a byte from an ConfInputStream
     *
     * @param buf
     *            The ConfInputStream which will be read
     * @throws ConfERangeException
     *             The value parsed does not fit in a byte.
     * @throws ConfEDecodeException
     *             When decode fails or when the ConfInputStream with the
     *             arguments is incomplete.
     * @see com.ralnetra.proto.ConfEException
     */
    public ConfEByte(ConfInputStream buf) throws ConfERangeException,
        ConfEDecodeException {
        super(buf);
        // Called for its range check only; the result is dropped, and on failure the term has
        // already been consumed from buf.
        byteValue(); // throws ConfERangeException when out of range
    }

}
