/*
 * Device type 18 is handled exactly as the calibration device, inheriting all its behaviour.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BluetoothLeService;

/**
 * Device type 18, the newest code after the calibration device (7): it is driven as that device.
 */
class DeviceType18Instrument extends CalibrationDevice {
    DeviceType18Instrument(BluetoothDevice peripheral, BluetoothLeService bluetoothLeService) {
        super(peripheral, bluetoothLeService);
    }
}
