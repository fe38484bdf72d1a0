package com.ralnetra.dp.services;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfInternal;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ErrorCode;
import com.ralnetra.dp.Dp;
import com.ralnetra.dp.DpTrans;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfERangeException;

/**
 * The service context of the pre- and post-modification callbacks: it
 * also tells whether the service is created, updated or deleted.
 *
 * <p>The request's argument list is {@code [KP, Opaque, TinT, Op]}: the
 * service's keypath (leaf first), its opaque properties, the
 * transaction-in-transaction handle (-1 or absent if none) and the
 * operation (0 create, 1 update, 2 delete).</p>
 */
public class ServiceModificationContextImpl extends ServiceContextImpl {

    /**
     * Creates the context from a service modification request.
     *
     * @param dpTrans the transaction of the request
     * @param dp the data provider
     * @param obj the request's argument list
     * @throws ConfException if the arguments are malformed
     * @throws ConfERangeException if a number is out of range
     */
    public ServiceModificationContextImpl(DpTrans dpTrans, Dp dp,
                                          ConfEObject obj)
        throws ConfException, ConfERangeException {
        super();
        // These casts throw ClassCastException if the request is not a list or its first element
        // is not a list.
        ConfEList args = (ConfEList) obj;
        ConfEList ePath = (ConfEList) args.elementAt(0);
        ConfEObject opaque = args.elementAt(1);
        ConfEObject eTInT = args.elementAt(2);
        // Anything other than a ConfELong, including an absent handle, is taken as -1.
        int tint = (eTInT instanceof ConfELong)
            ? ((ConfELong) eTInT).intValue() : -1;
        ConfEObject eOp = args.elementAt(3);
        if (!(eOp instanceof ConfELong)) {
            throw new ConfException("bad service operation: " + eOp,
                                    ErrorCode.ERR_PROTOUSAGE);
        }
        int op = ((ConfELong) eOp).intValue();
        // The wire number is the enum ordinal, so reordering ServiceOperationType changes what 0,
        // 1 and 2 mean.
        ServiceOperationType[] ops = ServiceOperationType.values();
        // Checked here so a bad number gives a protocol error instead of an
        // ArrayIndexOutOfBoundsException.
        if (op < 0 || op >= ops.length) {
            throw new ConfException("bad service operation: " + op,
                                    ErrorCode.ERR_PROTOUSAGE);
        }
        // The keypath is built from the raw leaf-first list.
        setup(dpTrans, dp, new ConfPath(ConfInternal.hk_keypath(ePath)),
              tint, opaque, ops[op]);
    }
}
