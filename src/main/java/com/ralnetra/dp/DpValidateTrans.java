package com.ralnetra.dp;

import com.ralnetra.conf.ConfBuf;
import com.ralnetra.conf.ConfInt32;
import com.ralnetra.conf.ConfInternal;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfResponse;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.conf.ErrorCode;
import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Internal class used to pass messages on validation socket.
 *
 */
public class DpValidateTrans extends DpTrans {

    private static Logger LOGGER = LogManager.getLogger(DpValidateTrans.class);

    /**
     * Holds the user opaque for this validation transaction.
     */
    private Object validationUserOpaque;


    /**
     * Creates a new validation instance
     *
     * @param dp The dp object which this transaction belongs to
     * @param thandle The transaction id
     * @param qref the query reference
     * @param dbname The db name
     * @param op The operation
     * @param uinfo the user info
     */
    DpValidateTrans(Dp dp, int thandle, int qref, int dbname, int op, DpUserInfo uinfo) {
        super(dp, thandle, qref, 1, dbname, op, uinfo);
    }

    /**
     * Returns the opaque associated to this transaction
     *
     * @return Object validationUserOpaque
     */
    public Object getValidationUserOpaque() {
        return this.validationUserOpaque;
    }

    /**
     * Sets the opaque object associated to this transaction.
     *
     * @param opaque, opaque set by the user
     */
    public void setValidationUserOpaque(Object opaque) {
        this.validationUserOpaque = opaque;
    }

