/*
 * Marks a method as a nano service callback for the given callback types, component type, service
 * point and state, kept at runtime.
 */
package com.ralnetra.dp.annotations;

import com.ralnetra.dp.proto.NanoServiceCBType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Method annotation to implement the {@link com.ralnetra.dp.DpNanoServiceCallback} interface.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NanoServiceCallback {
    /**
     * The trailing brackets make this element an array of callback types.
     */
    NanoServiceCBType callType()[];
    String componentType();
    String servicePoint();
    String state();
}
