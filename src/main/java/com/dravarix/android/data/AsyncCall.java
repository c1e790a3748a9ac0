/*
 * Holds an asynchronous result and the callback that should receive it, and delivers the result as
 * soon as both are present, whichever arrives first. Callers can detach the callback, and
 * subclasses can react to that; AsyncExec uses this to cancel the task.
 */
package com.dravarix.android.data;

import android.os.AsyncTask;

public class AsyncCall<R> {

    private volatile AsyncResult<R> mResult;
    private volatile AsyncCallback<R> mCallback;
    /**
     * This field is package-private so that the subclass in AsyncExec can reach the running task
     * when the callback is cleared.
     */
    volatile AsyncTask taskHolder;

    /**
     * The callback runs on every call while both fields are set, so setting a new result delivers
     * it again.
     */
    private void update() {
        if (mCallback != null && mResult != null) {
            mCallback.onResult(mResult);
        }
    }

    public void setResult(AsyncResult<R> result) {
        this.mResult = result;
        update();
    }

    public void setResult(Exception ex, R data) {
        AsyncResult<R> asyncResult = new AsyncResult<>();
        asyncResult.setError(ex);
        asyncResult.setData(data);
        setResult(asyncResult);
    }

    public void setCallback(AsyncCallback<R> callback) {
        // The identity check stops a result from being delivered twice when the same callback is
        // set again.
        if (mCallback != callback) {
            this.mCallback = callback;
            update();
        }
    }

    public void clearCallback() {
        mCallback = null;
    }

    public void setTaskHolder(AsyncTask task) {
        this.taskHolder = task;
    }
}
