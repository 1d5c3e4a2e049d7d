/*
 * Decodes a rapid scan into parallel dark and light reading arrays.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.events.BluetoothDeviceEvent;
import com.welnemex.therma.util.ByteUtilities;

import java.nio.ByteBuffer;

/**
 * A rapid scan, notified on cabdef65-... after 0x01 is written there. Layout: byte 0 n, then n
 * uint16 LE dark readings (light off) and n uint16 LE light readings.
 */
public class RapidScanEvent extends BluetoothDeviceEvent {

    private final int[] dark;
    private final int[] light;

    public RapidScanEvent(BluetoothDevice device, byte[] value) {
        super(device);
        ByteBuffer buffer = ByteUtilities.littleEndian(value);
        // For example, n = 2 needs 1 + 4 + 4 = 9 bytes; fewer throws and the value is dropped.
        int count = buffer.get() & 0xFF;
        dark = new int[count];
        light = new int[count];
        for (int i = 0; i < count; i++) {
            // The mask makes readings above 32767 positive.
            dark[i] = buffer.getShort() & 0xFFFF;
        }
        for (int i = 0; i < count; i++) {
            light[i] = buffer.getShort() & 0xFFFF;
        }
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * The array is returned itself, so a subscriber that changes it changes it for every later
     * subscriber.
     */
    public int[] getDark() {
        return dark;
    }

    public int[] getLight() {
        return light;
    }
}
