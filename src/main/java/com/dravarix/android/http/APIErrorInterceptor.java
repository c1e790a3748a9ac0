/*
 * Watches each call that passes through an OkHttp client and reports failures to an
 * APIErrorListener on the main thread. A transport IOException is reported with code -1 and then
 * rethrown. A status outside 200 to 299 has its body read and parsed as JSON for its "code" and
 * "error" fields, which are reported. The caller then gets a rebuilt response carrying the same
 * body text. Responses with a success status pass through untouched.
 */
package com.dravarix.android.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dravarix.android.data.APIErrorListener;
import com.dravarix.android.data.IOUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class APIErrorInterceptor implements Interceptor {

    /**
     * A Handler on the main looper makes every listener callback run on the UI thread rather than
     * on the network thread that calls intercept.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final APIErrorListener mErrorListener;

    public APIErrorInterceptor(APIErrorListener errorListener) {
        mErrorListener = errorListener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();
        final Response response;
        try {
            response = chain.proceed(request);
        } catch (final IOException ioException) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // -1 stands in for a server code because the request got no response at all.
                    mErrorListener.onRequestError(-1, ioException.getMessage(), request);
                }
            });
            throw ioException; }

        int code = response.code();

        if (code < 200 || code > 299) {
            // Reading the stream consumes the body, which OkHttp allows only once, hence the
            // rebuilt response below.
            String result = IOUtil.readStream(response.body().byteStream());

            // Rebuild the response around the drained body, so the caller still reads the error.
            Response newResponse = response.newBuilder()
                    .body(ResponseBody.create(response.body().contentType(), result)).build();

            try {
                JSONObject error = new JSONObject(result);
                // getInt throws JSONException when "code" is missing or not a number, and so does
                // a body that is not JSON; either way the call lands in the catch and reports -1.
                // optString gives "" when "error" is missing. A body {"code": 101, "error": "x"}
                // reports 101 and "x".
                final int Id = error.getInt("code");
                final String json = error.optString("error");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mErrorListener.onRequestError(Id, json, request);
                    }
                });
            } catch (final JSONException jsonException) {
                Timber.e("Error parsing error JSON from response.", jsonException);
                Log.v("error","message "+jsonException.getMessage());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mErrorListener.onRequestError(-1, jsonException.getMessage(), request);
                    }
                });
            }
            // The listener call is only queued on the main thread, so the caller may see this
            // response before the callback runs.
            return newResponse;
        }

        return response;
    }
}
