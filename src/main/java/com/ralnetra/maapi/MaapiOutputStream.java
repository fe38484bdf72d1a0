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
 * Writes go straight to this object's own socket, not over the MAAPI connection. The result is
 * read back separately by hasWriteAll(), using resultOperation and streamId.
 */
public class MaapiOutputStream extends  OutputStream 
{
   
   	private static Logger LOGGER = LogManager.getLogger(MaapiOutputStream.class);
	private static final int IA_CLIENT_STREAM = 8;
    

   private Maapi maapi;
   private Socket maapiSocket;
   private Socket localSocket;
   private InputStream instream;
   private OutputStream outstream;
   private int resultOperation;
   private int streamId;
   private String errorString;
   private ErrorCode errorCode;
   
    /**
     * Returns the error string set by the last failed hasWriteAll() call
     *
     * @return the error string
     */
	public String getErrorString() {
		return errorString;
	}
    
    /**
     * Returns the error code set by the last failed hasWriteAll() call
     * 
     * @return the error code
     */
	public ErrorCode getErrorCode() {
		return errorCode;
	}
    /**
     * Creates an outputstream which directly is connected to the input
     * of a certain stream in the backstore. 
     * 
     * @param maapi connection to MAAPI
     * @param streamId stream id
     * @param resultOperation operation id to get error strings
     * @throws IOException
     * @throws MaapiException
     */
   protected MaapiOutputStream(Maapi maapi, int streamId, int resultOperation) 
       throws IOException, MaapiException 
   {
	   this.maapi = maapi;
       this.streamId = streamId;
       this.resultOperation = resultOperation;
       // The stream socket goes to the same address and port as the MAAPI connection's socket.
       connect(this.maapi.getSocket().getInetAddress(), 
             this.maapi.getSocket().getPort());
   }
   
   /**
    * Creates an outputstream connected to the stream socket of the
    * daemon whose MAAPI socket is given.
    *
    * @param maapiSocket MAAPI socket whose address and port are connected to
    * @param streamId stream id
    * @param resultOperation operation id to get error strings
    * @throws IOException
    * @throws MaapiException
    */
   protected MaapiOutputStream(Socket maapiSocket, int streamId,
                               int resultOperation)
       throws IOException, MaapiException
   {
       this.maapiSocket = maapiSocket;
       this.streamId = streamId;
       this.resultOperation = resultOperation;
       connect(maapiSocket.getInetAddress(), maapiSocket.getPort());
   }

   /**
    * Returns the socket used for the stream
    * @return the stream socket
    */
   public Socket getLocalSocket() {
	   return localSocket;
   }
   
   /**
    * Connects to the server and specifies that this a client socket that is
    * directly connected to a certain inputstream
    *
    * @param inetAddr server address
    * @param port server port
    * @throws IOException
    * @throws MaapiException 
    */
   private synchronized void connect(InetAddress inetAddr, int port) 
       throws IOException, MaapiException 
   {
       byte[] buf = null;

       try {
           localSocket = SocketFactory.getSocket(this, inetAddr, port);
       } catch (ConfException e) {
           throw new MaapiException("Error creating socket", e);
       }

       // Disables Nagle's algorithm so the short header and small writes go out at once rather
       // than being held back.
       localSocket.setTcpNoDelay(true);
       instream = localSocket.getInputStream();
       outstream = localSocket.getOutputStream();

       // Identify this socket as a client stream
       try {
           // The socket must be identified as a client stream before the header is sent. On
           // failure it is closed here, because the constructor throws and the caller never
           // receives this object.
           ConfInternal.doConnect(localSocket, IA_CLIENT_STREAM);
       } catch (ConfException e) {
    	   LOGGER.error("cannot connect to socket", e);
           localSocket.close();
           throw new MaapiException("cannot connect to socket", e.getErrorCode(), e);
       }
       // Now send down (streamId + our channel)
       buf = new byte[12];          
       ConfInternal.put_int32(0, streamId, buf);
       ConfInternal.put_int32(4, 0, buf);
  	   // Header: the stream id in bytes 0 to 3 and a zero word in bytes 4 to 7, sent before any
  	   // data.
  	   outstream.write(buf,0,8);

   }

   /**
     * Return the internal OutputStream on which to write the new backstore
     * 
     * @return the internal OutputStream
     */
   private OutputStream getBackstoreOutputStream() {
       return outstream;
   }
    
   /**
    * Both writes pass straight through with no buffering here, synchronized on this object like
    * connect() and close().
    */
   public synchronized void write(int b) throws IOException {
       outstream.write(b);
   }

   public synchronized void write(byte[] b, int off, int len) throws IOException {
       outstream.write(b, off, len);
   }

   /**
    * Closes the stream socket, which tells the server that the data ended
    *
    * @throws IOException
    */
   public synchronized void close() throws IOException {
       // Closing the socket also closes the stream taken from it, so nothing more can be written
       // afterward.
       localSocket.close();
   }
    
   /**
    * Asks the server for the result of the stream operation
    *
    * @return true if the server reported success
    */
   public boolean hasWriteAll() {
	   if (LOGGER.isInfoEnabled()) {
			LOGGER.info("MAAPI_LOAD_CONFIG_RESULT -->");
		}
       ConfResponse res;
		try {
			// A stream built from a Maapi asks through it; one built from a bare socket sends the
			// request over that socket.
			res = maapi != null
                ? maapi.requestTerm(resultOperation, new ConfEInt(streamId))
                : ConfInternal.requestTerm(maapiSocket, resultOperation,
                                           new ConfEInt(streamId));
		} catch (IOException e) {
			// On a transport failure false is returned, but errorString and errorCode keep their
			// earlier values, null if none was ever set.
			LOGGER.error("IOException when calling hasWriteAll()", e);
			return false;
		} catch (ConfException e) {
			LOGGER.error("ConfException when calling hasWriteAll()", e);
			return false;
		}

		if (res.error) {
			// The reported message gets the "Error:" prefix.
			errorString =  "Error:" + res.errorString;
			errorCode = ErrorCode.valueOf(res.errorCode);
			return false;
		}
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("MAAPI_LOAD_CONFIG_RESULT(" + resultOperation + ") --> true");
		}
		return true;

   }
   
}
