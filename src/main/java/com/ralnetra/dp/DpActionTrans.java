/*
 * Runs one action transaction on a worker socket. run() takes a socket, moves the state to INIT,
 * calls the optional init callback, sends an OK reply and then reads requests until stop is set.
 * Each request is decoded in protoCallback and sent by its op to the registered callback's action,
 * command or completion method. The result goes back as a tuple that echoes the request's qref and
 * did. action_state is read and written only under this object's monitor. run, protoCallback and
 * actionSetTimeout each check it before they proceed. The finally block in run always deregisters
 * the transaction, resets the state to NONE and frees the socket.
 */
package com.ralnetra.dp;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfInternal;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfQname;
import com.ralnetra.conf.ConfResponse;
import com.ralnetra.conf.ConfTag;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.conf.ErrorCode;
import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEBinary;
import com.ralnetra.proto.ConfEInt;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;
import com.ralnetra.util.UTF8;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Structure for action transactions in data plane. 
 * Note that the type of the variable is opaque and the user 
 * is not supposed to access it. But it must be kept for all 
 * operations in the transaction.
 */
public class DpActionTrans extends DpTrans {
    
    /** The action callback has not started yet. */
    public static final int STATE_NONE     = 0;

    /** The init callback is executing. */
    public static final int STATE_INIT     = 1;

    /** The action or command callback is executing. */
    public static final int STATE_ACTION   = 2;

    /** The action reply is delayed. */
    public static final int STATE_DELAYED  = 3;

    /** The action has been aborted. */
    public static final int STATE_ABORTED  = 4;

    private static Logger LOGGER  = LogManager.getLogger(DpActionTrans.class);

    /**
     * These are the action point and index given at construction. run uses them to find the
     * callback for init, while each request in protoCallback looks up its callback by the point
     * and index that the request carries.
     */
    private String  actionpoint;
    private int     ap_index;
    /**
     * Holds one of the STATE_ constants. Every read and write is under this object's monitor, so
     * the worker thread and callers of getActionState or changeActionState see the same value.
     */
    private int action_state = STATE_NONE;


    /**
     * thandle, qref, op and uinfo are handed to DpTrans. The point and its index are kept for the
     * callback lookup in run.
     */
    DpActionTrans(Dp dp, int qref,
                  int op, DpUserInfo uinfo, String point, int ap_index,
                  int thandle) {
        super(dp, thandle, qref, 0, 0, op,  uinfo);
        this.actionpoint = point;
        this.ap_index = ap_index;
    }

    /**
     * Return the state of the action.
     *
     * @return an integer value {@link DpActionTrans#STATE_NONE},
     * {@link DpActionTrans#STATE_INIT}, {@link DpActionTrans#STATE_ACTION},
     * {@link DpActionTrans#STATE_DELAYED}, {@link DpActionTrans#STATE_ABORTED}
     */
    public synchronized int getActionState() {
        return this.action_state;
    }

    /**
     * Change the action state.
     *
     * @param oldState
     *      - The expected current state; the state is only changed if it
     *      matches, or unconditionally if oldState is negative.
     * @param newState
     *      - To which state the action should be changed to.
     */
    protected synchronized void changeActionState(int oldState, int newState) {
        // A negative oldState forces the change, and the cleanup paths use -1 for this. Otherwise
        // the change is conditional: for example, changeActionState(STATE_ACTION, STATE_DELAYED)
        // does nothing if the state is already ABORTED.
        if ((oldState < 0 || this.action_state == oldState)) {
            this.action_state = newState;
        }
    }

