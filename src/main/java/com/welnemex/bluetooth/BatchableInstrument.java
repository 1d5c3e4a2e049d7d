/*
 * Lets callers read which calibration batch an instrument's readings belong to.
 */
package com.welnemex.bluetooth;

/**
 * An instrument whose readings belong to a calibration batch.
 */
public interface BatchableInstrument {
    String getBatch();
}
