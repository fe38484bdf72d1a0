/*
 * Turns an object's public methods annotated with AuthCallback into a single DpAuthCallback.
 * getAuthCallbackProxys matches each listed AuthCBType against the DpAuthCallback interface
 * methods annotated with the same type. It records the user method under the interface method's
 * name, and auth later looks that name up and invokes the method on the backing object. There is
 * no callpoint, so all annotated methods of one object feed one proxy.
 */
package com.ralnetra.dp.annotations;

import com.ralnetra.conf.ErrorCode;
import com.ralnetra.dp.DpAuthCallback;
import com.ralnetra.dp.DpAuthContext;
import com.ralnetra.dp.DpCallbackException;
import com.ralnetra.dp.proto.AuthCBType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Hashtable;

/**
 * This class is an implementation of the {@link DpAuthCallback} interface
 * that can be used with annotated methods in a DP object.
 *
 * Its constructor requires a backup object, which holds the methods
 * annotated with {@link AuthCallback}. <br>
 *
 * That object's method is then used when the corresponding method in
 * {@link DpAuthCallback} is invoked.
 *
 */
public class AuthCallbackProxy implements DpAuthCallback {

    /**
     * Object on which auth invokes the registered method.
     */
    private Object backupObject;

    /**
     * Maps an interface method name, "auth" here, to the backing method. A later put under the
     * same name replaces the earlier one.
     */
    private Hashtable<String, Method> actionTable;
    /**
     * Registered auth types; null until the first addActionCapability call.
     */
    private EnumSet<AuthCBType> actionSet;


     /**
     * Create new AuthCallbackProxy.
      */
    public AuthCallbackProxy(Object backupObject) {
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
    public void addActionCapability(AuthCBType authCBType) {
        // Creates the set on the first type; later duplicates leave it unchanged.
        if (this.actionSet == null) {
            this.actionSet = EnumSet.of(authCBType);
        } else {
            this.actionSet.add(authCBType);
        }
        return;
    }


    /* (non-Javadoc)
     * @see com.ralnetra.dp.DpAuthCallback#auth(com.ralnetra.dp.DpAuthContext)
     */
    @Override
    public boolean auth(DpAuthContext atx) throws DpCallbackException {
        // Fails with ERR_INTERNAL when no method was registered under "auth".
        if (! this.actionTable.containsKey("auth")) {
            throw new DpCallbackException("auth() not implemented",
                    ErrorCode.ERR_INTERNAL, new NoSuchMethodException());
        }
        Method met = this.actionTable.get("auth");
        try {
            // The result is cast to Boolean and unboxed, so a backing method that returns null
            // ends in a NullPointerException rather than a DpCallbackException.
            return (Boolean) met.invoke(this.backupObject, atx);
        } catch (IllegalArgumentException e) {
            throw new DpCallbackException(e.getMessage(),
                    ErrorCode.ERR_INTERNAL, e);
        } catch (IllegalAccessException e) {
            throw new DpCallbackException(e.getMessage(),
                    ErrorCode.ERR_INTERNAL, e);
        } catch (InvocationTargetException ex) {
            // ProxyUtils.invocationTargetCheck builds the rethrown exception from the one the
            // backing method threw.
            throw ProxyUtils.invocationTargetCheck(ex);
        }
    }

    /**
     * Returns the DpAuthCallback interface methods whose AuthCallback annotation lists authType,
     * or an empty array if there are none.
     */
    private static Method[] getMethodsWithAnnotation(
            Class<DpAuthCallback> clazz, AuthCBType authType) {

        ArrayList<Method> metArr = new ArrayList<Method>();
        for (Method met : clazz.getDeclaredMethods()) {
            if (met.isAnnotationPresent(AuthCallback.class)) {
                AuthCallback authCB = met.getAnnotation(AuthCallback.class);
                for (AuthCBType t : authCB.callType()) {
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
     * array holding at most one AuthCallbackProxy
     * for the object.
     *
     */
    public static AuthCallbackProxy[] getAuthCallbackProxys(Object obj)
    throws DpCallbackException {
        // Created lazily at the first type that has templates, so an object without usable
        // annotations produces no proxy.
        AuthCallbackProxy proxy = null;

        // Only public methods, inherited ones included, are scanned. If two map to the same
        // interface method, the unspecified order of getMethods decides which one is kept.
        for (Method method: obj.getClass().getMethods()) {

            AuthCallback authCB =
                method.getAnnotation(AuthCallback.class);
            if (authCB == null) {
                continue;
            }
            AuthCBType[] cbTypeArr = authCB.callType();
            for (AuthCBType atype : cbTypeArr) {
                Method []templateMethods  = getMethodsWithAnnotation(
                        DpAuthCallback.class, atype);
                if (templateMethods == null || templateMethods.length == 0) {
                    // Types that no interface method carries are skipped silently.
                    continue;
                }
                if (proxy == null) {
                    proxy = new AuthCallbackProxy(obj);
                }
                boolean registered = false;
                for (Method imet : templateMethods) {
                    // Stores the user method under the matched interface method's name, which is
                    // the key auth looks up.
                    if (ProxyUtils.compareMethods(imet, method) ) {
                        proxy.addActionCapability(atype);
                        proxy.addActionMethod(imet.getName(),method);
                        registered = true;
                        break;
                     }
                 }
                // Fails the whole scan when a listed type has templates but
                // ProxyUtils.compareMethods accepts none of them for this method.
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
        // Returns an empty array rather than null when nothing was registered, and a one-element
        // array otherwise.
        if (proxy == null) {
            return new AuthCallbackProxy[0];
        }
        return new AuthCallbackProxy[] { proxy };
    }

}
