/*
 * Decodes a stored calibration scan into float sense values and optional ambient values;
 * BlueGeckoController.get is what fetches it.
 */
package com.welnemex.therma.controllers.callbacks;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.events.BluetoothDeviceEvent;
import com.welnemex.therma.util.ByteUtilities;

import java.nio.ByteBuffer;

/**
 * The calibration scan stored on the device (read of 5357adb6-...). It is what SpectroDevice.writeScan
 * writes there, with a count in front: byte 0 n, then n uint16 BE sense values v encoded as
 * round((v - 0.2) * 65535), then the rest as int16 BE ambient (gloss) sense values.
 */
public class CalibrationSenseValueEvent extends BluetoothDeviceEvent {

    private final float[] senseValues;
    private final float[] ambientSenseValues;

    public CalibrationSenseValueEvent(BluetoothDevice device, byte[] value) {
        super(device);
        ByteBuffer buffer = ByteUtilities.bigEndian(value);
        int count = buffer.get() & 0xFF;
        senseValues = new float[count];
        for (int i = 0; i < count; i++) {
            // Reverses the encoding: for example, raw 0 gives 0.2, 65535 gives 1.2 and 32768 gives
            // about 0.7.
            senseValues[i] = (float) ((buffer.getShort() & 0xFFFF) / 65535.0 + 0.2);
        }
        // Fewer than 2 bytes left gives null. An odd last byte is ignored; for example, 5 bytes
        // left gives 2 values.
        ambientSenseValues = buffer.remaining() < 2 ? null : new float[buffer.remaining() / 2];
        for (int i = 0; ambientSenseValues != null && i < ambientSenseValues.length; i++) {
            ambientSenseValues[i] = buffer.getShort();
        }
    }

    public float[] getSenseValues() {
        return senseValues;
    }

    /** Null when the stored scan has no ambient values. */
    public float[] getAmbientSenseValues() {
        return ambientSenseValues;
    }
}
