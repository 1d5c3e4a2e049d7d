/*
 * Defines four shared IOException kinds that ZipFileDownloadTask throws. with() makes a fresh
 * instance of the same kind carrying a cause, and equals and hashCode look only at the message, so
 * these copies still match the constants.
 */
package com.welnemex.util.zip;

import java.io.IOException;
import java.util.Objects;

/**
 * The failures of a ZipFileDownloadTask. Callers compare with equals, which matches the kind, so a
 * thrown copy keeps its own cause.
 */
public final class DownloadErrors extends IOException {
    /** The server has no archive at that address (HTTP 404). */
    public static final DownloadErrors CALIBRATION_NOT_FOUND = new DownloadErrors("archive not found", null);
    /** The server refused, or the transfer broke off or brought no usable archive. */
    public static final DownloadErrors DOWNLOAD_FAILED = new DownloadErrors("download failed", null);
    /** The server could not be reached. */
    public static final DownloadErrors CONNECTION_FAILED = new DownloadErrors("connection failed", null);
    public static final DownloadErrors CANCELED = new DownloadErrors("download canceled", null);

    private DownloadErrors(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Package-private, so only the zip package creates copies. A null cause gives a copy that has
     * no cause.
     */
    DownloadErrors with(Throwable cause) {
        return new DownloadErrors(getMessage(), cause);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DownloadErrors && Objects.equals(getMessage(), ((DownloadErrors) o).getMessage());
    }

    @Override
    public int hashCode() {
        // Hashing the message alone keeps hashCode consistent with equals.
        return Objects.hashCode(getMessage());
    }
}
