/*
 * Carries one RSSI read; the service posts it only when the read succeeded.
 */
package com.welnemex.therma.events;

import android.bluetooth.BluetoothDevice;

/**
 * The link's RSSI in dBm, from BluetoothGatt.readRemoteRssi.
 */
public class SignalStrengthReadEvent extends BluetoothDeviceEvent {

    private final int rssi;

    public SignalStrengthReadEvent(BluetoothDevice device, int rssi) {
        super(device);
        this.rssi = rssi;
    }

    public int getRssi() {
        return rssi;
    }
}
