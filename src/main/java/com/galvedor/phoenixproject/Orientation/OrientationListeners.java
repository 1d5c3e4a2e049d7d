/*
 * Declares start, stop and release operations for orientation listening.
 */
package com.galvedor.phoenixproject.Orientation;

interface OrientationListeners {
    void start();

    void stop();

    void release();
}
