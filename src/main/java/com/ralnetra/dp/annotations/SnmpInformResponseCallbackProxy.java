package com.ralnetra.dp.annotations;

import com.ralnetra.dp.DpCallbackException;
import com.ralnetra.dp.DpSnmpInformResponseCallback;
import com.ralnetra.dp.proto.SnmpInformResponseCBType;
import com.ralnetra.proto.ConfETuple;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A {@link DpSnmpInformResponseCallback} that calls the methods of an
 * object annotated with {@link SnmpInformResponseCallback}: one proxy per
 * callback id.
 */
public class SnmpInformResponseCallbackProxy
    implements DpSnmpInformResponseCallback {

    private final Object backupObject;
    private final String callPoint;
    /**
     * Keyed by interface method name: "targets" or "result".
     */
    private final Map<String, Method> methods = new HashMap<String, Method>();
    private int mask;

    /**
     * Creates a proxy for a callback id.
     *
     * @param backupObject the object with the annotated methods
     * @param callPoint the id of the inform response callback
     */
    public SnmpInformResponseCallbackProxy(Object backupObject,
                                           String callPoint) {
        this.backupObject = backupObject;
        this.callPoint = callPoint;
    }

    @Override
    public String id() {
        return callPoint;
    }

    @Override
    public int mask() {
        return mask;
    }

    @Override
    public void targets(Integer requestId, ConfETuple[] targets)
        throws DpCallbackException {
        // The return value is dropped. A missing method throws DpCallbackException.
        ProxyUtils.invoke(methods.get("targets"), backupObject, "targets",
                          requestId, targets);
    }

    @Override
    public void result(Integer requestId, ConfETuple target, Boolean success)
        throws DpCallbackException {
        // Arguments are passed boxed, in the order of the interface method's parameters.
        ProxyUtils.invoke(methods.get("result"), backupObject, "result",
                          requestId, target, success);
    }

    /**
     * Scans an object for methods annotated with
     * {@link SnmpInformResponseCallback} and returns one proxy per id.
     *
     * @param obj the object
     * @return the proxies
     * @throws DpCallbackException if an annotated method does not fit
     *         the callback type it names
     */
    public static SnmpInformResponseCallbackProxy[]
        getSnmpInformResponseCallbackProxys(Object obj)
        throws DpCallbackException {
        Map<String, SnmpInformResponseCallbackProxy> proxies =
            new LinkedHashMap<String, SnmpInformResponseCallbackProxy>();
        // Grouping works as in ServiceCallbackProxy: public methods only, one proxy per callPoint,
        // and a later method for the same call type replaces an earlier one.
        for (Method method : obj.getClass().getMethods()) {
            SnmpInformResponseCallback a =
                method.getAnnotation(SnmpInformResponseCallback.class);
            if (a == null) {
                continue;
            }
            SnmpInformResponseCallbackProxy proxy = proxies.get(a.callPoint());
            if (proxy == null) {
                proxy = new SnmpInformResponseCallbackProxy(obj, a.callPoint());
                proxies.put(a.callPoint(), proxy);
            }
            for (SnmpInformResponseCBType t : a.callType()) {
                Method template = ProxyUtils.template(
                    DpSnmpInformResponseCallback.class,
                    SnmpInformResponseCallback.class,
                    SnmpInformResponseCallback::callType, t, obj, method);
                proxy.methods.put(template.getName(), method);
                // Mask bits accumulate across all methods with this callPoint.
                proxy.mask |= t.getValue();
            }
        }
        // Empty when no method carries the annotation.
        return proxies.values().toArray(
            new SnmpInformResponseCallbackProxy[0]);
    }
}
