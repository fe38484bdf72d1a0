/*
 * Turns an object's methods annotated with ServiceCallback into DpServiceCallback instances, one
 * per servicepoint. getServiceCallbackProxys scans the object's public methods and groups them by
 * servicepoint. For each call type an annotation names, ProxyUtils.template finds the matching
 * interface method, and the user method is stored under that interface method's name. Each
 * callback method then looks up its own name and passes its arguments to ProxyUtils.invoke.
 */
package com.ralnetra.dp.annotations;

import com.ralnetra.conf.ConfPath;
import com.ralnetra.dp.DpCallbackException;
import com.ralnetra.dp.DpServiceCallback;
import com.ralnetra.dp.proto.ServiceCBType;
import com.ralnetra.dp.services.ServiceContext;
import com.ralnetra.dp.services.ServiceOperationType;
import com.ralnetra.navu.NavuNode;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A {@link DpServiceCallback} that calls the methods of an object
 * annotated with {@link ServiceCallback}: one proxy per servicepoint.
 */
public class ServiceCallbackProxy implements DpServiceCallback {

    private final Object backupObject;
    private final String servicePoint;
    /**
     * Keyed by the DpServiceCallback method name, such as "create", not by the user method's name,
     * so a user method of any name can serve a callback.
     */
    private final Map<String, Method> methods = new HashMap<String, Method>();
    /**
     * Bits of every call type served, built only during the scan.
     */
    private int mask;

    /**
     * Creates a proxy for a servicepoint.
     *
     * @param backupObject the object with the annotated methods
     * @param servicePoint the servicepoint
     */
    public ServiceCallbackProxy(Object backupObject, String servicePoint) {
        this.backupObject = backupObject;
        this.servicePoint = servicePoint;
    }

    @Override
    public String servicepoint() {
        return servicePoint;
    }

    @Override
    public int mask() {
        return mask;
    }

    @Override
    public Properties preLockCreate(ServiceContext context, NavuNode service,
                                    NavuNode ncsRoot, Properties opaque)
        throws DpCallbackException {
        // The string must equal the interface method's name, since that is the key the scan stored
        // the user method under.
        return call("preLockCreate", context, service, ncsRoot, opaque);
    }

    @Override
    public Properties create(ServiceContext context, NavuNode service,
                             NavuNode ncsRoot, Properties opaque)
        throws DpCallbackException {
        return call("create", context, service, ncsRoot, opaque);
    }

    @Override
    public Properties preModification(ServiceContext context,
                                      ServiceOperationType operation,
                                      ConfPath kp, Properties opaque)
        throws DpCallbackException {
        return call("preModification", context, operation, kp, opaque);
    }

    @Override
    public Properties postModification(ServiceContext context,
                                       ServiceOperationType operation,
                                       ConfPath kp, Properties opaque)
        throws DpCallbackException {
        return call("postModification", context, operation, kp, opaque);
    }

    private Properties call(String name, Object... args)
        throws DpCallbackException {
        // A missing entry gives null, and invoke then throws "name() not implemented". The cast
        // holds because compareMethods only accepts return types assignable to Properties.
        return (Properties) ProxyUtils.invoke(methods.get(name), backupObject,
                                              name, args);
    }

    /**
     * Scans an object for methods annotated with {@link ServiceCallback}
     * and returns one proxy per servicepoint.
     *
     * @param obj the object
     * @return the proxies
     * @throws DpCallbackException if an annotated method does not fit
     *         the callback type it names
     */
    public static ServiceCallbackProxy[] getServiceCallbackProxys(Object obj)
        throws DpCallbackException {
        // LinkedHashMap keeps the proxies in the order each servicepoint is first met in
        // getMethods, which itself has no fixed order.
        Map<String, ServiceCallbackProxy> proxies =
            new LinkedHashMap<String, ServiceCallbackProxy>();
        // Only public methods, inherited ones included, are scanned, so a non-public annotated
        // method is never used.
        for (Method method : obj.getClass().getMethods()) {
            ServiceCallback a = method.getAnnotation(ServiceCallback.class);
            if (a == null) {
                continue;
            }
            ServiceCallbackProxy proxy = proxies.get(a.servicePoint());
            if (proxy == null) {
                proxy = new ServiceCallbackProxy(obj, a.servicePoint());
                proxies.put(a.servicePoint(), proxy);
            }
            // One method may serve several call types. A later method that names the same
            // servicepoint and call type replaces the earlier one.
            for (ServiceCBType t : a.callType()) {
                // Throws when no interface method carries this call type with a fitting signature,
                // which ends the whole scan.
                Method template = ProxyUtils.template(
                    DpServiceCallback.class, ServiceCallback.class,
                    ServiceCallback::callType, t, obj, method);
                proxy.methods.put(template.getName(), method);
                // For example, call types with values 1 and 2 give a mask of 3.
                proxy.mask |= t.getValue();
            }
        }
        return proxies.values().toArray(new ServiceCallbackProxy[0]);
    }
}
