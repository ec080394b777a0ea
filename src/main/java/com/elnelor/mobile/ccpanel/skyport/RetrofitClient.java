package com.elnelor.mobile.ccpanel.skyport;

import android.util.Log;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Lazily builds one Retrofit instance that all callers share.
 */
public class RetrofitClient {


    // for Virtual Client API
    private static String BASE_URL = "https://test-backend.example/";
    private static Retrofit retrofit;

    public static Retrofit getClient() {

        // The build is logged as prod and the base URL is set on every call. This happens before
        // the null check, so the URL is already set when the first build happens. The system
        // property skyport.base.url points it elsewhere (the stand-in backend).
        Log.e("BuildConfig", "Prod build type");
        BASE_URL = System.getProperty("skyport.base.url", "https://backend.example/");
        // Built only once. Later changes to BASE_URL do not affect the instance already built.
        if (retrofit == null) {
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            httpClient.addInterceptor(new TimingInterceptor());

            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())

                    .build();
        }
        return retrofit;
    }

}
