/*
 * Marks a button press; isPress decides whether a notification becomes one.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.events.BluetoothDeviceEvent;

/**
 * A press of the device's button, notified on BlueGeckoController.BUTTON: byte 0 is 1 on press
 * and 0 on release; only a press makes this event.
 */
public class ButtonPressedEvent extends BluetoothDeviceEvent {

    public ButtonPressedEvent(BluetoothDevice device) {
        super(device);
    }

    public static boolean isPress(byte[] value) {
        // An empty value returns false, and any non-zero byte 0 counts as a press.
        return value.length > 0 && value[0] != 0;
    }
}
