/*
 * Single-method callback that receives the typed result of a successful request.
 */
package com.welnemex.util;

/**
 * Receives the result of a successful request.
 */
public interface OnDownloadListener<T> {
    void onDownloadSuccess(T result);
}
