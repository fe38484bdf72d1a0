package com.ralnetra.dp.annotations;

import com.ralnetra.dp.DpCallbackException;
import com.ralnetra.dp.DpNanoServiceCallback;
import com.ralnetra.dp.proto.NanoServiceCBType;
import com.ralnetra.dp.services.NanoServiceContext;
import com.ralnetra.navu.NavuNode;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A {@link DpNanoServiceCallback} that calls the methods of an object
 * annotated with {@link NanoServiceCallback}: one proxy per servicepoint,
 * component type and state.
 */
public class NanoServiceCallbackProxy implements DpNanoServiceCallback {

    private final Object backupObject;
    private final String servicePoint;
    private final String componentType;
    private final String state;
    /**
     * Keyed by interface method name only. Each name here, create or delete, has a single
     * signature.
     */
    private final Map<String, Method> methods = new HashMap<String, Method>();
    private int mask;

    /**
     * Creates a proxy for a servicepoint, component type and state.
     *
     * @param backupObject the object with the annotated methods
     * @param servicePoint the servicepoint
     * @param componentType the component type ("prefix:name")
     * @param state the state ("prefix:name")
     */
    public NanoServiceCallbackProxy(Object backupObject, String servicePoint,
                                    String componentType, String state) {
        this.backupObject = backupObject;
        this.servicePoint = servicePoint;
        this.componentType = componentType;
        this.state = state;
    }

    @Override
    public String servicepoint() {
        return servicePoint;
    }

    @Override
    public String componentType() {
        return componentType;
    }

    @Override
    public String state() {
        return state;
    }

    @Override
    public int mask() {
        return mask;
    }

    @Override
    public Properties create(NanoServiceContext context, NavuNode service,
                             NavuNode root, Properties opaque,
                             Properties componentProperties)
        throws DpCallbackException {
        return call("create", context, service, root, opaque,
                    componentProperties);
    }

    @Override
    public Properties delete(NanoServiceContext context, NavuNode service,
                             NavuNode root, Properties opaque,
                             Properties componentProperties)
        throws DpCallbackException {
        return call("delete", context, service, root, opaque,
                    componentProperties);
    }

    private Properties call(String name, Object... args)
        throws DpCallbackException {
        // Looked up by name alone, with no argument count, because create and delete are not
        // overloaded.
        return (Properties) ProxyUtils.invoke(methods.get(name), backupObject,
                                              name, args);
    }

    /**
     * Scans an object for methods annotated with
     * {@link NanoServiceCallback} and returns one proxy per servicepoint,
     * component type and state.
     *
     * @param obj the object
     * @return the proxies
     * @throws DpCallbackException if an annotated method does not fit
     *         the callback type it names
     */
    public static NanoServiceCallbackProxy[] getNanoServiceCallbackProxys(
        Object obj) throws DpCallbackException {
        Map<String, NanoServiceCallbackProxy> proxies =
            new LinkedHashMap<String, NanoServiceCallbackProxy>();
        // Only public methods, inherited ones included, are scanned. The proxy order follows first
        // appearance of each key.
        for (Method method : obj.getClass().getMethods()) {
            NanoServiceCallback a =
                method.getAnnotation(NanoServiceCallback.class);
            if (a == null) {
                continue;
            }
            // Servicepoint, component type and state together select the proxy, so each distinct
            // triple gets its own.
            String key = a.servicePoint() + " " + a.componentType() + " "
                + a.state();
            NanoServiceCallbackProxy proxy = proxies.get(key);
            if (proxy == null) {
                proxy = new NanoServiceCallbackProxy(obj, a.servicePoint(),
                                                     a.componentType(),
                                                     a.state());
                proxies.put(key, proxy);
            }
            for (NanoServiceCBType t : a.callType()) {
                Method template = ProxyUtils.template(
                    DpNanoServiceCallback.class, NanoServiceCallback.class,
                    NanoServiceCallback::callType, t, obj, method);
                // A later method for the same callback type replaces an earlier one.
                proxy.methods.put(template.getName(), method);
                // The mask gets one bit per callback type this proxy serves.
                proxy.mask |= t.getValue();
            }
        }
        return proxies.values().toArray(new NanoServiceCallbackProxy[0]);
    }
}
