package com.ralnetra.proto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * A byte array stream that encodes terms in the Erlang external term format.
 *
 * <p>
 * ConfOutputStream is the encoder that matches
 * {@link com.ralnetra.proto.ConfInputStream ConfInputStream}: every term it
 * writes is read back by <code>ConfInputStream.read_any()</code>. It also
 * writes the raw integers of the frame headers (see <code>write4BE</code>
 * and <code>poke4BE</code>).
 *
 * @see com.ralnetra.proto.ConfInputStream
 */
public class ConfOutputStream extends ByteArrayOutputStream {

    /**
     * Creates an empty ConfOutputStream.
     */
    public ConfOutputStream() {
        super(256);
    }

    /**
     * Gets the current write position (the number of bytes written).
     *
     * @return int - The position
     */
    public int getPos() {
        return count;
    }

    /**
     * Writes the bytes of an array.
     *
     * @param b
     *            The bytes to write
     */
    @Override
    public void write(byte[] b) {
        // Overridden without the IOException that OutputStream.write(byte[]) declares, so encoders
        // can call it without a catch.
        write(b, 0, b.length);
    }

    /**
     * Writes the low byte of a number.
     *
     * @param n
     *            The number
     */
    public void write1(long n) {
        write((int) (n & 0xff));
    }

    /**
     * Writes the low two bytes of a number in big endian order.
     *
     * @param n
     *            The number
     */
    public void write2BE(long n) {
        write((int) ((n >> 8) & 0xff));
        write((int) (n & 0xff));
    }

    /**
     * Writes the low four bytes of a number in big endian order.
     *
     * @param n
     *            The number
     */
    public void write4BE(long n) {
        write((int) ((n >> 24) & 0xff));
        write((int) ((n >> 16) & 0xff));
        write((int) ((n >> 8) & 0xff));
        write((int) (n & 0xff));
    }

    /**
     * Overwrites four bytes, already written, at a position with a number in
     * big endian order (used to fill in a frame length).
     *
     * @param offset
     *            The position of the first of the four bytes
     * @param n
     *            The number
     */
    public void poke4BE(int offset, long n) {
        // Checked against count rather than the buffer's capacity, so only bytes already written
        // can be overwritten. A caller takes getPos() before writing a placeholder with write4BE
        // and passes it here.
        if (offset < 0 || offset + 4 > count) {
            throw new IndexOutOfBoundsException("poke4BE at " + offset
                + ", size " + count);
        }
        buf[offset] = (byte) ((n >> 24) & 0xff);
        buf[offset + 1] = (byte) ((n >> 16) & 0xff);
        buf[offset + 2] = (byte) ((n >> 8) & 0xff);
        buf[offset + 3] = (byte) (n & 0xff);
    }

    /**
     * Writes all bytes of the stream to a non-blocking SocketChannel,
     * waiting on the key's selector while the channel cannot take more.
     *
     * @param channel
     *            The channel to write to
     * @param key
     *            The key of the channel
     * @throws IOException
     *             If the channel fails
     */
    public void writeTo(SocketChannel channel, SelectionKey key)
        throws IOException {
        // The buffer is wrapped, not copied, so the stream must not be written to until this
        // returns.
        ByteBuffer bb = ByteBuffer.wrap(buf, 0, count);
        int ops = key.interestOps();
        while (bb.hasRemaining()) {
            // A zero return means the socket cannot take more yet. The thread then blocks in
            // select until the channel is writable, and the loop retries.
            if (channel.write(bb) == 0) {
                key.interestOps(SelectionKey.OP_WRITE);
                Selector selector = key.selector();
                selector.select();
                selector.selectedKeys().clear();
            }
        }
        // Restores the caller's interest set, which was replaced by OP_WRITE while waiting.
        key.interestOps(ops);
    }

    /**
     * Writes any term.
     *
     * @param o
     *            The term
     */
    public void write_any(ConfEObject o) {
        o.encode(this);
    }

    /**
     * Writes an atom (ATOM_EXT).
     *
     * @param atom
     *            The name of the atom
     */
    public void write_atom(String atom) {
        // the same charset that ConfInputStream.read_atom() decodes with
        byte[] b = atom.getBytes();
        write1(100);
        write2BE(b.length);
        write(b);
    }

    /**
     * Writes a binary.
     *
     * @param bin
     *            The bytes
     */
    public void write_binary(byte[] bin) {
        write1(109);
        write4BE(bin.length);
        write(bin);
    }

    /**
     * Writes the head of a tuple; the elements follow.
     *
     * @param arity
     *            The number of elements
     */
    public void write_tuple_head(int arity) {
        if (arity <= 0xff) {
            write1(104);
            write1(arity);
        } else {
            write1(105);
            write4BE(arity);
        }
    }

