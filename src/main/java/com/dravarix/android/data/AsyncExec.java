/*
 * Runs a Callable on AsyncTask's thread pool and returns an AsyncCall right away. The background
 * step captures either the value or the exception in an AsyncResult. onPostExecute hands that
 * result to the call on the main thread, and the call's callback fires once one is set.
 */
package com.dravarix.android.data;

import android.os.AsyncTask;

import java.util.concurrent.Callable;

import timber.log.Timber;

public class AsyncExec {

    public static <T> AsyncCall<T> exec(final Callable<T> callable) {
        final AsyncCall<T> call = new AsyncCall<T>() {
            // Clearing the callback also cancels the task and interrupts its thread, so an
            // abandoned call stops its work.
            @Override
            public void clearCallback() {
                super.clearCallback();
                if (taskHolder != null) {
                    taskHolder.cancel(true);
                }
            }
        };
        MyTask<T> task = new MyTask<>(callable, call);
        // executeOnExecutor returns the task itself, which is stored so that clearCallback can
        // cancel it later.
        call.setTaskHolder(task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
        return call;
    }

    private static class MyTask<T> extends AsyncTask<Void, Void, AsyncResult<T>> {

        private final Callable<T> callable;
        private final AsyncCall<T> call;

        public MyTask(Callable<T> callable, AsyncCall<T> call) {
            this.callable = callable;
            this.call = call;
        }

        @Override
        protected AsyncResult<T> doInBackground(Void... params) {
            AsyncResult<T> result = new AsyncResult<>();
            // Any exception is captured in the result instead of propagating, and the data then
            // stays null.
            try {
                result.setData(callable.call());
            } catch (Exception e) {
                Timber.e(e, "Error executing background operation.");
                result.setError(e);
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(AsyncResult<T> result) {
            super.onPostExecute(result);
            // AsyncTask calls onCancelled instead of this method after cancel, so a cancelled call
            // never receives a result.
            call.setResult(result);
        }
    }
}
