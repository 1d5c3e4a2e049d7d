/*
 * Downloads a zip archive into a temporary cache file, through either a Retrofit call or an OkHttp
 * request on a shared client. It then extracts entries to the files chosen by ZipFileNode rules.
 * download() runs fetch and then unzip, and deletes the temporary file however they end. cancel()
 * sets a volatile flag that both loops check, and it also cancels the HTTP call. fail() turns
 * errors that leave fetch into a DownloadErrors kind.
 */
package com.welnemex.util.zip;

import android.content.Context;

import com.welnemex.util.CancelableTask;
import com.welnemex.util.ProgressListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Downloads a zip archive into the cache directory, then unpacks the entries its nodes take.
 * download() blocks, so it runs off the main thread; progress (bytes received) is reported on
 * that thread. Targets are replaced only after the whole archive unpacked, so a failed download
 * leaves the previous files in place. Failures are DownloadErrors, or plain IOExceptions of the
 * local file system.
 */
public class ZipFileDownloadTask implements CancelableTask {
    /**
     * One client shared by every URL-based task, with 60-second connect, read and write timeouts.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .connectTimeout(60, TimeUnit.SECONDS)
            .build();

    private final Context context;
    /**
     * Exactly one of call and rawCall is non-null, depending on which public constructor was used;
     * fetch and cancel branch on whether call is null.
     */
    private final Call<ResponseBody> call;
    private final okhttp3.Call rawCall;
    private final List<ZipFileNode> nodes;
    private final ProgressListener listener;
    /**
     * Both flags are volatile because cancel() may run on a different thread than download().
     * canceled stops the loops, and finished records that download() has returned.
     */
    private volatile boolean canceled;
    private volatile boolean finished;

    public ZipFileDownloadTask(Context context, Call<ResponseBody> call, List<ZipFileNode> nodes, ProgressListener listener) {
        this(context, call, null, nodes, listener);
    }

    public ZipFileDownloadTask(Context context, String url, List<ZipFileNode> nodes, ProgressListener listener) {
        this(context, null, CLIENT.newCall(new Request.Builder().url(url).build()), nodes, listener);
    }

    private ZipFileDownloadTask(Context context, Call<ResponseBody> call, okhttp3.Call rawCall, List<ZipFileNode> nodes, ProgressListener listener) {
        this.context = context;
        this.call = call;
        this.rawCall = rawCall;
        this.nodes = nodes;
        this.listener = listener;
    }

    public void download() throws IOException {
        try {
            // A task canceled before it starts fails at once, without creating a temporary file.
            if (canceled) {
                throw DownloadErrors.CANCELED.with(null);
            }
            File zip = File.createTempFile("download", ".zip", context.getCacheDir());
            try {
                fetch(zip);
                unzip(zip);
            } finally {
                zip.delete();
            }
        } finally {
            // finished is set even on failure, so isRunning turns false however download() ends.
            finished = true;
        }
    }

