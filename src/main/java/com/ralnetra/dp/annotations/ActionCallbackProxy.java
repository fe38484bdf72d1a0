/*
 * Turns an object's public methods annotated with ActionCallback into DpActionCallback proxies,
 * one proxy per callpoint. The static getActionCallbackProxys matches each listed ActionCBType
 * against the DpActionCallback interface methods whose own annotation lists that type. Each match
 * is recorded in the proxy's method table under the interface method's name, and the type is added
 * to the proxy's capability set. At run time each interface method looks up its own name in that
 * table and invokes the recorded method on the backing object, throwing when nothing was
 * registered. mask reads the capability set live, so it reflects only capabilities added before it
 * is called.
 */
package com.ralnetra.dp.annotations;

import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfQname;
import com.ralnetra.conf.ConfTag;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.conf.ErrorCode;
import com.ralnetra.dp.Completion;
import com.ralnetra.dp.DpActionCallback;
import com.ralnetra.dp.DpActionTrans;
import com.ralnetra.dp.DpCallbackException;
import com.ralnetra.dp.proto.ActionCBType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This class is an implementation of the {@link DpActionCallback} interface
 * that can be used with annotated methods in a DP object.
 *
 * Its constructor requires a backup object, which holds the methods
 * annotated with {@link ActionCallback}. <br>
 *
 * That object's method is then used when the corresponding method in
 * {@link DpActionCallback} is invoked.
 *
 */
public class ActionCallbackProxy implements DpActionCallback {

    /**
     * Target of every reflective call. All proxies that getActionCallbackProxys builds from one
     * object share it.
     */
    private Object backupObject;
    /**
     * Callpoint name taken from the annotation. getActionCallbackProxys also uses it as the key to
     * group methods, and actionpoint returns it.
     */
    private String callPoint;
    /**
     * Maps a DpActionCallback method name such as "action" or "init" to the backing method to
     * invoke. A later put under the same name replaces the earlier method.
     */
    private Hashtable<String, Method> actionTable;
    /**
     * Capabilities registered so far. It stays null until the first addActionCapability call, and
     * mask treats null as an empty set.
     */
    private EnumSet<ActionCBType> actionSet;


     /**
     * Create new ActionCallbackProxy
      */
     public ActionCallbackProxy(Object backupObject, String callPoint) {
        this.actionTable = new Hashtable<String,Method>();
        this.actionSet = null;
        this.backupObject= backupObject;
        this.callPoint = callPoint;
    }

    /**
     * Get backup object
     */

    public Object getBackupObject() {
        return backupObject;
    }

    /**
     * returns callpoint
     */
    public String getCallPoint() {
        return callPoint;
    }

    /**
     * Add an action method
     */
    public void addActionMethod(String name, Method method) {
        this.actionTable.put(name, method);
    }

    /**
     * Adds one callback type to the capability set, creating the set on first use. Adding a type
     * that is already present changes nothing.
     */
    public void addActionCapability(ActionCBType actionCBType) {
        if (this.actionSet == null) {
            this.actionSet = EnumSet.of(actionCBType);
        } else {
            this.actionSet.add(actionCBType);
        }
        return;
    }

    /* (non-Javadoc)
     * @see com.ralnetra.dp.DpActionCallback#mask()
     */
    @Override
    public int mask() {
        int mInt =0;
        // With no capability registered yet, the mask is 0.
        if (this.actionSet == null) {
            return 0;
        }
        // ORs the int value of each registered type. For example, types with values 1 and 4 give a
        // mask of 5, and registering a type twice does not change the result.
        Iterator<ActionCBType> iter = this.actionSet.iterator();
        while (iter.hasNext()) {
            mInt |= iter.next().getValue();
        }
        return mInt;
    }


    /* (non-Javadoc)
     * @see com.ralnetra.dp.DpActionCallback#action(com.ralnetra.dp.DpActionTrans,
     *  com.ralnetra.conf.ConfTag, com.ralnetra.conf.ConfObject[],
     *  com.ralnetra.conf.ConfXMLParam[])
     */
    @Override
    public ConfXMLParam[] action(DpActionTrans actx, ConfTag name,
            ConfObject[] kp, ConfXMLParam[] params)
            throws DpCallbackException {
        // Fails with ERR_INTERNAL when the backing object registered no method for action. The
        // same check opens every dispatch method below.
        if (! this.actionTable.containsKey("action")) {
            throw new DpCallbackException("action() not implemented",
                    ErrorCode.ERR_INTERNAL, new NoSuchMethodException());
        }
        Method met = this.actionTable.get("action");
        try {
            // Arguments are passed in interface order, and the registered method must accept them;
            // otherwise invoke raises IllegalArgumentException, which is wrapped below. A null
            // return passes through the cast unchanged.
            return (ConfXMLParam[]) met.invoke(this.backupObject,
                    actx, name, kp, params);
        } catch (IllegalArgumentException e) {
            throw new DpCallbackException(e.getMessage(),
                    ErrorCode.ERR_INTERNAL, e);
        } catch (IllegalAccessException e) {
            throw new DpCallbackException(e.getMessage(),
                    ErrorCode.ERR_INTERNAL, e);
        } catch (InvocationTargetException ex) {
            // An exception thrown by the backing method arrives wrapped in
            // InvocationTargetException. ProxyUtils.invocationTargetCheck builds from it the
            // exception that is thrown here.
            throw ProxyUtils.invocationTargetCheck(ex);
        }
    }

