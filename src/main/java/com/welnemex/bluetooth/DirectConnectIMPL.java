/*
 * Drives one direct connection attempt to a single Bluetooth device through EventBus events and
 * reports progress to the caller's listener as state and step pairs. start connects and
 * subscribes, and a ready state triggers a confirmation write. The device's confirmation event
 * then builds the matching instrument, starts its connect, queues the initial reads and cancels
 * this task without disconnecting. A failed or disconnected state seen while the task is running
 * cancels the task, which also disconnects, and reports a ServiceDiscoveryException.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.welnemex.error.OnErrorListener;
import com.welnemex.error.ServiceDiscoveryException;
import com.welnemex.therma.events.ConnectionConfirmEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.util.CancelableTask;
import com.welnemex.util.ThreadMarshaller;
import com.welnemex.util.VariableUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class DirectConnectIMPL implements CancelableTask, DeviceConnectionListener {

  private final BluetoothDevice           bluetoothDevice;
  private final OnErrorListener           errorCallback;
  private final DeviceConnectionListener  deviceConnectionListener;
  private final ConnectionManager         connectionManager;

  private boolean                         isCanceled;
  /**
   * Set only at the end of the confirmation path, so that cancel can tell a finished connection,
   * which it keeps, from an abandoned one, which it disconnects.
   */
  private boolean                         didComplete = false;

  DirectConnectIMPL( DeviceConnectionListener deviceConnectionListener, OnErrorListener errorCallback, ConnectionManager connectionManager, final BluetoothDevice bluetoothDevice ) {
    this.deviceConnectionListener = deviceConnectionListener;
    this.errorCallback            = errorCallback;
    this.connectionManager        = connectionManager;
    this.bluetoothDevice          = bluetoothDevice;
  }

  @Override
  public void cancel() {
    if( !didComplete ) {
      connectionManager.bluetoothService.disconnectDevice( bluetoothDevice );
    }
    isCanceled = true;
    // Unregistering stops further events from reaching this task, and isRunning then reports
    // false.
    EventBus.getDefault().unregister( this );
  }

  @Override
  public boolean isRunning() {
    return !isCanceled;
  }

  @Override
  public void onDeviceReady( ColorInstrument colorInstrument ) {
    // Recorded before the dispatch, so the manager already holds the instrument when the caller's
    // listener runs.
    connectionManager.connectedInstrument = colorInstrument;
    ThreadMarshaller.dispatch( () -> deviceConnectionListener.onDeviceReady( colorInstrument ) );
  }

  @Subscribe( threadMode = ThreadMode.MAIN )
  public void onEvent( ConnectionConfirmEvent event ) {
    if( !event.getBluetoothDevice().equals( bluetoothDevice ) ) {
      return;
    }

    // Progress pairs are (1,3) at start, (3,4) on ready and (4,5) here.
    onStateChange( 4, 5, null );

    // An unrecognised device type makes create throw IllegalArgumentException from inside this
    // event handler.
    final AbstractColorInstrument abstractColorInstrument =
        AbstractColorInstrument.create( bluetoothDevice, connectionManager.bluetoothService, event.getVariableDeviceType() );

    abstractColorInstrument.connect( VariableUtil.parseSerial( bluetoothDevice ), this, e -> {
      // Disconnect the device on error.
      connectionManager.bluetoothService.disconnectDevice( bluetoothDevice );
      ThreadMarshaller.dispatch( () -> errorCallback.onError( e ) );
    } );

    // Read the initial characteristic values of the device.
    if( connectionManager.bluetoothService.hasCharacteristic( event.getBluetoothDevice(), "ba77c0ef-38d8-4a32-a66c-81009ced859d" ) ) {
      connectionManager.bluetoothService.readCharacteristic( event.getBluetoothDevice(), "ba77c0ef-38d8-4a32-a66c-81009ced859d" );
    }
    connectionManager.bluetoothService.readCharacteristic( event.getBluetoothDevice(), "591eddc9-0ebe-4512-af25-b83ce44d24de" );
    connectionManager.bluetoothService.readCharacteristic( event.getBluetoothDevice(), "4aecb80d-0f0a-45d4-a2da-4796f114b8d3" );
    connectionManager.bluetoothService.requestSignalStrength( event.getBluetoothDevice() );
    // Marking completion before cancel keeps cancel from disconnecting the now-connected device.
    didComplete = true;
    cancel();
  }

  @Subscribe( threadMode = ThreadMode.MAIN )
  public void onEvent( ConnectionStateChangedEvent event ) {
    if( !bluetoothDevice.equals( event.getBluetoothDevice() ) ) {
      return;
    }
    // Once canceled, late state changes are ignored, including any disconnect that cancel itself
    // causes.
    if( isCanceled ) {
      return;
    }
    switch( event.getConnectionState() ) {
      case ConnectionStateChangedEvent.STATE_READY:
        // Confirm the connection with the device.
        onStateChange( 3, 4, null );
        connectionManager.bluetoothService.writeCharacteristic( bluetoothDevice, "3a796671-b41b-4b54-a929-00f880c8833b", new byte[]{ 0x01 } );
        break;

      case ConnectionStateChangedEvent.STATE_FAILED:
      case ConnectionStateChangedEvent.STATE_DISCONNECTED:
        Log.wtf( "Variable-SDK", "state " + event.getConnectionState() + " reason: " + event.getGattStatus() + " addr: " + event.getBluetoothDevice().getAddress() );
        // cancel runs first, so the device is disconnected and this task unsubscribed before the
        // caller hears of the error. The error callback is then called directly on the main thread
        // rather than through ThreadMarshaller.
        cancel();
        errorCallback.onError( new ServiceDiscoveryException( event.getBluetoothDevice() ) );
        break;
    }
  }

  @Override
  public void onStateChange( final int state, final int step, final Object data ) {
    ThreadMarshaller.dispatch( () -> deviceConnectionListener.onStateChange( state, step, data ) );
  }

  CancelableTask start() {
    onStateChange( 1, 3, null );
    connectionManager.bluetoothService.connectDevice( bluetoothDevice );
    EventBus.getDefault().register( this );
    return this;
  }

}
