/*
 * Callback that delivers the outcome of an instrument's calibration, with a null exception on
 * success and the error otherwise.
 */
package com.welnemex.bluetooth;

import com.welnemex.error.VariableException;

public interface OnCalibrationResultListener {
    /**
     * @param exception null when the calibration scans were accepted
     */
    void onCalibrationResult(ColorInstrument instrument, VariableException exception);
}