    /* (non-Javadoc)
     * @see com.ralnetra.dp.DpActionCallback#actionpoint()
     */
    @Override
    public String actionpoint() {
        // Returns the callpoint this proxy was created for, so each proxy answers for exactly one
        // callpoint.
        return this.getCallPoint();
   }

    /* (non-Javadoc)
     * @see com.ralnetra.dp.DpActionCallback#command(com.ralnetra.dp.DpActionTrans,
     *   java.lang.String, java.lang.String, java.lang.String[])
     */
    @Override
    public String[] command(DpActionTrans actx, String cmdname,
            String cmdpath, String[] params) throws DpCallbackException {
        if (! this.actionTable.containsKey("command")) {
            throw new DpCallbackException("command() not implemented",
                    ErrorCode.ERR_INTERNAL, new NoSuchMethodException());
        }
        Method met = this.actionTable.get("command");
        try {
            // Same dispatch as action: the registered method receives the transaction, command
            // name, path and parameters, and its result is cast to String[].
            return (String[]) met.invoke(this.backupObject,
                    actx, cmdname, cmdpath, params);
        } catch (IllegalArgumentException e) {
            throw new DpCallbackException(e.getMessage(),
                    ErrorCode.ERR_INTERNAL, e);
        } catch (IllegalAccessException e) {
            throw new DpCallbackException(e.getMessage(),
                    ErrorCode.ERR_INTERNAL, e);
        } catch (InvocationTargetException ex) {
            throw ProxyUtils.invocationTargetCheck(ex);
        }
    }


    /* (non-Javadoc)
     * @see com.ralnetra.dp.DpActionCallback#init(com.ralnetra.dp.DpActionTrans)
     */
    @Override
    public void init(DpActionTrans actx) throws DpCallbackException {
        if (! this.actionTable.containsKey("init")) {
            throw new DpCallbackException("init() not implemented",
                    ErrorCode.ERR_INTERNAL, new NoSuchMethodException());
        }
        Method met = this.actionTable.get("init");
        try {
            // Any value returned by the backing method is discarded.
            met.invoke(this.backupObject, actx);
        } catch (IllegalArgumentException e) {
            throw new DpCallbackException(e.getMessage(),
                    ErrorCode.ERR_INTERNAL, e);
        } catch (IllegalAccessException e) {
            throw new DpCallbackException(e.getMessage(),
                    ErrorCode.ERR_INTERNAL, e);
        } catch (InvocationTargetException ex) {
            throw ProxyUtils.invocationTargetCheck(ex);
        }
    }

    /* (non-Javadoc)
     * @see com.ralnetra.dp.DpActionCallback#abort(com.ralnetra.dp.DpActionTrans)
     */
    @Override
    public void abort(DpActionTrans actx) throws DpCallbackException {
        if (! this.actionTable.containsKey("abort")) {
            throw new DpCallbackException("abort() not implemented",
                    ErrorCode.ERR_INTERNAL, new NoSuchMethodException());
        }
        Method met = this.actionTable.get("abort");
        try {
            met.invoke(this.backupObject, actx);
        } catch (IllegalArgumentException e) {
            throw new DpCallbackException(e.getMessage(),
                    ErrorCode.ERR_INTERNAL, e);
        } catch (IllegalAccessException e) {
            throw new DpCallbackException(e.getMessage(),
                    ErrorCode.ERR_INTERNAL, e);
        } catch (InvocationTargetException ex) {
            throw ProxyUtils.invocationTargetCheck(ex);
        }
    }



