/*
 * Sends one authentication request over HTTPS and returns the JSON reply. Each call to
 * authenticate builds its own Retrofit client with 30-second read, write and connect timeouts and
 * a Gson converter. It puts the token in a one-field JSON body and sends it, with the cast value
 * as the CAST header, through the requestAuth method that Retrofit generates. Every failure leaves
 * as a NetworkException.
 */
package com.welnemex;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welnemex.error.NetworkException;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

interface AuthService {

    /**
     * Interface fields are implicitly static and final, so every client that authenticate builds
     * shares this base URL.
     */
    HttpUrl baseUrl = new HttpUrl.Builder().scheme("https").host("auth.vendor.example").build();

    static JsonObject authenticate(String cast, String token) throws NetworkException {


        // A new OkHttp client and Retrofit instance are built on every call, and nothing is kept
        // between calls.
        final Retrofit authRetrofit = new Retrofit.Builder()
                .client(new OkHttpClient.Builder()
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .build())
                .baseUrl(AuthService.baseUrl)
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build();

        JsonObject body = new JsonObject();
        body.addProperty("token", token);

        // Retrofit makes the implementation of requestAuth from its annotations, so the static
        // method calls the generated proxy and not an instance of its own.
        AuthService authService = authRetrofit.create(AuthService.class);

        try {
            final Response<JsonObject> response = authService.requestAuth(cast, body).execute();

            // A non-2xx reply becomes NetworkException code -1, carrying the "message" field of
            // the JSON error body, or the HTTP status text when the body has none. I/O failures
            // become code 9004.
            if (!response.isSuccessful()){
                // The converter comes from the same Retrofit instance, so the error body is parsed
                // by the same Gson setup as a success body.
                final Converter<ResponseBody, JsonObject> jsonConverter = authRetrofit.responseBodyConverter(JsonObject.class, new Annotation[0]);
                String message = response.message();
                try {
                    message = jsonConverter.convert(response.errorBody()).get("message").getAsString();
                } catch (RuntimeException noMessage) {
                    // no JSON object with a message: the status text stands
                }
                throw new NetworkException(-1, message);
            }

            return response.body();
        } catch (IOException e) {
            throw new NetworkException(9004, " network failure", e);
        }

    }

    /**
     * The relative path is resolved against baseUrl, and the JsonObject body is serialized by the
     * Gson converter factory.
     */
    @POST("cas/sdk/auth")
    Call<JsonObject> requestAuth(@Header("CAST") String cast, @Body JsonObject body);
}
