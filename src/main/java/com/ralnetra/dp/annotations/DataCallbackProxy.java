/*
 * Turns an object whose public methods carry DataCallback annotations into DpDataCallback
 * instances, one for each callpoint. getDataCallbackProxys scans the object once and groups its
 * annotated methods by callpoint. It stores each method under a key made from the matching
 * interface method's name and parameter count, and ORs the callback type bits into that proxy's
 * mask. Each interface method then forwards through call. call rebuilds the same key from the
 * method name and argument count, passes the stored Method, the target object and the arguments to
 * ProxyUtils.invoke, and the caller casts the result to the interface's return type.
 */
package com.ralnetra.dp.annotations;

import com.ralnetra.conf.ConfAttributeValue;
import com.ralnetra.conf.ConfFindNextType;
import com.ralnetra.conf.ConfKey;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfTag;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.dp.DpCallbackException;
import com.ralnetra.dp.DpDataCallback;
import com.ralnetra.dp.DpListFilter;
import com.ralnetra.dp.DpProto;
import com.ralnetra.dp.DpTrans;
import com.ralnetra.dp.proto.DataCBType;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link DpDataCallback} that calls the methods of an object annotated
 * with {@link DataCallback}: one proxy per callpoint. An iterator method
 * that takes a {@link DpListFilter} asks for filters, one that takes a
 * find type and key serves find-next.
 */
public class DataCallbackProxy implements DpDataCallback {

    /**
     * The object whose annotated methods are invoked; every proxy made from one scan shares it.
     */
    private final Object backupObject;
    private final String callPoint;
    /** The user methods by interface method name and number of parameters. */
    private final Map<String, Method> methods = new HashMap<String, Method>();
    /**
     * Set only by getDataCallbackProxys, which ORs in DataCBType bits plus MASK_DATA_WANT_FILTER
     * and MASK_DATA_FIND_NEXT; it starts at 0, so no bit is set without a registered method behind
     * it.
     */
    private int mask;

    /**
     * Creates a proxy for a callpoint.
     *
     * @param backupObject the object with the annotated methods
     * @param callPoint the callpoint
     */
    public DataCallbackProxy(Object backupObject, String callPoint) {
        this.backupObject = backupObject;
        this.callPoint = callPoint;
    }

    @Override
    public String callpoint() {
        return callPoint;
    }

