/*
 * Holds runtime-readable boolean options attached to a class, both false unless set.
 */
package com.ralnetra.dp.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Class level annotation to set flags/options.
 * 
 * @see com.ralnetra.dp.annotations
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DpFlags {
    boolean noDefaults() default false;
    
    @Deprecated
    boolean leafListAsLeaf() default false;
}
