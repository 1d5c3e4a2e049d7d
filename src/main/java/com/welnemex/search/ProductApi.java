/*
 * Declares the product service endpoints as a Retrofit interface, plus static helpers that build
 * their own Retrofit instances. The POST endpoints send a session token and subscription id as
 * headers, with a JSON body where one is declared. downloadZip streams a named file from whichever
 * base URL its Retrofit was built with. fetchLastModified uses buildZipCall to read the package
 * zip's Last-Modified header, first from the primary base and then from the cached one. It saves
 * any date it finds in default SharedPreferences. pingServer checks v2/status asynchronously and
 * reports through the success or error listener.
 */
package com.welnemex.search;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.util.OnDownloadListener;

import java.io.IOException;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;

interface ProductApi {

    /**
     * Both bases end in "/", which Retrofit needs so that relative paths such as the zip name
     * resolve under the v1 path.
     */
    HttpUrl primaryUrl = Objects.requireNonNull(HttpUrl.get(URI.create("https://cdn.example/v1/")));
    HttpUrl cloudfrontUrl = Objects.requireNonNull(HttpUrl.get(URI.create("https://cdn-cache.example/product-db-zips/v1/")));

    @GET("{file}")
    @Streaming
    Call<ResponseBody> downloadZip(@Path("file") String file);

    @GET("v2/status")
    Call<JsonObject> getStatus();

    @POST("v2/count")
    @Headers({"Content-Type: application/json;charset=utf-8", "Accept: application/json"})
    Call<JsonObject> countProducts(@Header("Session-Token") String sessionToken,
                                   @Header("CAS_SUB_ID") long subscriptionId);

    @POST("v2/product")
    @Headers({"Content-Type: application/json;charset=utf-8", "Accept: application/json"})
    Call<JsonObject> getProduct(@Header("Session-Token") String sessionToken,
                                @Header("CAS_SUB_ID") long subscriptionId,
                                @Body HashMap<String, String> uuids);

    @POST("v2/search2")
    @Headers({"Content-Type: application/json;charset=utf-8", "Accept: application/json"})
    Call<JsonObject> searchProducts(@Header("Session-Token") String sessionToken,
                                    @Header("CAS_SUB_ID") long subscriptionId,
                                    @Body Map<String, Object> query);

    @POST("v2/products")
    @Headers({"Content-Type: application/json;charset=utf-8", "Accept: application/json"})
    Call<JsonArray> getProducts(@Header("Session-Token") String sessionToken,
                                @Header("CAS_SUB_ID") long subscriptionId,
                                @Body HashMap<String, Object> filters);

    @POST("v2/filters3")
    @Headers({"Content-Type: application/json;charset=utf-8", "Accept: application/json"})
    Call<JsonObject> getFilters(@Header("Session-Token") String sessionToken,
                                @Header("CAS_SUB_ID") long subscriptionId,
                                @Body Map<String, Object> selectedFilters);

    @POST("v2/filters3/inspirations")
    @Headers({"Content-Type: application/json;charset=utf-8", "Accept: application/json"})
    Call<JsonObject> getInspirationFilters(@Header("Session-Token") String sessionToken,
                                           @Header("CAS_SUB_ID") long subscriptionId,
                                           @Body Map<String, Object> selectedFilters);

    /**
     * Runs execute() synchronously on the calling thread, which therefore cannot be the Android
     * main thread. It returns null when neither base yields a date.
     */
    static Date fetchLastModified(Context context, long packageID) {
        Date serverDate = null;

        try {
            Call<ResponseBody> call = buildZipCall(primaryUrl, packageID);
            Response<ResponseBody> response = call.execute();
            // OkHttp's Headers.getDate returns null for an absent or unparseable header. The
            // status code is not checked. Only the headers are read, so the streamed body is closed.
            serverDate = response.headers().getDate("Last-Modified");
            if (response.body() != null) response.body().close();
        } catch (IOException e) {
            Log.w("Vendor-SDK", "error fetching headers from amazon", e);
        }

        // The preference key is the package id followed by the suffix, and the value is epoch
        // milliseconds. For example, package 42 writes millis under "42last_product_update".
        if (serverDate != null) {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putLong(packageID + "last_product_update", serverDate.getTime())
                    .apply();
            return serverDate;
        }

        // Reached only when the primary request gave no date, either because the header was
        // missing or unparseable or because the request threw IOException.
        try {
            Call<ResponseBody> call = buildZipCall(cloudfrontUrl, packageID);
            Response<ResponseBody> response = call.execute();
            serverDate = response.headers().getDate("Last-Modified");
            if (response.body() != null) response.body().close();
            if (serverDate != null) {
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                        .putLong(packageID + "last_product_update", serverDate.getTime())
                        .apply();
            }
        } catch (IOException e) {
            Log.w("Vendor-SDK", "error fetching headers from Cloudfront with Caching", e);
        }

        return serverDate;
    }

    static Call<ResponseBody> buildZipCall(HttpUrl baseUrl, long packageID) {
        // Each call builds a new OkHttp client. The read and write timeouts are 60 seconds, while
        // the connect timeout is 10 minutes.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(Objects.requireNonNull(baseUrl))
                .client(new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(10, TimeUnit.MINUTES)
                        .build())
                .addConverterFactory(GsonConverterFactory.create()).build();
        ProductApi api = retrofit.create(ProductApi.class);

        // Locale.US keeps the digits ASCII. For example, package 42 gives "vp-dbs-42.zip", which
        // is appended to the base path.
        String zipName = String.format(Locale.US, "vp-dbs-%d.zip", packageID);
        return api.downloadZip(zipName);
    }

    static void pingServer(final OnDownloadListener<Void> listener,
                           final OnErrorListener<NetworkException> errorListener) {

        // The empty last segment makes the base path end in "ss/", so "v2/status" resolves beneath
        // it instead of replacing "ss".
        Retrofit retrofit = new Retrofit.Builder().baseUrl(
                new HttpUrl.Builder()
                        .scheme("https")
                        .host("api.service.example")
                        .addPathSegment("ss")
                        .addPathSegment("")
                        .build())
                .client(new OkHttpClient.Builder()
                        .readTimeout(60, TimeUnit.SECONDS)
                        .writeTimeout(60, TimeUnit.SECONDS)
                        .connectTimeout(60, TimeUnit.SECONDS)
                        .build())
                .addConverterFactory(GsonConverterFactory.create()).build();

        ProductApi api = retrofit.create(ProductApi.class);
        // enqueue returns at once. On Android, Retrofit runs these callbacks on the main thread by
        // default.
        api.getStatus().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Any 2xx status counts as success and the body is ignored. Other statuses and
                // transport failures both report NetworkException 9004.
                if (response.isSuccessful()) {
                    listener.onDownloadSuccess(null);
                    return;
                }
                errorListener.onError(new NetworkException(9004, "failed to ping server"));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                errorListener.onError(new NetworkException(9004, "failed to ping server", t));
            }
        });
    }
}
