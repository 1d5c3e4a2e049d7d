/*
 * Checks whether a Bluetooth device reads as it did at a reference scan, through two phases driven
 * by EventBus RapidScanEvents. fetchReferenceValues records the device, clears any listener and
 * triggers a scan by writing 0x01 to a characteristic; the next event for that device is stored as
 * the reference. detect then sets a listener and triggers another scan, and the next event is
 * compared with the reference on its dark and light arrays, within a 1% relative tolerance per
 * element. The listener is called once and cleared, so later events become new references. Events
 * arrive on an EventBus background thread.
 */
package com.welnemex.controllers;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.welnemex.Variable;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.RapidScanEvent;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CapDetectorManager {
    private BluetoothDevice device;
    /**
     * Most recent scan received while no listener was set; compared against during detection.
     */
    private RapidScanEvent mReference;
    /**
     * Non-null only while a detection is pending.
     */
    private onResultListener listener;

    public interface onResultListener {
        void onResult(boolean accessible);
    }

    public CapDetectorManager() {
        EventBus.getDefault().register(this);
    }

    private BluetoothLeService requiresBleService() {

        return Objects.requireNonNull(Variable.instance().getConnectionManager().getBluetoothLEService(),
                "Bluetooth Le Service must not be null during Cap Detection");
    }

    /**
     * Proceeds only for the device last passed to fetchReferenceValues. Any other device,
     * including the first call when none is set, clears the reference, the device and any pending
     * detection and reports false at once.
     */
    public void detect(BluetoothDevice bluetoothDevice, onResultListener listener) {
        Log.d("Variable-SDK", "[CapDetectorManager] entering detection mode address: " + bluetoothDevice.getAddress());
        if (!bluetoothDevice.equals(this.device)) {
            this.mReference = null;
            this.device = null;
            this.listener = null;
            listener.onResult(false);
            return;
        }
        this.listener = listener;
        this.device = bluetoothDevice;
        var service = requiresBleService();
        // With no such characteristic nothing is written, so no scan is triggered and the listener
        // waits.
        if (service.hasCharacteristic(bluetoothDevice, "cabdef65-e4a0-45b1-b27f-bfa291cfd03b")) {
            service.writeCharacteristic(bluetoothDevice, "cabdef65-e4a0-45b1-b27f-bfa291cfd03b", new byte[]{0x01});
        }
    }

    public boolean isDetecting(BluetoothDevice bluetoothDevice) {
        // device is only checked once a listener is set, and detect always sets both together.
        return listener != null && bluetoothDevice.equals(Objects.requireNonNull(device));
    }

    public void fetchReferenceValues(BluetoothDevice bluetoothDevice) {
        Log.d("Variable-SDK", "[CapDetectorManager] fetching reference values address: " + bluetoothDevice.getAddress());
        listener = null;
        device = bluetoothDevice;
        var service = requiresBleService();
        if (service.hasCharacteristic(bluetoothDevice, "cabdef65-e4a0-45b1-b27f-bfa291cfd03b"))
            service.writeCharacteristic(bluetoothDevice, "cabdef65-e4a0-45b1-b27f-bfa291cfd03b", new byte[]{0x01});
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(RapidScanEvent scanEvent) {
        // Also drops every event when no device is recorded, since equals(null) is false.
        if (!scanEvent.getBluetoothDevice().equals(this.device)) return;
        if (!isDetecting(scanEvent.getDevice())) {
            Log.d("Variable-SDK", "[CapDetectorManager] got reference values address: " + this.device.getAddress());
            this.mReference = scanEvent;
        } else {
            // detection needs a stored reference; if the reference event has not arrived yet,
            // requireNonNull throws here.
            var reference = Objects.requireNonNull(this.mReference);
            boolean darkEqual = isArrayWithTolerance(reference.getDark(), scanEvent.getDark());
            boolean lightEqual = isArrayWithTolerance(reference.getLight(), scanEvent.getLight());

            Objects.requireNonNull(this.listener).onResult(darkEqual && lightEqual);
            // Clearing the listener makes the next event for this device a new reference.
            this.listener = null;
        }
    }

    /**
     * Difference is relative to the first array's element; e.g. reference 200 against 203 gives
     * 0.015 and fails, 201 gives 0.005 and passes. A zero reference with an equal value gives NaN,
     * which passes; with a different value it gives Infinity, which fails.
     */
    private boolean isArrayWithTolerance(int[] array1, int[] array2) {
        if (array1.length != array2.length) return false;
        double tolerance = 0.01;

        for (int i = 0; i < array1.length; i++) {
            double diff = Math.abs((array1[i] - array2[i]) / (array1[i] * 1.0));
            if (diff > tolerance) return false;
        }

        return true;
    }
}
