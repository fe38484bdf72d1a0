package com.ralnetra.conf;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates the sockets the library opens towards the daemon. The
 * one-argument form connects to the host and port last set with
 * {@link #setHostname(String)} and {@link #setPort(int)}.
 */
public class SocketFactory {

    private static final Logger LOGGER = LogManager.getLogger(SocketFactory.class);

    /**
     * These are volatile so that a host or port set in one thread is seen by later getSocket calls
     * in other threads. The two are set separately, so a call made between the two setters can
     * pair the new host with the old port.
     */
    private static volatile String hostname = "127.0.0.1";
    private static volatile int port = 4569;

    private SocketFactory() {
    }

    /**
     * Sets the host that {@link #getSocket(Object)} connects to.
     *
     * @param hostname the host name or address
     */
    public static void setHostname(String hostname) {
        SocketFactory.hostname = hostname;
    }

    /**
     * Sets the port that {@link #getSocket(Object)} connects to.
     *
     * @param port the port
     */
    public static void setPort(int port) {
        SocketFactory.port = port;
    }

    /**
     * Opens a socket to the host and port set on the factory.
     *
     * @param owner the object that will use the socket
     * @return the connected socket
     * @throws ConfException if the connection fails
     * @throws IOException if the host cannot be resolved
     */
    public static Socket getSocket(Object owner)
        throws ConfException, IOException {
        // The host name is resolved on every call. A failed lookup surfaces as an IOException, not
        // as a ConfException.
        return getSocket(owner, InetAddress.getByName(hostname), port);
    }

    /**
     * Returns the socket an owner will use for an already connected socket
     * (the socket itself).
     *
     * @param owner the object that will use the socket
     * @param socket the connected socket
     * @return the socket to use
     */
    public static Socket getSocket(Object owner, Socket socket) {
        // The owner is ignored and the given socket is returned unchanged.
        return socket;
    }

    /**
     * Opens a socket to a host and port.
     *
     * @param owner the object that will use the socket
     * @param host the host
     * @param port the port
     * @return the connected socket
     * @throws ConfException with {@link ErrorCode#ERR_OS} if the
     *         connection fails
     * @throws IOException declared for callers that handle I/O errors
     */
    public static Socket getSocket(Object owner, InetAddress host, int port)
        throws ConfException, IOException {
        // The guard skips building the message string when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("getSocket(" + owner + "," + host + "," + port + ")");
        }
        // Any connect failure becomes ERR_OS with the cause kept. Callers therefore see one error
        // code whatever the socket error was.
        try {
            return new Socket(host, port);
        } catch (IOException e) {
            throw new ConfException("cannot connect to " + host + ":" + port,
                                    ErrorCode.ERR_OS, e);
        }
    }
}
