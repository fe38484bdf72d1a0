/*
 * Marks a method with the DBCBType callback types it serves; runtime retention lets the annotation
 * be read reflectively, as the proxies here do for their own annotations.
 */
package com.ralnetra.dp.annotations;

import com.ralnetra.dp.proto.DBCBType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

 @Retention(RetentionPolicy.RUNTIME)
 @Target(ElementType.METHOD)
 public @interface DBCallback{
     /**
      * @return callTypes
      */
    DBCBType[] callType();
 }
