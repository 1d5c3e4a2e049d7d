/*
 * Static shortcuts to the BluetoothLeService held by the SDK singleton's connection manager. Each
 * call looks the service up again, so it always uses the currently bound one. The class has no
 * state of its own and cannot be instantiated.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.Variable;
import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Static access to the Bluetooth LE service of the SDK's connection manager.
 */
final class BleHelper {
    private BleHelper() { }

    /**
     * Fails with a NullPointerException carrying a message that names which link is missing: the
     * manager or its service.
     */
    private static BluetoothLeService requireService() {
        return Objects.requireNonNull(Objects.requireNonNull(Variable.instance().getConnectionManager(),
                "connection manager is not bound").getBluetoothLEService(), "Bluetooth Le Service is not bound");
    }

    /**
     * The controller of a connected device; throws when the device has none.
     */
    static BlueGeckoController requireBle(BluetoothDevice device) {
        // A device that the service has no controller for fails here with "device is not
        // connected".
        return Objects.requireNonNull(requireService().getBleDevice(device), "device is not connected");
    }

    static void readCharacteristic(BluetoothDevice device, String uuid) {
        requireService().readCharacteristic(device, uuid);
    }

    static void writeCharacteristic(BluetoothDevice device, String uuid, byte[] value) {
        requireService().writeCharacteristic(device, uuid, value);
    }

    static void writeCharacteristic(BluetoothDevice device, String uuid, String value) {
        // Strings are written as their UTF-8 bytes.
        writeCharacteristic(device, uuid, value.getBytes(StandardCharsets.UTF_8));
    }
}
