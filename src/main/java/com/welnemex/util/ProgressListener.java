/*
 * In the shown code the value passed is a running byte total, not the size of each chunk.
 */
package com.welnemex.util;

/**
 * Download progress, in bytes transferred so far.
 */
public interface ProgressListener {
    void onProgress(int bytesTransferred);
}