    /**
     * This is the worker body. It returns once a handled request sets stop, or it exits through
     * the exception path.
     */
    @Override
    public void run() {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("DP ActionTrans (thandle=" + this.thandle + ") -->");
        }
        try{
            // The socket is allocated only if the transaction has none yet. It is always handed
            // back by freeWorkerSocket in the finally block.
            if (this.socket == null) {
                this.socket = dp.allocWorkerSocket(this);
            }

            // Starting is refused while the state is INIT, ACTION or DELAYED, so the same
            // transaction cannot run twice at once. A transaction left in NONE or ABORTED may
            // start.
            synchronized (this) {
                if (this.action_state != STATE_NONE && this.action_state != STATE_ABORTED) {
                    throw new DpException("Action already executing");
                }
                this.action_state = STATE_INIT;
            }

            // init is called only when a callback is registered and its mask includes M_INIT. With
            // no callback, the transaction is still acknowledged.
            DpActionCallback acb = dp.getActionCallback(this.actionpoint, this.ap_index);
            if (acb != null && (acb.mask() & DpActionCallback.M_INIT) > 0) {
                acb.init(this);
            }
            // The OK reply is sent only after init returns. If init throws, no OK is written and
            // the error goes to the handler below.
            transReplyOK();

            // Each path through read either sets stop or throws. A handled request, a callback
            // error and an abort all stop the loop, so in practice one request is served.
            while (!stop) {
                read();
            }
        } catch ( Throwable e) {
            // If an exception reporter is set, it decides whether the error is rethrown; without
            // one, the error is always rethrown. A checked exception or Error is wrapped in a
            // RuntimeException, while a RuntimeException is rethrown as is.
            LOGGER.error("", e);
            boolean throwEx = true;
            if (this.getDp().getExceptionReporter() != null) {
                throwEx = this.getDp().getExceptionReporter().reportException(e);
            }
            if (throwEx) {
                if (e instanceof RuntimeException) {
                    throw (RuntimeException)e;
                } else {
                    throw new RuntimeException("Error in action worker", e);
                }
            }
        } finally {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("DP ActionTrans removeTransaction(thandle="+this.thandle+") -->");
            }
            // This cleanup runs on every exit. It deregisters the transaction from the user info,
            // forces the state back to NONE whatever it was, and returns the socket.
            this.uinfo.removeRunningActionTrans(this);
            changeActionState(-1, DpActionTrans.STATE_NONE);
            this.dp.freeWorkerSocket(this);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("DP ActionTrans removeTransaction(thandle="+this.thandle+") --> OK");
            }

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("DP ActionTrans (thandle=" + this.thandle + ") --> OK");
            }
        }

    }

    /**
     * This is only allowed while the state is ACTION, which protoCallback sets just before it
     * calls the user's action, command or completion method. The message is tied to the request
     * being served through lastQref and lastDid.
     */
    public void actionSetTimeout(int timeoutSeconds) throws java.io.IOException, com.ralnetra.dp.DpCallbackException  {

        synchronized (this) {
            if (this.action_state != STATE_ACTION) {
                String msg = "Timeout can only be set in action callback";
                LOGGER.error(msg  +" " + ErrorCode.ERR_PROTOUSAGE);
                throw new DpCallbackException(msg, ErrorCode.ERR_PROTOUSAGE,
                                              new IllegalArgumentException());
            }
        }
        ConfEObject[] eObjArr = new ConfEObject[4];

        eObjArr[0] = new ConfEInt(DpProto.CONFD_PROTO_CALLBACK_TIMEOUT);
        eObjArr[1] = new ConfEInt(lastQref); // qref
        eObjArr[2] = new ConfEInt(lastDid);  // did
        eObjArr[3] = new ConfEInt(timeoutSeconds); // timeout

        ConfETuple tup = new ConfETuple(eObjArr);

        // The timeout message goes out on the same worker socket that later carries the reply to
        // this request.
        ConfInternal.termWrite(socket, tup);
    }

    /**
     * Read incoming requests.
     *
     * @throws IOException If network error occurs
     */
    private void read() throws Exception {
        // An error response is turned into an exception before any decoding. It propagates out of
        // read without setting stop, and run's handler deals with it.
        ConfResponse res = ConfInternal.termRead(this.socket);
        if (res.error) {
            throw DpException.mk(res);
        }
        try {
            ConfETuple et = (ConfETuple) res.term;
            // Element 0 holds the operation. Only callback requests are accepted on a worker
            // socket, and anything else is treated as a protocol misuse.
            this.lastOp = ((ConfELong)et.elementAt(0)).intValue();
            switch (this.lastOp) {
            case DpProto.CONFD_PROTO_CALLBACK:
                protoCallback(et);
                break;
            default:
                throw new DpException("Unknown callback op: " + this.lastOp + " on worker socket",
                                      ErrorCode.ERR_PROTOUSAGE, new IllegalStateException());
            }
        } catch (DpCallbackException e) {
            String msg = "Exception from action callback";
            LOGGER.error(msg, e);
            this.stop = true;
            replyError(msg, e);
        } catch (Throwable e) {
            String msg = "Error in action callback";
            LOGGER.error(msg, e);
            replyError(msg, e);
            this.stop = true;
            if (e instanceof Exception) {
                throw (Exception)e;
            } else {
                throw new RuntimeException("error in read ", e);
            }
        }
    }
    /**
     * Receives a user callback.
     * @param et The user callback.
     * @throws Throwable
     * @throws IOException If network error occurs
     * @throws DpCallbackException If error occurs in user code
     */
    private void protoCallback(ConfETuple et) throws Throwable {
        int tid;
        String point;

        ConfEObject ePoint;
        // The request tuple is read as follows: 1 is qref, 2 is did, 3 is the transaction index, 4
        // is the point, 5 is the point index, 6 is the request op and 10 is the argument list. A
        // request aimed at another transaction index is rejected before any state changes.
        tid = ((ConfELong)et.elementAt(3)).intValue();
        if (tid != this.index) {
            throw new DpException("Wrong action trans! index=" + this.index +
                                  ", op received for tid="+tid,
                                  ErrorCode.ERR_PROTOUSAGE,
                                  new IllegalArgumentException());
        }
        // qref and did are stored in fields so that each reply method and actionSetTimeout can
        // echo them back for this request.
        this.lastQref = ((ConfELong)et.elementAt(1)).intValue();
        this.lastDid  = ((ConfELong)et.elementAt(2)).intValue();
        ePoint = et.elementAt(4);
        point = null;
        // The point arrives either as a bare atom or as a tuple of point and opaque atom. In the
        // tuple form, the second atom is kept in opaque.
        if (ePoint instanceof ConfETuple) {
            point = ((ConfEAtom)((ConfETuple)ePoint).elementAt(0)).atomValue();
            this.opaque = ((ConfEAtom)((ConfETuple)ePoint).elementAt(1)).atomValue();
        }
        else {
            point = ((ConfEAtom)et.elementAt(4)).atomValue();
        }
        int index = ((ConfELong)et.elementAt(5)).intValue();
        this.lastProtoOp = ((ConfELong)et.elementAt(6)).intValue();

        // A request on an aborted transaction is refused. Otherwise the state moves to ACTION,
        // which is the state actionSetTimeout requires.
        synchronized (this) {
            if (this.action_state == STATE_ABORTED) {
                throw new DpException("Action aborted",
                                      ErrorCode.ERR_RESOURCE_DENIED);
            }
            this.action_state = STATE_ACTION;
        }

        try {

            // For an action, element 10 holds the action name, the keypath and the encoded input
            // parameters. The callback's returned parameters are encoded as an hxml reply, and
            // then stop ends the read loop.
            if (this.lastProtoOp == DpProto.CONFD_CALL_ACTION) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Dp ActionTrans CONFD_CALL_ACTION -->");
                }

                DpActionCallback acb = dp.getActionCallback(point, index);

                ConfEList argl = (ConfEList)et.elementAt(10);
                dp.getNsList();
                ConfTag name = new ConfTag(argl.elementAt(0));
                ConfObject[] kp = ConfInternal.hk_keypath(argl.elementAt(1));
                ConfEList elist = (ConfEList)argl.elementAt(2);
                ConfXMLParam[] params = ConfXMLParam.decodeParams(elist);

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("DP ActionTrans CALL action(thandle=" + this.thandle +
                                "," + this.actionpoint + "," + name + "," +
                                new ConfPath(kp).toString() + ") -->");
                }
                ConfXMLParam[] reply = acb.action(this,name,kp,params);

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("DP ActionTrans CALL action(thandle=" + this.thandle +
                                "," + this.actionpoint + "," + name + "," +
                                new ConfPath(kp).toString() + ") --> OK");
                }
                replyActionValues(reply);

                this.stop = true;
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Dp ActionTrans CONFD_CALL_ACTION --> OK");
                }
                // The state returns to NONE once the reply has been written. run's cleanup does
                // the same again on exit.
                changeActionState(-1, DpActionTrans.STATE_NONE);
            } else if (this.lastProtoOp == DpProto.CONFD_CALL_ACTION_COMMAND) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Dp ActionTrans CONFD_CALL_COMMAND -->");
                }

                DpActionCallback acb = dp.getActionCallback(point, index);

                // For a command, the arguments are the command name, the command path and a list
                // of binary strings that become argv in the same order. The returned lines are
                // sent through replyCommandValues.
                ConfEList argl = (ConfEList)et.elementAt(10);
                String cmdname = ((ConfEBinary)argl.elementAt(0)).stringValue();
                String cmdpath = ((ConfEBinary)argl.elementAt(1)).stringValue();
                ConfEList elist = (ConfEList)argl.elementAt(2);
                String[] argv = new String[elist.arity()];
                for (int i = 0; i < argv.length; i++) {
                    argv[i] = ((ConfEBinary)elist.elementAt(i)).stringValue();
                }

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("DP ActionTrans CALL command(thandle=" + this.thandle +
                                "," + this.actionpoint + "," + cmdname +"," + cmdpath + ") -->");
                }
                String[] reply = acb.command(this,cmdname,cmdpath,argv);
                replyCommandValues(reply);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("DP ActionTrans CALL command(thandle=" + this.thandle +
                                "," + this.actionpoint + "," + cmdname +"," + cmdpath + ") --> OK");
                }
                this.stop = true;
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Dp ActionTrans CONFD_CALL_COMMAND --> OK");
                }
                changeActionState(-1, DpActionTrans.STATE_NONE);
            } else if (lastProtoOp == DpProto.CONFD_CALL_ACTION_COMPLETION) {

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Dp ActionTrans CONFD_CALL_COMPLETION -->");
                }

                DpActionCallback acb = dp.getActionCallback(point, index);

                // For a completion, the argument list holds the CLI style, the token, the
                // completion character, the keypath, the command path and the id. Element 6 is a
                // qname tuple, and an empty tuple gives a null qname.
                ConfEList argl = (ConfEList)et.elementAt(10);
                char cliStyle = ((ConfELong)argl.elementAt(0)).charValue();
                String token =((ConfEBinary)argl.elementAt(1)).stringValue();
                char complChar = ((ConfELong)argl.elementAt(2)).charValue();
                ConfObject kp[] = ConfInternal.hk_keypath(argl.elementAt(3));
                String cmdPath =  ((ConfEBinary)argl.elementAt(4)).stringValue();
                String id =  ((ConfEBinary)argl.elementAt(5)).stringValue();
                ConfQname qname = null;
                ConfETuple tup = (ConfETuple)argl.elementAt(6);
                if (tup.arity() > 0)
                    qname = new ConfQname(tup);

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("DP ActionTrans CALL completion(thandle=" + this.thandle +
                                "," + this.actionpoint + "," +
                                cliStyle  + "," +
                                token+ "," +
                                complChar+ "," +
                                kp+ "," +
                                cmdPath +  "," +
                                id+ "," +
                                qname +
                                ") -->");
                }
                // extra is always passed as null here. validate runs before encode, so for example
                // a range-enum row containing null fails before anything is written to the socket.
                Completion compl = acb.completion(this, cliStyle, token, complChar, kp,  cmdPath, id, qname, null);
                compl.validate();
                replyCompletionValues(compl);

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("DP ActionTrans CALL completion(thandle=" + this.thandle +                           "," + this.actionpoint + "," +
                                cliStyle + "," +
                                token + "," +
                                complChar + "," +
                                kp + "," +
                                cmdPath  + "," +
                                id + "," +
                                qname +
                                ") --> OK");
                }

                this.stop = true;
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Dp ActionTrans CONFD_CALL_COMPLETION --> OK");
                }
                changeActionState(-1, DpActionTrans.STATE_NONE);
            }
            else if (this.lastProtoOp == 155) { // action aborted
                changeActionState(-1, DpActionTrans.STATE_ABORTED);
                throw new DpException("Action aborted",
                                      ErrorCode.ERR_RESOURCE_DENIED);
            } else {
                throw new DpException("Bad action op: " +
                                      this.lastProtoOp,
                                      ErrorCode.ERR_PROTOUSAGE, new IllegalStateException());

            }
	    
        }catch(ConfException e) {
            throw e;
        }

    }

    /**
     * Send to ConfD a reply with values for an action callback
     * @param values The reply values
     * @throws IOException If network error occurs
     */
    private void replyActionValues(ConfXMLParam[] values) throws IOException {
        ConfEObject[] val_terms = null;

        // A null result is sent as an empty list, the same as an action with no output parameters.
        // Otherwise each parameter encodes itself, and the reply is shaped as {callback tag, qref,
        // did, {hxml, [params]}}.
        if (values != null) {
            val_terms = new ConfEObject[values.length];

            for (int i = 0; i < values.length ; i++ ) {
                val_terms[i] = values[i].encode();
            }
        }

        ConfEObject[] arr2 = new ConfEObject[2];

        arr2[0] = new ConfEAtom("hxml");      // tag
        if (val_terms == null) {
            arr2[1] = new ConfEList(); // reply
        } else {
            arr2[1] = new ConfEList(val_terms); // reply
        }

        ConfEObject[] arr = new ConfEObject[4];
        arr[0] = new ConfEInt(DpProto.CONFD_PROTO_CALLBACK);  // reply tag
        arr[1] = new ConfEInt(this.lastQref); // qref
        arr[2] = new ConfEInt(this.lastDid);  // did
        arr[3] = new ConfETuple(arr2); // reply

        ConfETuple rterm = new ConfETuple(arr);

        ConfInternal.termWrite(this.socket, rterm);
    }

    /**
     * Send to ConfD a reply with values for a command callback
     * @param values The reply values
     * @throws IOException If network error occurs
     */
    private void replyCommandValues(String[] values) throws IOException {
        ConfEObject[] val_terms = null;

        // Each output line is sent as UTF-8 bytes, and a null array becomes an empty list. Unlike
        // action replies, the list is placed directly in the fourth element with no hxml wrapper.
        if (values != null) {
            val_terms = new ConfEObject[values.length];

            for (int i = 0; i < values.length ; i++ ) {
                val_terms[i] = new ConfEBinary(UTF8.getBytes(values[i]));
            }
        }

        ConfEObject[] arr = new ConfEObject[4];
        arr[0] = new ConfEInt(DpProto.CONFD_PROTO_CALLBACK);  // reply tag
        arr[1] = new ConfEInt(this.lastQref); // qref
        arr[2] = new ConfEInt(this.lastDid);  // did
        if (val_terms != null) {
            arr[3] = new ConfEList(val_terms); // reply list
        } else {
            arr[3] = new ConfEList(); // reply list
        }

        ConfETuple rterm = new ConfETuple(arr);

        ConfInternal.termWrite(this.socket, rterm);
    }

    /**
     * Send to ConfD a reply for a completion callback
     * @param comp The completion reply
     * @throws IOException If network error occurs
     */
    private void replyCompletionValues(Completion comp) throws IOException {

        ConfEObject[] arr = new ConfEObject[4];
        arr[0] = new ConfEInt(DpProto.CONFD_PROTO_CALLBACK);  // reply tag
        arr[1] = new ConfEInt(this.lastQref); // qref
        arr[2] = new ConfEInt(this.lastDid);  // did
        // The Completion subclass builds the entire fourth element through its own encode. For
        // example, a CompletionDefaultReply produces a one-element list.
        arr[3] = comp.encode(); // reply list

        ConfETuple rterm = new ConfETuple(arr);

        ConfInternal.termWrite(this.socket, rterm);
    }

    /**
     * This returns the point given at construction, which may differ from the point decoded from
     * the latest request.
     */
    public String getActionPoint() {
        return actionpoint;
    }

    public int getAPIndex() {
        return ap_index;
    }
}
