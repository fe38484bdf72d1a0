/*
 * Turns an object's public methods annotated with AuthorizationCallback into a single
 * DpAuthorizationCallback. getAuthorizationCallbackProxys matches each listed AuthorizationCBType
 * against the interface methods annotated with the same type. It stores the user method under the
 * interface method's name and adds the type to a capability set. The two access checks look up
 * their names and fail with ERR_INTERNAL if they are absent, while commandFilter and dataFilter
 * return null instead. mask is derived from the capability set but leaves out the two filter
 * types.
 */
package com.ralnetra.dp.annotations;

import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ErrorCode;
import com.ralnetra.dp.AuthorizationOperCheck;
import com.ralnetra.dp.AuthorizationResult;
import com.ralnetra.dp.DpAuthorizationCallback;
import com.ralnetra.dp.DpAuthorizationContext;
import com.ralnetra.dp.DpCallbackException;
import com.ralnetra.dp.proto.AuthorizationCBType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This class is an implementation of the {@link DpAuthorizationCallback} interface
 * that can be used with annotated methods in a DP object.
 *
 * Its constructor requires a backup object, which holds the methods
 * annotated with {@link AuthorizationCallback}. <br>
 *
 * That object's method is then used when the corresponding method in
 * {@link DpAuthorizationCallback} is invoked.
 *
 */
public class AuthorizationCallbackProxy implements DpAuthorizationCallback {

    /**
     * Object on which every registered method is invoked.
     */
    private Object backupObject;

    /**
     * Keys are interface method names such as "checkDataAccess" or "dataFilter". A later put under
     * the same name replaces the earlier method.
     */
    private Hashtable<String, Method> actionTable;
    /**
     * Registered types, filter types included. It stays null until the first addActionCapability
     * call, and mask treats null as 0.
     */
    private EnumSet<AuthorizationCBType> actionSet;


     /**
     * Create new AuthorizationCallbackProxy.
      */
    public AuthorizationCallbackProxy(Object backupObject) {
        this.actionTable = new Hashtable<String,Method>();
        this.actionSet = null;
        this.backupObject= backupObject;
    }

    /**
     * Get backup object
     */
    public Object getBackupObject() {
        return backupObject;
    }

    /**
     * Add action method.
     */
    public void addActionMethod(String name, Method method) {
        this.actionTable.put(name, method);
    }


    /**
     * Add action capability.
     */
    public void addActionCapability(AuthorizationCBType authorizationCBType) {
        // Creates the set from the first type; later duplicates leave it unchanged.
        if (this.actionSet == null) {
            this.actionSet = EnumSet.of(authorizationCBType);
        } else {
            this.actionSet.add(authorizationCBType);
        }
        return;
    }

    /* (non-Javadoc)
     * @see com.ralnetra.dp.DpAuthorizationCallback#mask()
     */
    @Override
    public int mask() {
        // For example, two non-filter types with values 1 and 2 registered together with
        // CMD_FILTER give a mask of 3, because the filter type is skipped below.
        int mInt =0;
        if (this.actionSet == null) {
            return 0;
        }
        Iterator<AuthorizationCBType> iter = this.actionSet.iterator();
        while (iter.hasNext()) {
            AuthorizationCBType typ = iter.next();
            if (AuthorizationCBType.CMD_FILTER.equals(typ) ||
                    AuthorizationCBType.DATA_FILTER.equals(typ)) {
                // Filter callbacks are not part of the mask, they are
                // handled by the dataFilter() and commandFilter()
                // methods
                continue;
            }
            mInt |= typ.getValue();
        }
        return mInt;
    }

    /* (non-Javadoc)
     * @see com.ralnetra.dp.DpAuthorizationCallback#checkCommandAccess(com.ralnetra.dp.DpAuthorizationContext, java.lang.String[], com.ralnetra.dp.AuthorizationOperCheck)
     */
    @Override
    public AuthorizationResult checkCommandAccess(
            DpAuthorizationContext context, String[] commandTokens,
            AuthorizationOperCheck operation) throws DpCallbackException {
        // Fails with ERR_INTERNAL when no method was registered for the command check.
        if (! this.actionTable.containsKey("checkCommandAccess")) {
            throw new DpCallbackException("checkCommandAccess() not implemented",
                    ErrorCode.ERR_INTERNAL, new NoSuchMethodException());
        }
        Method met = this.actionTable.get("checkCommandAccess");
        try {
            // Arguments are passed in interface order, and the result is cast to
            // AuthorizationResult, so a null return passes through.
            return (AuthorizationResult) met.invoke(this.backupObject, context, commandTokens, operation);
        } catch (IllegalArgumentException e) {
            throw new DpCallbackException(e.getMessage(),
                    ErrorCode.ERR_INTERNAL, e);
        } catch (IllegalAccessException e) {
            throw new DpCallbackException(e.getMessage(),
                    ErrorCode.ERR_INTERNAL, e);
        } catch (InvocationTargetException ex) {
            // ProxyUtils.invocationTargetCheck builds the rethrown exception from the backing
            // method's exception.
            throw ProxyUtils.invocationTargetCheck(ex);
        }
    }

