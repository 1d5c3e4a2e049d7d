/*
 * Keeps every Bluetooth LE link of the app in one map of BlueGeckoControllers keyed by device
 * address. startLeScan and newBluetoothDevice find instruments and record their RSSI.
 * connectDevice adds a controller and opens GATT with the shared gattCallback, which uses
 * controllerOf to route each answer to the controller that owns that BluetoothGatt. Values the
 * device sends pass through received and decode to become events; those events and every state
 * change go through post onto the main looper. connectDevice, disconnectDevice, fail and the
 * link-loss path all add or remove map entries, and the two-argument remove lets only one of them
 * close and report a given controller.
 */
package com.welnemex.therma.controllers;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.welnemex.therma.events.BluetoothErrorCodeEvent;
import com.welnemex.therma.events.ConnectionConfirmEvent;
import com.welnemex.therma.events.SignalStrengthReadEvent;
import com.welnemex.therma.events.bluetooth.BatteryChargingIndicatorReadEvent;
import com.welnemex.therma.events.bluetooth.BatteryVoltageReadEvent;
import com.welnemex.therma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.FirmwareReadEvent;
import com.welnemex.therma.events.bluetooth.RapidScanEvent;
import com.welnemex.therma.events.bluetooth.ScanEvent;
import com.welnemex.therma.events.bluetooth.SpectralScanEvent;
import com.welnemex.therma.events.bluetooth.SpectroScanCountEvent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * Bound service over Android's Bluetooth LE API: scans, holds one BlueGeckoController per device
 * and posts what the devices say on the default EventBus. Events are posted from the main looper,
 * in the order they arose, never from inside the caller's call.
 */
@SuppressLint("MissingPermission")
public class BluetoothLeService extends Service {

