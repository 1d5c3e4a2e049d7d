/*
 * Drives one Bluetooth LE instrument's GATT connection for BluetoothLeService. Callers and the
 * service's GATT callback enqueue requests; pump starts the head request once nothing is current
 * and arms a 10 s timeout, and finish, reached by answer, the timeout or a failed start, completes
 * the request's future and starts the next. After linkUp the queue runs MTU, discovery, a notify
 * enable per notifying characteristic, then READY, posting a ConnectionStateChangedEvent at each
 * stage; the lock on this object guards queue, current and closed.
 */
package com.welnemex.therma.controllers;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;
import android.util.Log;

import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import java8.util.concurrent.CompletableFuture;

/**
 * One device's GATT link. GATT takes one request at a time, so every request (MTU, service
 * discovery, notification enable, read, write, RSSI) waits in a queue and starts once the one
 * before is answered or has timed out. Answers of reads and notifications become EventBus events
 * (BluetoothLeService.decode).
 */
@SuppressLint("MissingPermission")
public class BlueGeckoController {

    // The instruments' characteristics; all but the last two are named by the device classes.
    public static final String CONNECTION_CONFIRM = "3a796671-b41b-4b54-a929-00f880c8833b";
    public static final String SCAN = "80db9d9a-6db9-43fa-ac23-c38062ef3c9e";
    public static final String XYZ_SCAN = "1a0ad4bf-7bdc-49a3-81d0-ca96ab705ed2";
    public static final String RAPID_SCAN = "cabdef65-e4a0-45b1-b27f-bfa291cfd03b";
    public static final String CALIBRATION_SENSE_VALUES = "5357adb6-c11c-4c19-8bc0-a7c146003e5a";
    public static final String SCAN_COUNTS = "baf9126c-68d0-413a-884f-d1da34bee3fc";
    public static final String BATTERY = "4aecb80d-0f0a-45d4-a2da-4796f114b8d3";
    public static final String CHARGING = "9e60ce27-9f77-40f8-a916-2c0b5f606a68";
    public static final String FIRMWARE = "591eddc9-0ebe-4512-af25-b83ce44d24de";
    public static final String ERROR_CODE = "ba77c0ef-38d8-4a32-a66c-81009ced859d";
    public static final String BUTTON = "0aed3246-e2d0-4a15-8349-263674eae2f7";
    /** The service UUID that instruments advertise; discovery keeps only those devices. */
    public static final String ADVERTISED_SERVICE = "df73a294-082f-40e5-b259-3fa655f984f4";

    /**
     * The descriptor whose write turns on notifications or indications on the device side; start
     * skips the write when a characteristic lacks it.
     */
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Applies to every request, whatever timeout a get caller waits with.
     */
    static final long REQUEST_TIMEOUT_MS = 10_000;
    /**
     * Shared non-null answer for requests with no value, so success stays distinct from the null
     * of failure.
     */
    static final byte[] DONE = new byte[0];

    /**
     * Request kinds; READY is no GATT call but a marker that posts the ready state when the queue
     * reaches it.
     */
    static final int MTU = 0, DISCOVER = 1, NOTIFY = 2, READ = 3, WRITE = 4, RSSI = 5, READY = 6;

    /** A queued request; its answer is the value (DONE for requests without one) or null on failure. */
    static final class Request {
        final int kind;
        final UUID uuid;
        final byte[] value;
        final CompletableFuture<byte[]> answer = new CompletableFuture<>();
        /**
         * Set by pump once the request is current; completing the request cancels it.
         */
        Future<?> timeout;

        Request(int kind, UUID uuid, byte[] value) {
            this.kind = kind;
            this.uuid = uuid;
            this.value = value;
        }

        @Override
        public String toString() {
            return "request " + kind + (uuid == null ? "" : " " + uuid);
        }
    }

    private final BluetoothLeService service;
    final BluetoothDevice device;
    /**
     * Not assigned in this class; a null link makes every request fail to start.
     */
    volatile BluetoothGatt gatt;
    volatile int state = ConnectionStateChangedEvent.STATE_CONNECTING;
    volatile int deviceType = -1;

    /**
     * Filled only by discovered and emptied on close, so has and every characteristic request fail
     * until services are discovered.
     */
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new ConcurrentHashMap<>();
    private final Deque<Request> queue = new ArrayDeque<>();
    private Request current;
    /**
     * True after close until linkUp; enqueue then answers null at once instead of queuing.
     */
    private boolean closed;
    // Set while this thread runs pump(); an answer given inside a GATT call lets that loop go on.
    private final ThreadLocal<Boolean> pumping = new ThreadLocal<>();

