package com.ralnetra.dp.annotations;

import com.ralnetra.dp.proto.AuthorizationCBType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * @see com.ralnetra.dp.DpAuthorizationCallback
 * 
 */
 @Retention(RetentionPolicy.RUNTIME)
 @Target(ElementType.METHOD)
 public @interface AuthorizationCallback{
     /**
      * @return callTypes
      */
    AuthorizationCBType[] callType();
 }
