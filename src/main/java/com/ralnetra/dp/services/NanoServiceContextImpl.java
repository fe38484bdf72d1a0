/*
 * Service context for one component state. The base constructor attaches the transaction and takes
 * tuple element 0 as the path. This subclass keeps that path as the state path and then switches
 * currentPath to the service path in element 4. Keys from the state path supply the state name and
 * the component's type and name, and setStatus writes an enumeration into the state node's status
 * leaf.
 */
package com.ralnetra.dp.services;

import com.ralnetra.conf.ConfEnumeration;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfInternal;
import com.ralnetra.conf.ConfKey;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.dp.Dp;
import com.ralnetra.dp.DpCallbackException;
import com.ralnetra.dp.DpTrans;
import com.ralnetra.navu.KeyPath2NavuNode;
import com.ralnetra.navu.NavuNode;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfERangeException;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NanoServiceContextImpl extends ServiceContextImpl implements NanoServiceContext {

    private static Logger LOGGER = LogManager.getLogger(NanoServiceContextImpl.class);
    
    protected ConfKey stateKey;
    protected ConfKey componentKey;
    protected ConfPath statePath;
    protected ConfEObject eComponentProperties;
    
    /**
     * Fields stay null here, so the getters throw NullPointerException until a subclass fills
     * them.
     */
    protected NanoServiceContextImpl() {
        // Default constructor.
    }

    public NanoServiceContextImpl(DpTrans dpTrans, Dp dp, ConfEObject obj,
            ServiceOperationType operation) throws ConfException,
            ConfERangeException {
        // Tuple layout used here:
        //    element 0: path of the state node (set as currentPath by super)
        //    element 3: component properties
        //    element 4: path of the service
        super(dpTrans, dp, obj, operation);
        
        ConfEList eTransTup = (ConfEList) obj;
        
        // This has to run after super set currentPath from element 0, because the reassignment
        // below replaces it.
        statePath = currentPath;
        ConfObject[] kp = statePath.getKP();
        // A state path with fewer than three elements throws ArrayIndexOutOfBoundsException here.
        stateKey = (ConfKey) kp[0];
        componentKey = (ConfKey) kp[2];
        
        ConfEList ePath = (ConfEList) eTransTup.elementAt(4);
        currentPath = new ConfPath(ConfInternal.hk_keypath(ePath));
        
        eComponentProperties = eTransTup.elementAt(3);
    }

    @Override
    public NavuNode getServiceNode() throws ConfException {
        // Unlike the base method, this skips the DELETE check and resolves currentPath for any
        // operation.
        return KeyPath2NavuNode.getNode(currentPath, nContext);
    }

    @Override
    public NavuNode getStateNode() throws ConfException {
        return KeyPath2NavuNode.getNode(statePath, nContext);
    }
    
    @Override
    public void setNotReached() throws DpCallbackException {
        setStatus(0);
    }

    @Override
    public void setReached() throws DpCallbackException {
        setStatus(1);
    }
    
    @Override
    public void setFailed() throws DpCallbackException {
        setStatus(2);
    }

    /**
     * Any failure, such as a missing status leaf, is wrapped in DpCallbackException; for example,
     * setReached writes ConfEnumeration(1).
     */
    private void setStatus(int status) throws DpCallbackException {
        try {
            this.getStateNode().leaf("status").set(new ConfEnumeration(status));
        } catch (Throwable e) {
            throw new DpCallbackException(e);
        }
    }

    @Override
    public String getComponentType() {
        // In the component key, element 0 holds the type and element 1 the name, each read through
        // toString().
        return this.componentKey.elementAt(0).toString();
    }

    @Override
    public String getComponentName() {
        return this.componentKey.elementAt(1).toString();
    }
    
    @Override
    public String getState() {
        return this.stateKey.elementAt(0).toString();
    }
    
    @Override
    public Properties decodeComponentProperties() {
        // Returns null when element 3 is not a ConfEList or has no elements.
        return this.decodeProperties(eComponentProperties);
    }
}
