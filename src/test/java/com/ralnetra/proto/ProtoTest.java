/*
 * Tests the term codec and channel writing. encode writes a leading byte and then the term into a
 * ConfOutputStream, and decode reads it back through a ConfInputStream; the round trip is checked
 * with equals and hashCode. One test feeds a tuple whose bytes are cut short and expects
 * ConfEDecodeException. Another writes a large buffer over a loopback socket to a slow peer and
 * checks that the selection key's interest set is unchanged afterwards.
 */
package com.ralnetra.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.Test;

/**
 * Encodes terms with ConfOutputStream and decodes them with ConfInputStream.
 */
public class ProtoTest {

    private static ConfEObject decode(byte[] bytes) throws ConfEDecodeException {
        return ConfEObject.decode(new ConfInputStream(bytes));
    }

    /**
     * Writes the byte 131 first, the same byte the hand-built input of the truncated test starts
     * with, so decode sees both inputs in one form.
     */
    private static byte[] encode(ConfEObject term) {
        ConfOutputStream out = new ConfOutputStream();
        out.write1(131);
        term.encode(out);
        return out.toByteArray();
    }

    /** A term with one of every kind; a string decodes as a list of chars. */
    private static ConfETuple term(ConfEObject str) {
        // 2^70 + 10 does not fit in a long, so this value and its negation can only be carried by
        // ConfEBig.
        BigInteger big = BigInteger.ONE.shiftLeft(70).add(BigInteger.TEN);
        ConfEList improper = new ConfEList(new ConfEObject[] {
                new ConfEAtom("head"), new ConfEAtom("tail")});
        improper.setProper(false);
        // The longs run from small values past 32 bits (1L << 40) down to Long.MIN_VALUE.
        return new ConfETuple(new ConfEObject[] {
            new ConfEAtom("an_atom"),
            new ConfELong(7),
            new ConfELong(-5),
            new ConfELong(100000),
            new ConfELong(1L << 40),
            new ConfELong(Long.MIN_VALUE),
            new ConfEBig(big),
            new ConfEBig(big.negate()),
            new ConfEDouble(-3.25),
            str,
            new ConfEBinary(new byte[] {0, 1, (byte) 255}),
            new ConfEList(new ConfEObject[] {new ConfELong(1), new ConfEAtom("b")}),
            new ConfEList(),
            improper,
            new ConfETuple(new ConfEObject[] {new ConfEBinary("x"), new ConfETuple(new ConfEObject[0])}),
            new ConfERef("node@host", 17, 1),
            new ConfERef("node@host", new int[] {5, 6, 7}, 2),
            new ConfEPid("node@host", 42, 3, 1)
        });
    }

    @Test
    public void roundTripOfEveryKind() throws Exception {
        ConfETuple sent = term(new ConfEString("hello"));
        ConfEObject got = decode(encode(sent));
        // The expected term is built the same way, but with a ConfEList in place of the string, so
        // this equality holds only if the string came back as that list.
        assertEquals(term(new ConfEList("hello")), got);
        assertEquals(term(new ConfEList("hello")).hashCode(), got.hashCode());
        // An index one past the last element gives null rather than throwing.
        assertEquals(null, ((ConfETuple) got).elementAt(sent.arity()));
    }

    @Test
    public void truncatedTupleFailsToDecode() {
        try {
            // a tuple of two elements that holds only one
            decode(new byte[] {(byte) 131, 104, 2, 97, 1});
            fail("decoded a truncated term");
        } catch (ConfEDecodeException e) {
            // expected
        }
    }

    @Test
    public void channelWriteKeepsTheKeysInterest() throws Exception {
        try (ServerSocketChannel srv = ServerSocketChannel.open()
                 .bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
             SocketChannel ch = SocketChannel.open(srv.getLocalAddress());
             SocketChannel peer = srv.accept();
             Selector sel = Selector.open()) {
            // A channel must be non-blocking before it can be registered with a selector.
            ch.configureBlocking(false);
            SelectionKey key = ch.register(sel, SelectionKey.OP_READ);
            ConfOutputStream out = new ConfOutputStream();
            out.write(new byte[32 << 20]); // more than the socket buffers hold
            // The accepted peer channel blocks, so its read loop ends either at end of stream or
            // when closing the channels at the end of the test makes read throw.
            Thread reader = new Thread(() -> {
                try {
                    Thread.sleep(200); // a slow peer: the channel takes 0 bytes once
                    ByteBuffer b = ByteBuffer.allocate(1 << 16);
                    while (peer.read(b) > 0) {
                        b.clear();
                    }
                } catch (Exception e) {
                    // closed at the end of the test
                }
            });
            reader.start();
            // Because the reader is slow, writeTo meets a full socket buffer before it can finish.
            // The check below then requires the key's interest set to still be OP_READ afterwards.
            out.writeTo(ch, key);
            assertEquals(SelectionKey.OP_READ, key.interestOps());
        }
    }
}
