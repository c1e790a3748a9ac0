/*
 * Marks a method that TabEvent.invokeOnDataEvent calls with the event data when dataClass and
 * flags match.
 */
package com.dravarix.android.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnTabEvent {
    Class dataClass();

    /**
     * See {@link TabEvent} for possible flags
     */
    int flags();
}
