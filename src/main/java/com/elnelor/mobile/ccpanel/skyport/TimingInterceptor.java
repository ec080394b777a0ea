/*
 * OkHttp interceptor that times each request from handoff to response and prints the elapsed
 * milliseconds.
 */
package com.elnelor.mobile.ccpanel.skyport;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class TimingInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        long t1 = System.nanoTime();
        Request request = chain.request();

        // If proceed throws, the exception passes up and no time is printed.
        Response response = chain.proceed(request);

        long t2 = System.nanoTime();
        // Integer division truncates, so 1,999,999 ns prints as 1 ms.
        System.out.println("Request Time taken : " + (t2 - t1) / 1_000_000 + " ms");
        return response;
    }
}
