/*
 * Wraps one connected Bluetooth color instrument. A factory picks the concrete subclass from a
 * numeric device type, and this base class handles the battery, charging, signal strength, button,
 * firmware and disconnect notifications that the subclasses share. Each request method stores a
 * listener and asks the Bluetooth service for a read; the matching EventBus event, filtered by
 * this device's address, later delivers the value and clears the listener, so only one request of
 * each kind can be pending. Construction starts a main-looper keep-alive loop and registers with
 * EventBus, and a disconnect event unregisters the instance.
 */
package com.welnemex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.welnemex.RealmManager;
import com.welnemex.color.ColorScan;
import com.welnemex.error.OnErrorListener;
import com.welnemex.error.VariableException;
import com.welnemex.therma.controllers.BlueGeckoController;
import com.welnemex.therma.controllers.BluetoothLeService;
import com.welnemex.therma.events.SignalStrengthReadEvent;
import com.welnemex.therma.events.bluetooth.BatteryChargingIndicatorReadEvent;
import com.welnemex.therma.events.bluetooth.BatteryVoltageReadEvent;
import com.welnemex.therma.events.bluetooth.ButtonPressedEvent;
import com.welnemex.therma.events.bluetooth.ConnectionStateChangedEvent;
import com.welnemex.therma.events.bluetooth.FirmwareReadEvent;
import com.welnemex.util.ThreadMarshaller;
import com.welnemex.util.VariableUtil;

