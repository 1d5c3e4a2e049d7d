/*
 * Error with code 9006 that names the device by its Bluetooth address, or by a fixed text when the
 * device is null.
 */
package com.welnemex.error;

import android.bluetooth.BluetoothDevice;

/**
 * Connecting to the device or discovering its services failed.
 */
public class ServiceDiscoveryException extends VariableException {
    public ServiceDiscoveryException(BluetoothDevice device) {
        super(9006, "failed to connect to " + (device == null ? "unknown device" : device.getAddress()));
    }
}
