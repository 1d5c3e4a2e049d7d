/*
 * One step of a device's connection, as posted by BluetoothLeService.
 */
package com.welnemex.therma.events.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.welnemex.therma.events.BluetoothDeviceEvent;
import com.welnemex.util.VariableUtil;

/**
 * A step of a device's link, posted by BluetoothLeService. A connect goes 1 → 2 → 4 → 6; it ends
 * with 0 (link lost or closed) or -1 (the GATT setup failed, getGattStatus tells why).
 */
public class ConnectionStateChangedEvent extends BluetoothDeviceEvent {

    /**
     * Posted only by BluetoothLeService.fail, when connectGatt gives no link or the controller
     * gives up on setup.
     */
    public static final int STATE_FAILED = -1;
    /**
     * Also posted for a link lost before the device was ready, with the GATT status that ended it.
     */
    public static final int STATE_DISCONNECTED = 0;
    /**
     * Posted by connectDevice as soon as a new controller exists, always with type -1.
     */
    public static final int STATE_CONNECTING = 1;
    /** Link up; the MTU and the service discovery follow. */
    public static final int STATE_CONNECTED = 2;
    /** Services discovered; notifications are being enabled. */
    public static final int STATE_DISCOVERED = 4;
    /** Notifications enabled: the device takes requests. */
    public static final int STATE_READY = 6;

    private final int connectionState;
    /**
     * GATT_SUCCESS for steps the service starts itself, and the callback's status for a lost link
     * or a failed setup.
     */
    private final int gattStatus;
    private final int deviceType;

    /**
     * @param deviceType the type code from the device's last connection confirm, -1 if none yet
     */
    public ConnectionStateChangedEvent(BluetoothDevice device, int connectionState, int gattStatus, int deviceType) {
        super(device);
        this.connectionState = connectionState;
        this.gattStatus = gattStatus;
        this.deviceType = deviceType;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public int getGattStatus() {
        return gattStatus;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getSerial() {
        // Derived from the device by VariableUtil.parseSerial on each call.
        return VariableUtil.parseSerial(device);
    }
}