    @Override
    public int mask() {
        return mask;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Iterator<? extends Object> iterator(DpTrans trans, ConfObject[] kp)
        throws DpCallbackException {
        // All four iterator overloads share one name, so only the argument count tells them apart.
        // This one looks up iterator2, the filter variant iterator3, find-next iterator4, and
        // find-next with filter iterator5.
        return (Iterator<? extends Object>) call("iterator", trans, kp);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Iterator<? extends Object> iterator(DpTrans trans, ConfObject[] kp,
                                               DpListFilter filter)
        throws DpCallbackException {
        return (Iterator<? extends Object>) call("iterator", trans, kp, filter);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Iterator<? extends Object> iterator(DpTrans trans, ConfObject[] kp,
                                               ConfFindNextType findType,
                                               ConfKey findKey)
        throws DpCallbackException {
        return (Iterator<? extends Object>) call("iterator", trans, kp,
                                                 findType, findKey);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Iterator<? extends Object> iterator(DpTrans trans, ConfObject[] kp,
                                               ConfFindNextType findType,
                                               ConfKey findKey,
                                               DpListFilter filter)
        throws DpCallbackException {
        return (Iterator<? extends Object>) call("iterator", trans, kp,
                                                 findType, findKey, filter);
    }

    @Override
    public ConfKey getIteratorKey(DpTrans trans, ConfObject[] kp, Object obj)
        throws DpCallbackException {
        return (ConfKey) call("getIteratorKey", trans, kp, obj);
    }

    @Override
    public ConfObject[] getIteratorObject(DpTrans trans, ConfObject[] kp,
                                         Object obj)
        throws DpCallbackException {
        return (ConfObject[]) call("getIteratorObject", trans, kp, obj);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<ConfObject[]> getIteratorObjectList(DpTrans trans,
                                                    ConfObject[] kp,
                                                    Object obj,
                                                    Iterator<Object> iter)
        throws DpCallbackException {
        return (List<ConfObject[]>) call("getIteratorObjectList", trans, kp,
                                         obj, iter);
    }

    @Override
    public ConfValue getElem(DpTrans trans, ConfObject[] kp)
        throws DpCallbackException {
        return (ConfValue) call("getElem", trans, kp);
    }

    @Override
    public ConfObject[] getObject(DpTrans trans, ConfObject[] kp)
        throws DpCallbackException {
        return (ConfObject[]) call("getObject", trans, kp);
    }

    @Override
    public int setElem(DpTrans trans, ConfObject[] kp, ConfValue newval)
        throws DpCallbackException {
        // The cast unboxes the user method's Object result, so the method registered for setElem
        // must return an int or Integer.
        return (Integer) call("setElem", trans, kp, newval);
    }

    @Override
    public int create(DpTrans trans, ConfObject[] kp)
        throws DpCallbackException {
        return (Integer) call("create", trans, kp);
    }

    @Override
    public int remove(DpTrans trans, ConfObject[] kp)
        throws DpCallbackException {
        return (Integer) call("remove", trans, kp);
    }

    @Override
    public boolean existsOptional(DpTrans trans, ConfObject[] kp)
        throws DpCallbackException {
        // The Boolean cast unboxes the result, so the registered method must return a boolean or
        // Boolean.
        return (Boolean) call("existsOptional", trans, kp);
    }

    @Override
    public int numInstances(DpTrans trans, ConfObject[] kp)
        throws DpCallbackException {
        return (Integer) call("numInstances", trans, kp);
    }

    @Override
    public ConfObject getCase(DpTrans trans, ConfObject[] kp,
                              ConfObject[] choice)
        throws DpCallbackException {
        return (ConfObject) call("getCase", trans, kp, choice);
    }

    @Override
    public int setCase(DpTrans trans, ConfObject[] kp, ConfObject[] choice,
                       ConfTag caseval) throws DpCallbackException {
        return (Integer) call("setCase", trans, kp, choice, caseval);
    }

    @Override
    public int getAttrs(DpTrans trans, ConfObject[] kp,
                        List<ConfAttributeValue> attrList)
        throws DpCallbackException {
        return (Integer) call("getAttrs", trans, kp, attrList);
    }

    @Override
    public int setAttr(DpTrans trans, ConfObject[] kp, ConfAttributeValue attr)
        throws DpCallbackException {
        return (Integer) call("setAttr", trans, kp, attr);
    }

    @Override
    public int moveAfter(DpTrans trans, ConfObject[] kp, ConfKey prevKey)
        throws DpCallbackException {
        return (Integer) call("moveAfter", trans, kp, prevKey);
    }

    @Override
    public int writeAll(DpTrans trans, ConfObject[] kp)
        throws DpCallbackException {
        return (Integer) call("writeAll", trans, kp);
    }

    private Object call(String name, Object... args)
        throws DpCallbackException {
        // args.length includes trans, so it equals the interface method's parameter count. For
        // example, getElem(trans, kp) looks up getElem2, which is the key registration built from
        // the template's name plus getParameterCount.
        return ProxyUtils.invoke(methods.get(name + args.length), backupObject,
                                 name, args);
    }

    /**
     * Scans an object for methods annotated with {@link DataCallback} and
     * returns one proxy per callpoint.
     *
     * @param obj the object
     * @return the proxies
     * @throws DpCallbackException if an annotated method does not fit
     *         the callback type it names
     */
    public static DataCallbackProxy[] getDataCallbackProxys(Object obj)
        throws DpCallbackException {
        // LinkedHashMap keeps proxies in the order their callpoints first appear among the scanned
        // methods, and it gathers all methods of one callpoint into a single proxy.
        Map<String, DataCallbackProxy> proxies =
            new LinkedHashMap<String, DataCallbackProxy>();
        // getMethods returns only public methods, inherited ones included, so an annotated method
        // that is not public is never registered.
        for (Method method : obj.getClass().getMethods()) {
            DataCallback a = method.getAnnotation(DataCallback.class);
            if (a == null) {
                continue;
            }
            DataCallbackProxy proxy = proxies.get(a.callPoint());
            if (proxy == null) {
                proxy = new DataCallbackProxy(obj, a.callPoint());
                proxies.put(a.callPoint(), proxy);
            }
            // An annotation may name several call types. The same user method is then stored under
            // the key of each matching interface method, and every type's bit is added to the
            // mask.
            for (DataCBType t : a.callType()) {
                // The DpDataCallback method that ProxyUtils.template returns for type t and this
                // user method supplies the map key and the parameter types checked below.
                Method template = ProxyUtils.template(
                    DpDataCallback.class, DataCallback.class,
                    DataCallback::callType, t, obj, method);
                // If a later method in the same callpoint produces the same key, it replaces the
                // earlier one, because HashMap.put overwrites.
                proxy.methods.put(template.getName()
                                  + template.getParameterCount(), method);
                proxy.mask |= t.getValue();
                // The extra bits come from the interface template's parameter types, not the user
                // method's. A DpListFilter parameter marks the filter iterators and a
                // ConfFindNextType parameter marks the find-next ones; the five-argument iterator
                // has both, so it sets both bits.
                for (Class<?> p : template.getParameterTypes()) {
                    if (p == DpListFilter.class) {
                        proxy.mask |= DpProto.MASK_DATA_WANT_FILTER;
                    } else if (p == ConfFindNextType.class) {
                        proxy.mask |= DpProto.MASK_DATA_FIND_NEXT;
                    }
                }
            }
        }
        // An object with no annotated public methods yields an empty array.
        return proxies.values().toArray(new DataCallbackProxy[0]);
    }
}
