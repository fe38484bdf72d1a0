package com.ralnetra.proto;

import java.io.Serializable;

/**
 * A Unicode character.
 *
 */
public class ConfEChar extends ConfELong implements Serializable, Cloneable {

    static final long serialVersionUID = 3225337815669398204L;

    /**
     * Constructor for Unicode character
     *
     * @param c
     *            The value of the character
     */
    public ConfEChar(char c) {
        // A char widens to a non-negative long, 0..65535.
        super(c);
    }

    /**
     * Constructor, read an integer from a {@link ConfInputStream}
     *
     * @param buf
     *            The {@link ConfInputStream} which will be read
     * @throws ConfERangeException
     *             The value parsed does not fit in a character.
     * @throws ConfEDecodeException
     *             When decode fails, when the ConfInputStream with the
     *             arguments is incomplete.
     * @see com.ralnetra.proto.ConfEException
     */
    public ConfEChar(ConfInputStream buf) throws ConfERangeException,
        ConfEDecodeException {
        super(buf);
        // Called for its range check only; the result is dropped, and on failure the term has
        // already been consumed from buf.
        charValue(); // throws ConfERangeException when out of range
    }
}
