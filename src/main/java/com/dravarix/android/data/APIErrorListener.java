/*
 * Callback for a failed network request: its request code, an error message and the OkHttp request
 * that was sent.
 */
package com.dravarix.android.data;

import okhttp3.Request;

public interface APIErrorListener {

    void onRequestError(int requestCode, String message, Request originalRequest);
}
