package com.ralnetra.dp.annotations;

import com.ralnetra.conf.ErrorCode;
import com.ralnetra.dp.DpCallbackException;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.Function;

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
        // Parameter types must match exactly and in order; a subtype, or a primitive against its
        // wrapper, does not fit.
        if (!Arrays.equals(template.getParameterTypes(),
                           method.getParameterTypes())) {
            return false;
        }
        Class<?> tret = template.getReturnType();
        Class<?> mret = method.getReturnType();
        // void fits only void, so a method returning a value cannot serve a void callback, and a
        // void method cannot serve one that returns a value.
        if (tret == void.class || mret == void.class) {
            return tret == mret;
        }
        // The return type may narrow, so a subclass of the interface's return type fits. int does
        // not fit Integer, since isAssignableFrom does no boxing.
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
        // Fall back to the wrapper itself so the code below never sees a null cause.
        if (cause == null) {
            cause = e;
        }
        // Returned unwrapped so the user's own error code reaches the caller.
        if (cause instanceof DpCallbackException) {
            return (DpCallbackException) cause;
        }
        String msg = cause.getMessage();
        // Some exceptions carry no message; toString() still names the exception class.
        if (msg == null) {
            msg = cause.toString();
        }
        return new DpCallbackException(msg, ErrorCode.ERR_INTERNAL, cause);
    }

    /**
     * Finds the callback interface method that an annotated user method
     * serves for a call type: one annotated with that call type whose
     * signature the user method fits (see {@link #compareMethods}).
     *
     * @param iface the callback interface
     * @param annotation the annotation of the interface's methods
     * @param callTypes gives the call types that an annotation names
     * @param type the call type
     * @param obj the object with the annotated method
     * @param method the annotated user method
     * @return the interface method
     * @throws DpCallbackException if no interface method fits
     */
    public static <A extends Annotation> Method template(
        Class<?> iface, Class<A> annotation, Function<A, Object[]> callTypes,
        Object type, Object obj, Method method) throws DpCallbackException {
        // Only methods declared directly on iface are searched, not inherited ones. The first
        // match wins, and getDeclaredMethods gives no fixed order.
        for (Method imet : iface.getDeclaredMethods()) {
            A a = imet.getAnnotation(annotation);
            if (a != null && Arrays.asList(callTypes.apply(a)).contains(type)
                && compareMethods(imet, method)) {
                return imet;
            }
        }
        // The IllegalArgumentException only marks the kind of failure; it carries no message.
        throw new DpCallbackException(
            "annotation " + type + " in class " + obj.getClass().getSimpleName()
            + " not applicable for " + method.toGenericString(),
            ErrorCode.ERR_INTERNAL, new IllegalArgumentException());
    }

    /**
     * Calls the user method that serves a callback.
     *
     * @param method the user method, or null if none serves it
     * @param obj the object with the user method
     * @param name the callback's name, for the error
     * @param args the callback's arguments
     * @return what the user method returns
     * @throws DpCallbackException if no method serves the callback, or
     *         as {@link #invocationTargetCheck} gives it
     */
    public static Object invoke(Method method, Object obj, String name,
                                Object... args) throws DpCallbackException {
        // Reached when no annotated method was registered under this callback name.
        if (method == null) {
            throw new DpCallbackException(name + "() not implemented",
                                          ErrorCode.ERR_INTERNAL,
                                          new NoSuchMethodException());
        }
        try {
            return method.invoke(obj, args);
        } catch (IllegalArgumentException | IllegalAccessException e) {
            // These failures come from reflection itself, such as a wrong argument count or type
            // or an inaccessible method, not from the user code.
            throw new DpCallbackException(e.getMessage(),
                                          ErrorCode.ERR_INTERNAL, e);
        } catch (InvocationTargetException e) {
            // Exceptions thrown by the user method arrive wrapped; unwrap them here.
            throw invocationTargetCheck(e);
        }
    }
}
