package com.ralnetra.dp.annotations;

import com.ralnetra.dp.proto.TransCBType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as a transaction callback.
 *
 * @see com.ralnetra.dp.DpTransCallback
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TransCallback {
    /**
     * @return callTypes
     */
    TransCBType[] callType();
}
