/*
 * Decodes the charger state bits.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.events.BluetoothDeviceEvent;

/**
 * The charger state (read of 9e60ce27-...): byte 0, bit 0 charging, bit 1 charge complete.
 */
public class BatteryChargingIndicatorReadEvent extends BluetoothDeviceEvent {

    private final boolean charging;
    private final boolean chargingComplete;

    public BatteryChargingIndicatorReadEvent(BluetoothDevice device, byte[] value) {
        super(device);
        // For example, byte 0x03 sets both flags, 0x02 sets only complete, and other bits are
        // ignored.
        charging = (value[0] & 0x01) != 0;
        chargingComplete = (value[0] & 0x02) != 0;
    }

    public boolean isCharging() {
        return charging;
    }

    public boolean isChargingComplete() {
        return chargingComplete;
    }
}