import io.realm.Realm;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import java8.util.concurrent.CompletableFuture;
import java8.util.function.BiConsumer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class AbstractColorInstrument implements ColorInstrument, BatchableInstrument {

  /**
   * Runs on the main looper. Each message carries the device in its data bundle, the service in
   * obj and the repeat delay in arg1, and each handled message reposts a copy of itself, so the
   * loop repeats every arg1 milliseconds while the device stays connected.
   */
  private static class KeepAliveHandler extends Handler {

    public KeepAliveHandler( Looper looper ) {
      super( looper );
    }

    @Override
    public void handleMessage( Message msg ) {
      super.handleMessage( msg );
      BluetoothDevice bluetoothDevice = msg.getData().getParcelable( "android.bluetooth.device.extra.DEVICE" );
      // A message without the device ends the loop, because nothing is reposted.
      if( bluetoothDevice == null ) {
        Log.e( "Variable-SDK", "ignoring keep alive. no bluetooth device" );
        return;
      }
      BluetoothLeService bluetoothLeService = ( BluetoothLeService ) msg.obj;
      // Returning here also ends the loop, and setKeepAlive(true) does not restart it while the
      // handler field is still set.
      if( !bluetoothLeService.isDeviceConnected( bluetoothDevice ) ) {
        return; /** cannot keep alive disconnected device. **/
      }

      BlueGeckoController bluegeckoController = bluetoothLeService.getBleDevice( bluetoothDevice );
      if( bluegeckoController != null ) {
        bluegeckoController.sendConnectionConfirm();
        bluegeckoController.requestRSSI();
      }
      // Message.obtain(msg) copies target, what, arg1, obj and data, because the Looper recycles
      // the handled message and it cannot be reposted itself.
      sendMessageDelayed( Message.obtain( msg ), msg.arg1 );
    }
  }

  private final BluetoothDevice bluetoothDevice;
  protected final BluetoothLeService bluetoothService;
  protected float batteryVoltage = -1.f;

  private OnBatteryLevelCaptureListener batteryLevelListener;
  private OnButtonPressListener buttonPressListener;
  private OnChargingIndicationListener chargingIndicationListener;
  private OnDisconnectListener disconnectListener;
  private FirmwareReadEvent firmwareEvent;
  private KeepAliveHandler keepAliveHandler;
  private BiConsumer<ColorInstrument, Integer> signalStrengthListener;

  /**
   * Starting the keep-alive and registering with EventBus here means every instance receives
   * events as soon as it is built, before connect is called.
   */
  AbstractColorInstrument( final BluetoothDevice device, final BluetoothLeService service ) {
    this.bluetoothDevice = device;
    this.bluetoothService = service;
    setKeepAlive( true );
    EventBus.getDefault().register( this );
  }

  /**
   * Maps the device-type code to a subclass; codes 0, 2, 3, 4, 7 and 18 are accepted, and any
   * other value throws IllegalArgumentException.
   */
  public static AbstractColorInstrument create( BluetoothDevice bluetoothDevice, BluetoothLeService bluetoothService, int variableDeviceType ) {
    switch( variableDeviceType ) {
      case 0:
        return new CalibratedBluetoothDevice( bluetoothDevice, bluetoothService );
      case 2:
        return new SpectroDevice( bluetoothDevice, bluetoothService );
      case 3:
        return new SpectrolessDevice( bluetoothDevice, bluetoothService );
      case 4:
        return new BasicColorDevice( bluetoothDevice, bluetoothService );
      case 7:
        return new CalibrationDevice( bluetoothDevice, bluetoothService );
      case 18:
        return new DeviceType18Instrument( bluetoothDevice, bluetoothService );
      default:
        throw new IllegalArgumentException( "invalid variable device type" );
    }
  }

  protected abstract int getRequiredScanCount();

  abstract void connect( String serial, DeviceConnectionListener deviceConnectionListener, OnErrorListener errorListener );

  protected void notifyCalibrationResult( OnCalibrationResultListener listener, VariableException exception ) {
    ThreadMarshaller.dispatch( () -> listener.onCalibrationResult( AbstractColorInstrument.this, exception ) );
  }

  protected abstract <T extends ColorScan> void storeCalibrationScans( Collection<T> collection ) throws VariableException;

  @Override
  public void disconnect() {
    bluetoothService.disconnectDevice( getPeripheral() );
  }

  @Override
  public String getBatch() {
    // Each call opens and closes its own Realm, and the batch string is read inside the try so it
    // is taken before the Realm closes. With no record for this serial, requireNonNull throws
    // NullPointerException.
    try( final Realm realm = Realm.getInstance( RealmManager.getDefaultConfiguration() ) ) {
      CalibrationData calibrationData = realm.where( CalibrationData.class ).equalTo( "serialNumber", getSerial() ).findFirst();
      return Objects.requireNonNull( calibrationData ).getBatch();
    }
  }

  @Override
  public String getFirmwareText( Context context ) {
    // Until a FirmwareReadEvent for this device has arrived, the placeholder text is returned.
    return firmwareEvent == null ? "XX.XX" : firmwareEvent.getFirmwareText( context );
  }

  @Override
  public String getModel() {
    try( final Realm realm = Realm.getInstance( RealmManager.getDefaultConfiguration() ) ) {
      CalibrationData calibrationData = realm.where( CalibrationData.class ).equalTo( "serialNumber", getSerial() ).findFirst();
      // Same lookup as getBatch, but with a message on the NullPointerException when no record
      // exists.
      return Objects.requireNonNull( calibrationData, "getModel is null" ).getModel();
    }
  }

  @Override
  public BluetoothDevice getPeripheral() {
    return Objects.requireNonNull( bluetoothDevice );
  }

  @Override
  public ScanCount getScanCounts() {
    return null;
  }

  @Override
  public String getSerial() {
    return VariableUtil.parseSerial( bluetoothDevice );
  }

  @Override
  public boolean isConnected() {
    return bluetoothService.isDeviceConnected( bluetoothDevice );
  }

  @Subscribe( threadMode = ThreadMode.MAIN )
  public void onEvent( SignalStrengthReadEvent event ) {
    // Events are matched by address string because every registered instance receives every
    // device's readings.
    if( !event.getBluetoothDevice().getAddress().equals( bluetoothDevice.getAddress() ) ) {
      return;
    }
    // The listener is one-shot and is cleared after this device's first reading.
    if( signalStrengthListener != null ) {
      signalStrengthListener.accept( this, event.getRssi() );
      signalStrengthListener = null;
    }
  }

  @Subscribe( threadMode = ThreadMode.MAIN )
  public void onEvent( BatteryChargingIndicatorReadEvent event ) {
    if( !event.getBluetoothDevice().getAddress().equals( bluetoothDevice.getAddress() ) ) {
      return;
    }
    if( chargingIndicationListener != null ) {
      chargingIndicationListener.onChargeIndication( this, event.isChargingComplete(), event.isCharging() );
      chargingIndicationListener = null;
    }
  }

  @Subscribe( threadMode = ThreadMode.MAIN )
  public void onEvent( final BatteryVoltageReadEvent event ) {
    if( !event.getDevice().getAddress().equals( bluetoothDevice.getAddress() ) ) {
      return;
    }
    // Rounds to six decimal places before narrowing to float, so 3.71234567 becomes 3.712346. The
    // field is updated on every reading, even when no listener is waiting.
    batteryVoltage = ( float ) ( Math.round( event.getVoltage() * 1000000d ) / 1000000d );
    if( batteryLevelListener != null ) {
      double voltage = event.getVoltage();
      // The percent is rounded to the nearest whole number, so 87.5 becomes 88, while the listener
      // gets the unrounded voltage.
      batteryLevelListener.onBatteryLevel( this, ( int ) Math.round( event.getPercent() ), voltage );
      batteryLevelListener = null;
    }
  }

  @Subscribe( threadMode = ThreadMode.MAIN )
  public void onEvent( final ButtonPressedEvent event ) {
    // Unlike the other handlers, this one compares device objects, and the listener stays set so
    // that every press is reported.
    if( !event.getBluetoothDevice().equals( bluetoothDevice ) ) {
      Log.d( "Variable-SDK", "ignoring button press from different colorimeter" );
      return;
    }
    if( buttonPressListener != null ) {
      buttonPressListener.onButtonPress( this );
    }
  }

  @Subscribe( threadMode = ThreadMode.MAIN )
  public void onEvent( ConnectionStateChangedEvent event ) {
    if( !event.getBluetoothDevice().getAddress().equals( bluetoothDevice.getAddress() ) ) {
      return;
    }
    switch( event.getConnectionState() ) {
      // Only disconnection is handled. After unregistering, this instance receives no further
      // readings, button presses or firmware events.
      case ConnectionStateChangedEvent.STATE_DISCONNECTED:
        if( disconnectListener != null ) {
          disconnectListener.onDisconnect( bluetoothDevice );
        }
        EventBus.getDefault().unregister( this );
        break;
    }
  }

  /**
   * No thread mode is given, so EventBus delivers this on the posting thread rather than the main
   * thread.
   */
  @Subscribe
  public void onEvent( FirmwareReadEvent event ) {
    if( !event.getBluetoothDevice().getAddress().equals( bluetoothDevice.getAddress() ) ) {
      return;
    }
    firmwareEvent = event;
  }

  @Override
  public void requestBattery( OnBatteryLevelCaptureListener captureListener ) {
    // A second call made before the reply arrives replaces the first listener, and only the later
    // one is called.
    batteryLevelListener = captureListener;
    bluetoothService.readCharacteristic( bluetoothDevice, "4aecb80d-0f0a-45d4-a2da-4796f114b8d3" );
  }

  @Override
  public abstract void requestCalibration( OnColorCaptureListener calibrationListener, OnErrorListener errorListener );

  @Override
  public void requestChargingIndication( OnChargingIndicationListener chargingListener ) {
    chargingIndicationListener = chargingListener;
    bluetoothService.readCharacteristic( bluetoothDevice, "9e60ce27-9f77-40f8-a916-2c0b5f606a68" );
  }

  @Override
  public abstract void requestColorScan( OnColorCaptureListener scanListener, OnErrorListener errorListener );

  @Override
  public void requestSignalStrength( BiConsumer<ColorInstrument, Integer> listener ) {
    // Replaces any pending listener; whichever SignalStrengthReadEvent for this device arrives
    // next is delivered to it.
    signalStrengthListener = listener;
    bluetoothService.requestSignalStrength( bluetoothDevice );
  }

  @Override
  public void setButtonPressListener( OnButtonPressListener onButtonPressListener ) {
    buttonPressListener = onButtonPressListener;
  }

  @Override
  public <T extends ColorScan> void setCalibrationScans( final Collection<T> collection, final OnCalibrationResultListener scanListener ) {
    // Fewer scans than required throw immediately on the caller's thread; more than required are
    // accepted and passed on whole.
    if( collection.size() < getRequiredScanCount() ) {
      throw new RuntimeException( String.format( "Invalid Calibration Scan Size. Must be %d, but got %d",
                                                getRequiredScanCount(),
                                                collection.size() ) );
    }

    // Storing runs on the future's default executor. The handle stage reports both success and
    // failure through notifyCalibrationResult, which passes the result through ThreadMarshaller.
    CompletableFuture.supplyAsync( () -> {
      try {
        storeCalibrationScans( collection );
      } catch( final VariableException e ) {
        throw new RuntimeException( e );
      }
      return true;
    } ).handle( ( result, t ) -> {
      // t is the future's wrapper around the RuntimeException thrown above, whose cause is the
      // VariableException; any other failure is reported as an unknown error.
      VariableException exception = t == null ? null : ColorScanUtility.toVariableException( t );
      notifyCalibrationResult( scanListener, exception );
      return null;
    } );

  }

  @Override
  public void setDisconnectListener( OnDisconnectListener onDisconnectListener ) {
    disconnectListener = onDisconnectListener;
  }

  @Override
  public void setKeepAlive( boolean keepAlive ) {
    // Enabling does nothing while a handler exists. Disabling removes pending messages whose what
    // is 1 and drops the handler, so a later enable starts a fresh loop.
    if( keepAlive ) {
      if( keepAliveHandler == null ) {
        keepAliveHandler = new KeepAliveHandler( Looper.getMainLooper() );
        // what is 1, arg1 carries the 90000 ms interval used for both the first delay and every
        // repost, arg2 is not read, and obj carries the service.
        Message msg = Message.obtain( keepAliveHandler, 1, ( int ) TimeUnit.SECONDS
            .toMillis( 90 ), -1, bluetoothService );
        msg.setData( new Bundle() );
        msg.getData().putParcelable( "android.bluetooth.device.extra.DEVICE", bluetoothDevice );
        keepAliveHandler.sendMessageDelayed( msg, msg.arg1 );
      }
    } else if( keepAliveHandler != null ) {
      keepAliveHandler.removeMessages( 1 );
      keepAliveHandler = null;
    }

  }

}
