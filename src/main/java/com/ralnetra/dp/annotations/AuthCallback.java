package com.ralnetra.dp.annotations;

import com.ralnetra.dp.proto.AuthCBType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * @see com.ralnetra.dp.DpAuthCallback
 * 
 */
 @Retention(RetentionPolicy.RUNTIME)
 @Target(ElementType.METHOD)
 public @interface AuthCallback{
     /**
      * @return callTypes
      */
    AuthCBType[] callType();
 }
