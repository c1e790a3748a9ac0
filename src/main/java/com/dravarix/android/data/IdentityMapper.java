/*
 * Mapper that returns its input unchanged, e.g. with IOUtil.map.
 */
package com.dravarix.android.data;

public class IdentityMapper<T> implements Mapper<T, T> {
    @Override
    public T map(T input) {
        return input;
    }
}
