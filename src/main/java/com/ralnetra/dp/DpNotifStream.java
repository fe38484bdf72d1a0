package com.ralnetra.dp;

import com.ralnetra.conf.ConfDatetime;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfInternal;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfResponse;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.conf.SocketFactory;
import com.ralnetra.notif.NotifException;
import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEInt;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfEString;
import com.ralnetra.proto.ConfETuple;

import java.io.IOException;
import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DpNotifStream represents a notification stream as seen by the
 * ConfD kernel.
 *
 * The registered stream has a {@link #getStreamName()}
 * and upon creation the NotificationStream can be used to send
 * notifications with {@link #send(ConfDatetime, ConfXMLParam)}.
 *
 * This class is also used to replay notifications once ConfD
 * requests it. The callback {@link DpNotifReplayCallback#replay},
 * which was specified when registering the NotificationStream, will
 * be invoked by the {@link Dp} library.
 * The same NotificationStream object is used to send the notifications
 * and to signal when replay is completed.
 * Thus the callback {@link DpNotifReplayCallback#replay}
 * is possible to utilize to manually call
 * {@link #send(ConfDatetime, ConfXMLParam)}
 * and replay historical data.
 */
public class DpNotifStream
    extends Thread {

    private static Logger LOGGER =
        LogManager.getLogger(DpNotifStream.class);

    private Dp dp;
    private Socket socket;
    /**
     * These stay 0 until set. A subid of 0 is sent as the atom undefined, meaning the message is
     * tied to no subscription.
     */
    private int fd = 0;
    private int qref = 0;
    private int subid = 0;
    private String name;
    private DpNotifReplayCallback replayCb = null;

    /**
     * Constructor of DpNotifStream.
     * @param dp The DP library instance
     * @param name Stream name
     * @param cb Callback for notification replay
     * @param socket The Socket used to send notifications to ConfD
     * @throws IOException
     * @throws ConfException
     */
    DpNotifStream(Dp dp,
                  String name,
                  DpNotifReplayCallback cb,
                  Socket socket)
        throws IOException, ConfException {
        this.dp = dp;
        this.name = name;
        this.replayCb = cb;
        // The stream keeps the socket that SocketFactory.getSocket returns for it, and every later
        // request is written to that socket.
        this.socket = SocketFactory.getSocket(this, socket);

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("NOTIF Initializing stream (" + name + ")--> OK");
        }
    }

    /**
     * Copy constructor for DpNotifStream.
     * @param stream The notificationStream this shall be a copy of
     */
    DpNotifStream(DpNotifStream stream) {
        // The copy shares the Dp, name, socket and callback, but fd, qref and subid start at 0.
        // Call setSubId on the copy before it sends anything for a subscriber.
        this.dp = stream.dp;
        this.name = stream.name;
        this.socket = stream.socket;
        this.replayCb = stream.replayCb;
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("NOTIF Initializing stream (" + stream.name + ")--> OK");
        }
    }

    /**
     * Get the Dp library instance
     * @return The Dp instance associated with this NotificationStream
     */
    public Dp getDp() {
        return dp;
    }

    /**
     * Get the Socket used to send notifications towards ConfD.
     * @return The Socket used for notifications
     */
    public Socket getSocket() {
        return socket;
    }

    /**
     * Set the Socket which will be used to send notifications
     * towards ConfD.
     * @param socket The socket to use
     */
    public void setSocket(Socket socket) {
        // Only later requests use the new socket. A copy made earlier keeps the socket it was
        // given.
        this.socket = SocketFactory.getSocket(this, socket);
    }

    /**
     * Get the "C" file descriptor corresponding to the
     * stream Socket.
     * @return The C file descriptor for this notification socket
     */
    public int getFD() {
        return fd;
    }

    /**
     * Set which "C" file descriptor corresponds to the stream Socket
     * @param fd the file descriptor
     */
    public void setFD(int fd) {
        this.fd = fd;
    }

    /**
     * Get the QRef
     * @return The QRef for this stream
     */
    public int getQRef() {
        return qref;
    }

    /**
     * Set the QRef corresponding to this stream.
     * @param qref The value used as QRef
     */
    public void setQRef( int qref ) {
        this.qref = qref;
    }

    /**
     * Get the subscription id for this stream.
     * @return The subscription ID for this stream
     */
    public int getSubId() {
        return subid;
    }

    /**
     * Set the subscription id for this stream.
     * The subscription id is used when replaying notifications.
     * @param subid The subscription id to use
     */
    public void setSubId( int subid ) {
        this.subid = subid;
    }

    /**
     * Get the DpNotifReplayCallback for this stream.
     *
     * @return The DpNotifReplayCallback for this stream
     */
    public DpNotifReplayCallback getReplayCb() {
        return this.replayCb;
    }

    /**
     * Get the DP stream name
     * @return The stream name
     */
    public String getStreamName() {
        return name;
    }

    /**
     * Sends the notification parameter.
     *
     * @param time ConfDatetime, timestamp
     * @param params ConfXMLParam, notification data
     *
     * @throws ConfException
     * @throws IOException
     */
    public synchronized void send( ConfDatetime time,
                                   ConfXMLParam params )
        throws IOException, ConfException {
        // A single parameter is wrapped in a one-element array and sent with the root path.
        send(time, new ConfXMLParam[]{params});
    }

    /**
     * Sends the notification parameter array.
     *
     * @param time ConfDatetime, timestamp
     * @param params ConfXMLParam[], notification data
     *
     * @throws ConfException
     * @throws IOException
     */
    public synchronized void send( ConfDatetime time,
                                   ConfXMLParam[] params )
        throws IOException, ConfException {
        send( time, params, new ConfPath("/") );
    }


    /**
     * Sends the notification parameter array.
     *
     * @param time ConfDatetime, timestamp
     * @param params ConfXMLParam[], notification data
     * @param fmt path format string
     * @param arguments arguments for the path format string
     *
     * @throws ConfException
     * @throws IOException
     */
    public synchronized void send( ConfDatetime time,
                                   ConfXMLParam[] params,
                                   String fmt,
                                   Object... arguments)
        throws IOException, ConfException {
        // The path is built before anything is written, so an exception here sends nothing.
        send( time, params, new ConfPath(fmt, arguments) );
    }


    /**
     * Sends the notification parameter array.
     *
     * @param time ConfDatetime, timestamp
     * @param params ConfXMLParam[], notification data
     * @param thiskp path of the notification
     *
     * @throws ConfException
     * @throws IOException
     */
    public synchronized void send( ConfDatetime time,
                                   ConfXMLParam[] params,
                                   ConfPath thiskp )
        throws IOException, ConfException {
        // The encoded parameters are sent as the tuple {hxml, List}.
        ConfEList elist = (ConfEList)ConfXMLParam.encodeHKP(params);
        ConfEObject[] tup = {new ConfEAtom("hxml"), elist};
        // The element order is fixed: op, stream name, subscription, time, 0, data, path. Replay
        // sends carry subid, while live sends with subid 0 carry undefined.
        ConfEObject[] arr = {
            new ConfEInt(DpProto.CONFD_PROTO_NOTIF_SEND),
            new ConfEAtom(this.name),
            subid == 0 ?
            new ConfEAtom("undefined") : new ConfEInt(subid),
            time.encode(),
            new ConfEInt(0),
            new ConfETuple(tup),
            thiskp.encode()
        };

        ConfETuple req = new ConfETuple(arr);

        // No reply is read after this write, unlike flush(), so send returns as soon as the term
        // is written.
        ConfInternal.termWrite(socket, DpProto.CONFD_PROTO_REQUEST, -1, req);

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("NOTIF send --> OK");
        }
    }

    /**
     * Signals notification replay is complete.
     *
     * @throws ConfException
     * @throws IOException
     */
    synchronized void sendReplayComplete()
        throws IOException, ConfException {
        // Uses the same name and subscription fields as send(), so this completion refers to the
        // replay for that subscriber.
        ConfEObject[] arr = {
            new ConfEInt(DpProto.CONFD_PROTO_NOTIF_REPLAY_COMPLETE),
            new ConfEAtom(this.name),
            subid == 0 ?
                new ConfEAtom("undefined") : new ConfEInt(subid)
        };
        ConfETuple req = new ConfETuple(arr);
        ConfInternal.termWrite(socket, DpProto.CONFD_PROTO_REQUEST, -1, req);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("NOTIF Replay complete --> OK");
        }
    }


    /**
     * Signals notification replay failed.
     *
     * @param msg the failure message
     * @throws ConfException
     * @throws IOException
     */
    synchronized void sendReplayFailed(String msg)
        throws IOException, ConfException {
        // This is the same request layout as replay complete, with the failure message added as a
        // string.
        ConfEObject tup[] = {
            new ConfEInt(DpProto.CONFD_PROTO_NOTIF_REPLAY_FAILED),
            new ConfEAtom(this.name),
            subid == 0 ?
                new ConfEAtom("undefined") : new ConfEInt(subid),
            new ConfEString(msg)
        };
        ConfETuple req = new ConfETuple(tup);
        ConfInternal.termWrite(socket, DpProto.CONFD_PROTO_REQUEST, -1, req);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("NOTIF Replay failed --> OK");
        }
    }

    /**
     * ConfD wants to replay notifications.
     * The callback {@link DpNotifReplayCallback#replay} will be invoked
     * in a separate thread.
     *
     * @param start Start time for the replay
     * @param stop Stop time for the replay
     * @throws IOException
     * @throws ConfException
     */
    synchronized void replay(ConfDatetime start, ConfDatetime stop)
        throws IOException, ConfException {
        // The callback runs in a new thread, so this returns without waiting. The lock is held
        // only while the thread is created and started.
        DpNotifReplayThread thread = new DpNotifReplayThread(this, start, stop);

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("NOTIF ReplayThread initalizing " +
                        "(start:" + start + ",stop:" + stop + ")--> OK");
        }
        thread.start();
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("NOTIF ReplayThread Started --> OK");
        }
    }

    /**
     * Request ConfD to flush notifications
     *
     * @throws IOException
     * @throws ConfException
     */
    public synchronized void flush() throws IOException, ConfException {
        int op = DpProto.CONFD_PROTO_REQUEST;
        // This is the only request here that waits for a reply. Because the method is
        // synchronized, sends on this object wait until the reply has been read.
        ConfELong req = new ConfELong(DpProto.CONFD_PROTO_NOTIF_FLUSH);
        ConfInternal.termWrite(socket, op, req);
        ConfResponse res =
            ConfInternal.termRead(socket, -1);
        // An error reply from the daemon is turned into a NotifException.
        if (res.error) {
            throw (NotifException.mk(res));
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("NOTIF Flushed --> OK");
        }
    }
}
