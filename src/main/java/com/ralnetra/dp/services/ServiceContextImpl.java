/*
 * Wraps one service callback invocation. It decodes a tuple holding the service key path, opaque
 * data and an optional nested transaction handle. It then attaches a NavuContext on the
 * service-point Maapi to that transaction, so that getServiceNode, getRootNode and
 * getNedIdByDeviceName can navigate the data tree. The Ncs namespace hash is resolved once by
 * reflection and shared through a static field. encodeOpaque and decodeProperties convert
 * Properties to and from a list of name-atom and binary-value tuples, and detachServiceTrans
 * releases the attached transaction.
 */
package com.ralnetra.dp.services;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfInternal;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.dp.Dp;
import com.ralnetra.dp.DpCallbackException;
import com.ralnetra.dp.DpException;
import com.ralnetra.dp.DpTrans;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.navu.KeyPath2NavuNode;
import com.ralnetra.navu.NavuContainer;
import com.ralnetra.navu.NavuContext;
import com.ralnetra.navu.NavuNode;
import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEBinary;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfERangeException;
import com.ralnetra.proto.ConfETuple;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceContextImpl implements ServiceContext {

    private static Logger LOGGER = LogManager.getLogger(ServiceContextImpl.class);

    /**
     * Shared by all instances; it stays null until a setup() succeeds, and getRootNode() relies on
     * it.
     */
    static protected Integer ncsHash = null;

    protected DpTrans currentDpTrans = null;
    protected Dp currentDp = null;
    protected ConfPath currentPath = null;
    /**
     * -1 means no nested transaction, and setup() then attaches the DpTrans's own transaction.
     */
    protected int transInTrans = -1;
    protected NavuContext nContext = null;
    protected NavuContainer nbase = null;
    protected Maapi attachedServiceMaapi = null;
    protected ConfEObject eOpaque = null;
    protected ServiceOperationType operation;

    protected ServiceContextImpl() {
        // Default constructor.
    }

    public ServiceContextImpl(DpTrans dpTrans, Dp dp, ConfEObject obj, ServiceOperationType operation)
            throws ConfException, ConfERangeException {

        ConfEList eTransTup = (ConfEList) obj;

        ConfEList ePath = (ConfEList) eTransTup.elementAt(0);
        ConfEObject eOpaque = eTransTup.elementAt(1);
        // A non-long element throws ClassCastException here. A ConfELong of 5 attaches transaction
        // 5, and null gives -1.
        ConfELong eTInT = (ConfELong) eTransTup.elementAt(2);

        this.setup(dpTrans, dp, new ConfPath(ConfInternal.hk_keypath(ePath)),
                eTInT != null ? eTInT.intValue() : -1, eOpaque, operation);
    }

    protected void setup(DpTrans dpTrans, Dp dp, ConfPath path, int transInTrans, ConfEObject opaque,
            ServiceOperationType operation) {

        this.currentDpTrans = dpTrans;
        this.currentDp = dp;
        this.currentPath = path;
        this.transInTrans = transInTrans;
        this.eOpaque = opaque;
        this.operation = operation;
        // A failed load leaves ncsHash null, so the next setup() tries again.
        if (ncsHash == null) {
            try {
                Class clazz = Class.forName("com.ralnetra.ncs.ns.Ncs");
                Field field = clazz.getDeclaredField("hash");
                ncsHash = field.getInt(null);
            } catch (Throwable e) {
                LOGGER.error("Not able to retrieve Ncs namespace hash", e);
                throw new RuntimeException("Not able to retrieve Ncs namespace hash", e);
            }
        }
        try {
            attachedServiceMaapi = currentDp.getServicePointMaapi();
            // Handle 0 counts as a real handle; only negative values fall back to the DpTrans
            // transaction.
            if (transInTrans > -1) {
                // transaction in transaction, not always available
                nContext = new NavuContext(attachedServiceMaapi);
                nContext.attachRunningTrans(transInTrans);
            } else {
                nContext = new NavuContext(attachedServiceMaapi);
                nContext.attachRunningTrans(this.currentDpTrans.getTransaction());
            }
            nbase = new NavuContainer(nContext);
        } catch (Throwable e) {
            LOGGER.error("Not able to attach service transaction", e);
            throw new RuntimeException("Not able to attach service transaction", e);
        }
    }

    @Override
    public void setTimeout(int seconds) throws DpCallbackException, IOException {
        currentDpTrans.dataSetTimeout(seconds);
    }

    public Maapi getAttachedServiceMaapi() throws IOException, ConfException {
        return attachedServiceMaapi;
    }

    public DpTrans getCurrentDpTrans() {
        return this.currentDpTrans;
    }

    @Override
    public NavuNode getServiceNode() throws ConfException {
        // A deleted service has no node to navigate to, so DELETE throws DpException instead.
        if (this.operation != ServiceOperationType.DELETE) {
            return KeyPath2NavuNode.getNode(currentPath, nContext);
        } else {
            throw new DpException("Cannot retrieved service node from deleted service " + currentPath);
        }
    }

    @Override
    public NavuNode getRootNode() throws ConfException {
        // Needs setup() to have run, because nbase is still null after the default constructor
        // alone.
        return this.nbase.container(ncsHash);
    }

    public ConfPath getServicePath() {
        return currentPath;
    }

    /**
     * Null becomes the atom "undefined". Otherwise each entry becomes a tuple of a name atom and a
     * value binary built with toString(), so a=1 gives atom a with binary "1". Order follows the
     * Properties hash table, and an empty Properties gives an empty list.
     */
    public ConfEObject encodeOpaque(Properties p) {
        if (p == null) {
            return new ConfEAtom("undefined");
        }

        ArrayList<ConfEObject> eObjList = new ArrayList<ConfEObject>();
        for (Map.Entry<Object, Object> ent : p.entrySet()) {
            ConfEObject[] eObjArr = {
                new ConfEAtom(ent.getKey().toString()),
                new ConfEBinary(ent.getValue().toString())
            };
            ConfETuple eTup = new ConfETuple(eObjArr);
            eObjList.add(eTup);
        }

        return new ConfEList(eObjList.toArray(new ConfEObject[0]));
    }

    public Properties decodeOpaque() {
        return this.decodeProperties(eOpaque);
    }

    public Properties decodeProperties(ConfEObject eProperties) {

        // Null, non-list input, or a list whose elements are null gives null, not an empty
        // Properties.
        if (eProperties == null
                || !(eProperties instanceof ConfEList)
                || ((ConfEList) eProperties).elements() == null) {
            return null;
        }

        Properties p = new Properties();
        for (ConfEObject eObj : ((ConfEList) eProperties).elements()) {
            // Each element has to be a tuple of an atom and a binary; anything else throws
            // ClassCastException.
            ConfETuple eTup = (ConfETuple) eObj;
            ConfEAtom eName = (ConfEAtom) eTup.elementAt(0);
            ConfEBinary eValue = (ConfEBinary) eTup.elementAt(1);

            // When a name repeats, the last value wins.
            p.put(eName.atomValue(), eValue.stringValue());
        }
        return p;

    }

    public ServiceOperationType getOperation() {
        return this.operation;
    }

    public void detachServiceTrans() {
        // Does nothing when no context was attached; a detach failure becomes RuntimeException.
        if (nContext != null) {
            try {
                nContext.detachRunningTrans();
            } catch (Throwable e) {
                LOGGER.error("Not able to detach service transaction", e);
                throw new RuntimeException("Not able to detach service transaction", e);
            }
        }
    }

    @Override
    public String getNedIdByDeviceName(String name) throws ConfException {
        try {
            Class clazz = Class.forName("com.ralnetra.ncs.ns.Ncs");
            String ncsPrefix = (String) clazz.getDeclaredField("prefix").get(null);
            String ncsDevices = (String) clazz.getDeclaredField("_devices_").get(null);
            String ncsDevice = (String) clazz.getDeclaredField("_device_").get(null);
            String ncsDeviceType = (String) clazz.getDeclaredField("_device_type_").get(null);
            String ncsNeType = (String) clazz.getDeclaredField("_ne_type_").get(null);
            String ncsNedId = (String) clazz.getDeclaredField("_ned_id_").get(null);

            List<NavuNode> devType = this.getRootNode().container(ncsPrefix, ncsDevices)
                    .list(ncsDevice).elem(name)
                    .container(ncsDeviceType).getSelectCaseAsNavuNode(ncsNeType);

            // An empty list of case nodes makes get(0) throw IndexOutOfBoundsException.
            return devType.get(0).leaf(ncsNedId).valueAsString();

        } catch (ClassNotFoundException cnfe) {
            LOGGER.error("Ncs class not found", cnfe);
            throw new RuntimeException("Ncs class not found", cnfe);
        } catch (NoSuchFieldException nsfe) {
            LOGGER.error("Field not found", nsfe);
            throw new RuntimeException("Field in Ncs class not found", nsfe);
        } catch (IllegalAccessException iae) {
            LOGGER.error("Can't access field", iae);
            throw new RuntimeException("Can't access field in Ncs class", iae);
        }

    }
}