    private void fetch(File zip) throws IOException {
        ResponseBody body;
        int code;
        try {
            if (call != null) {
                Response<ResponseBody> response = call.execute();
                code = response.code();
                // A Retrofit response keeps a failing body in errorBody, so that body is taken to
                // have a stream to close either way; a raw OkHttp response keeps both kinds in
                // body.
                body = response.isSuccessful() ? response.body() : response.errorBody();
            } else {
                okhttp3.Response response = rawCall.execute();
                code = response.code();
                body = response.body();
            }
        } catch (IOException e) {
            // A failure before any response arrives maps to CONNECTION_FAILED, or to CANCELED if
            // cancel() has already run.
            throw fail(e, DownloadErrors.CONNECTION_FAILED);
        }
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(zip)) {
            // The status check sits inside the try, so the body stream and the file still close.
            // The DownloadErrors thrown here passes through fail unchanged. For example, 404
            // becomes CALIBRATION_NOT_FOUND and 500 becomes DOWNLOAD_FAILED, each with an "HTTP
            // <code>" cause.
            if (code < 200 || code > 299) {
                throw (code == 404 ? DownloadErrors.CALIBRATION_NOT_FOUND : DownloadErrors.DOWNLOAD_FAILED).with(new IOException("HTTP " + code));
            }
            byte[] buffer = new byte[64 * 1024];
            int total = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (canceled) {
                    throw DownloadErrors.CANCELED.with(null);
                }
                out.write(buffer, 0, n);
                total += n;
                if (listener != null) {
                    // The listener gets the cumulative total, for example 65536 and then 131072
                    // after two full chunks.
                    listener.onProgress(total);
                }
            }
        } catch (IOException e) {
            // Any I/O error while streaming, including a socket closed by cancel(), becomes
            // DOWNLOAD_FAILED, or CANCELED once cancel() has run.
            throw fail(e, DownloadErrors.DOWNLOAD_FAILED);
        }
    }

    private void unzip(File zip) throws IOException {
        // target -> its ".part" file, moved over the target once every entry is written
        Map<File, File> parts = new LinkedHashMap<>();
        // Holds the nodes that received at least one entry; every node must be in this set before
        // any target is replaced.
        Set<ZipFileNode> filled = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
            byte[] buffer = new byte[64 * 1024];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (canceled) {
                    throw DownloadErrors.CANCELED.with(null);
                }
                if (entry.isDirectory()) {
                    continue;
                }
                for (ZipFileNode node : nodes) {
                    // The first node whose target() accepts the entry takes it, and the break
                    // stops the remaining nodes, so list order decides overlaps.
                    File target = node.target(entry.getName());
                    if (target == null) {
                        continue;
                    }
                    // Each entry is written beside its target with ".part" appended, and the
                    // existing target stays untouched until the final moves.
                    File part = new File(target.getPath() + ".part");
                    File parent = target.getAbsoluteFile().getParentFile();
                    if (!parent.exists() && !parent.mkdirs()) {
                        throw new IOException("failed to create " + parent);
                    }
                    try (OutputStream out = new FileOutputStream(part)) {
                        int n;
                        // ZipInputStream.read returns -1 at the end of the current entry, not the
                        // end of the archive, so this loop copies exactly one entry.
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                        }
                    }
                    // A later entry mapped to the same target rewrites the same part file under
                    // the same key, so the last such entry wins.
                    parts.put(target, part);
                    filled.add(node);
                    break;
                }
            }
            // If no entry matched some node, the whole download fails, and the finally block
            // discards every part.
            for (ZipFileNode node : nodes) {
                if (!filled.contains(node)) {
                    throw DownloadErrors.DOWNLOAD_FAILED.with(new ZipException("archive has no entry for " + node));
                }
            }
            for (Map.Entry<File, File> e : parts.entrySet()) {
                Files.move(e.getValue().toPath(), e.getKey().toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (ZipException e) {
            throw DownloadErrors.DOWNLOAD_FAILED.with(e);
        } finally {
            for (File part : parts.values()) {
                // Parts that were already moved no longer exist, so delete only removes leftovers
                // after a failure.
                part.delete();
            }
        }
    }

    private IOException fail(IOException e, DownloadErrors kind) {
        if (e instanceof DownloadErrors) {
            return e;
        }
        // Once cancel() has run, any error is reported as CANCELED instead of the given kind.
        return (canceled ? DownloadErrors.CANCELED : kind).with(e);
    }

    @Override
    public void cancel() {
        // The flag is set before the call is cancelled, so a read that fails because of the cancel
        // already sees it in fail().
        canceled = true;
        if (call != null) {
            call.cancel();
        } else {
            rawCall.cancel();
        }
    }

    @Override
    public boolean isRunning() {
        // Returns true from construction until cancel() or the end of download(), including the
        // time before download() is called.
        return !canceled && !finished;
    }
}