    /* (non-Javadoc)
     * @see com.ralnetra.dp.DpAuthorizationCallback#checkDataAccess(com.ralnetra.dp.DpAuthorizationContext, com.ralnetra.conf.ConfObject[], com.ralnetra.dp.AuthorizationOperCheck, com.ralnetra.dp.AuthorizationOperCheck)
     */
    @Override
    public AuthorizationResult checkDataAccess(DpAuthorizationContext context,
            ConfObject[] kp, AuthorizationOperCheck operation,
            AuthorizationOperCheck how) throws DpCallbackException {
        // Same contract as checkCommandAccess, but for data access, with the keypath and two
        // operation checks passed through.
        if (! this.actionTable.containsKey("checkDataAccess")) {
            throw new DpCallbackException("checkDataAccess() not implemented",
                    ErrorCode.ERR_INTERNAL, new NoSuchMethodException());
        }
        Method met = this.actionTable.get("checkDataAccess");
        try {
            return (AuthorizationResult)met.invoke(this.backupObject, context, kp, operation, how);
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
     * @see com.ralnetra.dp.DpAuthorizationCallback#commandFilter()
     */
    @Override
    public EnumSet<AuthorizationOperCheck> commandFilter() {
        // A missing filter is not an error here: null is returned when no filter method was
        // registered.
        if (! this.actionTable.containsKey("commandFilter")) {
            return null;
        }
        Method met = this.actionTable.get("commandFilter");
        try {
            // The cast is unchecked, so the element type of the returned EnumSet is not verified.
            // Any non-EnumSet return fails with ClassCastException, which the catch below also
            // wraps.
            return (EnumSet<AuthorizationOperCheck>) met.invoke(this.backupObject);
        } catch (Throwable e) {
            // Every failure, including an exception thrown by the backing method, surfaces as an
            // unchecked RuntimeException, unlike the access checks, which throw
            // DpCallbackException.
            throw new RuntimeException("Error invoking commandFilter", e);
        }
    }

    /* (non-Javadoc)
     * @see com.ralnetra.dp.DpAuthorizationCallback#dataFilter()
     */
    @Override
    public EnumSet<AuthorizationOperCheck> dataFilter() {
        // Same contract as commandFilter, applied to the data filter method.
        if (! this.actionTable.containsKey("dataFilter")) {
            return null;
        }
        Method met = this.actionTable.get("dataFilter");
        try {
            return (EnumSet<AuthorizationOperCheck>) met.invoke(this.backupObject);
        } catch (Throwable e) {
            // As in commandFilter, any failure becomes an unchecked RuntimeException.
            throw new RuntimeException("Error invoking dataFilter", e);
        }
    }

    /**
     * Returns the DpAuthorizationCallback interface methods whose AuthorizationCallback annotation
     * lists authType, or an empty array if there are none.
     */
    private static Method[] getMethodsWithAnnotation(
            Class<DpAuthorizationCallback> clazz, AuthorizationCBType authType) {

        ArrayList<Method> metArr = new ArrayList<Method>();
        for (Method met : clazz.getDeclaredMethods()) {
            if (met.isAnnotationPresent(AuthorizationCallback.class)) {
                AuthorizationCallback authorizationCB = met.getAnnotation(AuthorizationCallback.class);
                for (AuthorizationCBType t : authorizationCB.callType()) {
                    if (t.equals(authType)) {
                        metArr.add(met);
                    }
                }
            }
        }
        return metArr.toArray(new Method[0]);
    }

    /**
     * Scans the object for annotated methods and returns an
     * array holding at most one AuthorizationCallbackProxy
     * for the object.
     *
     */
    public static AuthorizationCallbackProxy[] getAuthorizationCallbackProxys(Object obj)
    throws DpCallbackException {
        // Created lazily, so the result holds at most one proxy and is empty when nothing matched.
        AuthorizationCallbackProxy proxy = null;

        // Only public methods, inherited ones included, are scanned, in the unspecified order of
        // getMethods. That order decides which of two methods mapped to one name is kept.
        for (Method method: obj.getClass().getMethods()) {

            AuthorizationCallback authorizationCB =
                method.getAnnotation(AuthorizationCallback.class);
            if (authorizationCB == null) {
                continue;
            }
            AuthorizationCBType[] cbTypeArr = authorizationCB.callType();
            for (AuthorizationCBType atype : cbTypeArr) {
                Method []templateMethods  = getMethodsWithAnnotation(
                        DpAuthorizationCallback.class, atype);
                // Types that no interface method carries are skipped without error.
                if (templateMethods == null || templateMethods.length == 0) {
                    continue;
                }
                if (proxy == null) {
                    proxy = new AuthorizationCallbackProxy(obj);
                }
                boolean registered = false;
                for (Method imet : templateMethods) {
                    // The first template that compareMethods accepts wins; the user method is
                    // stored under that template's name, which the dispatch methods look up.
                    if (ProxyUtils.compareMethods(imet, method) ) {
                        proxy.addActionCapability(atype);
                        proxy.addActionMethod(imet.getName(),method);
                        registered = true;
                        break;
                     }
                 }
                // A listed type whose templates all fail compareMethods aborts the scan with the
                // type, class and method signature.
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
        // Returns an empty array rather than null when no method was registered.
        if (proxy == null) {
            return new AuthorizationCallbackProxy[0];
        }
        return new AuthorizationCallbackProxy[] { proxy };
    }

}
