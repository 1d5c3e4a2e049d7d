/*
 * Base for all per-device events; it holds only the device the event is about.
 */
package com.welnemex.therma.events;

import android.bluetooth.BluetoothDevice;

/**
 * An event about one instrument; EventBus delivers it to every subscriber, which compares the
 * device with its own.
 */
public abstract class BluetoothDeviceEvent {

    protected final BluetoothDevice device;

    protected BluetoothDeviceEvent(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }
}
