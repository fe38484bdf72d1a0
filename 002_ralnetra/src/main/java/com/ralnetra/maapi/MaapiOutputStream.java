package com.ralnetra.maapi;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfInternal;
import com.ralnetra.conf.ConfResponse;
import com.ralnetra.conf.ErrorCode;
import com.ralnetra.conf.SocketFactory;
import com.ralnetra.proto.ConfEInt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * OutputStream connected to a MAAPI stream socket, through which the client
 * can feed data to be handled by MAAPI.
 */
public class MaapiOutputStream extends java.io.OutputStream  {
    private static Logger LOGGER =
            LogManager.getLogger(MaapiOutputStream.class);

    /**
     * Id of MAAPI resource allocated for this type of socket.
     */
    private static final int IA_CLIENT_STREAM = 8;
    /**
     * Original socket, used to complete connection
     */
    private Socket maapiSocket;
    /**
     * Only used as a local resource.  <p>
     * Same as socket but a different handle.
     */
    private Socket localSocket;
    /**
     * Stream to read from maapi
     */
    private InputStream instream;
    /**
     * Stream to write to maapi.
     */
    private OutputStream outstream;
    /**
     *  Operation used to fetch the result of the operation is the stream.
     */
    private int resultOperation;
    /**
     * Id provided by maapi to identify socket connection
     */
    private int streamId;
    /**
     * String errors
     */
    private String errorString;
    /**
     * Error code
     */
    private ErrorCode errorCode;

    /**
     * This is the constructor
     *
     * @param maapiSocket MAAPI socket whose address and port are connected to
     * @param streamId Malloced in requesting op.
     * @param resultOperation Operation to receive the result
     * @exception IOException IO error
     */
    protected MaapiOutputStream(Socket maapiSocket, int streamId,
                                int resultOperation)
        throws IOException, MaapiException {

        this.maapiSocket = maapiSocket;
        this.streamId = streamId;
        this.resultOperation = resultOperation;
        connect(maapiSocket.getInetAddress(), maapiSocket.getPort());
    }

    /**
     * Get local socket
     */
    public Socket getLocalSocket() {
        return localSocket;
    }

    /**
     * Connect to MAAPI and announce the stream id on the new socket.
     *
     * @param inetAddr TCP address to connect to.
     * @param port TCP port to connect to
     * @exception IOException IO error
     * @exception MaapiException Probably problem with allocating resources at maapi
     */
    private synchronized void connect(InetAddress inetAddr,
                                      int port)
    throws IOException, MaapiException {
        byte[] buf=null;

        // create a socket
        try {
            localSocket = SocketFactory.getSocket(this, inetAddr, port);
        } catch (ConfException e) {
            throw new MaapiException("Error creating socket", e);
        }

        localSocket.setTcpNoDelay(true);
        instream = localSocket.getInputStream();
        outstream = localSocket.getOutputStream();

        try {
            ConfInternal.doConnect(localSocket, IA_CLIENT_STREAM);
        }
        catch (ConfException e) {
            LOGGER.error("cannot connect to socket",e);
            throw new MaapiException("cannot connect to socket",e.getErrorCode(),e);
        }

        buf = new byte[12];

        // Build and send the request
        ConfInternal.put_int32(0, streamId, buf);
        ConfInternal.put_int32(4, 0, buf);

        outstream.write(buf,0,8);
    }

    /**
     * for internal use of writing
     */
    private OutputStream getBackstoreOutputStream()
        { return outstream; }


    /**
     * Standard write, we are forwarding the call to backstore
     *
     * @param b byte to write
     * @exception IOException IO error
     */
    public synchronized void write(int b) throws IOException {
        outstream.write(b);
    }

    /**
     *
     * Standard write, we are forwarding the call to backstore
     *
     * @param b bytes to write
     * @param off offset in buffer to start writing from
     * @param len number of bytes to write
     * @exception IOException IO error
     *
     */

    public synchronized void write(byte[] b, int off, int len)
    throws IOException {
        outstream.write(b,off,len);
    }

    /**
     * Check for status of write by requesting the result from MAAPI.
     *
     * @return true if write was successful.
     *
     */
    public synchronized boolean hasWriteAll()  {

        // Since we must send a request and read the result back
        // all of this is synchronized.
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("MAAPI_LOAD_CONFIG_RESULT -->");
        }
        ConfResponse res;
        try {
            res = ConfInternal.requestTerm(maapiSocket,
                                         resultOperation, new ConfEInt(streamId));
        } catch (IOException e) {
            LOGGER.error("IOException when calling hasWriteAll()", e);
            return false;
        } catch (ConfException e) {
            LOGGER.error("ConfException when calling hasWriteAll()", e);
            return false;
        }
        if (res.error) {
            this.errorString =
                "Error:" + res.errorString;
            this.errorCode = ErrorCode.valueOf(res.errorCode);
            return false;
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("MAAPI_LOAD_CONFIG_RESULT("+resultOperation+") --> "+true);
        }
        return true;
    }


    /**
     * If hasWriteAll() failed, this method can be used to find
     * the reason
     */
    public String getErrorString() {
        return this.errorString;
    }

    /**
     * If hasWriteAll() failed, this method can be used to find
     * the reason
     */
    public ErrorCode getErrorCode() {
        return this.errorCode;
    }

}
