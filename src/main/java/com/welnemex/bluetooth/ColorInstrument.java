/*
 * Contract for a connected colour-measuring Bluetooth instrument. It covers state queries, scans,
 * calibration, and requests for battery, charging and signal strength that report back through
 * listeners. Static helpers classify a model string by its numeric range. Those helpers parse with
 * Float.parseFloat, so a null or non-numeric model, such as one still carrying a "$$" mode suffix,
 * throws rather than returning false. The SCI helpers instead compare the exact text.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.welnemex.color.ColorScan;
import com.welnemex.error.OnErrorListener;

import java.util.Collection;

import java8.util.function.BiConsumer;

public interface ColorInstrument{



    boolean isCalibrated();
    boolean isConnected();
    String getFirmwareText(Context context);
    String getSerial();
    String getModel();
    BluetoothDevice getPeripheral();
    void disconnect();
    /**
     * The two overloads differ only in whether a measurement mode is passed explicitly.
     */
    void requestColorScan(OnColorCaptureListener captureListener, OnErrorListener errorListener);
    void requestColorScan(MeasurementModes mode, OnColorCaptureListener captureListener, OnErrorListener errorListener);
    void requestCalibration(OnColorCaptureListener captureListener, OnErrorListener errorListener);
    ScanCount getScanCounts();


    void setKeepAlive(boolean keepAlive);

    void setDisconnectListener(OnDisconnectListener onDisconnectListener);

    void setButtonPressListener(OnButtonPressListener onButtonPressListener);

    /**
     * The consumer receives both the instrument and the integer reading, so one consumer can serve
     * several instruments.
     */
    void requestSignalStrength(BiConsumer<ColorInstrument, Integer> signalConsumer);

    void requestBattery(OnBatteryLevelCaptureListener batteryLevelCaptureListener);

    void requestChargingIndication(OnChargingIndicationListener indicationListener);

    <T extends ColorScan> void setCalibrationScans(Collection<T> scans, OnCalibrationResultListener resultsListener);

    static boolean isColorMuse(ColorInstrument colorInstrument){ return isColorMuse(colorInstrument.getModel());}
    static boolean isColorMuse(String model){
        // Any parsed value below 10 qualifies: for example "4.0" gives true and "12.1" gives
        // false.
        return Float.parseFloat(model)<10;
    }

    static boolean isColorMuse2(ColorInstrument colorInstrument){ return isColorMuse2(colorInstrument.getModel());}
    static boolean isColorMuse2(String model){
        // The float is widened to a double, and the half-open range [16, 17) accepts "16" through
        // "16.9".
        final double modelNumber = Float.parseFloat(model);
        return modelNumber>= 16 && modelNumber < 17;
    }

    static boolean isColorMusePro(ColorInstrument colorInstrument){ return isColorMusePro(colorInstrument.getModel());}
    static boolean isColorMusePro(String model){
        double modelNumber = Float.parseFloat(model);
        // The range [12, 13) includes "12.1", so an instrument that is ProSCI also answers true
        // here.
        return modelNumber>=12  && modelNumber <13;
    }


    static boolean isColorMuseProSCI(ColorInstrument colorInstrument){return isColorMuseProSCI(colorInstrument.getModel());}
    static boolean isColorMuseProSCI(String model){
        // This is a text comparison, so "12.10" is false even though it parses to the same number.
        return model.equals("12.1");
    }

    static boolean isSpectro(ColorInstrument colorInstrument){return isSpectro(colorInstrument.getModel());}
    static boolean isSpectro(String model){
        double modelNumber = Float.parseFloat(model);
        // The range [11, 12) includes "11.1", which isSpectroSCI matches exactly as well.
        return modelNumber>=11 && modelNumber<12 ;
    }
    /**
     * Only a String overload exists here, so callers pass the model text rather than the
     * instrument.
     */
    static boolean isSpectro2 (String model){
        double modelNumber = Float.parseFloat(model);
        return modelNumber>=13 && modelNumber<14 ;
    }
    static boolean isSpectroSCI(ColorInstrument colorInstrument){return isSpectroSCI(colorInstrument.getModel());}
    static boolean isSpectroSCI(String model){
        return model.equals("11.1");
    }

    // constant names are looked up by name from the "$$" suffix of a model string
    enum MeasurementModes {m0, m1, m2};
}