    /**
     * Writes the head of a list; the elements and the tail follow. An empty
     * list is written as nil.
     *
     * @param arity
     *            The number of elements
     */
    public void write_list_head(int arity) {
        // For zero, nil is the whole list, and the caller must not write a tail.
        if (arity == 0) {
            write_nil();
        } else {
            write1(108);
            write4BE(arity);
        }
    }

    /**
     * Writes nil, the empty list.
     */
    public void write_nil() {
        write1(106);
    }

    /**
     * Writes an integer, in the smallest of the integer forms.
     *
     * @param v
     *            The value
     */
    public void write_long(long v) {
        if (v >= 0 && v <= 255) {
            write1(97);
            write1(v);
        } else if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
            write1(98);
            write4BE(v);
        } else {
            // small big: magnitude as unsigned little endian bytes
            long mag = v < 0 ? -v : v;  // Long.MIN_VALUE stays 2^63 unsigned
            // This counts bytes in the magnitude. For 2^32, 33 bits give (33+7)/8 = 5 bytes;
            // Long.MIN_VALUE gives 8.
            int n = (64 - Long.numberOfLeadingZeros(mag) + 7) / 8;
            write1(110);
            write1(n);
            write1(v < 0 ? 1 : 0);
            for (int i = 0; i < n; i++) {
                write1(mag >>> (8 * i));
            }
        }
    }

    /**
     * Writes a big integer; values that fit a long are written as by
     * {@link #write_long(long)}.
     *
     * @param v
     *            The value
     */
    public void write_big(BigInteger v) {
        // A bit length under 64 covers every long, including Long.MIN_VALUE, whose bit length is
        // 63.
        if (v.bitLength() < 64) {
            write_long(v.longValue());
            return;
        }
        byte[] be = v.abs().toByteArray();
        // toByteArray adds a leading zero sign byte when the top bit is set. For 2^63 it yields 9
        // bytes, and skipping the zero leaves n = 8.
        int skip = be[0] == 0 ? 1 : 0;
        int n = be.length - skip;
        if (n <= 255) {
            write1(110);
            write1(n);
        } else {
            write1(111);
            write4BE(n);
        }
        write1(v.signum() < 0 ? 1 : 0);
        // The bytes are walked in reverse because the format stores the magnitude little endian.
        for (int i = be.length - 1; i >= skip; i--) {
            write1(be[i]);
        }
    }

    /**
     * Writes a float (NEW_FLOAT_EXT, 8 bytes IEEE 754).
     *
     * @param d
     *            The value
     */
    public void write_double(double d) {
        long bits = Double.doubleToLongBits(d);
        write1(70);
        write4BE(bits >>> 32);
        write4BE(bits);
    }

    /**
     * Writes a string: as a byte string when every character fits a byte,
     * else as a list of character codes. The empty string is nil.
     *
     * @param s
     *            The string
     */
    public void write_string(String s) {
        int len = s.length();
        if (len == 0) {
            write_nil();
            return;
        }
        // The byte string length field has two bytes, so longer strings go out as a list.
        boolean bytes = len <= 0xffff;
        for (int i = 0; bytes && i < len; i++) {
            bytes = s.charAt(i) < 256;
        }
        if (bytes) {
            write1(107);
            write2BE(len);
            for (int i = 0; i < len; i++) {
                write1(s.charAt(i));
            }
        } else {
            // The elements are UTF-16 chars, so a surrogate pair becomes two list elements.
            write_list_head(len);
            for (int i = 0; i < len; i++) {
                write_long(s.charAt(i));
            }
            write_nil();
        }
    }

    /**
     * Writes a reference: REFERENCE_EXT for one id, else NEW_REFERENCE_EXT.
     *
     * @param node
     *            The node name
     * @param ids
     *            The ids
     * @param creation
     *            The creation
     */
    public void write_ref(String node, int[] ids, int creation) {
        // An empty ids array reaches the else branch and throws at ids[0].
        if (ids.length == 1) {
            write1(101);
            write_atom(node);
            // Only ids[0] and creation are masked, to 18 and 2 bits. The other ids are written
            // whole.
            write4BE(ids[0] & 0x3ffff);
            write1(creation & 0x03);
        } else {
            write1(114);
            write2BE(ids.length);
            write_atom(node);
            write1(creation & 0x03);
            write4BE(ids[0] & 0x3ffff);
            for (int i = 1; i < ids.length; i++) {
                write4BE(ids[i]);
            }
        }
    }

    /**
     * Writes a pid.
     *
     * @param node
     *            The node name
     * @param id
     *            The id
     * @param serial
     *            The serial
     * @param creation
     *            The creation
     */
    public void write_pid(String node, int id, int serial, int creation) {
        write1(103);
        write_atom(node);
        // These masks keep the low 19, 13 and 2 bits.
        write4BE(id & 0x7ffff);
        write4BE(serial & 0x1fff);
        write1(creation & 0x03);
    }
}
