// Stand-in for the daemon (not the daemon itself): the framing the library's
// ConfInternal speaks, seen from the daemon's side.
package standin;

import com.ralnetra.conf.ErrorCode;
import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEBinary;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfInputStream;
import com.ralnetra.proto.ConfOutputStream;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Reads requests and writes replies in the library's frame format. */
public final class Wire {

    /** Bit set in the op of a request on a relative path, or of an error reply. */
    public static final int FLAG = 0x80000000;

    /** One request: op (without the flag), relative flag, thandle (-1 if none), term (null if none). */
    public static final class Req {
        public int op;
        public boolean rel;
        public int th = -1;
        public ConfEObject term;

        @Override
        public String toString() {
            return "Req[op=" + op + ",rel=" + rel + ",th=" + th + "," + term + "]";
        }
    }

    private Wire() {
    }

    /** Reads one whole frame, returning its bytes after the length. */
    public static byte[] frame(DataInputStream in) throws IOException {
        int len = in.readInt();
        byte[] b = new byte[len];
        in.readFully(b);
        return b;
    }

    /** Reads one request frame: [len][op][thandle?][131 term?]. */
    public static Req read(DataInputStream in) throws IOException {
        byte[] b = frame(in);
        Req r = new Req();
        int op = int32(b, 0);
        r.rel = (op & FLAG) != 0;
        r.op = op & ~FLAG;
        int pos = 4;
        if (b.length - pos >= 4 && (b[pos] & 0xff) != 131) {
            r.th = int32(b, pos);
            pos += 4;
        }
        if (b.length > pos) {
            r.term = decode(b, pos);
        }
        return r;
    }

    /** Decodes the term starting with the 131 version byte at pos. */
    public static ConfEObject decode(byte[] b, int pos) throws IOException {
        try {
            return ConfEObject.decode(new ConfInputStream(b, pos, b.length - pos));
        } catch (Exception e) {
            throw new IOException("bad term in frame", e);
        }
    }

    /** Big-endian int at pos. */
    public static int int32(byte[] b, int pos) {
        return ((b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16)
            | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
    }

    /** Writes a reply [len][op][131 term?]. */
    public static void reply(OutputStream out, int op, ConfEObject term)
        throws IOException {
        ConfOutputStream o = new ConfOutputStream();
        o.write4BE(0);
        o.write4BE(op & ~FLAG);
        if (term != null) {
            o.write1(131);
            term.encode(o);
        }
        send(out, o);
    }

    /** Writes an error reply [len][op|flag][code][131 binary(msg NUL)]. */
    public static void error(OutputStream out, int op, ErrorCode code, String msg)
        throws IOException {
        ConfOutputStream o = new ConfOutputStream();
        o.write4BE(0);
        o.write4BE((op | FLAG) & 0xffffffffL);
        o.write4BE(code.getValue());
        o.write1(131);
        new ConfEBinary((msg + "\0").getBytes(StandardCharsets.UTF_8)).encode(o);
        send(out, o);
    }

    /** Writes an untagged frame [len][131 term], as the diff iteration reads them. */
    public static void untagged(OutputStream out, ConfEObject term) throws IOException {
        ConfOutputStream o = new ConfOutputStream();
        o.write4BE(0);
        o.write1(131);
        term.encode(o);
        send(out, o);
    }

    /** A binary holding the UTF-8 bytes of s. */
    static ConfEBinary bin(String s) {
        return new ConfEBinary(s.getBytes(StandardCharsets.UTF_8));
    }

    /** The text of a binary, an atom or a string term; other terms as their toString(). */
    static String str(ConfEObject o) {
        if (o instanceof ConfEBinary) {
            return new String(((ConfEBinary) o).binaryValue(), StandardCharsets.UTF_8);
        }
        if (o instanceof ConfEAtom) {
            return ((ConfEAtom) o).atomValue();
        }
        if (o instanceof ConfEList) { // a string term: a list of character codes
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < ((ConfEList) o).arity(); i++) {
                b.append((char) intOf(((ConfEList) o).elementAt(i)));
            }
            return b.toString();
        }
        return String.valueOf(o);
    }

    /** The value of an integer term. */
    static int intOf(ConfEObject o) {
        return (int) ((ConfELong) o).longValue();
    }

    /** True if o is the atom name. */
    static boolean isAtom(ConfEObject o, String name) {
        return o instanceof ConfEAtom && ((ConfEAtom) o).atomValue().equals(name);
    }

    private static void send(OutputStream out, ConfOutputStream o) throws IOException {
        o.poke4BE(0, o.getPos() - 4);
        synchronized (out) {
            o.writeTo(out);
            out.flush();
        }
    }
}
