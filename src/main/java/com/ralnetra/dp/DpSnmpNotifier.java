package com.ralnetra.dp;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfIP;
import com.ralnetra.conf.ConfInternal;
import com.ralnetra.conf.ErrorCode;
import com.ralnetra.conf.SnmpVarbind;
import com.ralnetra.conf.SocketFactory;
import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEBinary;
import com.ralnetra.proto.ConfEInt;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The DpSnmpNotifier instances are used to send snmp
 * notifications or inform to the CLI_C client that has requested
 * it.
 *
 */

public class DpSnmpNotifier extends Thread {

    private static Logger LOGGER = LogManager.getLogger(DpSnmpNotifier.class);

    /**
     * Wrapped active socket.
     */
    private Socket socket;

    /**
     * Stores file desc number
     */
    private int fd = 0;


    //Stores name of notification
    private String notify_name;

    //Stores context name
    private String context_name;

    //Stores user informResponseCallback
    private DpSnmpInformResponseCallback inform_cb = null;

    private ConfIP sourceIP = null;


    /**
     * Create a new instance.
     *
     * @param notify_name the notified name
     * @param context_name the context name
     * @param inform_cb the inform_cb
     * @param socket the socket to wrap
     *
     */

    DpSnmpNotifier(String notify_name, String context_name,
                   DpSnmpInformResponseCallback inform_cb,
                   Socket socket ) {

        this.notify_name = notify_name;
        this.context_name = context_name;
        this.inform_cb = inform_cb;
        // The argument is passed through SocketFactory.getSocket with this notifier as owner.
        // send() writes to the returned socket, not to the argument. setSocket does the same.
        this.socket = SocketFactory.getSocket(this,socket);
    }


    /**
     * Returns a Socket associated to the notifier
     *
     * @return the socket
     */
    public Socket getSocket() {
        return this.socket;
    }

    /**
     * Set a Socket associated to the notifier
     *
     * @param socket the socket
     */
    public void setSocket(Socket socket){
         this.socket=SocketFactory.getSocket(this,socket);
    }

    /**
     * Returns the FileDescriptor associated to the notifier
     *
     * @return file desc number
     */
    public int getFD() {
        // Holds 0 until setFD is called.
        return this.fd;
    }

    /**
     * Set the FileDescriptor associated to the notifier
     *
     * @param fd  file desc number
     */
    public void setFD(int fd) {
        this.fd = fd;
    }


    /**
     * Set the Source Address used for sending notification
     *
     * @param sourceIP,  the source address
     */
    public void setSourceAddress(ConfIP sourceIP) {
        this.sourceIP = sourceIP;
    }

    /**
     * Returns name of notification
     *
     * @return name of notification
     */
    public String getNotifyName() {
        return this.notify_name;
    }

    /**
     * Returns context name
     *
     * @return  context name
     */
    public String getContextName() {
        return this.context_name;
    }

    /**
     * Returns user informResponseCallback
     *
     * @return inform_cb
     */
    public DpSnmpInformResponseCallback getInformCb() {
        return this.inform_cb;
    }


    /**
     * Send a snmp notification
     * Wraps the varbinds in ConfEList together with the notify
     * and context names.
     * Specific data is encoded and written to the socket.
     *
     * @param notification,  the notification object
     * @param varbinds, ordered list of SnmpVarbind
     * @throws ConfException, DpException in case of failure
     */
    public void send(String notification, SnmpVarbind[] varbinds)
        throws ConfException {
        // A null ref makes the inform slot the atom none, so this overload sends a notification
        // and never an inform.
        send(notification, varbinds, null);
    }

    /**
     * Send a snmp Inform
     * Wraps the varbinds in ConfEList together with the notify
     * and context names.
     * Specific data is encoded and written to the socket.
     *
     * @param notification,  the notification object
     * @param varbinds, ordered list of SnmpVarbind
     * @param ref, reference
     * @throws ConfException, DpException in case of failure
     */
    public void send(String notification, SnmpVarbind[] varbinds, Integer ref)
        throws ConfException {

        // Encode each varbind
        int vbCount=0;
        // The array is sized from varbinds, so a null array fails here before anything is written.
        // Varbind order is kept in the encoded list.
        ConfEObject [] items = new ConfEObject[varbinds.length];
        for (SnmpVarbind vb : varbinds) {
            items[vbCount] = vb.encode();
            vbCount++;
        }

        // Selecting IP to be used
        ConfEObject sip = new ConfEAtom("none");
        // Without a source address this field goes out as the atom none.
        if(sourceIP != null) {
            sip = sourceIP.encode();
        }

        // Field order is the layout the receiver decodes: op, notify name, context name,
        // notification name, a literal 0, the varbind list, the inform slot and the source
        // address. The three names are converted with String.getBytes(), which uses the platform
        // default charset, and a null name fails here. The inform slot becomes {callback id, ref}
        // only when both ref and inform_cb are set. A ref without a callback therefore sends a
        // plain notification.
        ConfETuple req = new ConfETuple(new ConfEObject[] {
             new ConfEInt(DpProto.CONFD_PROTO_NOTIF_SEND_SNMP),
             new ConfEBinary(this.notify_name.getBytes()),
             new ConfEBinary(this.context_name.getBytes()),
             new ConfEBinary(notification.getBytes()),
             new ConfEInt(0),
             new ConfEList(items),
             (null != ref && null != inform_cb) ?
             new ConfETuple(new ConfEObject[] {
                 new ConfEAtom(this.inform_cb.id()),
                 new ConfEInt(ref.intValue()) }) :
             new ConfEAtom("none"),
             sip });

        try {
            ConfInternal.termWrite(socket,
                                   DpProto.CONFD_PROTO_REQUEST,
                                   -1, req);
        } catch (Throwable e) {
            // Any Throwable from the write, including Errors, is logged and rethrown as a
            // ConfException with ERR_INTERNAL and the original as cause. Nothing is retried.
            LOGGER.error("failed send ", e);
            throw new ConfException("failed send",
                                    ErrorCode.ERR_INTERNAL,
                                    e);
        }
        if(LOGGER.isInfoEnabled()) {
            LOGGER.info("SnmpNotif send --> OK");
        }

    }
}
