package com.ralnetra.dp.annotations;

import com.ralnetra.dp.proto.DataCBType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that maps user defined method to a DataCallback of type(s).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DataCallback {
    /** Array of {@link DataCBType} that this method implements. */
    DataCBType[] callType();
    /** The callpoint to map to in the Yang model. */
    String callPoint();
}
