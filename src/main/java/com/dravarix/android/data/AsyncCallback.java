/*
 * Receives the AsyncResult once an AsyncCall has both a result and this callback.
 */
package com.dravarix.android.data;

public interface AsyncCallback<R> {

    void onResult(AsyncResult<R> result);
}
