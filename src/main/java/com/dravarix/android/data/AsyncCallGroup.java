/*
 * Collects AsyncCalls so that every callback can be detached in one step. For calls created by
 * AsyncExec, this also cancels their tasks.
 */
package com.dravarix.android.data;

import java.util.ArrayList;
import java.util.List;

public class AsyncCallGroup {

    private final List<AsyncCall<?>> mCalls = new ArrayList<>();

    /**
     * Returns the same call that was passed in, so it can be added and assigned in one expression.
     */
    public <R> AsyncCall<R> add(AsyncCall<R> call) {
        mCalls.add(call);
        return call;
    }

    public void clearCallbacks() {
        for (AsyncCall<?> call : mCalls) {
            call.clearCallback();
        }
    }
}
