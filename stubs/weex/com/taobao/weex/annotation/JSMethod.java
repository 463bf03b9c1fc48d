/*
 * Stand-in for the Weex runtime, which no registry reachable here serves: marks a module method
 * that JavaScript may call, and whether the runtime calls it on the UI thread.
 */
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    /**
     * Weex's JSMethod also declares an alias element, which this stub lacks.
     */
    boolean uiThread() default true;
}
