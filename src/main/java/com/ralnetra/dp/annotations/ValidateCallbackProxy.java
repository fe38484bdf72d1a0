/*
 * Turns annotated methods of any object into DpValpointCallback instances, one proxy per
 * callPoint. For each public method with a ValidateCallback annotation, and each ValidateCBType it
 * lists, getValidateCallbackProxys collects the DpValpointCallback methods annotated with that
 * same type. It then asks ProxyUtils.compareMethods whether the user method matches one of them,
 * and a match stores the user method under that template method's name. At run time validate()
 * looks up the entry named "validate" and invokes it reflectively on the wrapped object, so
 * registration has to happen before validate() is called.
 */
package com.ralnetra.dp.annotations;

import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.conf.ErrorCode;
import com.ralnetra.dp.DpCallbackException;
import com.ralnetra.dp.DpCallbackWarningException;
import com.ralnetra.dp.DpTrans;
import com.ralnetra.dp.DpValpointCallback;
import com.ralnetra.dp.proto.ValidateCBType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Hashtable;

public class ValidateCallbackProxy implements DpValpointCallback {
    
    /**
     * Receiver of every reflective call; a registered method from another class makes invoke throw
     * IllegalArgumentException, which validate reports as ERR_INTERNAL.
     */
    private Object backupObject;
    private String callPoint;
    /**
     * Keys are template method names from DpValpointCallback, not user method names; a second put
     * under the same key replaces the first.
     */
    private Hashtable<String, Method> actionTable = new Hashtable<String, Method>();
    /**
     * Null until the first addActionCapability call creates it with EnumSet.of.
     */
    private EnumSet<ValidateCBType> actionSet = null;

    public ValidateCallbackProxy(Object backupObject, String callPoint) {
        this.backupObject = backupObject;
        this.callPoint = callPoint;
    }
    
    // Get methods
    
    public Object getBackupObject() {
        return backupObject;
    }
        
    public String getCallPoint() {
        return callPoint;
    }
    
    // Add methods
    
    public void addActionMethod(String name, Method method) {
        actionTable.put(name, method);
    }

    public void addActionCapability(ValidateCBType valCBType) {
        if (actionSet == null)
            actionSet = EnumSet.of(valCBType);
        else
            actionSet.add(valCBType);
    }

    @Override
    public void validate(DpTrans trans, ConfObject[] kp, ConfValue newval)
            throws DpCallbackException, DpCallbackWarningException {
        // With no registered method there is nothing to dispatch to, so the call fails with
        // ERR_INTERNAL instead of accepting the value.
        if (!actionTable.containsKey("validate")) {
            
            throw new DpCallbackException("validate() not implemented",
                    ErrorCode.ERR_INTERNAL, new NoSuchMethodException());
        }
        Method met = actionTable.get("validate");
        try {
            // Arguments go in interface order; a user method with other parameter types fails here
            // with IllegalArgumentException.
            met.invoke(backupObject, trans, kp, newval);
        } catch (IllegalArgumentException e) {

            throw new DpCallbackException(e.getMessage(),
                    ErrorCode.ERR_INTERNAL, e);
        } catch (IllegalAccessException e) {
            throw new DpCallbackException(e.getMessage(),
                    ErrorCode.ERR_INTERNAL, e);
        } catch (InvocationTargetException ex) {
            // Exceptions from the user method arrive wrapped; the caller sees whatever
            // ProxyUtils.invocationTargetCheck returns.
            throw ProxyUtils.invocationTargetCheck(ex);
        }
    }

    @Override
    public String valpoint() {
        return getCallPoint();
    }


    
    /**
     * Only methods declared directly on clazz whose annotation lists actionType are kept; when
     * none match, the result is an empty array, not null.
     */
    private static Method[] getMethodsWithAnnotation(Class<DpValpointCallback> clazz, ValidateCBType actionType) {
        ArrayList<Method> metArr = new ArrayList<Method>();
        for(Method met: clazz.getDeclaredMethods()) {
            if (met.isAnnotationPresent(ValidateCallback.class)) {
                ValidateCallback actionCB = met.getAnnotation(ValidateCallback.class);
                for (ValidateCBType t: actionCB.callType()) {
                    if (t.equals(actionType)) {
                        metArr.add(met);
                    }
                }
            }
        }
        return metArr.toArray(new Method[0]);
    }
    
    
    public static ValidateCallbackProxy[] getValidateCallbackProxys(Object obj) throws DpCallbackException {
        Hashtable<String, ValidateCallbackProxy> proxyTab = new Hashtable<String, ValidateCallbackProxy>();
        // getMethods() returns public methods, including inherited ones, so annotated non-public
        // methods are ignored.
        for (Method method: obj.getClass().getMethods()) {
            // For all annotated methods...
            ValidateCallback actionCB = method.getAnnotation(ValidateCallback.class);
            if (actionCB != null) {
                String callpoint = actionCB.callPoint();
                ValidateCBType[] cbTypeArr = actionCB.callType(); 
                for (ValidateCBType atype: cbTypeArr) {
                    Method[] templateMethods = getMethodsWithAnnotation(DpValpointCallback.class, atype);
                    if (templateMethods == null)
                        continue;
                    if (templateMethods.length != 0) {
                        // Methods sharing a callPoint share one proxy.
                        ValidateCallbackProxy proxy = proxyTab.get(callpoint);
                        if (proxy == null) {
                            proxy = new ValidateCallbackProxy(obj, callpoint);
                            proxyTab.put(callpoint, proxy);
                        }
                        boolean registered = false;
                        for (Method imet: templateMethods) {
                            if (ProxyUtils.compareMethods(imet, method)) {
                                proxy.addActionCapability(atype);
                                proxy.addActionMethod(imet.getName(), method);
                                registered = true;
                                break;
                            }
                        }
                        // A method that fits none of the templates for its type aborts the whole
                        // scan, and no proxies are returned.
                        if (!registered) {
                            throw new DpCallbackException("annotation "+atype+" in class "+obj.getClass().getSimpleName()+" not applicable for " + method.toGenericString(),
                                    ErrorCode.ERR_INTERNAL, new IllegalArgumentException());
                        }
                    }
                }    
            }
        }    
        // Proxy order follows Hashtable iteration and is not defined.
        return proxyTab.values().toArray(new ValidateCallbackProxy[0]);
    }
    
}
