/*
 * Error with code 9005 for a failed Bluetooth LE scan, carrying the scan's integer error code in
 * its message.
 */
package com.welnemex.error;

/**
 * A Bluetooth LE scan failed; the message carries ScanCallback's error code.
 */
public class BluetoothDiscoveryException extends VariableException {
    public BluetoothDiscoveryException(int scanErrorCode) {
        super(9005, "bluetooth discovery failed, scan error " + scanErrorCode);
    }
}
