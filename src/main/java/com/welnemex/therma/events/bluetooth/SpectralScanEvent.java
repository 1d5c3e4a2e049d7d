/*
 * Decodes a scan's sense values, optional ambient values and an optional extra ambient value, with
 * getters for each.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.events.BluetoothDeviceEvent;
import com.welnemex.therma.util.ByteUtilities;
import com.welnemex.util.VariableUtil;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * A scan's sense values, notified on the scan characteristic (80db9d9a-...) after a scan write.
 * Layout: byte 0 n sense values, byte 1 m ambient (gloss) sense values, byte 2 flags (bit 0: an
 * additional ambient value follows), then n float32 LE, m float32 LE and the optional float32 LE.
 */
public class SpectralScanEvent extends BluetoothDeviceEvent {

    private final float[] senseValues;
    private final float[] ambientSenseValues;
    private final Float additionalAmbientSenseValue;

    public SpectralScanEvent(BluetoothDevice device, byte[] value) {
        super(device);
        ByteBuffer buffer = ByteUtilities.littleEndian(value);
        // For example, n = 3, m = 0 and flags 0x01 need 3 + 12 + 0 + 4 = 19 bytes. With fewer the
        // constructor throws and received drops the value.
        int senseCount = buffer.get() & 0xFF;
        int ambientCount = buffer.get() & 0xFF;
        int flags = buffer.get() & 0xFF;
        senseValues = ByteUtilities.readFloats(buffer, senseCount);
        // No ambient values give null, not an empty array, which is what the null-checking getters
        // rely on.
        ambientSenseValues = ambientCount == 0 ? null : ByteUtilities.readFloats(buffer, ambientCount);
        // Bits other than bit 0 are ignored. Without bit 0, any bytes after the ambient values are
        // not read.
        additionalAmbientSenseValue = (flags & 0x01) != 0 ? buffer.getFloat() : null;
    }

    public float[] getSenseValues() {
        return senseValues;
    }

    /** Null when the device sent no ambient values. */
    public float[] getAmbientSenseValues() {
        return ambientSenseValues;
    }

    public float[] requireAmbientSenseValues() {
        // Throws NullPointerException with this message when the scan had no ambient values, for
        // callers that cannot go on without them.
        return Objects.requireNonNull(ambientSenseValues, "scan has no ambient sense values");
    }

    /** Null when the device sent none. */
    public Float getAdditionalAmbientSenseValue() {
        return additionalAmbientSenseValue;
    }

    public String getSerial() {
        return VariableUtil.parseSerial(device);
    }
}