    /**
     * Binding within the same process returns this binder, and getService hands out the running
     * instance so callers invoke its methods directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * One binder for the life of the service; onBind returns it for every bind.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Read and changed from GATT callback threads as well as from callers' threads, hence the
     * concurrent map. An entry exists from connectDevice until disconnectDevice, fail or a lost
     * setup removes it.
     */
    private final Map<String, BlueGeckoController> controllers = new ConcurrentHashMap<>();
    /**
     * Last RSSI seen in a scan for each address. Entries are overwritten but never removed here,
     * so a device keeps its last value after it goes out of range.
     */
    private final Map<String, Integer> signalStrengths = new ConcurrentHashMap<>();
    /**
     * Every event and every scan failure is delivered through this handler, so listeners get them
     * on the main thread in the order they were posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single daemon thread runs delayed tasks one at a time and does not keep the process alive;
     * onDestroy shuts it down.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Variable-SDK ble timeouts");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Stays null when the system gives no BluetoothManager. Every use checks for null, so scans
     * then fail through onScanFailed and stopLeScan does nothing.
     */
    private BluetoothAdapter adapter;

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // disconnectDevice removes entries while this loop runs, which the ConcurrentHashMap
        // iterator tolerates. Each link still marked as not disconnected posts a 0 event, and that
        // event reaches the main looper after the service is gone.
        for (BlueGeckoController controller : controllers.values()) {
            disconnectDevice(controller.device);
        }
        // Runs after the disconnects. Pending timer tasks are dropped, and any later schedule call
        // is rejected and returns null.
        timer.shutdownNow();
        super.onDestroy();
    }

    // ---- discovery

    /**
     * Scans with the given filters (null: every device). Without an adapter or scan permission
     * the callback's onScanFailed is called.
     */
    public void startLeScan(List<ScanFilter> filters, ScanCallback callback) {
        // The scanner is null while Bluetooth is off. That case falls through to the delayed
        // onScanFailed below, the same as a missing adapter.
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        try {
            if (scanner != null) {
                // Low-latency mode scans the most often, which finds devices fastest at the cost
                // of power.
                scanner.startScan(filters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback);
                return;
            }
            Log.e("Variable-SDK", "bluetooth LE scanner unavailable");
        } catch (SecurityException e) {
            Log.e("Variable-SDK", "no permission to scan", e);
        }
        // Reported later so that the caller has set up its scan before it hears of the failure.
        mainHandler.post(() -> callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR));
    }

    /**
     * Only the logged exceptions are possible outcomes of a failure. No callback is told, and with
     * no scanner nothing happens.
     */
    public void stopLeScan(ScanCallback callback) {
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        try {
            if (scanner != null) {
                scanner.stopScan(callback);
            }
        } catch (SecurityException | IllegalStateException e) {
            Log.e("Variable-SDK", "cannot stop scan", e);
        }
    }

    /**
     * True for an instrument (it advertises BlueGeckoController.ADVERTISED_SERVICE) that is not
     * connected already; its signal strength is kept for sortBySignalStrength.
     */
    public boolean newBluetoothDevice(ScanResult result) {
        // A result with no scan record, or with no service list, counts as not an instrument.
        ScanRecord record = result.getScanRecord();
        List<ParcelUuid> services = record == null ? null : record.getServiceUuids();
        if (services == null || !services.contains(ParcelUuid.fromString(BlueGeckoController.ADVERTISED_SERVICE))) {
            return false;
        }
        // Stored before the connected check, so devices that are already connected also get a
        // fresh strength for sorting.
        signalStrengths.put(result.getDevice().getAddress(), result.getRssi());
        return !isDeviceConnected(result.getDevice());
    }

    /** Strongest signal first; devices not seen in a scan go last. */
    public void sortBySignalStrength(List<BluetoothDevice> devices) {
        // Comparing b to a gives descending order. For example, RSSIs -40, -70 and one unseen
        // device sort as -40, -70, then unseen. Integer.compare is used because subtracting
        // Integer.MIN_VALUE would overflow.
        Collections.sort(devices, (a, b) -> Integer.compare(rssiOf(b), rssiOf(a)));
    }

    private int rssiOf(BluetoothDevice device) {
        Integer rssi = signalStrengths.get(device.getAddress());
        // The lowest possible int puts unseen devices after every real RSSI.
        return rssi == null ? Integer.MIN_VALUE : rssi;
    }

    // ---- connections

    /**
     * Opens the device's GATT link; ConnectionStateChangedEvents follow (1, 2, 4, 6 or -1/0). A
     * device that is ready already reports 6 again; one on its way there is left alone.
     */
    public void connectDevice(BluetoothDevice device) {
        BlueGeckoController controller = controllers.get(device.getAddress());
        // A controller already exists for this address, so no second link is opened. A ready
        // device gets its 6 again; a device still connecting gets nothing new, because its own
        // events are already on the way.
        if (controller != null) {
            if (controller.state == ConnectionStateChangedEvent.STATE_READY) {
                post(new ConnectionStateChangedEvent(device, controller.state, BluetoothGatt.GATT_SUCCESS, controller.deviceType));
            }
            return;
        }
        controller = new BlueGeckoController(this, device);
        // Put in the map before connectGatt, so a callback arriving before connectGatt returns
        // still finds the controller through controllerOf.
        controllers.put(device.getAddress(), controller);
        // The type is -1 because no connection confirm has arrived yet on this link.
        post(new ConnectionStateChangedEvent(device, ConnectionStateChangedEvent.STATE_CONNECTING, BluetoothGatt.GATT_SUCCESS, -1));
        BluetoothGatt gatt;
        try {
            // autoConnect false asks for a direct connection now; TRANSPORT_LE keeps dual-mode
            // devices on LE.
            gatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            Log.e("Variable-SDK", "no permission to connect " + device.getAddress(), e);
            gatt = null;
        }
        if (gatt == null) {
            // fail removes the controller and posts -1 with GATT_FAILURE, so the caller sees 1
            // followed by -1.
            fail(controller, BluetoothGatt.GATT_FAILURE);
            return;
        }
        // Synchronized with controllerOf, which may have stored this gatt first from an early
        // callback. Whichever side comes second leaves the stored value as it is.
        synchronized (controller) {
            if (controller.gatt == null) {
                controller.gatt = gatt;
            }
        }
    }

    /** Closes the device's link; a device that was not reported disconnected yet reports 0. */
    public void disconnectDevice(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        // The controller is removed before it is closed, so callbacks still arriving from its gatt
        // find no controller and are dropped.
        BlueGeckoController controller = controllers.remove(device.getAddress());
        if (controller == null) {
            return;
        }
        // Read before close. A controller whose state is already STATE_DISCONNECTED does not get a
        // second 0 event.
        boolean report = controller.state != ConnectionStateChangedEvent.STATE_DISCONNECTED;
        controller.close(true);
        if (report) {
            post(new ConnectionStateChangedEvent(device, ConnectionStateChangedEvent.STATE_DISCONNECTED, BluetoothGatt.GATT_SUCCESS, controller.deviceType));
        }
    }

    /** Ready: connected, services discovered and notifications enabled. */
    public boolean isDeviceConnected(BluetoothDevice device) {
        BlueGeckoController controller = controllers.get(device.getAddress());
        // Only STATE_READY counts. A device still connecting returns false here, so
        // newBluetoothDevice still offers it.
        return controller != null && controller.state == ConnectionStateChangedEvent.STATE_READY;
    }

    /** The device's controller while the service holds its link, else null. */
    public BlueGeckoController getBleDevice(BluetoothDevice device) {
        // Returns the controller in any state, including while it is still setting up.
        return controllers.get(device.getAddress());
    }

    public boolean hasCharacteristic(BluetoothDevice device, String uuid) {
        BlueGeckoController controller = getBleDevice(device);
        return controller != null && controller.has(uuid);
    }

    /** The value arrives as the characteristic's event. */
    public void readCharacteristic(BluetoothDevice device, String uuid) {
        BlueGeckoController controller = getBleDevice(device);
        // With no controller the request is only logged. No event follows, so anyone waiting for
        // the value hears nothing.
        if (controller == null) {
            Log.w("Variable-SDK", "read " + uuid + ": " + device.getAddress() + " is not connected");
            return;
        }
        controller.read(uuid);
    }

    public void writeCharacteristic(BluetoothDevice device, String uuid, byte[] value) {
        BlueGeckoController controller = getBleDevice(device);
        if (controller == null) {
            Log.w("Variable-SDK", "write " + uuid + ": " + device.getAddress() + " is not connected");
            return;
        }
        // Forwarded whatever the controller's state is; the controller decides what to do with it.
        controller.write(uuid, value);
    }

    /** The answer arrives as a SignalStrengthReadEvent. */
    public void requestSignalStrength(BluetoothDevice device) {
        // With no controller nothing happens and no SignalStrengthReadEvent follows.
        BlueGeckoController controller = getBleDevice(device);
        if (controller != null) {
            controller.requestRSSI();
        }
    }

    // ---- for the controllers

    void post(Object event) {
        // Always queued, even when called on the main thread. That way an event never reaches
        // subscribers during the caller's own call, and events keep the order of their post calls.
        mainHandler.post(() -> EventBus.getDefault().post(event));
    }

    Future<?> schedule(Runnable task, long delayMs) {
        try {
            // Returns null once shutdownNow has run, so callers must handle a null Future.
            return timer.schedule(task, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            return null;
        }
    }

    /** The GATT setup failed: the link is closed and -1 reported. */
    void fail(BlueGeckoController controller, int gattStatus) {
        // remove(key, value) succeeds only while the map still holds this exact controller. A fail
        // after disconnectDevice, or after a new controller took the address, does nothing, so -1
        // is reported at most once.
        if (!controllers.remove(controller.device.getAddress(), controller)) {
            return;
        }
        controller.close(true);
        post(new ConnectionStateChangedEvent(controller.device, ConnectionStateChangedEvent.STATE_FAILED, gattStatus, controller.deviceType));
    }

    /**
     * The event for a value the device sent (read answer or notification), null if none. The
     * layout of each value is described on its event class. The calibration sense values
     * (CalibrationSenseValueEvent) are only fetched with BlueGeckoController.get.
     */
    private Object decode(BlueGeckoController controller, UUID uuid, byte[] value) {
        BluetoothDevice device = controller.device;
        // The switch matches UUID.toString(), which is lowercase. Each constant must be written in
        // lowercase to match.
        switch (uuid.toString()) {
            case BlueGeckoController.CONNECTION_CONFIRM:
                ConnectionConfirmEvent confirm = new ConnectionConfirmEvent(device, value);
                // Stored on the controller so that later ConnectionStateChangedEvents carry the
                // type.
                controller.deviceType = confirm.getVariableDeviceType();
                return confirm;
            case BlueGeckoController.SCAN:
                return new SpectralScanEvent(device, value);
            case BlueGeckoController.XYZ_SCAN:
                return new ScanEvent(device, value);
            case BlueGeckoController.RAPID_SCAN:
                return new RapidScanEvent(device, value);
            case BlueGeckoController.SCAN_COUNTS:
                return new SpectroScanCountEvent(device, value);
            case BlueGeckoController.BATTERY:
                return new BatteryVoltageReadEvent(device, value);
            case BlueGeckoController.CHARGING:
                return new BatteryChargingIndicatorReadEvent(device, value);
            case BlueGeckoController.FIRMWARE:
                return new FirmwareReadEvent(device, value);
            case BlueGeckoController.ERROR_CODE:
                return new BluetoothErrorCodeEvent(device, value);
            case BlueGeckoController.BUTTON:
                // A release gives null, so received posts nothing.
                return ButtonPressedEvent.isPress(value) ? new ButtonPressedEvent(device) : null;
            default:
                // Any other characteristic makes no event here. A read of it still reaches the
                // controller through answer.
                return null;
        }
    }

    private void received(BlueGeckoController controller, UUID uuid, byte[] value) {
        Object event;
        // A value too short for its layout makes the event constructor throw. It is logged and
        // dropped here instead of escaping into the GATT callback.
        try {
            event = decode(controller, uuid, value);
        } catch (RuntimeException e) {
            Log.e("Variable-SDK", "cannot decode " + uuid + ": " + Arrays.toString(value), e);
            return;
        }
        if (event != null) {
            post(event);
        }
    }

    /** The controller of this link; answers of a replaced or closed link are dropped. */
    private BlueGeckoController controllerOf(BluetoothGatt gatt) {
        BlueGeckoController controller = controllers.get(gatt.getDevice().getAddress());
        if (controller == null) {
            return null;
        }
        // Synchronized with the assignment in connectDevice, so the gatt is stored exactly once.
        synchronized (controller) {
            // connectGatt may report the link before it has returned the BluetoothGatt.
            if (controller.gatt == null) {
                controller.gatt = gatt;
            }
        }
        // For example, after a reconnect with a new gatt B, late callbacks from the old gatt A
        // find controller.gatt equal to B and are dropped.
        return controller.gatt == gatt ? controller : null;
    }

    /**
     * Shared by every link. Each method first maps the gatt to its controller and ignores the
     * callback when there is none.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BlueGeckoController controller = controllerOf(gatt);
            if (controller == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // controller.linkUp carries on the setup from the link being up.
                controller.linkUp();
            } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.w("Variable-SDK", "link of " + gatt.getDevice().getAddress() + " lost, status " + status);
                if (controller.state != ConnectionStateChangedEvent.STATE_READY) {
                    // Lost while setting up: the attempt is over.
                    if (controllers.remove(gatt.getDevice().getAddress(), controller)) {
                        controller.close(true);
                        post(new ConnectionStateChangedEvent(gatt.getDevice(), ConnectionStateChangedEvent.STATE_DISCONNECTED, status, controller.deviceType));
                    }
                    return;
                }
                // A ready device reconnects by itself when it is back in range (Android's
                // auto-connect); ConnectionManager takes it up again when it reports 6.
                controller.close(false);
                post(new ConnectionStateChangedEvent(gatt.getDevice(), ConnectionStateChangedEvent.STATE_DISCONNECTED, status, controller.deviceType));
                // connect returns false when the reconnect cannot be started, and then the device
                // is dropped through disconnectDevice.
                if (!gatt.connect()) {
                    disconnectDevice(gatt.getDevice());
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            BlueGeckoController controller = controllerOf(gatt);
            if (controller != null) {
                // answer is given DONE on success and null on failure, tagged with the kind of
                // request it answers.
                controller.answer(BlueGeckoController.MTU, null, status == BluetoothGatt.GATT_SUCCESS ? BlueGeckoController.DONE : null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BlueGeckoController controller = controllerOf(gatt);
            if (controller != null) {
                controller.answer(BlueGeckoController.DISCOVER, null, status == BluetoothGatt.GATT_SUCCESS ? BlueGeckoController.DONE : null);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // The API 33 and later overload passes the value directly.
            read(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Before API 33 the value is on the characteristic.
            read(gatt, characteristic, characteristic.getValue(), status);
        }

        // Both read overloads end here, so success checks and ordering stay the same on all API
        // levels.
        private void read(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            BlueGeckoController controller = controllerOf(gatt);
            if (controller == null) {
                return;
            }
            boolean ok = status == BluetoothGatt.GATT_SUCCESS && value != null;
            if (ok) {
                // The event is posted before the controller gets the answer. Whatever the
                // controller posts in response is queued after it.
                received(controller, characteristic.getUuid(), value);
            }
            // A failed or empty read gives answer null and makes no event.
            controller.answer(BlueGeckoController.READ, characteristic.getUuid(), ok ? value : null);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BlueGeckoController controller = controllerOf(gatt);
            if (controller != null) {
                controller.answer(BlueGeckoController.WRITE, characteristic.getUuid(), status == BluetoothGatt.GATT_SUCCESS ? BlueGeckoController.DONE : null);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            BlueGeckoController controller = controllerOf(gatt);
            // A null value is dropped and no answer is given, because notifications are not
            // requests.
            if (controller != null && value != null) {
                received(controller, characteristic.getUuid(), value);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BlueGeckoController controller = controllerOf(gatt);
            if (controller != null) {
                // The answer is keyed by the characteristic whose notifications were being
                // enabled, not by the descriptor.
                controller.answer(BlueGeckoController.NOTIFY, descriptor.getCharacteristic().getUuid(), status == BluetoothGatt.GATT_SUCCESS ? BlueGeckoController.DONE : null);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            BlueGeckoController controller = controllerOf(gatt);
            if (controller == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // A failed read makes no event, yet answer below is still called, with null.
                post(new SignalStrengthReadEvent(gatt.getDevice(), rssi));
            }
            controller.answer(BlueGeckoController.RSSI, null, status == BluetoothGatt.GATT_SUCCESS ? BlueGeckoController.DONE : null);
        }
    };
}