    BlueGeckoController(BluetoothLeService service, BluetoothDevice device) {
        this.service = service;
        this.device = device;
    }

    public boolean has(String uuid) {
        return characteristics.containsKey(UUID.fromString(uuid));
    }

    /** Reads the characteristic and waits for its value; null on failure or after 10 s. */
    public byte[] get(String uuid) {
        return get(uuid, REQUEST_TIMEOUT_MS);
    }

    /** Reads the characteristic and waits up to timeoutMs for its value; null on failure or timeout. */
    public byte[] get(String uuid, long timeoutMs) {
        try {
            // Running out of timeoutMs only ends the wait; the read stays queued and still runs.
            return enqueue(READ, UUID.fromString(uuid), null).get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException | TimeoutException e) {
            return null;
        }
    }

    /** Queues a read; its value is posted as the characteristic's event. */
    public void read(String uuid) {
        enqueue(READ, UUID.fromString(uuid), null);
    }

    public void write(String uuid, byte[] value) {
        enqueue(WRITE, UUID.fromString(uuid), value);
    }

    /** Writes 0x01 to the confirm characteristic; the device answers with a ConnectionConfirmEvent. */
    public void sendConnectionConfirm() {
        // Before discovery has is false and nothing is written.
        if (has(CONNECTION_CONFIRM)) {
            write(CONNECTION_CONFIRM, new byte[]{0x01});
        }
    }

    /** The answer is posted as a SignalStrengthReadEvent. */
    public void requestRSSI() {
        enqueue(RSSI, null, null);
    }

    // ---- link steps, called by BluetoothLeService's GATT callback

    /** Link up: ask for a large MTU, then discover the services. */
    void linkUp() {
        synchronized (this) {
            // Reopens the queue after a close(false), so the same controller serves a reconnect.
            closed = false;
        }
        state = ConnectionStateChangedEvent.STATE_CONNECTED;
        service.post(new ConnectionStateChangedEvent(device, state, BluetoothGatt.GATT_SUCCESS, deviceType));
        enqueue(MTU, null, null);
        // thenAccept runs discovered on the thread that completes the discovery request, inside
        // finish before the next request starts, or here at once if it already completed.
        enqueue(DISCOVER, null, null).thenAccept(this::discovered);
    }

