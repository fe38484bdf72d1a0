package com.ralnetra.proto;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * An Erlang binary: a sequence of bytes.
 *
 */
public class ConfEBinary extends ConfEObject implements Serializable, Cloneable {

    private static final long serialVersionUID = 2278193751328936463L;

    /**
     * Never null after construction; the byte[] constructor keeps the caller's array, so later
     * changes to it show through.
     */
    private byte[] bin;

    /**
     * Construct a binary holding a byte array.
     *
     * @param bin
     *            The bytes
     */
    public ConfEBinary(byte[] bin) {
        this.bin = bin == null ? new byte[0] : bin;
    }

    /**
     * Construct a binary holding the UTF-8 bytes of a String.
     *
     * @param str
     *            The String
     */
    public ConfEBinary(String str) {
        // A null str throws NullPointerException here, unlike the byte[] constructor.
        this.bin = str.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Construct a binary from a ConfInputStream.
     *
     * @param buf
     *            The ConfInputStream to read
     * @throws ConfEDecodeException
     *             When the next term is not a binary
     */
    public ConfEBinary(ConfInputStream buf) throws ConfEDecodeException {
        this.bin = buf.read_binary();
    }

    /**
     * Returns the bytes of the binary.
     *
     * @return The bytes (not a copy)
     */
    public byte[] binaryValue() {
        return bin;
    }

    /**
     * Returns the bytes of the binary read as UTF-8.
     *
     * @return The String
     */
    public String stringValue() {
        return new String(bin, StandardCharsets.UTF_8);
    }

    /**
     * The number of bytes in the binary.
     *
     * @return The size
     */
    public int size() {
        return bin.length;
    }

    /**
     * A text form of the binary: <code>&lt;&lt;"text"&gt;&gt;</code> when
     * every byte is printable ASCII, else <code>&lt;&lt;1,2,3&gt;&gt;</code>.
     */
    @Override
    public String toString() {
        boolean printable = true;
        for (byte b : bin) {
            // Bytes are signed, so every value from 128 up is negative and fails the first test.
            if (b < 32 || b > 126) {
                printable = false;
                break;
            }
        }
        StringBuilder s = new StringBuilder("<<");
        // An empty binary prints as <<>>, not <<"">>.
        if (printable && bin.length > 0) {
            s.append('"').append(new String(bin, StandardCharsets.US_ASCII))
                .append('"');
        } else {
            for (int i = 0; i < bin.length; i++) {
                if (i > 0) {
                    s.append(',');
                }
                // Masked to print 0..255, e.g. byte -1 prints as 255.
                s.append(bin[i] & 0xff);
            }
        }
        return s.append(">>").toString();
    }

    @Override
    public void encode(ConfOutputStream buf) {
        buf.write_binary(bin);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ConfEBinary)) {
            return false;
        }
        // Compares contents, so two binaries with equal bytes are equal whatever array holds them.
        return Arrays.equals(bin, ((ConfEBinary) o).bin);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bin);
    }

    @Override
    public Object clone() {
        ConfEBinary b = (ConfEBinary) super.clone();
        // The base clone shares the array; copying it keeps the two binaries independent.
        b.bin = bin.clone();
        return b;
    }
}
