/*
 * Decodes an XYZ scan into three coordinates.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.events.BluetoothDeviceEvent;
import com.welnemex.therma.util.ByteUtilities;

import java.nio.ByteBuffer;

/**
 * An XYZ scan (read of 1a0ad4bf-...): X, Y and Z as three float32 LE.
 */
public class ScanEvent extends BluetoothDeviceEvent {

    private final double x;
    private final double y;
    private final double z;

    public ScanEvent(BluetoothDevice device, byte[] value) {
        super(device);
        // The value needs at least 12 bytes. Each float widens exactly to double.
        ByteBuffer buffer = ByteUtilities.littleEndian(value);
        x = buffer.getFloat();
        y = buffer.getFloat();
        z = buffer.getFloat();
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