    /**
     * The Runnable for this thread to be executes. Reads from socket until stop
     * or an error condition occurs.
     */
    public void run() {
        // The inner try covers socket setup and the init callback. A failure there is answered
        // with an error and no OK reply. The outer catch handles failures from the read loop.
        // Either way, the finally frees the worker socket.
        try {
            try {

                // Allocate a socket only if none is attached yet; an existing one is reused.
                if (this.socket == null) {
                    this.socket = dp.allocWorkerSocket(this);
                }

                if(LOGGER.isInfoEnabled()) {
                    LOGGER.info("DP Validate Trans (th:"+this.thandle+") CALL init(th:"+this.thandle+") on registerd Callback -->");
                }
                this.dp.getTransValidateCallback().init(this);
                if(LOGGER.isInfoEnabled()) {
                    LOGGER.info("DP Validate Trans (th:"+this.thandle+") CALL init(th:"+this.thandle+")--> OK");
                }

            } catch (Throwable e) {
                LOGGER.error("Error in validation callback", e);
                // Returning here skips the OK reply and the read loop. No exception leaves run(),
                // so the exception reporter is not consulted.
                replyError("Error in validation callback", e);
                return;
            }
            // OK is sent only after init succeeded. The loop then runs until a close message or an
            // error sets stop.
            transReplyOK();

            while (!this.stop) {
                read();
            }

        } catch (Throwable e) {

            LOGGER.error("Some error occured:", e);

            // With no exception reporter set, the error is always rethrown. A reporter returning
            // false suppresses it.
            boolean throwEx = true;
            if (getDp().getExceptionReporter() != null) {
                throwEx = getDp().getExceptionReporter().reportException(e);
            }
            if (throwEx) {
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                } else {
                    // run() cannot declare checked exceptions, so anything other than a
                    // RuntimeException is wrapped.
                    throw new RuntimeException("Error in validate trans worker", e);
                }
            }
        } finally {
            dp.freeWorkerSocket(this);
        }
    }

    /**
     * Reads from this sockets, only a stop or an error message may be delivered
     * from the control socket.
     *
     * @throws DpCallbackException protocol error
     */
    private void read() throws Throwable {

        ConfResponse res = ConfInternal.termRead(socket);

        // Is an error e.g IOException, DpException (protocol),...
        // Not exception from callback
        if (res.error) {
            // Socket or protocol read errors are thrown before the try below, so no error reply is
            // attempted for them. They end the worker through run()'s handler.
            throw DpException.mk(res);
        }

        try {
            ConfETuple et = (ConfETuple) res.term;

            // Element 0 is the op. Elements 1, 2 and 3 are read below as qref, did and transaction
            // index. A tuple of a different shape fails with a cast error, which the catch at the
            // bottom answers as an error and which stops the transaction.
            this.lastOp = (int) ((ConfELong) (et.elementAt(0))).longValue();

            // Calls the appropriate handler based on the incoming op message.
            // Handlers may throw exception either by themselves or from user
            // callbacks. Occurred exception is replied as error, stops this
            // transaction and is rethrown.
            switch (this.lastOp) {
            case DpProto.CONFD_PROTO_CALLBACK:
                // Validation callback towards a registered valpoint
            	if(LOGGER.isInfoEnabled()) {
                    LOGGER.info("DP VALIDATE_TRANS CONFD_PROTO_CALLBACK -->");
                }

                try {
                    protoCallback(et);

                } catch (DpCallbackWarningException warning) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Warning from validate callback", warning);
                    } else if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("Warning from validate callback" + warning.getMessage());
                    }
                    // A warning is answered as "warning", not as an error, and the transaction
                    // keeps reading.
                    replyOther(true, "warning", warning.getMessage());

                    // Callback may have thrown ConfError exception
                } catch (DpCallbackException e) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Exception from validate callback", e);
                    } else if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("Exception from validate callback" + e.getMessage());
                    }
                    // A callback exception is answered as an error but does not set stop. Any
                    // other throwable from protoCallback reaches the outer catch, which stops the
                    // transaction.
                    replyError("Exception from validate callback", e);
                }
                if(LOGGER.isInfoEnabled()) {
                    LOGGER.info("DP VALIDATE_TRANS CONFD_PROTO_CALLBACK --> OK");
                }
                break;

            case DpProto.CONFD_PROTO_CLOSE_VALIDATE:
            	if(LOGGER.isInfoEnabled()) {
                    LOGGER.info("DP VALIDATE_TRANS CONFD_PROTO_CLOSE_VALIDATE -->");
                }

            	this.lastQref = (int) ((ConfELong) et.elementAt(1)).longValue();
                this.lastDid = (int) ((ConfELong) et.elementAt(2)).longValue();

                // Check that the index matches our index
                int tid = (int) ((ConfELong) et.elementAt(3)).longValue();
                // A mismatch reaches the outer catch: error reply, stop, rethrow.
                if (tid != this.index) {
                    throw new DpException(
                            "Validation transaction index=" + index
                                    + " got op: " + this.lastOp
                                    + " for another tid: " + tid,
                            ErrorCode.ERR_PROTOUSAGE, new IllegalStateException());
                }

                try {
                	// stop is set in finally, so the loop ends after a close message whether or
                	// not the stop callback succeeded.
                	this.dp.getTransValidateCallback().stop(this);
                    transReplyOK();
                } catch (DpCallbackException e) {
                    LOGGER.error("Error in validate callback", e);
                    replyError("Error in validate transaction", e);
                } finally {
                    this.stop = true;
                }
                if(LOGGER.isInfoEnabled()) {
                    LOGGER.info("DP VALIDATE_TRANS CONFD_PROTO_CLOSE_VALIDATE --> OK");
                }
                break;
            default:
                throw new DpException("Unknown callback op: " + this.lastOp +
                        " on worker socket",
                        ErrorCode.ERR_PROTOUSAGE, new IllegalStateException());
            }
        } catch (Throwable e) {
            // Reply with an error, end the read loop and pass the throwable on to run().
            LOGGER.error("Error in validate callback", e);
            replyError("Error in validate transaction", e);
            this.stop = true;
            throw e;
        }
    }

    /**
     * Executes a validation callback
     *
     * @param et, the tuple received on the socket
     * @throws Throwable the throwable
     * @throws DpCallbackException ConfErrorException
     */
    private void protoCallback(ConfETuple et) throws Throwable {

        // The index is checked before qref and did are stored, so on a mismatch those keep the
        // values of the previous message.
        int tid = (int) ((ConfELong) et.elementAt(3)).longValue();
        if (tid != this.index) {
            throw new DpException("Wrong validation trans! index="+index+
                    ", op received for tid="+tid,
                ErrorCode.ERR_PROTOUSAGE, new IllegalStateException());
        }

        this.lastQref = (int) ((ConfELong) et.elementAt(1)).longValue();
        this.lastDid = (int) ((ConfELong) et.elementAt(2)).longValue();

        ConfEObject ePoint = et.elementAt(4);
        ConfBuf point = null;
        // The point arrives either as a bare atom or as a tuple of point atom and opaque atom.
        // Only the tuple form sets opaque; a bare atom leaves the previous opaque in place.
        if (ePoint instanceof ConfETuple) {
            point = new ConfBuf(
                        ((ConfEAtom)((ConfETuple) ePoint).elementAt(0)).atomValue()
                        );
            opaque = ((ConfEAtom)((ConfETuple) ePoint).elementAt(1)).atomValue();
        } else {
            point = new ConfBuf(
                        ((ConfEAtom) (et.elementAt(4))).atomValue()
                        );
        }

        // This local index shadows the field. It selects the valpoint callback and is not the
        // transaction index checked above.
        int index = (int) ((ConfELong) et.elementAt(5)).longValue();

        this.lastProtoOp = (int) ((ConfELong) et.elementAt(6)).longValue();

        try {
            // the only op expected here
            if (this.lastProtoOp == DpProto.CONFD_VALIDATE_VALUE) {

                if(LOGGER.isInfoEnabled()) {
                    LOGGER.info("DP VALIDATE TRANS CONFD_VALIDATE_VALUE -->");
                }

                // Retrieving the dpvp (validation point)
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Retrieving point:"+point+",index:"+index);
                }
                DpValpointCallback vcb =  dp.getValpointCallback(point,index);
                // A missing callback is raised as DpCallbackException. read() answers it as an
                // error and keeps the transaction running.
                if (vcb == null) {
                    LOGGER.warn("Validation Callback is " +
                            "null!!");
                    throw new DpCallbackException("no validation callback registered for " + point);
                }

                // Arguments: keypath followed by the value to validate
                ConfEList argl = (ConfEList) et.elementAt(10);
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("argl.elementAt(0):"+argl.elementAt(0));
                }
                // Element 10 is a list holding the keypath at position 0 and the value to validate
                // at position 1.
                ConfObject [] kp = ConfInternal.hk_keypath(argl.elementAt(0));
                ConfValue newvalue = (ConfValue) ConfObject.decode(argl.elementAt(1));

                if(LOGGER.isInfoEnabled()) {
                    LOGGER.info("Dp Validate Trans CALL validate(th:"+this.thandle+",kp:"+(new ConfPath(kp)).toString()+",newval:"+newvalue+") -->");
                }
                // The OK reply (0) is sent only if validate returns normally. If it throws, read()
                // sends the reply.
                vcb.validate(this,kp,newvalue);


                // Reply to ConfD with ok
                protoReply(new ConfInt32(0).encode());
                if(LOGGER.isInfoEnabled()) {
                    LOGGER.info("DP VALIDATE TRANS CONFD_VALIDATE_VALUE --> OK");
                }
                return;
            }
            // Any op other than CONFD_VALIDATE_VALUE is a protocol error, which stops the
            // transaction.
            throw new DpException("Bad validation op: " + this.lastProtoOp,
                    ErrorCode.ERR_PROTOUSAGE, new IllegalStateException());

        } catch (Throwable e) {
            // If we get an exception it's automatically returned as error
            // to the ConfD
            throw e;

        }
    }

}
