/*
 * Posts a Runnable to the main looper's queue, so it runs later on the main thread instead of on
 * the caller's thread.
 */
package com.welnemex.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands callbacks to the main thread, where listeners expect them.
 */
public final class ThreadMarshaller {
    private ThreadMarshaller() {
    }

    public static void dispatch(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
