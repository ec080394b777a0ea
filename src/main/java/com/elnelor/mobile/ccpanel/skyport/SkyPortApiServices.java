/*
 * Retrofit endpoint declarations: one GET that lists profiles and one POST that sends a profile
 * payload. Both take the caller's Authorization header value.
 */
package com.elnelor.mobile.ccpanel.skyport;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface SkyPortApiServices {

    /**
     * No leading slash, so the path is appended to the base URL's own path.
     */
    @GET("api/V2/virtualclient/vic/")
    Call<List<SkyPortProfilesListData>> getData(@Header("Authorization") String authorization);

    /**
     * The leading slash resolves the path from the host root, dropping any path in the base URL.
     * Void ignores the body.
     */
    @POST("/api/V2/virtualclient/profileData/")
    Call<Void> postPayload(@Header("Authorization") String authToken, @Body SkyPortProfilePayload payload);


}
