/*
 * Overrides SpectroDevice to report a required scan count of 1 and ScanMode.SPECTROLESS as its
 * type, the mode in which SpectroScan withholds its curve.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.controllers.BluetoothLeService;

class SpectrolessDevice extends SpectroDevice
{
    public SpectrolessDevice(BluetoothDevice peripheral, BluetoothLeService bluetoothLeService)
    {
        super(peripheral, bluetoothLeService);
    }

    @Override
    protected int getRequiredScanCount()
    {
        return 1;
    }

    @Override
    protected SpectroScan.ScanMode getType()
    {
        return SpectroScan.ScanMode.SPECTROLESS;
    }
}
