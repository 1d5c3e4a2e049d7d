/*
 * Callback that names the Bluetooth device whose connection ended.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface OnDisconnectListener {
    void onDisconnect(BluetoothDevice device);
}
