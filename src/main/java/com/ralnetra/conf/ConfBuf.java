package com.ralnetra.conf;

import com.ralnetra.proto.ConfEBinary;
import com.ralnetra.proto.ConfEObject;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Represents a string value (YANG <tt>string</tt> and the types whose value is a string); its
 * term is a binary holding the UTF-8 bytes.
 */
public class ConfBuf extends ConfValue implements Cloneable, Serializable, Comparable<ConfBuf> {

    private static final long serialVersionUID = -6129046311352804447L;

    private byte[] val;

    /**
     * Create a string value.
     *
     * @param value the string
     */
    public ConfBuf(String value) {
        // A null string throws NullPointerException.
        this.val = value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Create a string value from its UTF-8 bytes.
     *
     * @param value the bytes
     */
    public ConfBuf(byte[] value) {
        // The array is cloned, so later changes to the caller's array do not change this value.
        this.val = value.clone();
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ConfBuf) && Arrays.equals(((ConfBuf) o).val, val);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(val);
    }

    @Override
    public String toString() {
        return new String(val, StandardCharsets.UTF_8);
    }

    @Override
    public ConfEObject encode() {
        return new ConfEBinary(val);
    }

    @Override
    public int compareTo(ConfBuf o) {
        // Orders by the decoded strings in UTF-16 code unit order, not by the raw bytes.
        return toString().compareTo(o.toString());
    }
}
