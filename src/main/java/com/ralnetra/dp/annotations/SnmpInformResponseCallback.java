package com.ralnetra.dp.annotations;

import com.ralnetra.dp.proto.SnmpInformResponseCBType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as an SNMP inform response callback.
 *
 * @see com.ralnetra.dp.DpSnmpInformResponseCallback
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SnmpInformResponseCallback {
    /**
     * The id of the inform response callback.
     *
     * @return id
     */
    String callPoint();

    /**
     * @return callTypes
     */
    SnmpInformResponseCBType[] callType();
}
