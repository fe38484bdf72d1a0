package com.ralnetra.dp.annotations;

import com.ralnetra.dp.proto.ServiceCBType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as a service callback.
 *
 * @see com.ralnetra.dp.DpServiceCallback
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ServiceCallback {
    /**
     * The servicepoint to register.
     *
     * @return servicepoint
     */
    String servicePoint();

    /**
     * @return callTypes
     */
    ServiceCBType[] callType();
}
