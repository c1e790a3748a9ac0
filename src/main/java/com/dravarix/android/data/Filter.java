/*
 * A predicate on T: apply returns true when the data passes.
 */
package com.dravarix.android.data;

public interface Filter<T> {

    boolean apply(T data);
}
