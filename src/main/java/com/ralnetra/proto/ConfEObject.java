package com.ralnetra.proto;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Base class of the Erlang term classes (ConfE*). A term is written to a
 * {@link ConfOutputStream} with {@link #encode(ConfOutputStream)} and read
 * back from a {@link ConfInputStream} with {@link #decode(ConfInputStream)}.
 *
 */
public abstract class ConfEObject implements Serializable, Cloneable {

    private static final long serialVersionUID = -3349862167342734208L;

    /**
     * Reads one term (of any type) from a ConfInputStream.
     *
     * @param buf
     *            The ConfInputStream to read
     * @return The decoded term
     * @throws ConfEDecodeException
     *             When the bytes are not a valid term
     */
    public static ConfEObject decode(ConfInputStream buf)
        throws ConfEDecodeException {
        // read_any skips a leading version byte 131, so a term with or without it decodes alike.
        return buf.read_any();
    }

    /**
     * Encodes this term (without the version byte) into a ConfOutputStream.
     *
     * @param buf
     *            The ConfOutputStream to encode into
     */
    public abstract void encode(ConfOutputStream buf);

    /**
     * Two terms of the same class are equal when their encodings are equal.
     * Subclasses override this with a direct comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        // Encodes both terms into fresh buffers on every call; ConfEAtom, ConfEBinary, ConfEList,
        // ConfEPid, ConfERef and ConfETuple compare fields instead.
        return Arrays.equals(encoded(), ((ConfEObject) o).encoded());
    }

    /**
     * A hash of the encoding of this term, so that terms that encode alike
     * hash alike.
     */
    @Override
    public int hashCode() {
        // Must stay in step with equals, so that terms equal by encoding hash alike.
        return Arrays.hashCode(encoded());
    }

    /**
     * Returns a shallow copy of this term.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable while the class implements Cloneable; InternalError keeps clone free of
            // a checked exception.
            throw new InternalError(e);
        }
    }

    private byte[] encoded() {
        ConfOutputStream out = new ConfOutputStream();
        encode(out);
        return out.toByteArray();
    }
}
