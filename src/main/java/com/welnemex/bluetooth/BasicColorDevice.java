/*
 * Drives a color instrument that takes a measurement mode for each scan and needs nothing loaded
 * on connect. requestColorScan stores the capture and error listeners and the mode, then writes
 * the mode to the device. The device's SpectralScanEvent arrives on a background thread; its
 * handler takes that mode, runs measureColor and passes the outcome to dispatchResult, which calls
 * one listener on the marshalled thread and clears both. Scan-error and connection-state events
 * for the same peripheral fail and clear a pending request instead. Listeners and mode are single
 * shared fields, so a new request replaces whatever request was pending.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.color.ColorScan;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.BluetoothErrorCodeEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;
import com.welnemex.util.ThreadMarshaller;

import java.util.Collection;

import java8.util.function.Consumer;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BasicColorDevice extends AbstractColorInstrument {

    /**
     * Set by requestColorScan, then read and nulled by the next matching SpectralScanEvent, so one
     * mode applies to one scan; a scan event with no request before it reads null.
     */
    private MeasurementModes measurementMode;

    protected OnColorCaptureListener captureListener;
    protected OnErrorListener errorListener;


    /**
     * Bit flags passed down to the measurement step; 0x04, 0x08 and 0x10 are separate bits, so
     * callers can OR them together.
     */
    public static int FLAG_RAW_SCAN = 0x04;
    public static int FLAG_CORRECTED_SCAN = 0x08;
    public static int FLAG_SKIP_CF = 0x010;

    private ScanCount scanCounts;


    BasicColorDevice(BluetoothDevice device, BluetoothLeService service) {
        super(device, service);
    }

    protected double[] computeSpectrum(float[] senseValues, MeasurementModes mode, Consumer<float[]> scaler, long flags) {
        return null;
    }

    @Override
    protected int getRequiredScanCount() {
        return 3;
    }

    @SuppressWarnings("ConstantConditions")
    protected SpectroScan measureColor(float[] senseValues, MeasurementModes mode, final Consumer<float[]> scaler, long flags)
            throws VariableException {
            throw VariableException.INCOMPATIBLE_MODE;
    }

    /**
     * Listeners are cleared after dispatch, so each request gets at most one callback; a result
     * with no request waiting for it is dropped.
     */
    protected void dispatchResult(ColorScan result, VariableException err) {
        ThreadMarshaller.dispatch(() -> {
            if(result != null && captureListener != null) {
                // A result that carries a spectral curve goes to onSpectrumCapture; any other
                // result goes to onColorCapture.
                if(result.getSpectralCurve() != null) {
                    captureListener.onSpectrumCapture(this, result);
                } else {
                    captureListener.onColorCapture(this, result);
                }
            } else if (err != null && errorListener != null) {
                errorListener.onError(err);
            }
            // clean up
            errorListener = null;
            captureListener = null;
        });

    }
    @Override
    protected <T extends ColorScan> void storeCalibrationScans(Collection<T> scans) throws VariableException {

    }

    @Override
    void connect(String serial, DeviceConnectionListener listener, OnErrorListener errorListener) {
        // Nothing to fetch for this device: it is ready once confirmed, as the other devices report it.
        ThreadMarshaller.dispatch(() -> {
            // Reports the change from state 5 to 6 with no progress value, then readiness, in the
            // same order SpectroDevice uses when its connect succeeds.
            listener.onStateChange(5, 6, null);
            listener.onDeviceReady(this);
        });
    }
    @Override
    public ScanCount getScanCounts() {
        return scanCounts;
    }

    @Override
    public boolean isCalibrated() {


        if(scanCounts == null) {
            return false;
        }

        // Counts as calibrated while at most 1,000 scans have passed since the last calibration:
        // lifetime 2,400 and last calibration 1,500 give 900 and true; lifetime 2,600 gives 1,100
        // and false. With scanCounts null the result is false.
        return (scanCounts.getLifetimeScanCount() - scanCounts.getLastCalibrationScanCount()) <= 1_000;
    }



    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BluetoothErrorCodeEvent event) {
        // The bus hands every device's events to every subscriber, so events from other
        // peripherals are ignored by comparing addresses.
        if(!event.getBluetoothDevice().getAddress().equals(getPeripheral().getAddress())) {
            return;
        }
        if(event.isScanError()) {
            if(errorListener != null) {
                // Only scan errors fail the pending request, with code 9016; other error codes
                // leave the listeners in place.
                errorListener.onError(new VariableException(9016, "failed to scan"));
            }
            errorListener = null;
            captureListener = null;
        }
    }

    @Override
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionStateChangedEvent event) {
        // The superclass handler runs for every event, before the address filter.
        super.onEvent(event);
        if(!event.getBluetoothDevice().getAddress().equals(getPeripheral().getAddress())) {
            return;
        }

        // Runs on every connection state change of this device, not only on disconnection.
        if(errorListener != null) {
            errorListener.onError(new VariableException(9900, "device not connected"));
        }

        errorListener = null;
        captureListener = null;
    }

	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.BACKGROUND)
	public void onEvent(SpectralScanEvent waveEvent) {
		if(!waveEvent.getBluetoothDevice().getAddress().equals(getPeripheral().getAddress())) {
			return;
		}
		// Counted locally as soon as the device reports a scan, even if measuring it then fails.
		if(scanCounts != null) {
			scanCounts.incrementLifetimeScanCount();
		}
		try {
			// get the mode and clear it
			final MeasurementModes mode = measurementMode;
			measurementMode = null;

			// execute measurement with mode
			final SpectroScan scan = measureColor(waveEvent.getSenseValues(), mode, null, FLAG_RAW_SCAN);
			dispatchResult(scan, null);
		} catch(VariableException e) {
			dispatchResult(null, e);
		}
	}

    @Override
    public void requestCalibration(OnColorCaptureListener captureListener, OnErrorListener errorListener) {
        // A calibration request uses the same scan path as a color scan, with the default mode.
        requestColorScan(captureListener, errorListener);
    }

    @Override
    public void requestColorScan(MeasurementModes mode, OnColorCaptureListener captureListener, OnErrorListener errorListener) {
        // Overwrites the listeners of any earlier request, which then gets no callback.
        this.captureListener = captureListener;
        this.errorListener = errorListener;

		// set mode
		this.measurementMode = mode;

		// start scan
		BleHelper.writeCharacteristic(getPeripheral(), "80db9d9a-6db9-43fa-ac23-c38062ef3c9e", new byte[]{(byte)mode.ordinal()});
    }

    @Override
    public void requestColorScan(OnColorCaptureListener captureListener, OnErrorListener errorListener) {
		// Scans without an explicit mode use m2.
		requestColorScan(MeasurementModes.m2, captureListener, errorListener);
    }
}
