package com.ralnetra.dp.annotations;

import com.ralnetra.dp.DpCallbackException;
import com.ralnetra.dp.DpTrans;
import com.ralnetra.dp.DpTransCallback;
import com.ralnetra.dp.proto.TransCBType;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link DpTransCallback} that calls the methods of an object annotated
 * with {@link TransCallback}. A transaction callback that no method serves
 * does nothing (the library calls finish() whatever the mask).
 */
public class TransCallbackProxy implements DpTransCallback {

    private final Object backupObject;
    private final Map<String, Method> methods = new HashMap<String, Method>();
    /**
     * OR of the values of every registered call type. It stays zero until getTransCallbackProxys
     * fills it.
     */
    private int mask;

    /**
     * Creates a proxy.
     *
     * @param backupObject the object with the annotated methods
     */
    public TransCallbackProxy(Object backupObject) {
        this.backupObject = backupObject;
    }

    @Override
    public int mask() {
        return mask;
    }

    @Override
    public void init(DpTrans tctx) throws DpCallbackException {
        call("init", tctx);
    }

    @Override
    public void transLock(DpTrans tctx) throws DpCallbackException {
        call("transLock", tctx);
    }

    @Override
    public void transUnlock(DpTrans tctx) throws DpCallbackException {
        call("transUnlock", tctx);
    }

    @Override
    public void writeStart(DpTrans tctx) throws DpCallbackException {
        call("writeStart", tctx);
    }

    @Override
    public void prepare(DpTrans tctx) throws DpCallbackException {
        call("prepare", tctx);
    }

    @Override
    public void abort(DpTrans tctx) throws DpCallbackException {
        call("abort", tctx);
    }

    @Override
    public void commit(DpTrans tctx) throws DpCallbackException {
        call("commit", tctx);
    }

    @Override
    public void finish(DpTrans tctx) throws DpCallbackException {
        call("finish", tctx);
    }

    private void call(String name, DpTrans tctx) throws DpCallbackException {
        // Unregistered callbacks are skipped rather than passed to ProxyUtils.invoke, which throws
        // for a null method.
        if (methods.containsKey(name)) {
            ProxyUtils.invoke(methods.get(name), backupObject, name, tctx);
        }
    }

    /**
     * Scans an object for methods annotated with {@link TransCallback}.
     *
     * @param obj the object
     * @return an array holding the proxy, or an empty array if no
     *         transaction callbacks are annotated
     * @throws DpCallbackException if an annotated method does not fit
     *         the callback type it names
     */
    public static TransCallbackProxy[] getTransCallbackProxys(Object obj)
        throws DpCallbackException {
        // All transaction callbacks of the object go to one proxy, since there is no callpoint to
        // group them by.
        TransCallbackProxy proxy = new TransCallbackProxy(obj);
        for (Method method : obj.getClass().getMethods()) {
            TransCallback a = method.getAnnotation(TransCallback.class);
            if (a == null) {
                continue;
            }
            for (TransCBType t : a.callType()) {
                Method template = ProxyUtils.template(
                    DpTransCallback.class, TransCallback.class,
                    TransCallback::callType, t, obj, method);
                // The key is the interface method name, which must match the names passed by the
                // callback methods above.
                proxy.methods.put(template.getName(), method);
                proxy.mask |= t.getValue();
            }
        }
        // An object without transaction callbacks yields no proxy at all, rather than one with
        // mask zero.
        return proxy.methods.isEmpty() ? new TransCallbackProxy[0]
            : new TransCallbackProxy[] {proxy};
    }
}
