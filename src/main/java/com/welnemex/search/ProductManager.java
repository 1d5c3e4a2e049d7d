/*
 * Checks and fetches one package's product database: download pings the product API and only then
 * starts a ProductDownloadTask, handing the task back at once so the caller can cancel it;
 * isDownloadRequired compares the local file and the stored download time with the server's
 * last-modified time.
 */
package com.welnemex.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welnemex.RealmManager;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.util.CancelableTask;
import com.welnemex.util.ThreadMarshaller;

import java.io.File;
import java.util.Date;

/**
 * Downloads the product database of one package and tells whether a newer one is on the server.
 */
public class ProductManager {

    public interface DownloadListener {
        /**
         * Download progress as the zip download reports it, on the main thread.
         */
        void onProgress(int progress);

        void onComplete(boolean success);
    }

    private final Context context;
    private final long packageId;

    public ProductManager(Context context, long packageId) {
        // Keeps the application context, so a passed activity is not held for the manager's
        // lifetime.
        this.context = context.getApplicationContext();
        this.packageId = packageId;
    }

    /**
     * Pings the product service first; the download starts when it answers. A task cancelled
     * meanwhile ends at once as a cancelled download. A failed ping reports its error and then
     * onComplete(false).
     */
    public CancelableTask download(DownloadListener listener, OnErrorListener<VariableException> errorListener) {
        ProductDownloadTask task = new ProductDownloadTask(packageId, listener, errorListener);
        // The task is returned before the ping answers; a failed ping is dispatched through
        // ThreadMarshaller, and either listener may be null.
        ProductApi.pingServer(ignored -> task.start(), error -> ThreadMarshaller.dispatch(() -> {
            if (errorListener != null) errorListener.onError(error);
            if (listener != null) listener.onComplete(false);
        }));
        return task;
    }

    /**
     * True when the database file is missing, was never fully downloaded (the
     * "<id>last_product_download" time that Variable may clear), or the server's Last-Modified is
     * newer than that time. Without an answer from the server, the last known server time is used.
     * Makes network calls, so it must not run on the main thread.
     */
    public boolean isDownloadRequired() {
        File file = new File(context.getFilesDir(), RealmManager.getProductRealmFileName(packageId));
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Preference keys start with the package id, so each package keeps its own times; -1 means
        // never stored.
        long downloadedAt = preferences.getLong(packageId + "last_product_download", -1L);
        // No network call is made when the file is missing or no download time is stored.
        if (!file.exists() || downloadedAt < 0) return true;

        Date serverDate = ProductApi.fetchLastModified(context, packageId);
        long updatedAt = serverDate != null ? serverDate.getTime() : preferences.getLong(packageId + "last_product_update", -1L);
        // Example: downloaded at 1000 and server at 2000 gives true; with no server answer and no
        // stored update time, -1 > 1000 gives false.
        return updatedAt > downloadedAt;
    }
}