    /* (non-Javadoc)
     * @see com.ralnetra.dp.DpActionCallback#completion(com.ralnetra.dp.DpActionTrans,
     *   char, java.lang.String, char, com.ralnetra.conf.ConfObject[],
     *   java.lang.String, java.lang.String, com.ralnetra.conf.ConfQname,
     *   java.lang.String)
     */
    @Override
    public Completion completion(DpActionTrans actx, char cliStyle, String token,
            char completionChar, ConfObject[] kp, String cmdPath,
            String cmdParamId, ConfQname simpleType, String extra) throws
            DpCallbackException {
        if (! this.actionTable.containsKey("completion")) {
            throw new DpCallbackException("completion() not implemented",
                    ErrorCode.ERR_INTERNAL, new NoSuchMethodException());
        }
        Method met = this.actionTable.get("completion");
        try {
            // The two char arguments are boxed to Character for the varargs call, and reflection
            // unboxes them when the backing method takes char.
            return (Completion)met.invoke(this.backupObject,
                    actx, cliStyle, token, completionChar, kp, cmdPath,
                    cmdParamId, simpleType, extra);
        } catch (IllegalArgumentException e) {
            throw new DpCallbackException(e.getMessage(),
                    ErrorCode.ERR_INTERNAL, e);
        } catch (IllegalAccessException e) {
            throw new DpCallbackException(e.getMessage(),
                    ErrorCode.ERR_INTERNAL, e);
        } catch (InvocationTargetException ex) {
            throw ProxyUtils.invocationTargetCheck(ex);
        }
    }


    /**
     * Collects the methods declared on the DpActionCallback interface whose own ActionCallback
     * annotation lists actionType; a user method is matched against these templates. Returns an
     * empty array, not null, when none qualify.
     */
    private static Method[] getMethodsWithAnnotation(
            Class<DpActionCallback> clazz, ActionCBType actionType) {

        ArrayList<Method> metArr = new ArrayList<Method>();
        for (Method met : clazz.getDeclaredMethods()) {
            if (met.isAnnotationPresent(ActionCallback.class)) {
                ActionCallback actionCB = met.getAnnotation(ActionCallback.class);
                // A template that lists actionType more than once is added once per listing.
                for (ActionCBType t : actionCB.callType()) {
                    if (t.equals(actionType)) {
                        metArr.add(met);
                    }
                }
            }
        }

        return metArr.toArray(new Method[0]);
    }

    /**
     * Scans the object for annotated methods and returns an
     * array of {@link ActionCallbackProxy}'s, one per callpoint,
     * for the object.
     *
     */
    public static ActionCallbackProxy[] getActionCallbackProxys(Object obj)
    throws DpCallbackException {
        // Holds one proxy per distinct callpoint string, so methods annotated with the same
        // callpoint share a proxy.
        Hashtable<String, ActionCallbackProxy> proxyTab=
            new Hashtable<String, ActionCallbackProxy>();

        // getMethods returns only public methods, inherited ones included, so non-public annotated
        // methods are never seen. Its order is unspecified, and that order decides which method is
        // kept when two map to the same interface method name.
        for (Method method: obj.getClass().getMethods()) {

            ActionCallback actionCB =
                method.getAnnotation(ActionCallback.class);
            if (actionCB == null) {
                continue;
            }

            String callpoint  = actionCB.callPoint();
            ActionCBType[] cbTypeArr = actionCB.callType();
            // One annotation may list several types, and each is registered separately against the
            // same user method.
            for (ActionCBType atype : cbTypeArr) {
                Method []templateMethods  = getMethodsWithAnnotation(
                        DpActionCallback.class, atype);
                // A type that no interface method is annotated with is skipped without error.
                if (templateMethods == null || templateMethods.length == 0) {
                    continue;
                }

                // The proxy is created before matching, but if no template matches, the exception
                // below aborts the whole scan. So every returned proxy holds at least one
                // registered method.
                ActionCallbackProxy proxy = proxyTab.get(callpoint);
                if (proxy == null) {
                    proxy = new ActionCallbackProxy(obj, callpoint);
                    proxyTab.put(callpoint, proxy);
                }
                boolean registered = false;
                // The first template that ProxyUtils.compareMethods accepts wins. The user method
                // is stored under that template's name, which is the key the dispatch methods look
                // up.
                for (Method imet : templateMethods) {
                    if (ProxyUtils.compareMethods(imet, method) ) {
                        proxy.addActionCapability(atype);
                        proxy.addActionMethod(imet.getName(),method);
                        registered = true;
                        break;
                     }
                 }
                // A listed type whose templates all fail compareMethods is reported as an error
                // naming the type, the class and the method signature.
                if (! registered) {
                    throw new DpCallbackException(
                            "annotation "+atype+" in class "+
                            obj.getClass().getSimpleName()+" not applicable for "+
                            method.toGenericString(),
                            ErrorCode.ERR_INTERNAL,
                            new IllegalArgumentException());
                }

            }
        }
        // The array follows the Hashtable's order, which is unspecified. An object with no usable
        // annotations yields an empty array.
        return proxyTab.values().toArray(new ActionCallbackProxy[0]);
    }

}
