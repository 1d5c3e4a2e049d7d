/*
 * Callback invoked when the button on a connected instrument is pressed, passing that instrument.
 */
package com.welnemex.bluetooth;

public interface OnButtonPressListener {
    void onButtonPress(ColorInstrument instrument);
}
