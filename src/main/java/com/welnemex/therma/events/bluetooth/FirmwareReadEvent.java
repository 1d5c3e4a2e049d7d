/*
 * Decodes the firmware version and formats it for display.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.welnemex.therma.events.BluetoothDeviceEvent;

import java.util.Locale;

/**
 * The firmware version (read of 591eddc9-...): byte 0 major, byte 1 minor; shown as "1.07".
 */
public class FirmwareReadEvent extends BluetoothDeviceEvent {

    private final int major;
    private final int minor;

    public FirmwareReadEvent(BluetoothDevice device, byte[] value) {
        super(device);
        major = value[0] & 0xFF;
        // A value shorter than two bytes throws, and received drops it.
        minor = value[1] & 0xFF;
    }

    /** The text needs no resources, so the context is not read. */
    public String getFirmwareText(Context context) {
        // Locale.US keeps ASCII digits in any locale. For example, major 1 and minor 7 give
        // "1.07", while minor 123 gives "1.123" because %02d only pads.
        return String.format(Locale.US, "%d.%02d", major, minor);
    }
}
