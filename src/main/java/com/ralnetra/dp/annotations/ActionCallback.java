package com.ralnetra.dp.annotations;

import com.ralnetra.dp.proto.ActionCBType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * @see com.ralnetra.dp.DpActionCallback
 * 
 */
 @Retention(RetentionPolicy.RUNTIME)
 @Target(ElementType.METHOD)
 public @interface ActionCallback{
     /**
      * The callpoint to register.
      * 
      * @return callpoint
      */
     String callPoint();

    /**
     * @return callType
     */
    ActionCBType[] callType();
 }
