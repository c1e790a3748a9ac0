/*
 * Single check deciding whether one item of type T is valid.
 */
package com.dravarix.android.ui.base;

public interface Validation<T> {
    boolean isValid(T item);
}
