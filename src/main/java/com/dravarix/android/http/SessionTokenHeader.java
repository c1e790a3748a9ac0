package com.dravarix.android.http;

import com.parse.ParseUser;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class SessionTokenHeader implements Interceptor{

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request=chain.request();
        // The header is added only for a signed-in, authenticated user with a token; otherwise the
        // request goes out unchanged.
        if(ParseUser.getCurrentUser()!=null && ParseUser.getCurrentUser().isAuthenticated() && ParseUser.getCurrentUser().getSessionToken()!=null){
            // addHeader appends, so any sessionToken header already on the request is kept
            // alongside this one.
            request= request.newBuilder()
                    .addHeader("sessionToken",ParseUser.getCurrentUser().getSessionToken())
                    .build();
        }
        return chain.proceed(request);
    }
}
