package com.ralnetra.proto;

import java.io.Serializable;

/**
 * ErlangBoolean represents a Boolean.
 *
 *
 */

public class ConfEBoolean extends ConfEAtom implements Serializable, Cloneable {

    static final long serialVersionUID = 1087178844844988393L;

    /**
     * Construct a ErlangBoolean from a boolean value.
     *
     * @param t
     *            true when e.g "true" is parsed.
     */
    public ConfEBoolean(boolean t) {
        // Goes through the ConfEAtom boolean constructor, giving the atom true or false.
        super(t);
    }

    /**
     * Construct a ErlangBoolean from a ConfInputStream.
     *
     * @param buf
     *            A ConfInputStream which will be read.
     * @exception ConfEDecodeException
     *                When decode fails, when the ConfInputStream with the
     *                arguments is incomplete.
     */
    public ConfEBoolean(ConfInputStream buf) throws ConfEDecodeException {
        super(buf);
        // Only the atoms true and false pass, matched exactly; read_boolean in ConfInputStream
        // instead maps any other atom to false.
        if (!atomValue().equals("true") && !atomValue().equals("false")) {
            throw new ConfEDecodeException("Not a boolean: " + atomValue());
        }
    }
}
