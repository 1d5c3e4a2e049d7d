/*
 * Callback that receives the devices collected during one discovery window, ordered by signal
 * strength.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface OnDiscoveryListener {
    /**
     * Gets the devices found in one discovery window, strongest signal first.
     */
    void onDiscoveryComplete(List<BluetoothDevice> devices);
}
