package com.ralnetra.dp;

import com.ralnetra.conf.ConfPath;
import com.ralnetra.dp.annotations.ServiceCallback;
import com.ralnetra.dp.proto.ServiceCBType;
import com.ralnetra.dp.services.ServiceContext;
import com.ralnetra.dp.services.ServiceOperationType;
import com.ralnetra.navu.NavuNode;

import java.util.Properties;

/**
 * Interface describing methods necessary to implement when a
 * Service Callback is needed.
 *
 */
public interface DpServiceCallback {

    /* mask for create/update/delete */
    static final int M_CREATE   = 0x4;
    /**
     * CREATE, UPDATE and DELETE use the same bits as MASK_SERVICE_CREATE, MASK_SERVICE_UPDATE and
     * MASK_SERVICE_DELETE in DpProto. OR them together in mask(). For example, create plus delete
     * gives 0x14.
     */
    static final int M_UPDATE   = 0x8;
    static final int M_DELETE   = 0x10;

    /* flags for (post|pre) modification */
    static final int M_PRE_MODIFICATION  = 0x1;
    /**
     * PRE_MODIFICATION, POST_MODIFICATION and PRE_LOCK_CREATE (0x1, 0x2, 0x20) match the DpProto
     * service bits. Together with the three flags above, each callback method has its own bit, and
     * all six give 0x3F.
     */
    static final int M_POST_MODIFICATION = 0x2;

    /* flags for pre lock create */
    static final int M_PRE_LOCK_CREATE = 0x20;

    /**
     * Servicepoint
     * @return Servicepoint string
     */
    String servicepoint();

    /**
     * Mask of this service callback flags.
     * @return int describing what functions this
     * service callback defines.
     */
    int mask();

    /**
     * Pre Lock Create
     * @param context Service context
     * @param service Service node
     * @param ncsRoot Root node
     * @param opaque Properties
     * @return Output Properties
     * @throws DpCallbackException
     */
    @Deprecated
    @ServiceCallback(servicePoint = "", callType = ServiceCBType.PRE_LOCK_CREATE)
    Properties preLockCreate(ServiceContext context, NavuNode service, NavuNode ncsRoot,
            Properties opaque) throws DpCallbackException;

    /**
     * Create
     * @param context Service context
     * @param service Service node
     * @param ncsRoot Root node
     * @param opaque Properties
     * @return Output Properties
     * @throws DpCallbackException
     */
    @ServiceCallback(servicePoint = "", callType = ServiceCBType.CREATE)
    Properties create(ServiceContext context, NavuNode service, NavuNode ncsRoot,
            Properties opaque) throws DpCallbackException;

    /**
     * Pre Modification
     * @param context Service context
     * @param operation Operation
     * @param kp Key Path
     * @param opaque Properties
     * @return Output Properties
     * @throws DpCallbackException
     */
    @ServiceCallback(servicePoint = "", callType = ServiceCBType.PRE_MODIFICATION)
    Properties preModification(ServiceContext context, ServiceOperationType operation, ConfPath kp,
            Properties opaque) throws DpCallbackException;

    /**
     * Post Modification
     * @param context Service context
     * @param operation Operation
     * @param kp Key Path
     * @param opaque Properties
     * @return Output Properties
     * @throws DpCallbackException
     */
    @ServiceCallback(servicePoint = "", callType = ServiceCBType.POST_MODIFICATION)
    Properties postModification(ServiceContext context, ServiceOperationType operation,
            ConfPath kp, Properties opaque) throws DpCallbackException;
}
