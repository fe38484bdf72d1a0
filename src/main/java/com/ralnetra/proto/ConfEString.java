package com.ralnetra.proto;

import java.io.Serializable;

public class ConfEString extends ConfEObject
    implements Serializable, Cloneable {

    static final long serialVersionUID = -7053595217604929233L;

    private String str;

    /**
     * Construct an ErlangString
     *
     * @param str
     *            The Java String to store
     */
    public ConfEString(String str) {
        this.str = str;
    }

    /**
     * Construct an ErlangString from a ConfInputStream
     *
     * @param buf
     *            The ConfInputStream to parse
     * @throws ConfEDecodeException
     *             When decode fails, when the ConfInputStream with the
     *             arguments is incomplete.
     */
    public ConfEString(ConfInputStream buf) throws ConfEDecodeException {
        this.str = buf.read_string();
    }

    /**
     * Return a Java String representing this ErlangString
     *
     * @return The stored String representation
     */
    public String stringValue() {
        return str;
    }

    /**
     * Return a String representing this Erlang String term in Erlang syntax
     *
     * @return The Erlang term representation
     */
    @Override
    public String toString() {
        // Wraps the text in double quotes, so abc prints as "abc"; a null str prints as "null".
        return "\"" + this.str + "\"";
    }

    /**
     * Encode the ErlangString to a ConfOutputStream
     *
     * @param buf
     *            The ConfOutputStream to encode the String to
     */
    @Override
    public void encode(ConfOutputStream buf) {
        buf.write_string(this.str);
    }

    @Override
    public boolean equals(Object o) {
        // A null argument matches neither instanceof test and falls through to false.
        if (o instanceof String) {
            // A plain String is accepted as well as a ConfEString; both are compared by content
            // with compareTo, so every character, including case, must match.
            return this.str.compareTo((String)o) == 0;
        } else if (o instanceof ConfEString) {
            return this.str.compareTo(((ConfEString)o).str) == 0;
        }
        return false;
    }
}
