/*
 * cancel asks the work to stop; isRunning reports whether it is still going on.
 */
package com.welnemex.util;

/**
 * Work in progress that the caller may stop.
 */
public interface CancelableTask {
    void cancel();

    boolean isRunning();
}
