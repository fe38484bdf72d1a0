/*
 * Checks two ProxyUtils helpers with plain reflection. compareMethods pairs a callback-template
 * method with a user method. invocationTargetCheck turns what a reflective call threw into the
 * exception a proxy rethrows. The user methods deliberately carry names different from the
 * template's, so the passing cases show that only parameter and return types count.
 */
package com.ralnetra.dp.annotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralnetra.conf.ErrorCode;
import com.ralnetra.dp.DpCallbackException;
import com.ralnetra.dp.DpCallbackWarningException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Matching annotated user methods to callback interface methods, and
 * the exceptions that proxies rethrow.
 */
public class ProxyUtilsTest {

    interface Template {
        Object get(String a, int b);
        void put(String a);
    }

    public static class User {
        public String fetch(String a, int b) { return a; }
        public void store(String a) { }
        public int wrong(String a) { return 0; }
        public void other(int a) { }
    }

    /**
     * Finds a method by name alone, taking the first match from getDeclaredMethods, so names must
     * be unique within each class; an absent name throws IllegalArgumentException.
     */
    private static Method m(Class<?> c, String name) {
        for (Method x : c.getDeclaredMethods()) {
            if (x.getName().equals(name)) {
                return x;
            }
        }
        throw new IllegalArgumentException(name);
    }

    @Test
    public void comparesTypesNotNames() {
        assertTrue(ProxyUtils.compareMethods(m(Template.class, "get"), m(User.class, "fetch")));
        assertTrue(ProxyUtils.compareMethods(m(Template.class, "put"), m(User.class, "store")));
        // wrong takes put's String parameter but returns int instead of void, while other returns
        // void but takes an int; store has one parameter against get's two.
        assertFalse(ProxyUtils.compareMethods(m(Template.class, "put"), m(User.class, "wrong")));
        assertFalse(ProxyUtils.compareMethods(m(Template.class, "put"), m(User.class, "other")));
        assertFalse(ProxyUtils.compareMethods(m(Template.class, "get"), m(User.class, "store")));
    }

    @Test
    public void keepsCallbackExceptionsAndWrapsOthers() {
        DpCallbackWarningException w = new DpCallbackWarningException("careful");
        // A callback exception, here the warning kind, comes back as the very same object, not
        // wrapped.
        assertSame(w, ProxyUtils.invocationTargetCheck(new InvocationTargetException(w)));

        IllegalStateException ise = new IllegalStateException("boom");
        // Any other cause becomes a new DpCallbackException that keeps the cause's message, holds
        // the cause itself and carries ERR_INTERNAL.
        DpCallbackException e = ProxyUtils.invocationTargetCheck(new InvocationTargetException(ise));
        assertEquals("boom", e.getMessage());
        assertSame(ise, e.getCause());
        assertEquals(ErrorCode.ERR_INTERNAL, e.getErrorCode());
    }
}
