/*
 * Holds an instrument's lifetime scan count and its count at the last calibration, under the JSON
 * names Gson uses to read and write them.
 */
package com.welnemex.bluetooth;

import com.google.gson.annotations.SerializedName;

public class ScanCount {

    @SerializedName("lifetime_scan_count")
    private long lifetimeScanCount;

    @SerializedName("last_calibrated_at_scan_count")
    private long lastCalibrationScanCount;

    /**
     * Gives Gson a zeroed object to start from when deserializing.
     */
    private ScanCount() {
        this( 0, 0 );
    }

    public ScanCount(long lifetimeScanCount, long lastCalibrationScanCount) {
        this.lifetimeScanCount = lifetimeScanCount;
        this.lastCalibrationScanCount = lastCalibrationScanCount;
    }

    public long getLastCalibrationScanCount() {
        return lastCalibrationScanCount;
    }

    public long getLifetimeScanCount() {
        return lifetimeScanCount;
    }

    public void incrementLifetimeScanCount() {
        ++lifetimeScanCount;
    }

    public void setScanCounts( long lifeTime, long lastCal ) {
        this.lifetimeScanCount = lifeTime;
        this.lastCalibrationScanCount = lastCal;
    }

}
