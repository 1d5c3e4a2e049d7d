/*
 * Carries the device type code from the connection confirm; decode copies it onto the controller.
 */
package com.welnemex.therma.events;

import android.bluetooth.BluetoothDevice;

/**
 * The device's answer to the connection confirm write (0x01 to 3a796671-...): a notification on
 * the same characteristic whose byte 0 is the device type code (0, 2, 3, 4, 7 or 18, see
 * AbstractColorInstrument.create).
 */
public class ConnectionConfirmEvent extends BluetoothDeviceEvent {

    private final int variableDeviceType;

    public ConnectionConfirmEvent(BluetoothDevice device, byte[] value) {
        super(device);
        // The mask keeps bytes 128 to 255 positive instead of negative.
        this.variableDeviceType = value[0] & 0xFF;
    }

    public int getVariableDeviceType() {
        return variableDeviceType;
    }
}
