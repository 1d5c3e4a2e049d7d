/*
 * Android bound service that coordinates Bluetooth LE discovery and connection of colour
 * instruments. onCreate binds to BluetoothLeService, whose instance arrives through
 * serviceConnection, and registers with EventBus. Discovery and connection both call that service,
 * so they need the binding to have completed. connect keeps at most one DirectConnectIMPL attempt
 * in pendingConnection. onEvent auto-connects on READY state events only while no such attempt is
 * pending, and either creates or reuses connectedInstrument. Binding requires an API key extra,
 * which is stored for CalibrationRepository.
 */
package com.welnemex.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.welnemex.error.BluetoothDiscoveryException;
import com.welnemex.error.OnErrorListener;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.util.CancelableTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ConnectionManager extends Service {

    public static final String EXTRA_API_KEY = "com.welnemex.intent.extras.api_key";
    private final IBinder binder = new LocalBinder();
    /**
     * This stays null until onServiceConnected runs, and methods that call it before then throw
     * NullPointerException.
     */
    BluetoothLeService bluetoothService;
    /**
     * Within this class only onEvent assigns the instrument. It is cleared when an auto-connect
     * fails or when getConnectedPeripheral finds it disconnected.
     */
    ColorInstrument connectedInstrument;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            BluetoothLeService.LocalBinder binder = (BluetoothLeService.LocalBinder)iBinder;
            bluetoothService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };



    public void connect(BluetoothDevice bluetoothDevice, DeviceConnectionListener colorInstrumentConnectionListener, OnErrorListener onErrorListener){
        // A new request cancels any attempt in progress, so only the latest device is being
        // connected.
        if (pendingConnection!=null){
            pendingConnection.cancel();
        }
        pendingConnection = new DirectConnectIMPL(new DeviceConnectionListener() {
            @Override
            public void onDeviceReady(ColorInstrument colorInstrument) {
                // The field is cleared before the listener runs, so a connect issued from inside
                // the listener keeps its new pendingConnection.
                pendingConnection = null;
                colorInstrumentConnectionListener.onDeviceReady(colorInstrument);
            }

            @Override
            public void onStateChange(int state, int step, Object data) {
                colorInstrumentConnectionListener.onStateChange(state, step, data);
            }
        }, e -> {
            // A failed attempt disconnects the device and clears the pending slot before the error
            // is reported.
            bluetoothService.disconnectDevice(bluetoothDevice);
            pendingConnection = null;
            onErrorListener.onError(e);
        }, this, bluetoothDevice)
                .start();
    }



    // Bluetooth
    public ScanCallback discoverBluetoothDevices(OnDiscoveryListener onDiscoveryListener, OnErrorListener onErrorListener){
       // The default scan lasts TimeUnit.SECONDS.toMillis(4), that is 4000 ms.
       return discoverBluetoothDevices(onDiscoveryListener, onErrorListener, TimeUnit.SECONDS.toMillis(4));
    }

    public ScanCallback discoverBluetoothDevices(OnDiscoveryListener onDiscoveryListener, OnErrorListener onErrorListener, long duration){


        // This list is shared by the scan callback and the completion timer, and the contains
        // check keeps each device only once.
        List<BluetoothDevice> discoveredDevices = new ArrayList<>();
        // A main-looper handler runs the completion and the discovery listener on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());

        ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                // Only devices that bluetoothService.newBluetoothDevice accepts are collected.
                if (bluetoothService.newBluetoothDevice(result) && !discoveredDevices.contains(result.getDevice())) {
                    discoveredDevices.add(result.getDevice());
                }
            }
            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                // Removing this handler's callbacks cancels the completion timer, so the discovery
                // listener is not called after a failure.
                handler.removeCallbacksAndMessages(null);
                onErrorListener.onError(new BluetoothDiscoveryException(errorCode));
            }
        };
        bluetoothService.startLeScan(null, scanCallback);
        handler.postDelayed(()->{
            Log.d("Vendor-SDK", "scan finished");
            // Without the BLUETOOTH_SCAN permission the listener receives an empty list and
            // nothing is sorted.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED) {
                bluetoothService.stopLeScan(scanCallback);
                bluetoothService.sortBySignalStrength(discoveredDevices);
                onDiscoveryListener.onDiscoveryComplete(discoveredDevices);
            }else{
                onDiscoveryListener.onDiscoveryComplete(Collections.emptyList());
            }
        }, duration);

        // The returned callback is the one passed to startLeScan, which identifies this scan to
        // the Bluetooth service.
        return scanCallback;
    }

    public BluetoothLeService getBluetoothLEService(){
        return this.bluetoothService;
    }

    public ColorInstrument getConnectedPeripheral() {
        if (this.connectedInstrument!=null){
            // A reference to an instrument that reports itself disconnected is dropped, so later
            // calls return null without asking it again.
            if (this.connectedInstrument.isConnected()){
                return this.connectedInstrument;
            }else{
                this.connectedInstrument = null;
                return null;
            }
        }
        return null;
    }

    /**
     * This holds at most one attempt in progress. While it is set, onEvent skips automatic
     * connections.
     */
    private CancelableTask pendingConnection;


    public void multiConnectStop() {
        if (pendingConnection!=null){
            pendingConnection.cancel();
            pendingConnection = null;
        }
    }


    public class LocalBinder extends Binder{
        public BluetoothLeService getService(){
            // This returns null if the BluetoothLeService binding has not completed yet.
            return ConnectionManager.this.bluetoothService;
        }
        public ConnectionManager getManager(){
            return ConnectionManager.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding without the key throws, so a client cannot obtain the binder without supplying
        // it.
        if (!intent.hasExtra(EXTRA_API_KEY)){
            throw new RuntimeException("Service must be bound with the EXTRA_API_KEY in the calling intent");
        }

        // The key goes into a static holder, so the most recent binding's key applies to every
        // user.
        CalibrationRepository.ApiKeyHolder.apiKey = intent.getStringExtra(EXTRA_API_KEY);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventBus.getDefault().register(this);
        // BIND_AUTO_CREATE starts BluetoothLeService if needed, and the service instance arrives
        // later through serviceConnection.
        bindService(new Intent(this, BluetoothLeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindService(serviceConnection);
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(ConnectionStateChangedEvent stateChangedEvent){
        // A READY event that arrives during an explicit connect is ignored, so the two paths never
        // connect the same device at once.
        if (pendingConnection!=null){
            Log.d("Vendor-SDK", "got connection state change, but ignored.... connectionAttempt already present");
            return;
        }

        BluetoothDevice peripheral = stateChangedEvent.getBluetoothDevice();

        int connectionState = stateChangedEvent.getConnectionState();

        // only a fully connected state (6) triggers the automatic connect
        if (connectionState!=ConnectionStateChangedEvent.STATE_READY){
            return;
        }

        // A new instrument is created when none exists or the serial differs. Otherwise the
        // existing one is reused and registered with EventBus again if it was unregistered.
        if (connectedInstrument==null || !Objects.equals(connectedInstrument.getSerial(), stateChangedEvent.getSerial())){
            connectedInstrument = AbstractColorInstrument.create(peripheral, bluetoothService, stateChangedEvent.getDeviceType());
        }else{
            if (!EventBus.getDefault().isRegistered(connectedInstrument)){
                EventBus.getDefault().register(connectedInstrument);
            }
        }

       ((AbstractColorInstrument)connectedInstrument).connect(stateChangedEvent.getSerial(), new DeviceConnectionListener() {
                   @Override
                   public void onDeviceReady(ColorInstrument colorInstrument) {

                   }

                   @Override
                   public void onStateChange(int state, int step, Object data) {

                   }

               }, e -> {
                   //unable to connect for whatever reason, disconnect.
                   bluetoothService.disconnectDevice(stateChangedEvent.getBluetoothDevice());
                   // Clearing the reference makes the next READY event create a fresh instrument
                   // instead of retrying the failed one.
                   connectedInstrument = null;
                   Log.w("Vendor-SDK", "failed to auto connect: ", e);

               });




    }



}
