/*
 * Retrofit endpoint that POSTs a SessionPayload as the request body and reads no response body.
 */
package com.garvono.GarvonoApp;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ApiService {

    @POST("api/garvono/mobile/upload")
    Call<Void> sendSessionData(@Body SessionPayload payload);
}
