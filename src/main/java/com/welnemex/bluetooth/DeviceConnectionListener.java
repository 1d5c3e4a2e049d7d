/*
 * Callback for a connection attempt: each state change with its step and optional data, then the
 * ready instrument.
 */
package com.welnemex.bluetooth;

/**
 * Follows a connection attempt: each state change (state, step, data such as download progress),
 * then the ready instrument.
 */
public interface DeviceConnectionListener {
    void onDeviceReady(ColorInstrument colorInstrument);

    void onStateChange(int state, int step, Object data);
}
