/*
 * Wraps the device status code and answers whether the last scan failed.
 */
package com.welnemex.therma.events;

import android.bluetooth.BluetoothDevice;

/**
 * The device's status code (ba77c0ef-..., read once at connect and notified when it changes):
 * byte 0 is the code, 0 no error, 1 the last scan failed; other codes are other device faults.
 */
public class BluetoothErrorCodeEvent extends BluetoothDeviceEvent {

    private static final int SCAN_ERROR = 1;

    private final int errorCode;

    public BluetoothErrorCodeEvent(BluetoothDevice device, byte[] value) {
        super(device);
        // Read unsigned; an empty value throws, and received catches that and drops the value.
        this.errorCode = value[0] & 0xFF;
    }

    public boolean isScanError() {
        return errorCode == SCAN_ERROR;
    }
}
