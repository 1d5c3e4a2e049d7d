/*
 * Reads a device package's JSON, held in CalibrationData, to find its output spaces, native model
 * and version, and writes calibration results back to Realm. storeScan and storeCalibration both
 * run the native model's networks on raw sensor values, divide the package's white-tile values by
 * that output and save the ratios, with gloss and sense values, in one transaction. storeScanCount
 * saves a scan count and reports whether its last-calibration count went up. Lookups that need
 * output spaces or a native model throw when the package lacks them.
 */
package com.welnemex.bluetooth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.color.ColorScan;
import com.welnemex.color.GlossMeasurement;
import com.welnemex.bluetooth.spectro.SpectroModel;
import com.welnemex.util.Version;

import io.realm.Realm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import java8.util.Optional;
import java8.util.stream.StreamSupport;

import matrix.MatrixMath;

/**
 * Utility methods for reading data out of the device package.
 */
public class SpectroInfo {

  /**
   * Only a missing key yields the default; a value that is present but not numeric makes
   * getAsDouble throw.
   */
  public static double getDoubleOrDefault( final JsonObject object, final String key, final double defaultValue ) {
    return object.has( key ) ? object.get( key ).getAsDouble() : defaultValue;
  }

  static Version readVersion( CalibrationData calibrationData ) {
    // InputStreamReader decodes the package bytes with the platform default charset.
    try( final InputStreamReader stream = new InputStreamReader( new ByteArrayInputStream( calibrationData.getPackageData() ) ) ) {
      final Gson gson = new GsonBuilder().create();
      final JsonObject calibration = gson.fromJson( stream, JsonObject.class );
      // Without a version object, or on an IOException while reading, the fixed default Version
      // below is returned.
      if( calibration.has( "version" ) ) {
        final JsonObject versionDef = calibration.getAsJsonObject( "version" );
        return new Version( versionDef.get( "descr" ).getAsString(),
                            versionDef.get( "version" ).getAsString(),
                            versionDef.get( "name" ).getAsString() );
      }
    } catch( IOException e ) {
      e.printStackTrace();
    }
    return new Version( "description", "0.0.0", "default" );
  }

  public static List<SpectroModel.ModelInfo> getOutputSpaces( final JsonObject jsonObject ) {
    // Returns null both when the key is missing and when its value is not an array;
    // requireOutputSpaces turns either case into an exception.
    if( jsonObject.has( "output_spaces" ) ) {
      final JsonElement os = jsonObject.get( "output_spaces" );
      if( !os.isJsonArray() ) {
        return null;
      }

      final List<SpectroModel.ModelInfo> outputSpaces = new ArrayList<>();
      final JsonArray ja = os.getAsJsonArray();
      // Every ModelInfo shares the same serial and ann_structure object, and serial must be
      // present whenever output_spaces is.
      final JsonObject annStruct = jsonObject.getAsJsonObject( "ann_structure" );
      final String serial = jsonObject.get( "serial" ).getAsString();

      for( int index = 0; index < ja.size(); ++index ) {
        final JsonObject o = ja.get( index ).getAsJsonObject();
        outputSpaces.add( new SpectroModel.ModelInfo( serial, o, annStruct ) );
      }

      return outputSpaces;
    } else {
      return null;
    }
  }

  static JsonObject getInfoJson( CalibrationData calibrationData ) {
    return calibrationData.getPackageJson();
  }

  static void storeScan( CalibrationData calibrationData, JsonObject json, ColorScan scan ) {
    final double[] rawColor = scan.getRawColor();
    final float[] rawColorFloats = MatrixMath.toFloatArray( rawColor );
    final float[] nativeResult = SpectroModel.runNetworks( Variable.instance().getConfiguration().getApplicationContext(), SpectroInfo.getOutputSpaceList( json ), rawColorFloats, null, SpectroDevice.FLAG_SKIP_CF );
    CalibrationData.CalibrationValues values = new CalibrationData.CalibrationValues();
    values.rawColor = MatrixMath.toFloatArray( rawColor );
    float[] whiteTileRatios = new float[nativeResult.length];
    float[] whiteTile = Objects.requireNonNull( getNativeOutputSpace( json ).getVerificationFloats( "white" ), "missing white tile from package" );
    // Ratio of the package's white tile values to the network output.
    for( int index = 0; index < whiteTile.length; ++index ) {
      // For example, a white value of 0.9 over an output of 0.6 gives 1.5. A zero output gives
      // infinity rather than an exception, and whiteTile must be no longer than nativeResult.
      whiteTileRatios[index] = whiteTile[index] / nativeResult[index];
    }
    values.whiteTileRatios = whiteTileRatios;

    final GlossMeasurement glossMeasurement = scan.getGloss();
    // Gloss and sense values are set only when the scan supplies them; otherwise the fields keep
    // the values a new CalibrationValues holds.
    if( glossMeasurement != null ) {
      final Float gloss = glossMeasurement.getFifthElement();
      if( gloss != null ) {
        values.gloss = gloss;
      }
      final float[] senseValues = glossMeasurement.getSenseValues();
      if( senseValues != null ) {
        values.senseValues = senseValues;
      }
    }

    try( Realm realm = Realm.getInstance( RealmManager.getDefaultConfiguration() ) ) {
      // The values are attached and the record upserted inside one write transaction, which Realm
      // requires for changes to a managed record.
      realm.executeTransaction( r -> {
        calibrationData.setCalibrationValues( values );
        r.insertOrUpdate( calibrationData );
      } );
    }
  }

