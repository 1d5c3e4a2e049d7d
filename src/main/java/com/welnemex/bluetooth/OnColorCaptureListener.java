/*
 * Callback for scans captured by an instrument. Implementers override onSpectrumCapture only when
 * scans carrying a curve need separate handling, because its default forwards them to
 * onColorCapture.
 */
package com.welnemex.bluetooth;

import com.welnemex.color.ColorScan;

public interface OnColorCaptureListener {
    void onColorCapture(ColorInstrument instrument, ColorScan scan);

    /**
     * Scans that carry a spectral curve come here; by default they are handled as any other scan.
     */
    default void onSpectrumCapture(ColorInstrument instrument, ColorScan scan) {
        onColorCapture(instrument, scan);
    }
}
