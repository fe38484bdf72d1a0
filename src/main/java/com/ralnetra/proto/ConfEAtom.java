package com.ralnetra.proto;

import java.io.Serializable;

/**
 * An Erlang atom.
 *
 */
public class ConfEAtom extends ConfEObject implements Serializable, Cloneable {

    private static final long serialVersionUID = -3204386396807876641L;

    private final String atom;

    /**
     * Construct an atom from a String.
     *
     * @param atom
     *            The name of the atom
     */
    public ConfEAtom(String atom) {
        // Refused here because equals, hashCode and encode all use atom without a null check.
        if (atom == null) {
            throw new IllegalArgumentException("null atom");
        }
        this.atom = atom;
    }

    /**
     * Construct the atom <code>true</code> or <code>false</code>.
     *
     * @param b
     *            The boolean value
     */
    public ConfEAtom(boolean b) {
        // Gives the atom true or false, the only names ConfEBoolean accepts when decoding.
        this.atom = String.valueOf(b);
    }

    /**
     * Construct an atom from a ConfInputStream.
     *
     * @param buf
     *            The ConfInputStream to read
     * @throws ConfEDecodeException
     *             When the next term is not an atom
     */
    public ConfEAtom(ConfInputStream buf) throws ConfEDecodeException {
        // read_atom keeps at most 255 chars of the name.
        this.atom = buf.read_atom();
    }

    /**
     * Returns the name of the atom.
     *
     * @return The atom as a String
     */
    public String atomValue() {
        return atom;
    }

    /**
     * Returns the name of the atom.
     */
    @Override
    public String toString() {
        return atom;
    }

    @Override
    public void encode(ConfOutputStream buf) {
        buf.write_atom(atom);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ConfEAtom)) {
            return false;
        }
        // Only the name counts, so a ConfEBoolean equals a plain ConfEAtom with the same name.
        return atom.equals(((ConfEAtom) o).atom);
    }

    @Override
    public int hashCode() {
        return atom.hashCode();
    }
}
