package com.ralnetra.dp.annotations;

import com.ralnetra.dp.proto.ValidateCBType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as a validation (valpoint) callback.
 *
 * @see com.ralnetra.dp.DpValpointCallback
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ValidateCallback {
    /**
     * The valpoint to register.
     *
     * @return valpoint
     */
    String callPoint();

    /**
     * @return callTypes
     */
    ValidateCBType[] callType() default {ValidateCBType.VALIDATE};
}