  static void storeCalibration( CalibrationData calibrationData, JsonObject json, float[] calibrationSenseValues, float[] ambientSenseValues ) {
    // The sense values are copied for the network input, but rawColor below keeps the caller's
    // original array.
    final float[] rawColorFloats = new float[calibrationSenseValues.length];
    System.arraycopy( calibrationSenseValues, 0, rawColorFloats, 0, rawColorFloats.length );
    final float[] nativeResult = SpectroModel.runNetworks( Variable.instance().getConfiguration().getApplicationContext(), SpectroInfo.getOutputSpaceList( json ), rawColorFloats, null, SpectroDevice.FLAG_SKIP_CF );
    CalibrationData.CalibrationValues values = new CalibrationData.CalibrationValues();
    values.rawColor = calibrationSenseValues;
    float[] whiteTile = Objects.requireNonNull( getNativeOutputSpace( json ).getVerificationFloats( "white" ), "missing white tile from package" );
    // Unlike in storeScan, the ratio array is sized to the white tile, so the network output must
    // be at least that long.
    float[] whiteTileRatios = new float[whiteTile.length];
    // Ratio of the package's white tile values to the network output.
    for( int index = 0; index < whiteTile.length; ++index ) {
      whiteTileRatios[index] = whiteTile[index] / nativeResult[index];
    }
    values.whiteTileRatios = whiteTileRatios;
    // Ambient sense values are optional; null leaves senseValues unset.
    if( ambientSenseValues != null ) {
      values.senseValues = ambientSenseValues;
    }

    // Picks the gloss-format output space with the smallest priority number; given priorities 2
    // and 1, the one with 1 is chosen.
    final Optional<SpectroModel.ModelInfo> glossNet = StreamSupport.stream( requireOutputSpaces( json ) )
        .filter( SpectroModel.ModelInfo::isGlossFormat )
        .sorted( ( first, second ) -> first.getPriority() - second.getPriority() )
        .findFirst();

    if( glossNet.isPresent() ) {
      final SpectroModel.ModelInfo gloss = glossNet.get();
      final JsonObject additionalInfo = gloss.getAdditionalInfo();
      // The gloss white point is taken from the additional info only when it is present; otherwise
      // gloss stays unset.
      if( additionalInfo != null && additionalInfo.has( "gen2_gloss_wp_bp" ) ) {
        values.gloss = additionalInfo.getAsJsonObject( "gen2_gloss_wp_bp" ).get( "gloss_wp" ).getAsFloat();
      }
    }

    try( Realm realm = Realm.getInstance( RealmManager.getDefaultConfiguration() ) ) {
      realm.executeTransaction( r -> {
        calibrationData.setCalibrationValues( values );
        r.insertOrUpdate( calibrationData );
      } );
    }
  }

  static boolean storeScanCount( CalibrationData calibrationData, ScanCount scanCount ) {
    boolean isNewScanCount = true;
    CalibrationData.ScanInfo existingData = calibrationData.getScanInfo();
    if( existingData != null ) {
      ScanCount existingScanCount = existingData.scanCount;
      if( existingScanCount != null ) {
        // A stored last-calibration count equal to or above the incoming one means no new
        // calibration. With 120 stored, an incoming 120 returns false and 121 returns true; with
        // nothing stored, the result is true.
        if( existingScanCount.getLastCalibrationScanCount() >= scanCount.getLastCalibrationScanCount() ) {
          isNewScanCount = false;
        }
      }
    }

    // The incoming count is written in every case, even when it is not new.
    try( Realm realm = Realm.getInstance( RealmManager.getDefaultConfiguration() ) ) {
      realm.executeTransaction( r -> {
        calibrationData.setScanCount( scanCount );
        r.insertOrUpdate( calibrationData );
      } );
    }
    return isNewScanCount;
  }

  public static List<SpectroModel.AnnNetwork> getOutputSpaceList( JsonObject json ) {
    return getNativeOutputSpace( json ).getNetworks();
  }

  public static SpectroModel.ModelInfo getNativeOutputSpace( JsonObject json ) {
    // Returns the first output space flagged native; if none is, Optional.get throws
    // NoSuchElementException.
    return Objects.requireNonNull( StreamSupport.stream( requireOutputSpaces( json ) )
        .filter( SpectroModel.ModelInfo::isNative )
        .findFirst().get(), "missing a native output space" );
  }

  public static SpectroModel.ModelInfo getDeviceNativeOutputSpace( CalibrationData calibrationData ) {
    JsonObject json = getInfoJson( calibrationData );
    return getNativeOutputSpace( json );
  }

  public static List<SpectroModel.ModelInfo> requireOutputSpaces( final JsonObject model ) {
    return Objects.requireNonNull( getOutputSpaces( model ), "Output Spaces is missing in device package." );
  }

  public static Version parseAnnVersion( String serial ) {
    try( Realm realm = Realm.getInstance( RealmManager.getDefaultConfiguration() ) ) {
      // The version is read from the record's package while the Realm is still open.
      CalibrationData cald = realm.where( CalibrationData.class ).equalTo( "serialNumber", serial ).findFirst();
      return readVersion( cald );
    }
  }
}
