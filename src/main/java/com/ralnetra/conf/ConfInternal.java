/*
 * Implements the framed binary protocol used to talk to the server, over either a blocking Socket
 * or a non-blocking SocketChannel reached through a SelectionKey. Outgoing frames are built in a
 * ConfOutputStream as a 4-byte big-endian length, then an op code, an optional handle and an
 * optional encoded term. termRead reads the length word and then the payload, and decodes it into
 * a ConfResponse, splitting CDB error replies from ordinary terms. doConnect performs the opening
 * handshake, including an optional SHA-256 challenge/response that uses a secret read once into
 * static fields, and may then trigger schema loading through Maapi. diffIterate loops over server
 * events, turns each one into a keypath and values, calls the user iterator and writes its reply
 * back, while every SelectionKey variant expects the key's attachment to be a ByteBuffer that
 * serves as the shared staging buffer.
 */
package com.ralnetra.conf;

import static com.ralnetra.conf.DiffIterateResultFlag.ITER_CONTINUE;
import static com.ralnetra.conf.DiffIterateResultFlag.ITER_STOP;
import static com.ralnetra.conf.ErrorCode.ERR_BADSTATE;
import static com.ralnetra.conf.ErrorCode.ERR_EOF;
import static com.ralnetra.conf.ErrorCode.ERR_INTERNAL;
import static com.ralnetra.conf.ErrorCode.ERR_NOEXISTS;
import static com.ralnetra.conf.ErrorCode.ERR_OS;

import com.ralnetra.cdb.CdbDiffIterate;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.maapi.MaapiDiffIterate;
import com.ralnetra.maapi.MaapiIterate;
import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEBinary;
import com.ralnetra.proto.ConfEDecodeException;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;
import com.ralnetra.proto.ConfInputStream;
import com.ralnetra.proto.ConfOutputStream;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Defines a set of <em>internal</em> helper methods.
 */
public class ConfInternal {

    /**
     * Logger.
     */
    private static final Logger LOGGER =
            LogManager.getLogger(ConfInternal.class);
    /**
     * A separate logger, apart from the class logger, that records raw frames sent and received,
     * so wire-level tracing can be switched on without the rest of the debug output.
     */
    private static final Logger PROTO_LOGGER =
            LogManager.getLogger("PROTO_LOGGER");

    /**
     * Bit set in the operation code of a request when it is sent with
     * the rel flag.
     */
    private static final int CDB_REL_FLAG_MASK = 0x80000000;

    /**
     * With this bit set, it indicates that this was an error event,
     * and there is an error code + string to be decoded.
     */
    private static final int CDB_ERROR_FLAG_MASK = 0x80000000;

    // These are *not* public API!
    private static final int ERL_EXTERN_FMT = 131;
    /**
     * Status byte for success, both as the first byte of the handshake reply and as the single
     * byte the server sends after a challenge response.
     */
    private static final int IPC_PROTO_OK = 0;
    /**
     * First byte of the server's challenge packet, followed by DIGEST_LENGTH challenge bytes, 33
     * bytes in all.
     */
    private static final int IPC_PROTO_CHALLENGE = 11;
    /**
     * First byte of the client's answer to a challenge; the SHA-256 digest follows it in the same
     * 33-byte packet.
     */
    private static final int IPC_PROTO_CHALLRESPONSE = 12;
    /**
     * ORed into the client id byte of the handshake when a secret is configured, telling the
     * server to send a challenge before its reply.
     */
    private static final int IPC_PROTO_WANT_CHALLENGE_NEW = 192;
    /**
     * Size of a SHA-256 digest in bytes, which is also the length of the challenge body after its
     * leading byte.
     */
    private static final int DIGEST_LENGTH = 32;

    /**
     * Set on the first call to getIPCAccessSecret, so the environment, the properties and the file
     * are read only once per class loader, and later connections reuse ipcAccessSecret.
     */
    private static boolean ipcSecretIsChecked = false;
    /**
     * Contents of the access file. It stays null when no file name is configured, and null turns
     * off the challenge step in both doConnect variants.
     */
    private static byte[] ipcAccessSecret = null;


    /**
     * Reads four bytes at offset as a big-endian value. The arithmetic is done in int and then
     * widened, so bytes 00 00 01 02 give 258, while a first byte of 0x80 or above gives a negative
     * long.
     */
    public static long get_int32(int offset, byte[] s) {
        return ((s[offset] & 0xFF) << 24) | ((s[offset + 1] & 0xFF) << 16) |
                ((s[offset + 2] & 0xFF) << 8) | (s[offset + 3] & 0xFF);
    }

    /**
     * Reads two big-endian bytes, giving a result from 0 to 65535; bytes 01 00 give 256. The masks
     * stop sign extension of each byte.
     */
    public static int get_int16(int offset, byte[] s) {
        return ((s[offset] & 0xFF) << 8) | (s[offset + 1] & 0xFF);
    }

    /**
     * Writes i big-endian into s[offset..offset+3]; 258 becomes 00 00 01 02. The caller must leave
     * four bytes of room, or ArrayIndexOutOfBoundsException is thrown.
     */
    public static void put_int32(int offset, int i, byte[] s) {
        s[offset] = Integer.valueOf((i >> 24) & 0xFF).byteValue();
        s[offset + 1] = Integer.valueOf((i >> 16) & 0xFF).byteValue();
        s[offset + 2] = Integer.valueOf((i >> 8) & 0xFF).byteValue();
        s[offset + 3] = Integer.valueOf(i & 0xFF).byteValue();
    }

    /**
     * Writes only the low 16 bits of i, big-endian, so the higher bits are dropped: 0x12345 is
     * stored as 23 45.
     */
    public static void put_int16(int offset, int i, byte[] s) {
        s[offset] = Integer.valueOf((i >> 8) & 0xFF).byteValue();
        s[offset + 1] = Integer.valueOf(i & 0xFF).byteValue();
    }

    /**
     * Uses the cdbop value -1, so the whole payload is decoded as one term with no op header in
     * front of it.
     */
    public static ConfResponse termRead(Socket sock)
            throws ConfException, IOException {
        return termRead(sock, -1);
    }

    /**
     * The SelectionKey counterpart of the headerless read; the key's attachment must be a
     * ByteBuffer.
     */
    public static ConfResponse termRead(SelectionKey key)
            throws ConfException, IOException {
        return termRead(key, -1);
    }

    /**
     * Dispatches on the runtime type. Anything that is not a Socket is cast to SelectionKey, so
     * any other type fails with ClassCastException; diffIterate(Object, ...) relies on this
     * overload.
     */
    public static ConfResponse termRead(Object sock)
            throws ConfException, IOException {
        if (sock instanceof Socket) {
            return termRead((Socket) sock);
        } else {
            return termRead((SelectionKey) sock);
        }
    }

    /**
     * Reads one length-prefixed frame from a blocking socket. A cdbop of -1 means the payload is
     * one term; any other value means the payload starts with a 4-byte op word whose top bit marks
     * an error reply. Only the comparison with -1 matters; the value itself is never matched
     * against the reply's op.
     */
    public static ConfResponse termRead(Socket sock, int cdbop)
            throws ConfException, IOException {
        byte[] sizeBuf = new byte[4];

        if (PROTO_LOGGER.isTraceEnabled()) {
            PROTO_LOGGER.trace("Reading 4 bytes from socket");
        }

        // Blocks until all four length bytes have arrived, or throws ERR_EOF if the peer closes
        // first.
        readFill(sock, sizeBuf);

        if (PROTO_LOGGER.isTraceEnabled()) {
            PROTO_LOGGER.trace("Reading 4 bytes from socket: " +
                    Arrays.toString(sizeBuf));
        }

        // Builds the payload length big-endian; masking after each shift drops the sign-extended
        // high bits of negative bytes. Bytes 0, 0, 1, 4 give 260.
        int size = (((sizeBuf[0] << 24) & 0xFF000000) +
                ((sizeBuf[1] << 16) & 0x00FF0000) +
                ((sizeBuf[2] << 8) & 0x0000FF00) +
                ((sizeBuf[3] << 0) & 0x000000FF));
        // The payload array is sized straight from the peer's length word. A length of zero yields
        // an empty payload that only the -1 path tries to decode.
        byte[] tmpBuf = new byte[size];

        // Reads the full payload before any checks, so a rejected frame has still been consumed
        // from the stream.
        readFill(sock, tmpBuf);

        ConfInputStream in = new ConfInputStream(tmpBuf);

        ConfResponse res = new ConfResponse();

        // The size check comes after the payload read, so even a rejected short frame leaves the
        // socket positioned at the start of the next frame.
        if ((cdbop != -1) && (size < 4)) {
            // All responses to CDB should be at least 4 bytes because of
            // flags and fragmentation info
            in.close();
            throw new ConfException("response to short", ERR_INTERNAL,
                    new IllegalStateException());
        }

        try {
            if (cdbop == -1) {
                // Traffic Manager
                res.op = -1;
                // op is set to -1 to record that no op header was present in this frame.
                res.term = ConfEObject.decode(in);
            } else {
                // The stored op keeps the error bit, so callers can still see it.
                res.op = in.read4BE();
                // In an error reply the op word is followed by a 4-byte error code and a term
                // holding the message.
                if ((res.op & CDB_ERROR_FLAG_MASK) != 0) {
                    int ecode = in.read4BE();
                    ConfEObject errstr = ConfEObject.decode(in);
                    // A binary message ends with a NUL byte, which is dropped by copying length -
                    // 1 bytes; a 5-byte binary "fail" plus NUL yields "fail".
                    if (errstr instanceof ConfEBinary) {
                        byte[] nulTerminated = ((ConfEBinary) errstr).binaryValue();
                        int n = nulTerminated.length - 1;
                        byte[] errBytes = new byte[n];
                        System.arraycopy(nulTerminated, 0, errBytes, 0, n);
                        res.errorString = new String(errBytes);
                    } else if (errstr instanceof ConfETuple) {
                        // In the tuple form the message is the first element, which is cast to a
                        // binary and has its trailing NUL stripped in the same way.
                        errstr = ((ConfETuple) errstr).elementAt(0);
                        byte[] nulTerminated = ((ConfEBinary) errstr).binaryValue();
                        int n = nulTerminated.length - 1;
                        byte[] errBytes = new byte[n];
                        System.arraycopy(nulTerminated, 0, errBytes, 0, n);
                        res.errorString = new String(errBytes);
                    } else {
                        // Any other term type falls back to its toString for the message.
                        res.errorString = errstr.toString();
                    }
                    res.error = true;
                    res.errorCode = ecode;
                } else {
                    // A successful CDB reply may be only the op word; res.term then stays null.
                    if (in.available() > 0) {
                        res.term = ConfEObject.decode(in);
                    }
                }
            }
        } catch (ConfEDecodeException e) {
            // Decode failures are wrapped as ERR_INTERNAL, and the message includes the partly
            // filled response to show how far parsing got.
            throw new ConfException("failed to decode response: " + res,
                    ErrorCode.ERR_INTERNAL, e);
        }

        if (PROTO_LOGGER.isDebugEnabled()) {
            PROTO_LOGGER.debug(" GOT " + res.term);
        }
        return res;
    }


