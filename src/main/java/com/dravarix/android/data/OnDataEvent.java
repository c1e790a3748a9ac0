/*
 * Runtime-retained method annotation carrying a data class and an int of flags.
 */
package com.dravarix.android.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnDataEvent {
    Class dataClass();

    int flags();
}
