/*
 * Fetches calibration data over HTTPS through Retrofit and turns the responses into Realm objects.
 * Every call builds a fresh client and blocks on a synchronous request, so callers must be off the
 * main thread. The API key is read from a static holder at request time. A 404 becomes the
 * caller's own "not found" exception, while other failures become NetworkException 9014. isStale
 * compares a package's Last-Modified header with a stored fetch time to decide whether to refetch.
 */
package com.welnemex.bluetooth;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.error.CalibrationException;
import com.welnemex.error.NetworkException;
import com.welnemex.error.VariableException;

import io.realm.RealmList;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The vendor's calibration repository: per serial the calibration record and the device package
 * zip, per batch id the correction batch. Every request carries the device api key that
 * ConnectionManager was bound with.
 */
public interface CalibrationRepository {

    /**
     * The empty last segment gives the URL a trailing slash, which Retrofit requires of a base
     * URL. Relative paths are then resolved under v1/.
     */
    HttpUrl baseUrl = new HttpUrl.Builder().scheme("https").host("calibration.vendor.example")
            .addPathSegment("v1").addPathSegment("").build();

    /**
     * Interface fields are constants, so the key lives here.
     */
    final class ApiKeyHolder {
        /**
         * Volatile, so a key set on one thread is seen by the threads that make requests. Requests
         * read whatever value it holds when they are built.
         */
        public static volatile String apiKey;
    }

    @GET("calibrations/{serial}")
    Call<JsonObject> getCalibration(@Path("serial") String serial, @Query("api_key") String apiKey);

    @GET("batches/{batch}")
    Call<JsonObject> getBatch(@Path("batch") String batchId, @Query("api_key") String apiKey);

    /**
     * Takes an absolute URL, used for the package zip whose address getModelArchiveUrl builds.
     */
    @HEAD
    Call<Void> head(@Url String url);

    /**
     * A new OkHttpClient and Retrofit are built per call, with 30-second connect, read and write
     * timeouts.
     */
    private static CalibrationRepository create() {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(new OkHttpClient.Builder()
                        .readTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(CalibrationRepository.class);
    }

    /**
     * A 404 throws notFound; other failures are network errors (9014).
     */
    private static JsonObject execute(Call<JsonObject> call, VariableException notFound) throws VariableException {
        final Response<JsonObject> response;
        try {
            // Synchronous; an IOException here means no response was received at all.
            response = call.execute();
        } catch (IOException e) {
            throw new NetworkException(9014, "failed to fetch calibration", e);
        }
        // Checked before the generic success test, so a missing record raises the caller's
        // exception rather than 9014.
        if (response.code() == 404) {
            throw notFound;
        }
        // A success code with an empty body also counts as a failure.
        if (!response.isSuccessful() || response.body() == null) {
            throw new NetworkException(9014, "failed to fetch calibration, status " + response.code());
        }
        return response.body();
    }

    private static RealmList<Double> toRealmList(JsonArray array) {
        RealmList<Double> list = new RealmList<>();
        for (JsonElement element : array) {
            // A non-numeric element throws from getAsDouble.
            list.add(element.getAsDouble());
        }
        return list;
    }

    /**
     * The Muse family's calibration record of a serial, stamped with the local fetch time.
     */
    static CalibrationData fetchCalibration(String serialNumber) throws VariableException {
        // A 404 for this serial raises a CalibrationException for it.
        final JsonObject json = execute(create().getCalibration(serialNumber, ApiKeyHolder.apiKey), new CalibrationException(serialNumber));
        final CalibrationData data = new CalibrationData();
        data.setSerialNumber(serialNumber);
        // model_number, native_batch, offsets and white_point are required. If one is missing, a
        // null JSON element leads to an unchecked exception rather than a VariableException.
        data.setModelNumber(json.get("model_number").getAsString());
        data.setNativeBatch(json.get("native_batch").getAsString());
        // batch_id is optional and is null when absent.
        data.batchId = json.has("batch_id") ? json.get("batch_id").getAsString() : null;
        data.offsets = toRealmList(json.getAsJsonArray("offsets"));
        data.whitePoint = toRealmList(json.getAsJsonArray("white_point"));
        // The whole record is kept as the package bytes, so getPackageJson returns this same JSON.
        data.setData(json.toString().getBytes(StandardCharsets.UTF_8));
        // The local fetch time, which isStale later compares with the server's Last-Modified.
        data.setTimestamp(new Date().getTime());
        return data;
    }

    static CalibrationBatch buildBatch(String batchId) throws VariableException {
        // A null id is rejected before any request is made.
        if (batchId == null) {
            throw new VariableException(9009, "missing calibration batch id");
        }
        final JsonObject json = execute(create().getBatch(batchId, ApiKeyHolder.apiKey), new VariableException(9009, "missing calibration batch " + batchId));
        final CalibrationBatch batch = new CalibrationBatch();
        batch.batch = batchId;
        batch.sourceBatch = json.get("source_batch").getAsString();
        // The payload object is stored as text and parsed again by CalibrationBatch.getPayload.
        batch.payload = json.getAsJsonObject("payload").toString();
        batch.batchIds = new RealmList<>();
        for (JsonElement id : json.getAsJsonArray("batch_ids")) {
            batch.batchIds.add(id.getAsString());
        }
        return batch;
    }

    /**
     * Stale when the device package changed after it was fetched (its Last-Modified is later than
     * timestamp). When the repository cannot be asked, the stored copy stays in use.
     */
    static boolean isStale(String serialNumber, long timestamp) {
        try {
            final Response<Void> response = create().head(getModelArchiveUrl(serialNumber)).execute();
            final Date modified = response.headers().getDate("Last-Modified");
            // Stale only on a successful response that carries a Last-Modified later than the
            // fetch time. Example: fetched at 1000 ms, modified at 2000 ms, so stale; a missing
            // header or an error status gives false.
            return response.isSuccessful() && modified != null && modified.getTime() > timestamp;
        } catch (IOException e) {
            Log.w("Variable-SDK", "could not check calibration of " + serialNumber, e);
            // An IOException gives false, so an unreachable server never forces a refetch.
            return false;
        }
    }

    /**
     * The device package zip of a serial: info_v2.json and the networks' .pb files.
     */
    static String getModelArchiveUrl(String serialNumber) {
        // HttpUrl encodes the serial and the key, so special characters in either cannot break the
        // path or query.
        return baseUrl.newBuilder()
                .addPathSegment("packages")
                .addPathSegment(serialNumber + ".zip")
                .addQueryParameter("api_key", ApiKeyHolder.apiKey)
                .build()
                .toString();
    }
}