    /**
     * Same framing rules as the Socket variant, but bytes arrive through readFill on the key's
     * selector, and the payload is staged in the key's attached ByteBuffer, which is cleared again
     * before returning.
     */
    public static ConfResponse termRead(SelectionKey key, int cdbop)
            throws ConfException, IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(" termRead(" + key + ",OP=" + cdbop + ") =>");
        }

        byte[] sizeBuf = new byte[4];

        // Wrapping sizeBuf means the four length bytes land directly in the array that is decoded
        // below.
        readSize(key, ByteBuffer.wrap(sizeBuf), sizeBuf.length);

        if (PROTO_LOGGER.isTraceEnabled()) {
            PROTO_LOGGER.trace("Reading 4 bytes from socket: " +
                    Arrays.toString(sizeBuf));
        }

        // Same big-endian assembly as in the Socket variant; bytes 0, 0, 0, 12 give 12.
        int size = (((sizeBuf[0] << 24) & 0xFF000000) +
                ((sizeBuf[1] << 16) & 0x00FF0000) +
                ((sizeBuf[2] << 8) & 0x0000FF00) +
                ((sizeBuf[3] << 0) & 0x000000FF));


        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Determine to read " + size + " bytes");
        }

        // Resize the ByteBuffer if needed
        ByteBuffer keyBuffer = (ByteBuffer) key.attachment();

        // When the attachment lacks room, it is replaced by a buffer of old capacity + size + 1
        // and re-attached. With capacity 1024 and size 2000 the new buffer has 3025 bytes; putting
        // the old backing array leaves the position at 1024, so 2001 bytes are free.
        if (keyBuffer.remaining() < size) {
            int newSize = keyBuffer.capacity() + size + 1;

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Resized buffer with capacity " + newSize);
            }
            byte[] barr = keyBuffer.array();
            keyBuffer = ByteBuffer.allocate(newSize);
            keyBuffer.put(barr);
            key.attach(keyBuffer);
        }

        // readPayLoad appends exactly size bytes at the buffer's current position.
        readPayLoad(key, keyBuffer, size);
        // Re-reads the attachment so the code continues with whichever buffer is attached now,
        // including a replacement made above.
        ByteBuffer payLoad = (ByteBuffer) key.attachment();

        // flip turns the written region into readable bytes starting at index 0. get then copies
        // the first size bytes out, and clear resets position and limit for the next frame.
        payLoad.flip();
        byte[] tmpBuf = new byte[size];

        payLoad.get(tmpBuf);
        payLoad.clear();

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Read " + size + " bytes  from socket " );
            LOGGER.trace("payload=" + Arrays.toString(tmpBuf));
        }

        ConfInputStream in = new ConfInputStream(tmpBuf);

        ConfResponse res = new ConfResponse();

        // Same post-read short-frame check as the Socket variant: CDB replies must at least
        // contain the 4-byte op word.
        if ((cdbop != -1) && (size < 4)) {
            // All responses to CDB should be at least 4 bytes because of
            // flags and fragmentation info
            in.close();
            throw new ConfException("response to short", ERR_INTERNAL,
                    new IllegalStateException());
        }

        try {
            if (cdbop == -1) {
                // Traffic Manager
                res.op = -1;
                res.term = ConfEObject.decode(in);
            } else {
                // CDB-format parsing from here on is identical to the Socket variant: an op word,
                // then either an error code and message or an optional term.
                res.op = in.read4BE();
                if ((res.op & CDB_ERROR_FLAG_MASK) != 0) {
                    int ecode = in.read4BE();
                    ConfEObject errstr = ConfEObject.decode(in);
                    if (errstr instanceof ConfEBinary) {
                        byte[] nulTerminated = ((ConfEBinary) errstr).binaryValue();
                        int n = nulTerminated.length - 1;
                        byte[] errBytes = new byte[n];
                        System.arraycopy(nulTerminated, 0, errBytes, 0, n);
                        res.errorString = new String(errBytes);
                    } else if (errstr instanceof ConfETuple) {
                        errstr = ((ConfETuple) errstr).elementAt(0);
                        byte[] nulTerminated = ((ConfEBinary) errstr).binaryValue();
                        int n = nulTerminated.length - 1;
                        byte[] errBytes = new byte[n];
                        System.arraycopy(nulTerminated, 0, errBytes, 0, n);
                        res.errorString = new String(errBytes);
                    } else {
                        res.errorString = errstr.toString();
                    }
                    res.error = true;
                    res.errorCode = ecode;
                } else {
                    if (in.available() > 0) {
                        res.term = ConfEObject.decode(in);
                    }
                }
            }
        } catch (ConfEDecodeException e) {
            throw new ConfException("failed to decode response: " + res,
                    ErrorCode.ERR_INTERNAL, e);
        }

        if (PROTO_LOGGER.isDebugEnabled()) {
            PROTO_LOGGER.debug(" GOT " + res);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(" termRead(" + key + ",OP=" + cdbop + " ) => ok");
        }
        return res;
    }


    /**
     * Loops because InputStream.read may return fewer bytes than requested. It returns only once b
     * is completely filled, and an empty array returns at once.
     */
    public static void readFill(Socket socket, byte[] b)
            throws ConfException, IOException {
        int len = b.length;
        int got = 0;

        while (got < len) {
            int i = socket.getInputStream().read(b, got, len - got);
            // A negative count means the peer closed the stream; the failure is reported as
            // ERR_EOF with the socket attached to the exception.
            if (i < 0) {
                LOGGER.debug("Unexpected end of file (EOF) " +
                        "when reading the stream from socket");
                throw new ConfException("unexpected end of file", ERR_EOF,
                        new EOFException(), socket);
            } else {
                got += i;
            }
        }
    }

    /**
     * A named wrapper over readFill for the 4-byte length word; it behaves exactly as readFill.
     */
    public static void readSize(SelectionKey key, ByteBuffer buf, int size)
            throws ConfException, IOException {
        readFill(key, buf, size);
    }

    /**
     * A named wrapper over readFill for the frame payload; buf must have at least size bytes
     * remaining.
     */
    public static void readPayLoad(SelectionKey key, ByteBuffer buf, int size)
            throws ConfException, IOException {
        readFill(key, buf, size);
    }

    /**
     * Blocks in select until the channel is readable, reads exactly siz bytes into a temporary
     * array, then appends them to buf at its current position. buf needs siz bytes of room, or put
     * throws BufferOverflowException.
     */
    public static void readFill(SelectionKey key, ByteBuffer buf, int siz)
            throws ConfException, IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("readFill(" + key + "," + buf + ",size=" + siz + " ) => ");
        }

        Selector selector = key.selector();
        SocketChannel channel = (SocketChannel) key.channel();

        // Read interest is set before selecting, replacing any write interest left over from an
        // earlier step; otherwise select would not report readability.
        key.interestOps(SelectionKey.OP_READ);

        while (true) {
            int numKeys = selector.select();
            // A select that returns no keys on a closed channel ends the wait with ERR_EOF instead
            // of spinning.
            if (numKeys == 0 && !channel.isOpen()) {
                throw new ConfException("SocketChannel closed!",
                        ErrorCode.ERR_EOF, new EOFException(), "");
            }

            for (Iterator<SelectionKey> selectedKeys =
                         selector.selectedKeys().iterator();
                 selectedKeys.hasNext(); ) {
                SelectionKey readyKey = selectedKeys.next();

                // Each selected key must be removed by hand; the selector never clears its
                // selected set, so a leftover entry would be reported again on the next select.
                selectedKeys.remove();

                if (!key.isValid()) {
                    continue;
                }


                byte[] b = new byte[siz];
                ByteBuffer ibuf = ByteBuffer.wrap(b);

                if (key.isReadable()) {
                    int len = siz;
                    int got = 0;
                    int i = 0;

                    // Keeps reading until siz bytes have arrived. A read of 0 simply retries, and
                    // -1 raises ERR_EOF.
                    while (got < len) {
                        i = channel.read(ibuf);
                        if (i < 0) {
                            throw new ConfException("unexpected end of file",
                                    ERR_EOF, new EOFException(), "");
                        } else {
                            got += i;
                        }
                    }

                    // Appending moves buf's position forward by siz, which termRead later relies
                    // on when it flips the buffer.
                    buf.put(b);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("readFill(" + key + "," + buf + ",size=" + siz +
                                " ) => ok");
                    }
                    return;
                }
            }
        }
    }


    /**
     * Requests different kinds of information.
     * 
     * @param socket
     *        socket to pass on to the write/read methods.
     * @param op
     *        The operation.
     * @param thandle
     *        The thandle
     * @param isrel
     *        If true, a rel bit will be set in the command packet.
     * @param arg
     *        The optional argument.
     * @return The response from the request.
     * @exception ConfException
     *            if an error occurs.
     * @exception IOException
     *            if an I/O error occurs.
     */
    public static ConfResponse requestTerm(Socket socket, int op,
                                           int thandle, boolean isrel,
                                           ConfEObject arg)
            throws ConfException, IOException {
        // The rel bit goes only into the op that is sent. termRead receives the plain op, and
        // since any value other than -1 selects CDB parsing, setting the bit does not change how
        // the reply is read.
        int op2 = op;
        if (isrel) {
            op2 |= CDB_REL_FLAG_MASK;
        }
        // With no argument only the header frame is sent; otherwise termWrite appends the format
        // byte and the encoded term.
        if (arg == null) {
            write(socket, op2, thandle);
        } else {
            termWrite(socket, op2, thandle, arg);
        }

        // The reply is read on the same socket right after the request is written.
        return termRead(socket, op);
    }

    /**
     * Requests different kinds of information.
     *
     * @param key
     *        socket to pass on to the write/read methods.
     * @param op
     *        The operation.
     * @param thandle
     *        The thandle.
     * @param isrel
     *        If true, a rel bit will be set in the command packet.
     * @param arg
     *        The optional argument.
     * @return The response from the request.
     * @throws ConfException
     *         if an error occurs.
     * @throws IOException
     *         if an I/O error occurs.
     */
    public static ConfResponse requestTerm(SelectionKey key, int op,
                                           int thandle, boolean isrel,
                                           ConfEObject arg)
            throws ConfException , IOException {
        // Same request and reply sequence as the Socket variant, with the writes and the read
        // going through the key's channel and selector.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(" requestTerm ( " + key + ",OP=" + op + ",TH=" +
                    thandle + "," + isrel + ",ARG=" + arg + ") =>");
        }

        // The rel bit is ORed into the sent op only; -1 stays -1, because all of its bits are
        // already set.
        int op2 = op;
        if (isrel) {
            op2 |= CDB_REL_FLAG_MASK;
        }
        if (arg == null) {
            write(key, op2, thandle);
        } else {
            termWrite(key, op2, thandle, arg);
        }

        // The reply read waits on the key's selector and stages the payload in the key's
        // attachment.
        ConfResponse res = termRead(key, op);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(" requestTerm ( " + key + ",OP=" + op + ",TH=" + thandle +
                    "," + isrel + ",ARG=" + arg + ") => ok");
        }

        return res;
    }

    /**
     * Request information from the Traffic Manager/Confd/NCS.
     *
     * @param socket
     *        socket to pass on to the write/read methods.
     * @param op
     *        The operation.
     * @return The response from the request.
     * @exception ConfException
     *            if a errors occurs.
     * @exception IOException
     *            if an I/O error occurs.
     */
    public static ConfResponse requestTerm(Socket socket, int op)
            throws ConfException, IOException {
        // A thandle of -1 leaves the handle word out of the frame. The reply is parsed in CDB
        // format unless op itself is -1.
        return requestTerm(socket, op, -1, false, null);
    }

    /**
     * Request information from the Traffic Manager/Confd/NCS.
     *
     * @param key
     *        socket to pass on to the write/read methods.
     * @param op
     *        The operation.
     * @return The response from the request.
     * @throws ConfException
     *         if an error occurs
     * @throws IOException
     *         an I/O error occurs..
     */
    public static ConfResponse requestTerm(SelectionKey key, int op)
            throws ConfException , IOException {
        // Header-only request without a handle; the reply format follows op exactly as in the
        // Socket variant.
        return requestTerm(key, op, -1, false, null);
    }

    /**
     * Request information from the Traffic Manager/Confd/NCS.
     *
     * @param socket
     *        socket to pass on to the write/read methods.
     * @param op
     *        The operation.
     * @param arg
     *        The argument.
     * @return The response from the request.
     * @exception ConfException
     *            if an error occurs.
     * @exception IOException
     *            if an I/O error occurs.
     */
    public static ConfResponse requestTerm(Socket socket, int op,
                                           ConfEObject arg)
            throws ConfException , IOException {
        // Sends op followed by the encoded arg and no handle word.
        return requestTerm(socket, op, -1, false, arg);
    }

    /**
     * Request information from the Traffic Manager/Confd/NCS.
     *
     * @param key
     *        socket to pass on to the write/read methods.
     * @param op
     *        The operation.
     * @param arg
     *        The argument.
     * @return The response from the request.
     * @exception ConfException
     *            if an error occurs.
     * @exception IOException
     *            if an I/O error occurs.
     */
    public static ConfResponse requestTerm(SelectionKey key, int op,
                                           ConfEObject arg)
            throws ConfException , IOException {
        // Sends op and the encoded arg through the key's channel, with no handle word.
        return requestTerm(key, op, -1, false, arg);
    }


    /**
     * Sends a header-only request and expects the reply term to be an integer. An error reply
     * becomes a ConfException carrying the server's error code; any other failure, such as a null
     * or non-ConfELong term, is logged and wrapped as ERR_INTERNAL.
     */
    public static int requestInt(Socket socket, int op, int thandle)
            throws ConfException, IOException {
        ConfResponse ret = requestTerm(socket, op, thandle, false, null);

        try {
            if (ret.error) {
                throw new ConfException("failed request_int",
                                        ErrorCode.valueOf(ret.errorCode),
                                        new IllegalStateException());
            } else {
                return ((ConfELong)ret.term).intValue();
            }
        } catch (ConfException e) {
            // Rethrown as is, so the server's error code is not replaced by the catch-all below.
            throw e;
        } catch (Throwable e) {
            LOGGER.error("failed to request a int from socket " +
                    "when call to requestInt() sock:" + socket +
                    ",op:" + op + ",thandle:" + thandle);
            throw new ConfException("failed request_int", ERR_INTERNAL, e);
        }
    }


    public static int requestInt(Socket socket, int op)
            throws ConfException, IOException {
        // A thandle of -1 omits the handle word from the request.
        return requestInt(socket, op, -1);
    }

    /**
     * The frame is a 4-byte length, the op and an optional handle. The length is written as a
     * placeholder and patched once the body is known, and it excludes the length word itself, so a
     * frame with a handle carries 8 and one without carries 4.
     */
    public static void write(Socket socket, int op, int thandle)
            throws IOException {
        if (PROTO_LOGGER.isDebugEnabled()) {
            PROTO_LOGGER.debug("SEND op=" + op + ",th=" + thandle);
        }
        ConfOutputStream out = new ConfOutputStream();
        int pos = out.getPos();

        out.write4BE(0L); // place holder for size
        out.write4BE(op);
        if (thandle != -1) {
            out.write4BE(thandle);
        }
        // pos marks where the placeholder starts; subtracting 4 removes the length word from the
        // count.
        int length = out.getPos() - pos - 4;

        // poke4BE overwrites the placeholder in place, so the stream does not grow.
        out.poke4BE(pos, length);
        out.writeTo(socket.getOutputStream());
        socket.getOutputStream().flush();
    }

    /**
     * Builds the same frame as the Socket variant and hands it to ConfOutputStream.writeTo
     * together with the channel and the key.
     */
    public static void write(SelectionKey key, int op, int thandle)
            throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("write(" + key + ",OP=" + op + ",TH=" + thandle + " ) =>");
        }
        if (PROTO_LOGGER.isDebugEnabled()) {
            PROTO_LOGGER.debug("SEND op=" + op + ",th=" + thandle);
        }
        ConfOutputStream out = new ConfOutputStream();
        SocketChannel channel = (SocketChannel) key.channel();
        int pos = out.getPos();

        out.write4BE(0L); // place holder for size
        out.write4BE(op);
        if (thandle != -1) {
            out.write4BE(thandle);
        }
        int length = out.getPos() - pos - 4;

        out.poke4BE(pos, length);
        out.writeTo(channel, key);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("write(" + key + ",OP=" + op + ",TH=" + thandle + " ) => ok");
        }
    }

    /**
     * Builds the same header frame but returns its bytes instead of sending them; for example op 5
     * with handle 3 gives 00 00 00 08 00 00 00 05 00 00 00 03.
     */
    public static byte[] write(int op, int thandle)
            throws IOException {
        ConfOutputStream out = new ConfOutputStream();
        int pos = out.getPos();

        out.write4BE(0L); // place holder for size
        out.write4BE(op);
        if (thandle != -1) {
            out.write4BE(thandle);
        }
        int length = out.getPos() - pos - 4;

        out.poke4BE(pos, length);
        return out.toByteArray();
    }

    /**
     * The length is fixed at 4 because only the op follows; no handle word is ever written here.
     */
    public static void write(Socket socket, int op)
            throws IOException {
        if (PROTO_LOGGER.isDebugEnabled()) {
            PROTO_LOGGER.debug("SEND op=" + op);
        }
        ConfOutputStream out = new ConfOutputStream();

        out.write4BE(4L);
        out.write4BE(op);
        out.writeTo(socket.getOutputStream());
        socket.getOutputStream().flush();
    }


    /**
     * The length is always 12 for the op, the handle and one int argument. Unlike write, the
     * handle word is sent even when thandle is -1.
     */
    public static void intWrite(Socket socket,
                                int cdbop, int thandle, int arg)
            throws IOException {
        ConfOutputStream out = new ConfOutputStream();

        out.write4BE(12L);
        out.write4BE(cdbop);
        out.write4BE(thandle);
        out.write4BE(arg);
        out.writeTo(socket.getOutputStream());
        socket.getOutputStream().flush();
    }

    /**
     * Both header words are left out when cdbop and thandle are both -1, leaving only the term
     * after the length. Otherwise the op is always written, followed by the handle unless it is
     * -1. An op, a handle and a 10-byte encoded term give length 4 + 4 + 1 + 10 = 19.
     */
    public static void termWrite(Socket socket, int cdbop, int thandle,
                                 ConfEObject term)
            throws IOException {
        if (PROTO_LOGGER.isDebugEnabled()) {
            PROTO_LOGGER.debug("SEND op=" + cdbop + ",th=" + thandle + " " +
                    term);
        }
        ConfOutputStream out = new ConfOutputStream();
        int pos = out.getPos();

        out.write4BE(0L); // place holder for size
        // Writing only the handle is not possible; a real handle with cdbop -1 still puts -1 in
        // the op slot ahead of it.
        if (cdbop != -1 || thandle != -1) {
            if (thandle == -1) {
                out.write4BE(cdbop);
            } else {
                out.write4BE(cdbop);
                out.write4BE(thandle);
            }
        }
        if (term != null) {
            // Every encoded term is preceded by the ERL_EXTERN_FMT byte, which counts toward the
            // frame length.
            out.write1(ERL_EXTERN_FMT);
            term.encode(out);
        }
        int length = out.getPos() - pos - 4;

        out.poke4BE(pos, length);
        out.writeTo(socket.getOutputStream());
        // The trace re-serialises the stream, so the dump shows the whole frame including the
        // patched length word.
        if (PROTO_LOGGER.isTraceEnabled()) {
            PROTO_LOGGER.trace("sending-bytes to sock " + socket + ":" +
                    Arrays.toString(out.toByteArray()));
        }

        socket.getOutputStream().flush();

        if (PROTO_LOGGER.isTraceEnabled()) {
            PROTO_LOGGER.trace("--> outputstream flushed to socket");
        }
    }

    /**
     * Same frame layout as the Socket variant, written through the key's channel.
     */
    public static void termWrite(SelectionKey key, int cdbop, int thandle,
                                 ConfEObject term)
            throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("termWrite ( " + key + "," + cdbop + "," + thandle +
                    "," + term + ") =>");
        }

        if (PROTO_LOGGER.isDebugEnabled()) {
            PROTO_LOGGER.debug("SEND op=" + cdbop + ",th=" + thandle +
                    " " + term);
        }

        SocketChannel channel = (SocketChannel) key.channel();

        ConfOutputStream out = new ConfOutputStream();
        int pos = out.getPos();

        out.write4BE(0L); // place holder for size
        if (cdbop != -1 || thandle != -1) {
            if (thandle == -1) {
                out.write4BE(cdbop);
            } else {
                out.write4BE(cdbop);
                out.write4BE(thandle);
            }
        }

        if (term != null) {
            out.write1(ERL_EXTERN_FMT);
            term.encode(out);
        }

        int length = out.getPos() - pos - 4;

        out.poke4BE(pos, length);
        out.writeTo(channel, key);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("termWrite ( " + key + "," + cdbop + "," + thandle +
                    "," + term + ") => ok");
        }
    }

    /**
     * Builds the same frame as the other termWrite variants and returns the bytes without sending
     * them.
     */
    public static byte[] termWrite(int cdbop, int thandle,
                                   ConfEObject term)
            throws IOException {
        ConfOutputStream out = new ConfOutputStream();
        int pos = out.getPos();

        out.write4BE(0L); // place holder for size
        if (cdbop != -1 || thandle != -1) {
            if (thandle == -1) {
                out.write4BE(cdbop);
            } else {
                out.write4BE(cdbop);
                out.write4BE(thandle);
            }
        }
        if (term != null) {
            out.write1(ERL_EXTERN_FMT);
            term.encode(out);
        }
        int length = out.getPos() - pos - 4;

        out.poke4BE(pos, length);
        return out.toByteArray();
    }

    public static void termWrite(Socket socket, int op, ConfEObject term)
            throws IOException {
        // Sends op and term with no handle word.
        termWrite(socket, op, -1, term);
    }

    public static void termWrite(Socket socket, ConfEObject term)
            throws IOException {
        // Sends only the length and the term, the headerless form that termRead reads back when
        // cdbop is -1.
        termWrite(socket, -1, -1, term);
    }

    /**
     * Appends buf raw, with no ERL_EXTERN_FMT byte, so buf must already be fully encoded; the
     * length is 4, plus 4 with a handle, plus buf.length.
     */
    public static void bufWrite(Socket socket, int cdbop, int thandle,
                                byte[] buf)
            throws IOException {
        ConfOutputStream out = new ConfOutputStream();
        int pos = out.getPos();

        out.write4BE(0L); // place holder for size
        out.write4BE(cdbop);
        if (thandle != -1) {
            out.write4BE(thandle);
        }
        out.write(buf);
        int length = out.getPos() - pos - 4;

        out.poke4BE(pos, length);
        out.writeTo(socket.getOutputStream());
        socket.getOutputStream().flush();
    }

    /**
     * Same layout as the Socket bufWrite, written through the key's channel.
     */
    public static void bufWrite(SelectionKey key, int cdbop, int thandle,
                                byte[] buf)
            throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(
                    "bufWrite(" + key + ",OP=" + cdbop + ",TH=" + thandle + ") =>");
        }
        ConfOutputStream out = new ConfOutputStream();
        int pos = out.getPos();
        out.write4BE(0L); // place holder for size
        out.write4BE(cdbop);
        if (thandle != -1) {
            out.write4BE(thandle);
        }
        out.write(buf);
        int length = out.getPos() - pos - 4;
        out.poke4BE(pos, length);
        out.writeTo((SocketChannel) key.channel(), key);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(
                    "bufWrite(" + key + ",OP=" + cdbop + ",TH=" + thandle +
                            ") => ok");
        }
    }


    /**
     * Make a keypath from a ConfEObject (coming from the Traffic Manager/
     * Confd/NCS).
     *
     * @param term
     *        The term.
     * @param ns_list
     *        An array of namespaces.
     * @return The keypath.
     * @exception ConfException
     *            if an error occurs.
     */
    public static ConfObject[] mk_keypath(ConfEObject term,
                                          ArrayList<ConfNamespace> ns_list)
            throws ConfException {
        // Walks the list from the last element to the first, so ns always holds the namespace hash
        // of the nearest qualified tag at a higher index. Bare atoms met before any qualified tag
        // get ns -1. The result has one entry per list element, at the same index.
        ConfEList elist = (ConfEList) term;
        ConfObject[] res = new ConfObject[elist.arity()];
        int ns = -1;
        int tag = -1;

        for (int i = elist.arity() - 1; i >= 0; i--) {
            ConfEObject e = elist.elementAt(i);
            if (e instanceof ConfEList) {
                // Tag ...
                ConfEAtom atom_ns =
                        (ConfEAtom) ((ConfEList) e).elementAt(0);
                ConfEAtom atom_name =
                        (ConfEAtom) ((ConfEList) e).elementAt(1);

                ConfNamespace namespace =
                        ConfNamespace.findNamespace(atom_ns.atomValue(), ns_list);
                if (namespace == null) {
                    throw new ConfException(
                            "unknown namespace (Try to load the Maapi Schemas!!) " + atom_ns.atomValue(),
                            ERR_INTERNAL, new TypeNotPresentException("ConfNamespace", new NullPointerException()));
                }
                ns = namespace.hash();

                // A negative hash from stringToHash makes the tag from the namespace and name
                // strings rather than from hashes.
                tag = ConfNamespace.stringToHash(atom_name.atomValue());
                if (tag < 0) {
                    // unsupported implicit namespace
                    res[i] = new ConfTag(atom_ns.atomValue(),
                            atom_name.atomValue());
                } else {
                    // otherwise create the tag from the hash codes.
                    res[i] = new ConfTag(ns, atom_name.atomValue());
                }
            } else if (e instanceof ConfETuple) {
                // Tuples in the path are list keys and carry no namespace.
                res[i] = new ConfKey(e);
            } else {
                // A bare atom inherits ns from the nearest qualified tag processed before it in
                // this reverse walk.
                res[i] = new ConfTag(ns, ((ConfEAtom) e).atomValue());
            }
        }
        return res;
    }

    /**
     * Make a keypath from a ConfEObject (coming from the Traffic Manager/
     * Confd/NCS).
     *
     * @param term
     *        The term.
     * @return The keypath.
     * @exception ConfException
     *            if an error occurs.
     */
    public static ConfObject[] hk_keypath(ConfEObject term)
            throws ConfException {
        // Same reverse walk as mk_keypath, but ConfTag parses each element itself, so no namespace
        // list is needed. Bare tags inherit the ConfNamespace of the last qualified tag processed,
        // or null if none has been seen yet.
        ConfEList elist = (ConfEList) term;
        ConfObject[] res = new ConfObject[elist.arity()];
        ConfNamespace prevNsObj = null;

        for (int i = elist.arity() - 1; i >= 0; i--) {
            ConfEObject e = elist.elementAt(i);
            if (e instanceof ConfEList) {
                // Tag ...
                ConfTag t = new ConfTag(e);
                res[i] = t;
                prevNsObj = t.getConfNamespace();
            } else if (e instanceof ConfETuple) {
                res[i] = new ConfKey(e);
            } else {
                ConfTag t = new ConfTag(e);
                t.setConfNamespace(prevNsObj);
                res[i] = t;
            }
        }
        return res;
    }


    /**
     * Create a string similar to sprintf, where %s is substituted for
     * arguments[i].  Nesting brackets, []'s, turn off %s substitution.
     */
    public static String substitute_percent(String fmt, Object... arguments) {
        // Works on fmt.getBytes() in the platform charset and appends each byte as a char, so
        // non-ASCII text is copied byte by byte. As an example, ("/srv{%s}/port[%d]", "web", 2)
        // gives "/srv{web}/port[2]": %s outside the brackets takes "web", '[' switches to bracket
        // mode, %d takes 2 and ']' ends it.
        StringBuffer dst = new StringBuffer();
        try {
            byte[] src = fmt.getBytes();
            int i = 0;
            int a = 0;
            // A single flag tracks brackets, so the first ']' ends bracket mode whatever the
            // depth; inside brackets only %d is accepted.
            boolean inbracks = false;

            while (i < src.length) {
                byte c = src[i];
                switch (c) {
                    case '[':
                        inbracks = true;
                        dst.append((char) src[i++]);
                        break;
                    case ']':
                        inbracks = false;
                        dst.append((char) src[i++]);
                        break;
                    case '%':
                        // A '%' as the last character is copied literally.
                        if (i + 1 >= src.length) {
                            dst.append((char) src[i++]);
                        } else if (inbracks && src[i + 1] == 'd') {
                            if (a >= arguments.length) {
                                throw new ConfException("too few arguments: " + fmt, ERR_INTERNAL,
                                        new ArrayIndexOutOfBoundsException());
                            }
                            if (!(arguments[a] instanceof Integer)) {
                                throw new ConfException("bad int argument: " + fmt, ERR_INTERNAL,
                                        new ClassCastException());
                            }
                            dst.append(arguments[a++].toString());
                            i = i + 2;
                        } else if (inbracks) {
                            throw new ConfException(
                                    "illegal format string: " + fmt,
                                    ERR_INTERNAL,
                                    new IllegalArgumentException());
                        } else if (src[i + 1] == 's') {
                            if (a >= arguments.length) {
                                throw new ConfException("too few arguments: " + fmt, ERR_INTERNAL,
                                        new ArrayIndexOutOfBoundsException());
                            }
                            if (!(arguments[a] instanceof String)) {
                                throw new ConfException("bad String argument: " + fmt,
                                        ERR_INTERNAL, new IllegalArgumentException());
                            }
                            dst.append(arguments[a++].toString());
                            i = i + 2;
                        } else if (src[i + 1] == 'd') {
                            if (a >= arguments.length) {
                                throw new ConfException("too few arguments:" + fmt,
                                        ERR_INTERNAL, new ArrayIndexOutOfBoundsException());
                            }
                            if (!(arguments[a] instanceof Integer)) {
                                throw new ConfException("bad int argument:" + fmt,
                                        ERR_INTERNAL, new IllegalArgumentException());
                            }
                            dst.append(arguments[a++].toString());
                            i = i + 2;
                        } else if (src[i + 1] == 'x') {
                            if (arguments[a] instanceof ConfKey) {
                                ConfKey key = (ConfKey) arguments[a++];
                                for (int j = 0; j < key.length(); j++) {
                                    dst.append(key.elementAt(j).toString());
                                }
                            } else {
                                dst.append(arguments[a++].toString());
                            }
                            i = i + 2;
                        } else {
                            dst.append((char) src[i++]);
                        }
                        break;
                    default:
                        dst.append((char) src[i++]);
                }
            }
        } catch (Throwable e) {
            LOGGER.error("", e);
            return fmt;   // the safe way out
        }
        return dst.toString();
    }

    /**
     * This is the Java-equivalent of the low level C function used to
     * connect to a Traffic Manager/Confd/NCS instance.
     */
    public static long doConnect(Socket socket, int id)
            throws ConfException {
        // The handshake sends an id byte, the 2-byte protocol version and a fixed six-byte tail.
        // It then runs the challenge when a secret exists, and reads a 9-byte reply whose first
        // byte is the status. On success it returns the server version from bytes 3 to 6; any
        // status other than 0 or 1 returns -1.
        final long PROTOVSN = 77;
        long serverVsn = -1;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Connect(" + socket + "," + id + ") -->");
        }

        ConfOutputStream out = null;
        DataInputStream in = null;

        try {
            // TCP_NODELAY keeps the small request frames from being held back by Nagle buffering.
            socket.setTcpNoDelay(true);
            out = new ConfOutputStream();
            in = new DataInputStream(socket.getInputStream());
        } catch (Throwable e) {
            LOGGER.error("cannot connect to socket", e);
            throw new ConfException("cannot connect to socket", ERR_OS, e);
        }

        // Check access file, if any
        try {
            // Loads the secret at most once per class loader; an I/O error while reading the file
            // becomes ERR_OS.
            getIPCAccessSecret();
        } catch (IOException e) {
            throw new ConfException("error reading IPC secret", ERR_OS, e);
        }
        if (ipcAccessSecret != null) {
            // The challenge flag is ORed into the id, so id 5 becomes 5 | 192 = 197 when a secret
            // is configured.
            out.write1(id | IPC_PROTO_WANT_CHALLENGE_NEW);
        } else {
            out.write1(id);
        }

        out.write2BE(PROTOVSN);

        // Send 0x07070600 followed by two zero bytes
        out.write4BE(117900800L);
        out.write1(0L);
        out.write1(0L);

        try {
            out.writeTo(socket.getOutputStream());
            socket.getOutputStream().flush();
        } catch (IOException e) {
            LOGGER.error("cannot connect to socket", e);
            throw new ConfException("cannot write to socket", ERR_OS, e);
        }

        // The challenge exchange comes before the 9-byte reply on the wire, so it must complete
        // first.
        if (ipcAccessSecret != null) {
            ipcAccessSecretCheck(socket, in);
        }

        byte[] reply = new byte[10];
        int len = 0;

        try {
            // A single read call is made; if it returns fewer than 9 bytes, the check below fails
            // even if more bytes are still on their way.
            len = in.read(reply, 0, 9);
        } catch (IOException e) {
            LOGGER.error("cannot read form socket", e);
            throw new ConfException("cannot read from socket", ERR_OS, e);
        }


        if (len < 9) {
            LOGGER.error("expected 9 bytes from socket, only got " + len);
            throw new ConfException("expected 9 bytes from socket, only got " + len, ERR_OS);
        }

        // Status 1 means the versions do not match, with the server's version in bytes 1 and 2.
        // Other statuses fall through and leave serverVsn at -1.
        switch (reply[0]) {
            case IPC_PROTO_OK:
                serverVsn = get_int32(3, reply);
                break;
            case 1:
                LOGGER.error("Library protocol version "
                        + PROTOVSN + " is not compatible with server protocol version ");
                throw new ConfException("Library protocol version "
                        + PROTOVSN + " is not compatible with server protocol version "
                        + get_int16(1, reply), ErrorCode.ERR_PROTOUSAGE);
        }

        // Trigger a refresh namespace download from Confd/NCS.
        if ((id != 7) && (id != 18) && (id != 17)) {
            checkMaapi(socket.getInetAddress(), socket.getPort());
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Connect(" + socket + "," + id + ") --> OK");
        }

        return serverVsn;
    }

    /**
     * This is the Java-equivalent of the low level C function used to
     * connect to a Traffic Manager/Confd/NCS instance.
     */
    public static long doConnect(SelectionKey key, int id)
            throws ConfException, IOException {
        // Runs the same handshake as the Socket variant, driven by selector events. A connectable
        // event finishes the connect and switches to write, a writable event sends the handshake
        // and switches to read, and a readable event runs the optional challenge, parses the reply
        // and leaves the loop. The key's attached ByteBuffer is used in both directions and
        // cleared after each use.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("doConnect(" + key + ",IA_CLIENT=" + id + ") =>");
        }
        final long PROTOVSN = 77;

        boolean IPCAccessSecretCheck = false;
        boolean shouldSelect = true;

        SocketChannel channel = (SocketChannel) key.channel();
        Selector selector = key.selector();

        ByteBuffer buf = (ByteBuffer) key.attachment();

        // Unlike the Socket variant, an I/O error reading the secret file is thrown here as an
        // IOException, not wrapped as ERR_OS.
        getIPCAccessSecret();

        channel.socket().setTcpNoDelay(true);

        ConfOutputStream out = new ConfOutputStream();

        long serverVsn = -1;

        /*
         * reactor pattern
         */
        READ_LOOP:
        while (shouldSelect) {
            selector.select();
            for (Iterator<SelectionKey> selectedKeys =
                         selector.selectedKeys().iterator();
                 selectedKeys.hasNext(); ) {
                SelectionKey readyKey = selectedKeys.next();
                selectedKeys.remove();
                if (!readyKey.isValid()) {
                    continue;
                }

                SocketChannel readySC = (SocketChannel) readyKey.channel();
                /*
                 *  Socket is connected
                 */
                if (readyKey.isConnectable()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(" channel is connectable.");
                    }

                    if (readySC.isConnectionPending()) {
                        // Polls finishConnect up to 60 times with 500 ms sleeps, about 30 seconds.
                        // An interrupt is only logged and polling goes on; a final failed check
                        // throws.
                        for (int i = 0; (i < 60) && (!readySC.finishConnect());
                             i++) {
                            try {
                                // retry max 60 times with 500 ms timeout
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                LOGGER.error("Interrupted while connecting", e);
                            }
                        }
                        if (!readySC.finishConnect()) {
                            throw new ConfException("Not able to connect");
                        }
                    }
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Channel is connected.");
                    }
                    // Once connected, the next step is sending the handshake, so the key waits for
                    // writability.
                    readyKey.interestOps(SelectionKey.OP_WRITE);

                    continue;
                    /*
                     * Check IPCAccessfile
                     */
                } else if (readyKey.isReadable()) {

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(" channel is readable! ");
                    }

                    // With a secret, the first readable event is the server's challenge.
                    // ipcAccessSecretCheck consumes it, sends the digest and leaves the status
                    // byte and the handshake reply in the attachment.
                    if (!IPCAccessSecretCheck && ipcAccessSecret != null) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.
                                    debug(" CALL ipcAccessSecret(" + readyKey + ") => ");
                        }
                        ipcAccessSecretCheck(readyKey);
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.
                                    debug(" CALL ipcAccessSecret(" + readyKey + ") => ok");
                        }
                        IPCAccessSecretCheck = true;
                        readyKey.interestOps(SelectionKey.OP_READ);
                    }

                    byte[] reply = null;

                    if (!IPCAccessSecretCheck) {
                        // Without a secret, the reply is read straight into the attachment by a
                        // single read; fewer than 9 bytes is a failure.
                        int len = readySC.read(buf);

                        if (len < 9) {
                            throw new ConfException("expected 9 bytes from socket," +
                                    "only got " + len, ERR_OS);
                        }

                        reply = buf.array();
                    } else {
                        ByteBuffer buf0 = (ByteBuffer) readyKey.attachment();
                        // After the challenge, the attachment begins with the challenge's status
                        // byte. Starting at position 1 skips it, so reply[0] is the handshake
                        // status.
                        reply = new byte[buf0.limit() - 1];
                        buf0.position(1);
                        buf0.get(reply);
                    }

                    if (PROTO_LOGGER.isTraceEnabled()) {
                        PROTO_LOGGER.trace("read:" + Arrays.toString(reply));
                    }

                    // Status handling matches the Socket variant: 0 gives the server version from
                    // bytes 3 to 6, 1 throws ERR_PROTOUSAGE, and anything else leaves -1.
                    switch (reply[0]) {
                        case IPC_PROTO_OK:
                            serverVsn = get_int32(3, reply);
                            break;
                        case 1:
                            throw new ConfException("Library protocol version "
                                    + PROTOVSN + " is not compatible with server protocol version "
                                    + get_int16(1, reply), ErrorCode.ERR_PROTOUSAGE);
                    }

                    shouldSelect = false;
                    // The attachment is cleared before returning, so later reads on this key start
                    // at position 0.
                    buf.clear();
                    break READ_LOOP;

                } else if (key.isWritable()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(" channel is writable! ");
                    }

                    // Send PROTOVSN
                    if (ipcAccessSecret != null) {
                        out.write1(id | IPC_PROTO_WANT_CHALLENGE_NEW);
                    } else {
                        out.write1(id);
                    }
                    out.write2BE(PROTOVSN);

                    // Send 0x07070600 followed by two zero bytes
                    out.write4BE(117900800L);
                    out.write1(0L);
                    out.write1(0L);
                    if (PROTO_LOGGER.isTraceEnabled()) {
                        PROTO_LOGGER.trace("write " +
                                Arrays.toString(out.toByteArray()));
                    }

                    // The handshake is copied into the shared buffer, flipped for writing, sent
                    // with one write call, and the buffer is cleared again.
                    buf.put(out.toByteArray());
                    buf.flip();
                    readySC.write(buf);
                    buf.clear();

                    // After sending, the key waits for the server's reply or challenge.
                    key.interestOps(SelectionKey.OP_READ);
                }
            }
        }

        // Trigger a refresh namespace download from Confd/NCS.
        if ((id != 7) && (id != 18) && (id != 17)) {
            // Same schema-loading rule as the Socket variant, skipped for ids 7, 17 and 18.
            checkMaapi(channel.socket().getInetAddress(), channel.socket().getPort());
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(
                    "doConnect(" + key + ",IA_CLIENT=" + id + ") => ok");
        }

        return serverVsn;
    }

    /**
     * Acts only when Maapi.getSchemas() is null. It opens a temporary socket to the same host and
     * port, constructs a Maapi on it and closes it; any failure is only logged, so the connection
     * never depends on this step.
     */
    private static void checkMaapi(InetAddress host, int port) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("checkMaapi(" + host + "," + port + ") =>");
        }

        if (Maapi.getSchemas() == null) {
            try {
                Socket s = SocketFactory.getSocket(ConfInternal.class, host, port);
                s.setTcpNoDelay(true);
                new Maapi(s);
                s.close();
            } catch (Throwable e) {
                // Ok to not have access to Confd/NCS
                LOGGER.warn("Could not perform initial Maapi.loadschemas()", e);
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("checkMaapi(" + host + "," + port + ") => ok");
        }
    }

    /**
     * Looks up the file name in the environment variables CONFD_IPC_ACCESS_FILE and
     * NCS_IPC_ACCESS_FILE, then the system properties with the same names; the first non-null
     * value wins. The flag is set before the file is read, so a read failure is not retried and
     * ipcAccessSecret stays null.
     */
    private static void getIPCAccessSecret()
            throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(" getIPCAccessSecret() =>");
        }

        if (!ipcSecretIsChecked) {
            ipcSecretIsChecked = true;
            String fileName = null;

            if ((fileName = System.getenv("CONFD_IPC_ACCESS_FILE")) == null
                    && (fileName = System.getenv("NCS_IPC_ACCESS_FILE")) == null
                    && (fileName = System.getProperty("CONFD_IPC_ACCESS_FILE")) == null
                    && (fileName = System.getProperty("NCS_IPC_ACCESS_FILE")) == null) {
                return;
            }
            ipcAccessSecret = Files.readAllBytes(Paths.get(fileName));
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(" getIPCAccessSecret() => ok");
        }
    }

    /**
     * The server sends IPC_PROTO_CHALLENGE followed by 32 challenge bytes. The reply is
     * IPC_PROTO_CHALLRESPONSE followed by SHA-256 over the secret and then the challenge. The
     * method then waits for at least 10 bytes starting with IPC_PROTO_OK and leaves them in the
     * attachment for doConnect.
     */
    private static void ipcAccessSecretCheck(SelectionKey key)
            throws ConfException, IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(" ipcAccessSecretCheck(" + key + ") =>");
        }
        int len = 0;
        byte[] chal1 = new byte[DIGEST_LENGTH + 1];
        SocketChannel channel = (SocketChannel) key.channel();
        ByteBuffer buf = (ByteBuffer) key.attachment();
        Selector selector = key.selector();

        // One read must return exactly 33 bytes; any other count fails with ERR_ACCESS_DENIED.
        len = channel.read(buf);

        if (len != (DIGEST_LENGTH + 1)) {
            throw new ConfException("error in Challenge/Response",
                    ErrorCode.ERR_ACCESS_DENIED);
        }

        buf.flip();
        buf.get(chal1);

        if (Byte.valueOf(chal1[0]) != IPC_PROTO_CHALLENGE) {
            throw new ConfException("Access Rejected",
                    ErrorCode.ERR_ACCESS_DENIED);
        }

        byte[] secretBytes = ipcAccessSecret;
        // The digest input is the secret followed by the 32 challenge bytes, so a 20-byte secret
        // gives 52 bytes of input.
        byte[] input = new byte[secretBytes.length + DIGEST_LENGTH];

        for (int i = 0; i < secretBytes.length; i++) {
            input[i] = secretBytes[i];
        }
        for (int i = 0; i < DIGEST_LENGTH; i++) {
            input[secretBytes.length + i] = chal1[i + 1];
        }

        MessageDigest mDigest = null;

        try {
            mDigest = MessageDigest.getInstance("SHA-256");
            mDigest.update(input);
            // The digest is written into chal1[1..32], overwriting the challenge, so the same
            // array becomes the 33-byte response packet once byte 0 is replaced.
            mDigest.digest(chal1, 1, DIGEST_LENGTH);
        } catch (NoSuchAlgorithmException e) {
            throw new ConfException("No SHA-256 algoritm implemented",
                    ErrorCode.ERR_INTERNAL, e);
        } catch (DigestException e) {
            throw new ConfException("SHA-256 digest error",
                    ErrorCode.ERR_INTERNAL, e);
        }

        buf.clear();
        chal1[0] = IPC_PROTO_CHALLRESPONSE;

        ConfOutputStream out = new ConfOutputStream();

        out.write(chal1);

        key.interestOps(SelectionKey.OP_WRITE);
        boolean shouldRun = true;

        AUTH_LOOP:
        while (shouldRun) {
            selector.select();
            for (Iterator<SelectionKey> selectedKeys =
                         selector.selectedKeys().iterator();
                 selectedKeys.hasNext(); ) {
                SelectionKey readyKey = selectedKeys.next();
                selectedKeys.remove();

                if (!readyKey.isValid()) {
                    continue;
                }

                // On writability the response is sent with one write and the key switches to read
                // interest for the status.
                if (readyKey.isWritable()) {
                    buf.put(out.toByteArray());
                    buf.flip();
                    channel.write(buf);
                    buf.clear();
                    readyKey.interestOps(SelectionKey.OP_READ);
                    continue;
                } else if (key.isReadable()) {
                    len = 0;

                    int count = 0;

                    // Reads until at least 10 bytes have arrived: the status byte plus the 9-byte
                    // handshake reply. End of stream stops the loop early, and nothing read at all
                    // counts as a protocol error.
                    while (len < 10) {

                        if ((count = channel.read(buf)) == -1) {
                            break;
                        }

                        len += count;
                    }

                    if (len <= 0) {
                        throw new ConfException("error in Challenge/Response",
                                ErrorCode.ERR_PROTOUSAGE);
                    }

                    buf.flip();

                    // Only the first byte is checked here; the handshake reply that follows it is
                    // parsed by doConnect.
                    if (Byte.valueOf(buf.get(0)) != IPC_PROTO_OK) {
                        throw new ConfException("Access Rejected",
                                ErrorCode.ERR_ACCESS_DENIED);
                    }

                    // rewind returns the position to 0 while keeping the limit at the bytes read,
                    // which doConnect uses to size its copy.
                    buf.rewind();
                    shouldRun = false;
                    break AUTH_LOOP;
                }
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(" ipcAccessSecretCheck(" + key + ") => ok");
        }
    }


    /**
     * The same challenge/response as the SelectionKey variant on a blocking stream. After sending
     * the digest it reads only the single status byte and leaves the 9-byte handshake reply for
     * doConnect.
     */
    private static void ipcAccessSecretCheck(Socket socket, DataInputStream in)
            throws ConfException {
        byte[] chal1 = new byte[DIGEST_LENGTH + 1];
        int len = 0;

        try {
            // A single read must fill all 33 bytes; a short read fails with ERR_ACCESS_DENIED
            // rather than reading again.
            len = in.read(chal1, 0, chal1.length);
        } catch (IOException e) {
            LOGGER.error("cannot read from socket", e);
            throw new ConfException("cannot read from socket", ERR_OS, e);
        }

        if (len != chal1.length) {
            LOGGER.error("error in Challenge/Response");
            throw new ConfException("error in Challenge/Response",
                    ErrorCode.ERR_ACCESS_DENIED);
        }

        if (Byte.valueOf(chal1[0]) != IPC_PROTO_CHALLENGE) {
            LOGGER.error("Access Rejected");
            throw new ConfException("Access Rejected", ErrorCode.ERR_ACCESS_DENIED);
        }

        byte[] secretBytes = ipcAccessSecret;
        byte[] input = new byte[secretBytes.length + DIGEST_LENGTH];

        for (int i = 0; i < secretBytes.length; i++) {
            input[i] = secretBytes[i];
        }
        for (int i = 0; i < DIGEST_LENGTH; i++) {
            input[secretBytes.length + i] = chal1[i + 1];
        }

        MessageDigest mDigest = null;

        try {
            mDigest = MessageDigest.getInstance("SHA-256");
            mDigest.update(input);
            mDigest.digest(chal1, 1, DIGEST_LENGTH);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("No SHA-256 algoritm implemented");
            throw new ConfException("No SHA-256 algoritm implemented", ERR_INTERNAL, e);
        } catch (DigestException e) {
            LOGGER.error("SHA-256 digest error");
            throw new ConfException("SHA-256 digest error", ERR_INTERNAL, e);
        }

        chal1[0] = IPC_PROTO_CHALLRESPONSE;

        ConfOutputStream out = new ConfOutputStream();

        out.write(chal1);

        try {
            out.writeTo(socket.getOutputStream());
            socket.getOutputStream().flush();
        } catch (IOException e) {
            LOGGER.error("cannot write to socket");
            throw new ConfException("cannot write to socket", ERR_OS, e);
        }

        try {
            // chal1 is reused as a one-byte receive buffer for the status.
            len = in.read(chal1, 0, 1);
        } catch (IOException e) {
            LOGGER.error("cannot read from socket");
            throw new ConfException("cannot read from socket", ERR_OS, e);
        }

        if (len != 1) {
            LOGGER.error("error in Challenge/Response");
            throw new ConfException("error in Challenge/Response",
                    ErrorCode.ERR_PROTOUSAGE);
        }

        if (Byte.valueOf(chal1[0]) != IPC_PROTO_OK) {
            LOGGER.error("Access Rejected");
            throw new ConfException("Access Rejected", ErrorCode.ERR_ACCESS_DENIED);
        }
    }


    /**
     * Iterate a tree-part in the CDB or from a from a transaction
     * thread.
     * <p>
     * This will read events/requests until the server replies with
     * return or error.  The event/requests are passed to
     * <code>iter.iterate()</code> which will return a reply which will
     * be written back on the socket.
     * <p>
     *
     * @param socket
     *        The socket.
     * @param iter
     *        The diffIterate/Iterate.
     * @param initstate
     *        Optional state.
     * @exception IOException
     *        if an IO error occurs..
     * @exception ConfException
     *        if an error occurs.
     */
    public static void diffIterate(Object socket, ConfIterate iter,
                                   Object initstate)
            throws IOException, ConfException {
        // Each frame is a tuple whose first element is either an atom that ends the run or a
        // keypath. Tuples with four or more elements are diff events with an op code, old value,
        // new value and CLI data at index 4; shorter ones are iterate events with a value and an
        // attribute list, where the atom undefined means absent. A reply goes back after every
        // event, and ITER_STOP ends the loop once it has been sent.
        boolean iterError = false;
        Throwable iterExc = null;
        ConfEAtom undefined = new ConfEAtom("undefined");

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("DIFF_ITERATE (" + iter.getClass().getName() +
                    ") -->");
        }

        try {
            while (true) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Read Sock =>");
                }

                // Uses the headerless format, so each payload is exactly one term.
                ConfResponse res = termRead(socket);

                if (res.error) {
                    throw ConfException.mk(res);
                }

                ConfETuple et = (ConfETuple) res.term;

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Got <= " + res.term);
                }

                // ekp=0 should be the root.
                ConfEObject ekp = et.elementAt(0);

                // Atoms are matched by prefix. "return" ends normally without sending a reply,
                // "error" throws ERR_NOEXISTS, "badstate" throws ERR_BADSTATE, and anything else
                // throws ERR_INTERNAL.
                if (ekp instanceof ConfEAtom) {
                    String s = ((ConfEAtom) ekp).atomValue();
                    if (s.startsWith("return")) {
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info("DIFF_ITERATE (" + iter.getClass().getName() + ") --> OK");
                        }
                        return;
                    } else if (s.startsWith("error")) {
                        throw new ConfException(s, ERR_NOEXISTS, new IllegalStateException());
                    } else if (s.startsWith("badstate")) {
                        throw new ConfException(s, ERR_BADSTATE, new IllegalStateException());
                    } else {
                        String failure = "bad return value for diffIterate: ";
                        throw new ConfException(failure + s, ERR_INTERNAL, new IllegalArgumentException());
                    }
                }

                // ITER_STOP is also what the invoke methods return for iterator types they do not
                // handle, so such an iterator ends the run after its first event.
                DiffIterateResultFlag reply = ITER_STOP;
                ConfObject[] kp = hk_keypath(ekp);

                try {
                    if (et.arity() >= 4) {
                        // The op code is mapped to DiffIterateOperFlag before decoding, because
                        // getValue chooses its decoding from it.
                        DiffIterateOperFlag op =
                                DiffIterateOperFlag.valueOf(((ConfELong) et.elementAt(1)).intValue());

                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("op=" + op);
                        }

                        ConfObject oldValue = null;
                        ConfObject newValue = null;
                        ConfValue clistr = null;
                        oldValue = getValue(et.elementAt(2), op);
                        newValue = getValue(et.elementAt(3), op);

                        List<ConfCLIToken> clitokens = new ArrayList<>();
                        // CLI tokens are collected into the list in place, and the CLI string is
                        // returned separately.
                        clistr = getCLIValue(et.elementAt(4), clitokens);
                        ConfCLIToken[] cliTokens = clitokens.toArray(new ConfCLIToken[0]);

                        try {
                            reply = invokeDiffIterate(iter, kp, op, newValue, oldValue,
                                    clistr, cliTokens, initstate);

                        } catch (Throwable e) {
                            reply = ITER_STOP;
                            iterError = true;
                            iterExc = e;
                        }
                    } else {
                        ConfObject value = null;

                        // The atom undefined means no value, and null is passed to the iterator.
                        if (!et.elementAt(1).equals(undefined)) {
                            value = ConfObject.decode(et.elementAt(1));
                        }

                        ConfAttributeValue[] attrs = null;
                        // change set entry
                        if (!et.elementAt(2).equals(undefined)) {
                            ConfEList eAttrList = (ConfEList) et.elementAt(2);
                            attrs = new ConfAttributeValue[eAttrList.arity()];

                            for (int i = 0; i < attrs.length; i++) {
                                ConfEObject eAtt = eAttrList.elementAt(i);
                                // Each attribute is a tuple decoded through getValue's
                                // MOP_ATTR_SET branch.
                                attrs[i] = (ConfAttributeValue) getValue(eAtt,
                                        DiffIterateOperFlag.MOP_ATTR_SET);
                            }
                        }
                        try {
                            reply = invokeIterate(iter, kp, value, attrs, initstate);
                        } catch (Throwable e) {
                            LOGGER.error("", e);
                            reply = ITER_STOP;
                            iterError = true;
                            iterExc = e;
                        }
                    }
                } catch (Throwable ee) {
                    // Failures while decoding the event itself, outside the iterator call, skip
                    // the event: ITER_CONTINUE is sent and the loop reads on.
                    LOGGER.warn("Continue iteration due to ", ee);
                    reply = ITER_CONTINUE;
                }

                // The server gets a reply for every event, including the final ITER_STOP, before
                // the loop checks whether to stop.
                writeDiffIterReply(socket, reply);

                if (reply == ITER_STOP) {
                    break;
                }

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("send to socket --> " + reply);
                }
            }
        } catch (ConfException e) {
            // ConfExceptions pass through unchanged; everything else, such as ClassCastException
            // on an unexpected term shape, is wrapped as ERR_INTERNAL.
            throw e;
        } catch (Throwable e) {
            throw new ConfException("Failed diffIterate",
                    ERR_INTERNAL, e);
        }

        // Reached only after breaking out on ITER_STOP; a "return" atom leaves earlier, so an
        // iterator failure always surfaces here.
        if (iterError) {
            throw new ConfException("Uncaught Exception from diffIterate()", iterExc);
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("DIFF_ITERATE (" + iter.getClass().getName() + ") --> OK");
        }
    }

    /**
     * Iterate a tree-part in the CDB or from a from a transaction
     * thread.
     *
     * @param key
     *        the selectionKey that we are iterating over.
     * @param iter
     *        The diffIterate{@link ConfIterate}.
     * @param initstate
     *        the state to be used within iterate.
     * @exception ConfException
     *        if any error occurs
     * @exception IOException
     *        if an  I/O error occurs
     */
    public static void diffIterate(SelectionKey key, ConfIterate iter,
                                   Object initstate)
            throws IOException, ConfException {
        // Same event loop as the Object variant. It reads through termRead(SelectionKey) and
        // answers through writeDiffIterReply(SelectionKey), which waits for writability before
        // each reply.
        boolean iterError = false;
        Throwable iterExc = null;
        ConfEAtom undefined = new ConfEAtom("undefined");

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("DIFF_ITERATE -->");
        }

        try {
            while (true) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(" Read term from channel =>");
                }

                // Headerless read; the key's attachment stages each payload.
                ConfResponse res = termRead(key);

                if (res.error) {
                    throw ConfException.mk(res);
                }

                ConfETuple et = (ConfETuple) res.term;

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(" Read term from channel <= " + res.term);
                }

                // Ex: ekp[0] should be the root.
                ConfEObject ekp = et.elementAt(0);

                // Same terminal-atom prefixes as the Object variant: return, error, badstate, or
                // an internal error for anything else.
                if (ekp instanceof ConfEAtom) {
                    String s = ((ConfEAtom) ekp).atomValue();
                    if (s.startsWith("return")) {
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info("DIFF_ITERATE --> OK");
                        }
                        return;
                    } else if (s.startsWith("error")) {
                        throw new ConfException(s, ERR_NOEXISTS, new IllegalStateException());
                    } else if (s.startsWith("badstate")) {
                        throw new ConfException(s, ERR_BADSTATE, new IllegalStateException());
                    } else {
                        String failure = "bad return value for diffIterate: ";
                        throw new ConfException(failure + s, ERR_INTERNAL, new IllegalArgumentException());
                    }
                }

                DiffIterateResultFlag reply = ITER_STOP;
                ConfObject[] kp = hk_keypath(ekp);

                try {
                    if (et.arity() >= 4) {
                        DiffIterateOperFlag op =
                                DiffIterateOperFlag.valueOf(((ConfELong) et.elementAt(1)).intValue());

                        ConfObject oldValue = null;
                        ConfObject newValue = null;
                        ConfValue clistr = null;
                        oldValue = getValue(et.elementAt(2), op);
                        newValue = getValue(et.elementAt(3), op);

                        List<ConfCLIToken> clitokens = new ArrayList<>();
                        clistr = getCLIValue(et.elementAt(4), clitokens);
                        ConfCLIToken[] cliTokens = clitokens.toArray(new ConfCLIToken[0]);

                        try {
                            reply = invokeDiffIterate(iter, kp, op,
                                    newValue, oldValue,
                                    clistr, cliTokens,
                                    initstate);

                        } catch (Throwable e) {
                            reply = ITER_STOP;
                            iterError = true;
                            iterExc = e;
                        }

                    } else {
                        ConfObject value = null;

                        if (!et.elementAt(1).equals(undefined)) {
                            value = ConfObject.decode(et.elementAt(1));
                        }
                        ConfAttributeValue[] attrs = null;
                        // change set entry
                        if (!et.elementAt(2).equals(undefined)) {
                            ConfEList eAttrList = (ConfEList) et.elementAt(2);
                            attrs = new ConfAttributeValue[eAttrList.arity()];
                            for (int i = 0; i < attrs.length; i++) {
                                ConfEObject eAtt = eAttrList.elementAt(i);
                                attrs[i] = (ConfAttributeValue) getValue(eAtt,
                                        DiffIterateOperFlag.MOP_ATTR_SET);
                            }
                        }

                        try {
                            reply = invokeIterate(iter, kp, value, attrs, initstate);
                        } catch (Throwable e) {
                            reply = ITER_STOP;
                            iterError = true;
                            iterExc = e;
                        }
                    }
                } catch (Throwable ee) {
                    // Event-decoding failures skip the event with ITER_CONTINUE, exactly as in the
                    // Object variant.
                    LOGGER.warn("Continue iteration due to ", ee);
                    reply = ITER_CONTINUE;
                }

                // Each reply is written through the selector before the stop check, so the server
                // sees the final ITER_STOP too.
                writeDiffIterReply(key, reply);

                if (reply == ITER_STOP) {
                    break;
                }

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Sent to " + key.channel() +
                            " => " + reply);
                }
            }
        } catch (ConfException e) {
            throw e;
        } catch (Throwable e) {
            throw new ConfException("Failed diffIterate",
                    ERR_INTERNAL, e);
        }

        // Only reachable after an ITER_STOP break, so it reports the remembered iterator failure.
        if (iterError) {
            throw new ConfException("Uncaught Exception from iterate!", iterExc);
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("DIFF_ITERATE --> OK");
        }
    }

    /*
     * Method invoked by Diff Iterate
     */
    private static DiffIterateResultFlag invokeDiffIterate(ConfIterate iter,
                                                           ConfObject[] kp, DiffIterateOperFlag op,
                                                           ConfObject newValue, ConfObject oldValue,
                                                           ConfObject cliStr, ConfCLIToken[] tokens,
                                                           Object initstate)
            throws Exception {
        // Only CdbDiffIterate and MaapiDiffIterate are handled; any other ConfIterate gets
        // ITER_STOP without being called. The parameters take newValue before oldValue, but both
        // iterators receive oldValue first.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(" XX invokeDiffIterate() =>");
        }

        DiffIterateResultFlag reply = ITER_STOP;

        if (iter instanceof CdbDiffIterate) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(" -- iter ");
            }

            CdbDiffIterate cdbIter = (CdbDiffIterate) iter;

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(buildInfoMsg(iter, kp, op, oldValue, newValue));
            }

            reply = cdbIter.iterate(kp, op, oldValue, newValue, initstate);

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(buildInfoMsg(iter, kp, op, oldValue, newValue) + " " + reply);
            }

        } else if (iter instanceof MaapiDiffIterate) {

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(" -- Maapiiter ");
            }
            MaapiDiffIterate maapiIter = (MaapiDiffIterate) iter;

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(buildInfoMsg(iter, kp, op, oldValue, newValue));
            }

            // The Maapi iterator gets the same arguments as the CDB one; cliStr only appears in
            // the log line afterwards.
            reply = maapiIter.iterate(kp, op, oldValue, newValue,
                    initstate);

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(buildInfoMsg(iter, kp, op, oldValue, newValue, cliStr) + " " + reply);
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(" XX invokeDiffIterate() => " + reply);
        }
        return reply;
    }

    /*
    * Method invoked by Iterate
    */
    private static DiffIterateResultFlag invokeIterate(ConfIterate iter,
                                                       ConfObject[] kp, ConfObject value, ConfAttributeValue[] attrs,
                                                       Object initstate)
            throws Exception {
        // Only MaapiIterate is handled; other types get ITER_STOP without a call.
        DiffIterateResultFlag reply = ITER_STOP;
        if (iter instanceof MaapiIterate) {

            MaapiIterate maapiIter = (MaapiIterate) iter;

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(buildInfoMsg(iter, kp, value, attrs));
            }

            ConfIterateResultFlag iterResult = maapiIter.iterate(kp, value, attrs, initstate);
            // The result is mapped by constant name, so each ConfIterateResultFlag name must exist
            // in DiffIterateResultFlag; otherwise valueOf throws IllegalArgumentException, which
            // diffIterate treats as an iterator failure.
            reply = DiffIterateResultFlag.valueOf(iterResult.toString());

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(buildInfoMsg(iter, kp, value, attrs) + " " + reply);
            }
        }
        return reply;
    }


    /**
     * Returns null for a null term or the atom undefined. For MOP_MOVED_AFTER, a non-empty tuple
     * becomes a ConfKey and anything else gives null. For MOP_ATTR_SET, the term is a tuple of an
     * integer type code and a value. Every other op is decoded generically.
     */
    private static ConfObject getValue(ConfEObject obj,
                                       DiffIterateOperFlag op)
            throws ConfException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getValue ( " + obj + "," + op + ") =>");
        }

        if (obj != null && LOGGER.isDebugEnabled()) {
            LOGGER.debug(" obj='" + obj.toString() + "'");
        }

        if (obj == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("getValue ( " + obj + "," + op + ") => null");
            }
            return null;
        }

        ConfObject value = null;

        ConfEAtom undefined = new ConfEAtom("undefined");
        if (!obj.equals(undefined)) {
            if (op == DiffIterateOperFlag.MOP_MOVED_AFTER) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(" obj=" + obj);
                }

                if (obj instanceof ConfETuple) {

                    ConfETuple tup = (ConfETuple) obj;

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(" ConfETuple !");
                    }

                    if (tup.arity() > 0) {
                        value = new ConfKey(obj);
                    }
                }
            } else if (op == DiffIterateOperFlag.MOP_ATTR_SET) {
                ConfETuple tup = (ConfETuple) obj;
                // The first tuple element must be a ConfELong and the second must decode to a
                // ConfValue, or a ClassCastException reaches the caller.
                ConfAttributeType attrType = ConfAttributeType.getType(((ConfELong) tup.elementAt(0)).longValue());
                value = new ConfAttributeValue(attrType,
                        (ConfValue) ConfObject.decode(tup.elementAt(1)));
            } else {
                value = ConfObject.decode(obj);
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getValue ( " + obj + "," + op + ") => " + value);
        }
        return value;
    }


    /**
     * Expects a tuple of a binary CLI string and a list of tuples, each holding a tag and a value.
     * The string is returned as a ConfBuf and each pair is appended to clitoks; any other term
     * returns null and leaves the list untouched.
     */
    private static ConfValue getCLIValue(ConfEObject obj,
                                         List<ConfCLIToken> clitoks)
            throws ConfException {
        ConfValue clistr = null;

        ConfEAtom undefined = new ConfEAtom("undefined");
        if (obj != null && !undefined.equals(obj) && obj instanceof ConfETuple) {
            ConfETuple tt = (ConfETuple) obj;
            ConfEBinary val = (ConfEBinary) tt.elementAt(0);
            clistr = new ConfBuf(val.binaryValue());
            ConfEList tokens = (ConfEList) tt.elementAt(1);
            ConfEObject[] elems = tokens.elements();
            for (int i = 0; i < elems.length; i++) {
                ConfETuple tokTup = (ConfETuple) elems[i];
                ConfObject tag = ConfObject.decode(tokTup.elementAt(0));
                // Each token value must decode to a ConfBuf, or ClassCastException propagates to
                // diffIterate, which then skips the event.
                ConfBuf cliVal = (ConfBuf) ConfObject.decode(tokTup.elementAt(1));
                clitoks.add(new ConfCLIToken(tag, cliVal));
            }
        }

        return clistr;
    }


    private static String buildInfoMsg(ConfIterate iter, ConfObject[] kp,
                                       DiffIterateOperFlag op,
                                       ConfObject oldVal,
                                       ConfObject newVal) {
        // Passes a null CLI string, so the message leaves that field out.
        return buildInfoMsg(iter, kp, op, oldVal, newVal, null);
    }

    /**
     * Produces a single log line of the form "Call iterate(keypath,op,old,new[,cli]) --> ", where
     * null values print as "null" and the CLI field appears only when cliStr is non-null.
     */
    private static String buildInfoMsg(ConfIterate iter, ConfObject[] kp,
                                       DiffIterateOperFlag op,
                                       ConfObject oldValue,
                                       ConfObject newValue,
                                       ConfObject cliStr) {
        StringBuffer buf = new StringBuffer();
        buf.append("Call ");
        buf.append("iterate(");
        buf.append(Arrays.toString(kp));
        buf.append(",");
        buf.append(op.getValue());
        buf.append(",");
        buf.append(oldValue != null ? oldValue.toString() : null);
        buf.append(",");
        buf.append(newValue != null ? newValue.toString() : null);
        if (cliStr != null) {
            buf.append(",");
            buf.append(cliStr != null ? cliStr.toString() : null);
        }
        buf.append(") --> ");
        return buf.toString();
    }

    /**
     * The iterate-event counterpart: it prints the keypath, the value and the attribute array,
     * with nulls printed as "null".
     */
    private static String buildInfoMsg(ConfIterate iter, ConfObject[] kp,
                                       ConfObject value,
                                       ConfAttributeValue[] attrs) {
        StringBuffer buf = new StringBuffer();
        buf.append("Call ");
        buf.append("iterate(");
        buf.append(Arrays.toString(kp));
        buf.append(",");
        buf.append(value);
        buf.append(",");
        buf.append(Arrays.toString(attrs));
        buf.append(") --> ");
        return buf.toString();
    }

    /**
     * Each reply frame has length 4 followed by the 4-byte result code. Recognised results are
     * sent as they are; any other value sends ITER_STOP first and then throws, so the server is
     * told to stop before the caller sees the error.
     */
    private static void writeDiffIterReply(SelectionKey key,
                                           DiffIterateResultFlag reply)
            throws ConfException, IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("writeDiffIterReply(" + key + "," + reply + ") =>");
        }

        ConfOutputStream out = null;
        switch (reply) {
            case ITER_STOP:
            case ITER_RECURSE:
            case ITER_CONTINUE:
                out = new ConfOutputStream();
                // The length counts only the 4-byte code that follows, not itself.
                out.write4BE(4L); //length of real packet.
                out.write4BE(reply.getValue());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(" CALL flushToSocket (" + key + "," + out +
                            ") => ");
                    LOGGER.debug(" OUT FILLED=" + Arrays.toString(out.toByteArray()));
                }
                flushToSocket(key, out);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(" CALL flushToSocket (" + key + "," + out +
                            ") => ok");
                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(
                            "writeDiffIterReply(" + key + "," + reply + ") => ok");
                }
                return;
            default:
                out = new ConfOutputStream();
                out.write4BE(4L); //length of real packet.
                out.write4BE(ITER_STOP.getValue());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(" CALL flushToSocket (" + key + "," + out +
                            ")=>");
                }
                flushToSocket(key, out);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(" CALL flushToSocket (" + key + "," + out +
                            ")=> ok");
                }
                throw new ConfException("bad return value from iterate: " + reply,
                        ERR_INTERNAL,
                        new IllegalArgumentException());
        }
    }

    /**
     * Same reply rules as the SelectionKey variant, but it goes through flushToSocket(Object),
     * which writes only for a Socket and merely logs for a SelectionKey.
     */
    private static void writeDiffIterReply(Object socket,
                                           DiffIterateResultFlag reply)
            throws ConfException, IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("writeDiffIterReply(" + socket + "," + reply + ") =>");
        }
        ConfOutputStream out = null;
        switch (reply) {
            case ITER_STOP:
            case ITER_RECURSE:
            case ITER_CONTINUE:
                out = new ConfOutputStream();
                out.write4BE(4L); //length of real packet.
                out.write4BE(reply.getValue());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(" == CALL flushToSocket (" + socket + "," + out +
                            ") => ");
                    LOGGER.debug(
                            " OUT FILLED=" + Arrays.toString(out.toByteArray()));
                }
                flushToSocket(socket, out);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(" CALL flushToSocket(" + socket + "," + out +
                            ") => ok");
                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(
                            "writeDiffIterReply(" + socket + "," + reply + ") => ok");
                }
                return;
            default:
                out = new ConfOutputStream();
                out.write4BE(4L); //length of real packet.
                out.write4BE(ITER_STOP.getValue());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(" CALL flushToSocket (" + socket + "," + out +
                            ")=>");
                }
                flushToSocket(socket, out);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(" CALL flushToSocket (" + socket + "," + out +
                            ")=> ok");
                }
                throw new ConfException("bad return value from iterate: " + reply,
                        ERR_INTERNAL,
                        new IllegalArgumentException());
        }
    }

    /**
     * Copies the stream into an exact-size buffer, switches the key to write interest and waits in
     * select until the channel is writable. It then loops, because a write may send only part of
     * the buffer, until every byte has gone out; the key is left with write interest set.
     */
    public static void flushToSocket(SelectionKey key, ConfOutputStream out)
            throws IOException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(
                    " flushToSocket(" + key + "," + out + ") =>");
        }
        SocketChannel channel = (SocketChannel) key.channel();

        byte[] accum = out.toByteArray();
        ByteBuffer xbuf = ByteBuffer.allocate(accum.length);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(" > buf=" + xbuf);
        }
        xbuf.put(accum);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(" < buf=" + xbuf);
        }

        Selector selector = key.selector();
        // Write interest is required for select to report the key; callers that read next, such as
        // readFill, set read interest themselves.
        key.interestOps(SelectionKey.OP_WRITE);
        boolean hasWritten = false;
        while (!hasWritten) {

            selector.select();
            for (Iterator<SelectionKey> selectedKeys =
                         key.selector().selectedKeys().iterator();
                 selectedKeys.hasNext(); ) {
                SelectionKey readyKey = selectedKeys.next();
                selectedKeys.remove();
                if (!readyKey.isValid()) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(
                                "key=" + readyKey + " is invalid!");
                    }
                    continue;
                }

                if (readyKey.isWritable()) {
                    // flip makes the bytes just put readable for the channel, from index 0 to
                    // accum.length.
                    xbuf.flip();
                    int written = 0;
                    // Repeats until the total written equals the frame size; a write of 0 simply
                    // retries.
                    while (written < accum.length) {
                        written += channel.write(xbuf);
                    }
                    xbuf.clear();
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Wrote " + written + " bytes to " + channel);
                    }
                    hasWritten = true;
                }
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(" flushToSocket(" + key + "," + out + ") => ok");
        }
    }

    /**
     * Writes and flushes only when given a Socket. For a SelectionKey it only logs the key's
     * validity and socket at debug level, and any other type is silently ignored.
     */
    public static void flushToSocket(Object socket, ConfOutputStream out)
            throws IOException {
        if (socket instanceof Socket) {
            out.writeTo(((Socket) socket).getOutputStream());
            ((Socket) socket).getOutputStream().flush();
        } else {
            if (socket instanceof SelectionKey) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(" isValid() =" + ((SelectionKey) socket).isValid());
                    LOGGER.debug(" sock =" +
                            ((SocketChannel) ((SelectionKey) socket).channel()).
                                    socket());
                }
            }
        }
    }
}
