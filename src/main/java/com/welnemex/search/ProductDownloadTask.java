/*
 * Downloads a product package's realm data as a zip archive, then compacts the realm and records
 * the server's last-modified time. start launches a named thread that blocks on a
 * CompletableFuture running the download runnable. That runnable builds a ZipFileDownloadTask,
 * reports progress through ThreadMarshaller and ends in finish with an error flag. cancel and
 * isRunning share the volatile cancelRequested flag and downloadTask reference with the worker, so
 * they can be called from any thread before or during the download.
 */
package com.welnemex.search;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.error.NetworkException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.util.CancelableTask;
import com.welnemex.util.ThreadMarshaller;
import com.welnemex.util.zip.ZipFileDownloadTask;
import com.welnemex.util.zip.ZipFileNode;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import java8.util.concurrent.CompletableFuture;

class ProductDownloadTask implements CancelableTask {

    /**
     * Held weakly so the task does not keep the application context reachable; each use reads it
     * again with get().
     */
    private final WeakReference<Context> contextRef;
    private final ProductManager.DownloadListener listener;
    private final OnErrorListener<VariableException> errorListener;
    private final long packageId;
    private volatile boolean cancelRequested = false;
    private volatile ZipFileDownloadTask downloadTask;

    ProductDownloadTask(long packageId, ProductManager.DownloadListener listener, OnErrorListener<VariableException> errorListener) {

        Context context = Variable.instance().getConfiguration().getApplicationContext();

        contextRef = new WeakReference<>(context);
        this.packageId = packageId;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    /**
     * Lists the archive entries to extract: one node that pairs the entry name ".realm" with this
     * package's product realm file.
     */
    private static List<ZipFileNode> createZipNodes(long packageId) {
        List<ZipFileNode> nodes = new ArrayList<>();

        // Add realm file
        nodes.add(new ZipFileNode(".realm", RealmManager.getProductRealmFile(packageId)));

        return nodes;
    }

    /**
     * Runs on the download thread after both success and failure. It compacts the package realm,
     * then asks the server for its last-modified date, so it makes a network call even on the
     * error path.
     */
    private void finish(boolean error) {

        RealmManager.compactProductRealm(packageId, true);

        Date lastModifiedAt = ProductApi.fetchLastModified(contextRef.get(), packageId);

        // Only a success records the server's last-modified time, under the key packageId +
        // "last_product_download". For example, package 42 is stored as "42last_product_download".
        // Without a date nothing is recorded, so isDownloadRequired asks for the download again.
        if (!error && lastModifiedAt != null) {
            PreferenceManager.getDefaultSharedPreferences(contextRef.get())
                             .edit()
                             .putLong(packageId + "last_product_download", lastModifiedAt.getTime())
                             .apply();
        }

        if (listener != null) {
            // onComplete is called directly on the download thread, not through ThreadMarshaller,
            // and receives true only when error is false.
            System.gc();
            listener.onComplete(!error);
        }
    }

    private Runnable createDownloadRunnable() {
        return () -> {

            try {

                // downloadTask is assigned only once this runnable executes. Until then cancel()
                // and isRunning() see null and rely on cancelRequested, which is honoured here.
                downloadTask = new ZipFileDownloadTask(contextRef.get(),
                                                       ProductApi.buildZipCall(ProductApi.primaryUrl,
                                                                               packageId),
                                                       createZipNodes(packageId),
                                                       bytesTransferred -> ThreadMarshaller.dispatch(() -> {
                                                           if (listener != null) listener.onProgress(
                                                                   bytesTransferred);
                                                       }));
                if (cancelRequested) downloadTask.cancel();

                downloadTask.download();

                finish(false);

            } catch (IOException e) {
                Log.e("SearchLib", "network request failed", e);
                // The error is handed to ThreadMarshaller before finish(true) compacts the realm
                // and reports onComplete(false).
                ThreadMarshaller.dispatch(createErrorRunnable(errorListener, e));
                finish(true);
            }
        };
    }

    /**
     * Static, so the lambda captures only the listener and the cause; the cause is wrapped in a
     * NetworkException with code 9004.
     */
    private static Runnable createErrorRunnable(OnErrorListener<VariableException> errorListener, Throwable e) {
        return () -> {
            if (errorListener != null) errorListener.onError(new NetworkException(9004,
                                                                                  "failed downloading products",
                                                                                  e));
        };
    }

    /**
     * The named thread only waits on join, while the download itself runs on CompletableFuture's
     * default async executor.
     */
    private Runnable createBackgroundRunnable() {
        return () -> CompletableFuture.runAsync(createDownloadRunnable()).join();
    }

    @Override
    public void cancel() {
        // Set first, so a download task created meanwhile still sees it.
        cancelRequested = true;
        ZipFileDownloadTask task = downloadTask;
        if (task == null) {
            return;
        }
        task.cancel();
    }

    @Override
    public boolean isRunning() {
        ZipFileDownloadTask task = downloadTask;
        // Before the worker creates the download task, the task counts as running unless cancel
        // was called, and this holds even before start.
        if (task == null) return !cancelRequested;
        return task.isRunning();
    }

    /**
     * @return this
     */
    CancelableTask start() {
        // Each call starts a new thread that runs its own download.
        new Thread(createBackgroundRunnable(), "Download Manager").start();
        return this;
    }
}
