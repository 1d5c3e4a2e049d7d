/*
 * Callback that receives an instrument's battery level as a rounded percentage and as the measured
 * voltage.
 */
package com.welnemex.bluetooth;

public interface OnBatteryLevelCaptureListener {
    /**
     * @param percent rounded battery level
     * @param voltage battery voltage as read
     */
    void onBatteryLevel(ColorInstrument instrument, int percent, double voltage);
}
