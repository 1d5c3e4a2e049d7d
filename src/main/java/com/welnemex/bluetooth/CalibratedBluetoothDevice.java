/*
 * Drives a Bluetooth colour instrument that needs a white-point calibration before it scans.
 * connect fetches calibration asynchronously and reports readiness or an error through
 * ThreadMarshaller. requestCalibration and requestColorScan store a one-shot listener and read a
 * characteristic, and onEvent(ScanEvent) scales the X, Y and Z values, hands the listener a
 * BatchCorrection or null, then clears it. storeCalibrationScans derives per-channel factors from
 * a scan and the white point in the device's Realm calibration record, and isCalibrated and
 * requestColorScan test whether those factors exist.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.welnemex.RealmManager;
import com.welnemex.color.ColorScan;
import com.welnemex.color.Observer;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.ScanEvent;
import com.welnemex.util.ThreadMarshaller;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.Collection;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CalibratedBluetoothDevice extends AbstractColorInstrument {
    /**
     * Null means uncalibrated; requestCalibration clears it, and storeCalibrationScans sets it
     * only when every factor lies within 0.1 to 2.
     */
    private double[] whitePointFactors;
    /**
     * One-shot: onEvent clears it after the first matching ScanEvent, and a newer request replaces
     * one still pending.
     */
    private OnColorCaptureListener colorCaptureListener;

    /**
     * Creates an instrument for the given Bluetooth device.
     *
     * @param device      BluetoothDevice
     * @param connections BluetoothLeService connections
     */
    CalibratedBluetoothDevice(BluetoothDevice device, BluetoothLeService connections) {

        super(device, connections);
    }

    /**
     * Fetch stored calibration data
     *
     * @return CalibrationData
     */
    private CalibrationData findStoredCalibration() {
        // find a calibration by this device's serial number
        try (Realm realm = Realm.getInstance(RealmManager.getDefaultConfiguration())) {
            // Takes the first record whose serial matches; copyFromRealm gives a detached copy
            // that stays usable after the Realm closes.
            CalibrationData data = realm.where(CalibrationData.class).equalTo("serialNumber", getSerial()).findFirst();
            if (data == null) {
                return null;
            }
            data.load();
            return realm.copyFromRealm(data);
        }
    }

    @Override
    protected int getRequiredScanCount() {
        return 1;
    }

    @Override
    public void connect(String serial, DeviceConnectionListener listener, OnErrorListener errorListener) {
        // Uses the serial argument rather than getSerial, and passes the fetched data through
        // handle unchanged.
        ColorScanUtility.fetchCalibrationAsync(serial)
            .handle((data, error) -> {
                if (error != null) {
                    Log.e("Variable-SDK", "init failed " + serial, error);
                    ThreadMarshaller.dispatch(() -> {
                        // A VariableException cause reaches errorListener as it is; any other
                        // failure reaches it as an unknown error.
                        errorListener.onError(ColorScanUtility.toVariableException(error));
                    });
                } else {
                    ThreadMarshaller.dispatch(() -> {
                        listener.onStateChange(5, 6, null);
                        listener.onDeviceReady(this);
                    });
                }

                return data;
            });
    }

    @Override
    protected <T extends ColorScan> void storeCalibrationScans(Collection<T> scans) throws VariableException {
        // A stored record is required, because its offsets and white point drive the factors.
        CalibrationData calibData = findStoredCalibration();
        if (calibData == null) {
            throw new VariableException(9009, "missing locally stored data");
        }

        // Only the first scan is used; an empty collection makes next() throw
        // NoSuchElementException.
        double[] rawColor = scans.iterator().next().getRawColor();

        // With factors from an earlier calibration, each channel has its stored offset subtracted
        // and is divided by its old factor, written into the scan's array.
        if (whitePointFactors != null) {
            rawColor[0] = (rawColor[0] - calibData.getOffsets().get(0)) / whitePointFactors[0];
            rawColor[1] = (rawColor[1] - calibData.getOffsets().get(1)) / whitePointFactors[1];
            rawColor[2] = (rawColor[2] - calibData.getOffsets().get(2)) / whitePointFactors[2];
        }

        RealmList<Double> refRawColor = findStoredCalibration().getWhitePoint();
        // New factor = stored white / raw; for example, 80 against 100 gives 0.8 and passes, while
        // 80 against 10 gives 8 and fails.
        double[] whitePointFactors = new double[rawColor.length];

        for (int i = 0; i < rawColor.length; i++) {
            whitePointFactors[i] = refRawColor.get(i) / rawColor[i];

            // if the white point factor is out of bounds, reject calibration
            if (whitePointFactors[i] < 0.1 || whitePointFactors[i] > 2) {
                // Failure leaves the device uncalibrated rather than keeping older factors.
                this.whitePointFactors = null;
                throw new VariableException(9009, "failed white point calibration");
            }
        }

        // Committed only after all channels pass.
        this.whitePointFactors = whitePointFactors;
    }

    @Override
    public boolean isCalibrated() {
        return whitePointFactors != null;
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionStateChangedEvent event) {
        super.onEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ScanEvent event) {
        // Events from other devices are ignored, matched by address.
        if(!event.getBluetoothDevice().getAddress().equals(getPeripheral().getAddress())) {
            return;
        }
        Log.d("Variable-SDK", "Got ScanEvent");
        CalibrationData calibrationData = findStoredCalibration();

        double[] scanResults;
        // Stored calibration must exist whenever factors are set, because that branch dereferences
        // it.
        if (whitePointFactors == null) {
            scanResults = new double[]{event.getX(), event.getY(), event.getZ()};
        } else {
            // Each channel is multiplied by its factor, has its offset subtracted and is clamped
            // at 0; for example, X = 50, factor 1.2 and offset 5 give 55, while offset 70 gives 0.
            scanResults = new double[]{
                Math.max(event.getX() * whitePointFactors[0] - calibrationData.getOffsets().get(0), 0.),
                Math.max(event.getY() * whitePointFactors[1] - calibrationData.getOffsets().get(1), 0.),
                Math.max(event.getZ() * whitePointFactors[2] - calibrationData.getOffsets().get(2), 0.)
            };
        }

        if (colorCaptureListener != null) {
            // Only model "4.0" yields a reading; any other model, or no stored calibration, hands
            // the listener null.
            switch (calibrationData == null ? "" : calibrationData.getModel()) {
                default:
                	System.out.print("Cannot build Color Reading from scan over bluetooth");
					colorCaptureListener.onColorCapture(this, null);
					break;
				case "4.0":
					colorCaptureListener.onColorCapture(this, new ColorCorrections.BatchCorrection(
							scanResults,
							Observer.TWO_DEGREE,
							calibrationData,
							this.batteryVoltage
					));
					break;
            }
            // Cleared so later ScanEvents reach no listener until a new request.
            colorCaptureListener = null;
        }
    }

    @Override
    public void requestCalibration(OnColorCaptureListener callback, OnErrorListener errorCallback) {
        // Clearing the factors makes the next ScanEvent deliver unscaled X, Y and Z.
        whitePointFactors = null;
        colorCaptureListener = callback;

        // Same read as requestColorScan; onEvent consumes the stored listener.
        BleHelper.readCharacteristic(getPeripheral(),
                "1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2");
    }

    @Override
    public void requestColorScan(ColorInstrument.MeasurementModes mode, OnColorCaptureListener callback, OnErrorListener errorCallback) {
        // Every mode is rejected, and the capture callback is never called; a null errorCallback
        // means no report at all.
        if (errorCallback != null) {
            ThreadMarshaller.dispatch(() -> errorCallback.onError(VariableException.INCOMPATIBLE_MODE));
        }
    }

    @Override
    public void requestColorScan(OnColorCaptureListener callback, OnErrorListener errorCallback) {
        // Without calibration no read is issued and error 9008 is reported, or nothing happens if
        // errorCallback is null.
        if (whitePointFactors == null) {
            if (errorCallback != null) {
                Log.e("Variable-SDK", "requestColorScan must be called after calibration");
                ThreadMarshaller.dispatch(() -> {
                    errorCallback.onError(new VariableException(9008, "Device not calibrated"));
                });
            }
        } else {
            colorCaptureListener = callback;

            BleHelper.readCharacteristic(getPeripheral(),
                    "1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2");
        }
    }
}
