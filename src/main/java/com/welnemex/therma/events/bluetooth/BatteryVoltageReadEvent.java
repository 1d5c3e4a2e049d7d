/*
 * Decodes battery voltage and charge percent.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.events.BluetoothDeviceEvent;
import com.welnemex.therma.util.ByteUtilities;

import java.nio.ByteBuffer;

/**
 * The battery (read of 4aecb80d-...): uint16 LE millivolts, then uint8 charge percent (0-100).
 */
public class BatteryVoltageReadEvent extends BluetoothDeviceEvent {

    private final double voltage;
    private final double percent;

    public BatteryVoltageReadEvent(BluetoothDevice device, byte[] value) {
        super(device);
        ByteBuffer buffer = ByteUtilities.littleEndian(value);
        // The mask reads the value unsigned. For example, bytes 0x74 0x0E give 0x0E74 = 3700 mV =
        // 3.7 V.
        voltage = (buffer.getShort() & 0xFFFF) / 1000d;
        // Taken as sent, with no clamp to 0-100.
        percent = buffer.get() & 0xFF;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** In volts. */
    public double getVoltage() {
        return voltage;
    }

    public double getPercent() {
        return percent;
    }
}
