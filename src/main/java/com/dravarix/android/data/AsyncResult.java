/*
 * Carries either the data or the exception from an asynchronous operation.
 */
package com.dravarix.android.data;

import com.parse.ParseException;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class AsyncResult<R> {

    private R mData;
    private Exception mError;

    public R getData() {
        return this.mData;
    }

    public void setData(R data) {
        this.mData = data;
    }

    public Exception getError() {
        return this.mError;
    }

    public void setError(Exception error) {
        this.mError = error;
    }

    public boolean hasError() {
        return mError != null;
    }

    /**
     * This checks only the error, so a successful result can still have null data.
     */
    public boolean isSuccess() {
        return mError == null;
    }

    /**
     * Null data, empty arrays, empty collections and empty maps count as having no data, and any
     * other non-null object counts as data. For example, new int[0] gives false, and a one-element
     * list gives true.
     */
    public boolean hasData() {
        if(mData==null) return false;
        Class<?> type = mData.getClass();
        if (type.isArray()) {
            return Array.getLength(mData) > 0;
        } else if (mData instanceof Collection) {
            return ((Collection) mData).size() > 0;
        } else if (mData instanceof Map) {
            return ((Map) mData).size() > 0;
        } else if (mData instanceof Set) {
            return ((Set) mData).size() > 0;
        } else {
            return true;
        }
    }

    /**
     * Returns true only when the error is a ParseException whose code equals the argument; it
     * returns false when there is no error or another exception type.
     */
    public boolean isParseError(int code) {
        if (mError instanceof ParseException) {
            int ecode = ((ParseException)mError).getCode();
            return ecode == code;
        }
        return false;
    }
}
