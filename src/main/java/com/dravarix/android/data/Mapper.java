package com.dravarix.android.data;

/**
 * One conversion step, used by IOUtil.map and as the key provider in IOUtil.groupBy.
 */
public interface Mapper<I, O> {
    O map(I i);
}
