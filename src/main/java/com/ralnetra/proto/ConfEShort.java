package com.ralnetra.proto;

import java.io.Serializable;

/**
 * A 16 bit short integer
 *
 */
public class ConfEShort extends ConfELong implements Serializable, Cloneable {

    static final long serialVersionUID = 7162345156603088099L;

    /**
     * Constructor for short
     *
     * @param s
     *            The integer value of the short
     */
    public ConfEShort(short s) {
        // The short is widened to long by ConfELong, so shortValue() on this object always
        // succeeds.
        super(s);
    }

    /**
     * Constructor, read an integer from a ConfInputStream
     *
     * @param buf
     *            The ConfInputStream to read
     * @throws ConfERangeException
     *             The value parsed does not fit in a short.
     * @throws ConfEDecodeException
     *             When decode fails, when the ConfInputStream with the
     *             arguments is incomplete.
     * @see com.ralnetra.proto.ConfEException
     */
    public ConfEShort(ConfInputStream buf) throws ConfERangeException,
        ConfEDecodeException {
        // Reads a long through buf.read_long(); callers that need a short go through shortValue(),
        // which does the range check.
        super(buf);
    }
}
