/*
 * Error with code 9012 that names the serial lacking a calibration.
 */
package com.welnemex.error;

/**
 * No calibration exists for the instrument's serial.
 */
public class CalibrationException extends VariableException {
    public CalibrationException(String serial) {
        super(9012, "no calibration found for " + serial);
    }
}
