package com.ralnetra.dp.annotations;

import com.ralnetra.dp.DpCallbackException;
import com.ralnetra.dp.DpTrans;
import com.ralnetra.dp.DpTransValidateCallback;
import com.ralnetra.dp.proto.TransValidateCBType;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link DpTransValidateCallback} that calls the methods of an object
 * annotated with {@link TransValidateCallback}. A callback that no method
 * serves does nothing (the library calls both init() and stop()).
 */
public class TransValidateCallbackProxy implements DpTransValidateCallback {

    private final Object backupObject;
    /**
     * Keyed by interface method name: "init" or "stop".
     */
    private final Map<String, Method> methods = new HashMap<String, Method>();

    /**
     * Creates a proxy.
     *
     * @param backupObject the object with the annotated methods
     */
    public TransValidateCallbackProxy(Object backupObject) {
        this.backupObject = backupObject;
    }

    @Override
    public void init(DpTrans trans) throws DpCallbackException {
        call("init", trans);
    }

    @Override
    public void stop(DpTrans trans) throws DpCallbackException {
        call("stop", trans);
    }

    private void call(String name, DpTrans trans) throws DpCallbackException {
        // A callback with no method does nothing and raises no error.
        if (methods.containsKey(name)) {
            ProxyUtils.invoke(methods.get(name), backupObject, name, trans);
        }
    }

    /**
     * Scans an object for methods annotated with
     * {@link TransValidateCallback}.
     *
     * @param obj the object
     * @return an array holding the proxy, or an empty array if no
     *         validation transaction callbacks are annotated
     * @throws DpCallbackException if an annotated method does not fit
     *         the callback type it names
     */
    public static TransValidateCallbackProxy[] getTransValidateCallbackProxys(
        Object obj) throws DpCallbackException {
        // One proxy per object. This interface has no mask, so the call types only select which
        // methods get registered.
        TransValidateCallbackProxy proxy = new TransValidateCallbackProxy(obj);
        for (Method method : obj.getClass().getMethods()) {
            TransValidateCallback a =
                method.getAnnotation(TransValidateCallback.class);
            if (a == null) {
                continue;
            }
            for (TransValidateCBType t : a.callType()) {
                Method template = ProxyUtils.template(
                    DpTransValidateCallback.class, TransValidateCallback.class,
                    TransValidateCallback::callType, t, obj, method);
                // A later method for the same call type replaces an earlier one.
                proxy.methods.put(template.getName(), method);
            }
        }
        // With no annotated method the result is an empty array, rather than a proxy that does
        // nothing.
        return proxy.methods.isEmpty() ? new TransValidateCallbackProxy[0]
            : new TransValidateCallbackProxy[] {proxy};
    }
}
