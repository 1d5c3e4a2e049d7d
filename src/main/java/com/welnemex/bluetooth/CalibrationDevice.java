/*
 * Gates color scans on a calibration state that combines a success flag with a scan-count window.
 * A calibration counts once its result arrives with no error. After that, isCalibrated holds only
 * while at most 50 scans have passed since the last calibration. Otherwise requestColorScan
 * reports error 9008 instead of scanning.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.util.ThreadMarshaller;

class CalibrationDevice extends SpectrolessDevice
{
    /**
     * Set to true by the first error-free calibration result and never set back to false here.
     */
    private boolean                                 calibrated = false;

    CalibrationDevice(BluetoothDevice peripheral, BluetoothLeService bluetoothLeService)
    {
        super(peripheral, bluetoothLeService);
    }

    @Override
    protected void notifyCalibrationResult(final OnCalibrationResultListener calibrationResultListener, final VariableException error)
    {
        // The base notification runs before the flag changes, so its listener handling sees the
        // state from before this result.
        super.notifyCalibrationResult(calibrationResultListener, error);
        if (!calibrated)
            calibrated = error == null;
    }

    /**
     * Returns the instrument's current calibration status.
     *
     * @return true if calibrated, false otherwise
     */
    @Override
    public boolean isCalibrated()
    {
        if (!calibrated) {
            return false;
        }

        // With no scan counts yet, this issues a BLE read on a fixed characteristic and still
        // answers false. Example: lifetime 1200 with last calibration at 1150 gives 50, which
        // passes, while 1149 gives 51, which fails.
        if (scanCounts == null) {
            BleHelper.requireBle(super.getPeripheral())
                    .read("baf9126c-68d0-413a-884f-d1da34bee3fc");
            return false;
        } else return (scanCounts.getLifetimeScanCount() - scanCounts.getLastCalibrationScanCount() <= 50L);
    }

    @Override
    public void requestCalibration(final OnColorCaptureListener colorCaptureListener, final OnErrorListener errorListener)
    {
        this.captureListener = colorCaptureListener;
        this.errorListener = errorListener;
        // The listeners are stored first. The calibration write, a single space, is sent only from
        // inside the battery callback, so it always follows the battery reading.
        requestBattery((instrument, level, reading) ->
                BleHelper.writeCharacteristic(super.getPeripheral(), "80db9d9a-6db9-43fa-ac23-c38062ef3c9e", " "));
    }

    @Override
    public void requestColorScan(final OnColorCaptureListener colorCaptureListener, final OnErrorListener errorListener)
    {
        if (!isCalibrated()) {
            Log.e("Variable-SDK", "requestColorScan must be called after calibration");
            // The error is delivered through ThreadMarshaller; with a null listener it is only
            // logged.
            ThreadMarshaller.dispatch(() -> {
                if (errorListener != null)
                    errorListener.onError(new VariableException(9008, "Device not calibrated"));
            });
        } else super.requestColorScan(colorCaptureListener, errorListener);
    }
}
