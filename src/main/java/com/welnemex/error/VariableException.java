/*
 * Base checked exception of the SDK, pairing a message and optional cause with a numeric code that
 * callers read through getCode. The subclasses and the shared constants fix their codes at
 * construction.
 */
package com.welnemex.error;

/**
 * Checked SDK error with a numeric code. Codes in use: -1 unknown, 9002 initialization,
 * 9004 network, 9005 bluetooth discovery, 9006 service discovery, 9008 device not calibrated,
 * 9009 calibration failed, 9012 no calibration for the serial, 9014 calibration fetch,
 * 9015 incompatible measurement mode, 9016 scan failed, 9900 device not connected.
 */
public class VariableException extends Exception {
    /**
     * Shared instances rather than new ones per error; the green and blue verification failures
     * both use 9009 and differ only in message.
     */
    public static final VariableException INCOMPATIBLE_MODE = new VariableException(9015, "measurement mode not supported by this device");
    public static final VariableException GREEN_VERIFICATION_ERROR = new VariableException(9009, "failed green tile verification");
    public static final VariableException BLUE_VERIFICATION_ERROR = new VariableException(9009, "failed blue tile verification");

    private final int code;

    public VariableException(int code) {
        // The shorter constructors pass null for the message and the cause they omit.
        this(code, null, null);
    }

    public VariableException(int code, String message) {
        this(code, message, null);
    }

    public VariableException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
