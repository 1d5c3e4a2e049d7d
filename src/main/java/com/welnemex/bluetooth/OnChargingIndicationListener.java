/*
 * Callback that reports an instrument's charging state as two flags, charging and charging
 * complete.
 */
package com.welnemex.bluetooth;

public interface OnChargingIndicationListener {
    void onChargeIndication(ColorInstrument instrument, boolean chargingComplete, boolean charging);
}
