package com.dravarix.android.http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class SessionTokenHeader implements Interceptor{

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request=chain.request();
        // The header is added only for a signed-in user's request, which Parse sends with the
        // user's token; otherwise the request goes out unchanged. Asking ParseUser for the current
        // user here would wait on Parse's user queue, which a log-out holds while its own request
        // runs.
        String sessionToken = request.header("X-Parse-Session-Token");
        if(sessionToken!=null){
            // addHeader appends, so any sessionToken header already on the request is kept
            // alongside this one.
            request= request.newBuilder()
                    .addHeader("sessionToken",sessionToken)
                    .build();
        }
        return chain.proceed(request);
    }
}
