package com.ralnetra.dp.annotations;

import com.ralnetra.conf.ErrorCode;
import com.ralnetra.dp.DpCallbackException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Helpers for the callback proxies that dispatch to annotated methods.
 */
public class ProxyUtils {

    private ProxyUtils() {
    }

    /**
     * Tells whether an annotated user method fits a callback interface
     * method: the parameter types must be the same, and the user method's
     * return type must be assignable to the interface method's. Names are
     * not compared.
     *
     * @param template the callback interface method
     * @param method the annotated user method
     * @return true if the user method can serve the interface method
     */
    public static boolean compareMethods(Method template, Method method) {
        if (!Arrays.equals(template.getParameterTypes(),
                           method.getParameterTypes())) {
            return false;
        }
        Class<?> tret = template.getReturnType();
        Class<?> mret = method.getReturnType();
        if (tret == void.class || mret == void.class) {
            return tret == mret;
        }
        return tret.isAssignableFrom(mret);
    }

    /**
     * Gives the exception to throw for an exception that an invoked user
     * method threw: a DpCallbackException (or subclass) is returned as
     * it is, anything else is wrapped in a DpCallbackException with
     * ERR_INTERNAL.
     *
     * @param e the exception from Method.invoke
     * @return the exception to throw
     */
    public static DpCallbackException invocationTargetCheck(
        InvocationTargetException e) {
        Throwable cause = e.getCause();
        if (cause == null) {
            cause = e;
        }
        if (cause instanceof DpCallbackException) {
            return (DpCallbackException) cause;
        }
        String msg = cause.getMessage();
        if (msg == null) {
            msg = cause.toString();
        }
        return new DpCallbackException(msg, ErrorCode.ERR_INTERNAL, cause);
    }
}