    private void discovered(byte[] answer) {
        // A null answer means discovery failed, timed out or was failed by close.
        if (answer == null) {
            // A failure caused by the link going down is reported by the link loss itself.
            if (state != ConnectionStateChangedEvent.STATE_DISCONNECTED) {
                service.fail(this, BluetoothGatt.GATT_FAILURE);
            }
            return;
        }
        characteristics.clear();
        for (BluetoothGattService gattService : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
                characteristics.put(characteristic.getUuid(), characteristic);
            }
        }
        state = ConnectionStateChangedEvent.STATE_DISCOVERED;
        service.post(new ConnectionStateChangedEvent(device, state, BluetoothGatt.GATT_SUCCESS, deviceType));
        for (BluetoothGattCharacteristic characteristic : characteristics.values()) {
            // Each notifying or indicating characteristic gets its own NOTIFY request, queued in
            // the map's iteration order.
            if ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                enqueue(NOTIFY, characteristic.getUuid(), null);
            }
        }
        // Queued last, so READY is posted only after every notify enable has been answered, failed
        // or timed out.
        enqueue(READY, null, null);
    }

    /** Answers the current request if it is of this kind (and characteristic); late answers are dropped. */
    void answer(int kind, UUID uuid, byte[] value) {
        Request request;
        synchronized (this) {
            request = current;
        }
        // A null uuid matches any request of that kind; an answer for another kind or
        // characteristic, such as one arriving after a timeout moved on, is ignored.
        if (request != null && request.kind == kind && (uuid == null || uuid.equals(request.uuid))) {
            finish(request, value);
        }
    }

    /** Pending requests fail; release also disconnects and closes the link (else it stays for a reconnect). */
    void close(boolean release) {
        List<Request> pending;
        BluetoothGatt link;
        synchronized (this) {
            // Setting closed and the disconnected state before completing pending requests means
            // discovered, run by a failed discovery below, sees the link down and reports nothing,
            // and any enqueue answers null at once.
            closed = true;
            state = ConnectionStateChangedEvent.STATE_DISCONNECTED;
            // Pending requests are copied under the lock but completed outside it, as completing
            // runs their callbacks.
            pending = new ArrayList<>(queue);
            queue.clear();
            if (current != null) {
                pending.add(current);
            }
            current = null;
            link = gatt;
        }
        characteristics.clear();
        for (Request request : pending) {
            complete(request, null);
        }
        // With release false the link object is kept, and linkUp later reopens the queue.
        if (release && link != null) {
            try {
                link.disconnect();
                link.close();
            } catch (SecurityException e) {
                Log.e("Variable-SDK", "cannot close link of " + device.getAddress(), e);
            }
        }
    }

    // ---- the queue

    private CompletableFuture<byte[]> enqueue(int kind, UUID uuid, byte[] value) {
        Request request = new Request(kind, uuid, value);
        synchronized (this) {
            // A closed controller never queues: the future is already complete with null when
            // returned.
            if (closed) {
                request.answer.complete(null);
                return request.answer;
            }
            queue.add(request);
        }
        // pump runs on the caller's thread; it returns at once if a request is current or this
        // thread is already pumping.
        pump();
        return request.answer;
    }

    private void pump() {
        // A re-entrant call, from finish inside start or from a callback that enqueues, returns
        // here; the outer loop then picks up the next request.
        if (pumping.get() != null) {
            return;
        }
        pumping.set(Boolean.TRUE);
        try {
            while (true) {
                final Request request;
                final BluetoothGatt link;
                synchronized (this) {
                    if (current != null || queue.isEmpty()) {
                        return;
                    }
                    request = current = queue.poll();
                    link = gatt;
                }
                // The timeout is armed before the GATT call, so a request whose answer never
                // arrives is still finished after 10 s; if it is already finished, the finish it
                // calls does nothing.
                request.timeout = service.schedule(() -> {
                    Log.w("Variable-SDK", device.getAddress() + ": " + request + " timed out");
                    finish(request, null);
                }, REQUEST_TIMEOUT_MS);
                boolean started;
                try {
                    started = link != null && start(request, link);
                } catch (RuntimeException e) {
                    Log.e("Variable-SDK", device.getAddress() + ": " + request + " failed", e);
                    started = false;
                }
                // A refused or thrown start fails the request now, and the loop goes on to the
                // next.
                if (!started) {
                    Log.w("Variable-SDK", device.getAddress() + ": " + request + " not started");
                    finish(request, null);
                }
            }
        } finally {
            pumping.remove();
        }
    }

    private boolean start(Request request, BluetoothGatt link) {
        switch (request.kind) {
            case MTU:
                return link.requestMtu(517);
            case DISCOVER:
                return link.discoverServices();
            case RSSI:
                return link.readRemoteRssi();
            case READY:
                // READY finishes itself: finish clears current and its nested pump returns at
                // once, so the outer loop goes on.
                state = ConnectionStateChangedEvent.STATE_READY;
                service.post(new ConnectionStateChangedEvent(device, state, BluetoothGatt.GATT_SUCCESS, deviceType));
                finish(request, DONE);
                return true;
        }
        // Reads, writes and notify enables need a discovered characteristic; an unknown UUID is
        // refused.
        BluetoothGattCharacteristic characteristic = characteristics.get(request.uuid);
        if (characteristic == null) {
            return false;
        }
        switch (request.kind) {
            case READ:
                return link.readCharacteristic(characteristic);
            case WRITE:
                int type = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                        ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
                // From API 33 the value is passed with the call and the returned status code
                // compared with SUCCESS; older versions set it on the characteristic first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return link.writeCharacteristic(characteristic, request.value, type) == BluetoothStatusCodes.SUCCESS;
                }
                characteristic.setWriteType(type);
                characteristic.setValue(request.value);
                return link.writeCharacteristic(characteristic);
            default: // NOTIFY: local switch, then the client configuration descriptor on the device
                // Local enable comes first; if it fails the descriptor is not written.
                if (!link.setCharacteristicNotification(characteristic, true)) {
                    return false;
                }
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
                // Without the configuration descriptor the local enable is all there is, and the
                // request completes at once.
                if (descriptor == null) {
                    finish(request, DONE);
                    return true;
                }
                byte[] enable = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                        ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return link.writeDescriptor(descriptor, enable) == BluetoothStatusCodes.SUCCESS;
                }
                descriptor.setValue(enable);
                return link.writeDescriptor(descriptor);
        }
    }

    private void finish(Request request, byte[] value) {
        synchronized (this) {
            // Only the current request can be finished, so a second finish, from a late answer or
            // timeout, is a no-op.
            if (current != request) {
                return;
            }
            current = null;
        }
        // Completion happens after current is cleared, so callbacks that enqueue can start their
        // request straight away.
        complete(request, value);
        pump();
    }

    private static void complete(Request request, byte[] value) {
        if (request.timeout != null) {
            request.timeout.cancel(false);
        }
        request.answer.complete(value);
    }
}
