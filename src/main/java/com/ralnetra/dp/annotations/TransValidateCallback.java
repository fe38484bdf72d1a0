package com.ralnetra.dp.annotations;

import com.ralnetra.dp.proto.TransValidateCBType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as a validation transaction callback.
 *
 * @see com.ralnetra.dp.DpTransValidateCallback
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TransValidateCallback {
    /**
     * @return callTypes
     */
    TransValidateCBType[] callType();
}
