/*
 * Decodes an eight-byte counter read from an instrument into two unsigned 32-bit counts, which are
 * fixed at construction.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.events.BluetoothDeviceEvent;
import com.welnemex.therma.util.ByteUtilities;

import java.nio.ByteBuffer;

/**
 * The scan counters (read of baf9126c-...): uint32 LE lifetime scan count, then uint32 LE the
 * lifetime count at the last calibration.
 */
public class SpectroScanCountEvent extends BluetoothDeviceEvent {

    private final long lifetimeScanCount;
    private final long lastCalibratedScanCount;

    public SpectroScanCountEvent(BluetoothDevice device, byte[] value) {
        super(device);
        // The buffer reads from index 0 of value. With fewer than eight bytes, the first or second
        // getInt throws BufferUnderflowException.
        ByteBuffer buffer = ByteUtilities.littleEndian(value);
        // The mask widens the int without its sign: bytes FF FF FF FF read as int -1 and become
        // 4294967295L.
        lifetimeScanCount = buffer.getInt() & 0xFFFFFFFFL;
        lastCalibratedScanCount = buffer.getInt() & 0xFFFFFFFFL;
    }

    public long getLifetimeScanCount() {
        return lifetimeScanCount;
    }

    public long getLastCalibratedScanCount() {
        return lastCalibratedScanCount;
    }
}
