// Stand-in for a Spectro family instrument of the vendor (device types 2, 3, 7 and 18), which cannot be had here: an
// Instrument that reads a surface as the vendor's device package models it (standin.server.DevicePackages). A scan
// notifies the surface's sense values, with the ambient (gloss) values of the "gloss" format or, for "gloss_v2",
// the ambient values and the raw gloss reading with its haze term (flag bit 0). The calibration store holds what
// SpectroDevice.writeScan wrote, behind a count of sense values; it leaves the factory holding the white tile read in
// the cap. Test-side only.
package standin.instrument;

import static com.welnemex.therma.controllers.BlueGeckoController.CALIBRATION_SENSE_VALUES;

import java.nio.ByteBuffer;

import standin.server.DevicePackages;

public class SpectroInstrument extends Instrument {
    /** Gloss (GU) of the "gloss_v2" cap's reference, the internal white that gen2_gloss_wp reads. */
    public static final double INTERNAL_WHITE_GLOSS = 100;
    /** The device package's gloss format: "gloss", "gloss_v2" or "" for none. */
    public final String glossFormat;
    private volatile double[] reflectance = DevicePackages.WHITE;
    private volatile double gloss;
    private volatile boolean inCap;
    private volatile int calibrationReads;

    public SpectroInstrument(String serial, int type, String model, String glossFormat) {
        super("Spectro", serial, type, model, -50);
        this.glossFormat = glossFormat;
        placeInCap();
        float[] sense = senseValues(null), ambient = ambientValues(null);
        ByteBuffer factory = ByteBuffer.allocate(2 * (sense.length + (ambient == null ? 0 : ambient.length)));
        for (float v : sense) factory.putChar((char) Math.round((v - 0.2) * 65535));
        for (int i = 0; ambient != null && i < ambient.length; i++) factory.putShort((short) Math.round(ambient[i]));
        written(CALIBRATION_SENSE_VALUES, factory.array());
    }

    /** Places the instrument on a surface: reflectance from 400 nm in 10 nm steps, and its gloss (GU). */
    public void place(double[] reflectance, double gloss) {
        this.reflectance = reflectance.clone();
        this.gloss = gloss;
        inCap = false;
    }

    /** Puts the instrument in its cap, on the white calibration tile. */
    public void placeInCap() {
        place(DevicePackages.WHITE, "gloss_v2".equals(glossFormat) ? INTERNAL_WHITE_GLOSS : DevicePackages.WHITE_TILE_GLOSS);
        inCap = true;
    }

    /** Reads of the stored calibration so far. */
    public int calibrationReads() {
        return calibrationReads;
    }

    @Override
    protected float[] senseValues(double[] lab) {
        return DevicePackages.senseValues(serial, reflectance);
    }

    @Override
    protected float[] ambientValues(double[] lab) {
        return glossFormat.isEmpty() ? null : DevicePackages.ambientValues(reflectance, gloss);
    }

    @Override
    protected byte[] scanPayload(byte[] request) {
        byte[] scan = super.scanPayload(request);
        if (!"gloss_v2".equals(glossFormat)) return scan;
        scan[2] |= 1;
        return le(scan.length + 4).put(scan).putFloat(glossReading()).array();
    }

    /** gloss_v2's raw reading: a surface's gloss with its haze term; in the cap, the internal white alone (gloss_wp). */
    private float glossReading() {
        return DevicePackages.glossReading(gloss, inCap ? 0 : DevicePackages.haze(serial, reflectance));
    }

    @Override
    protected byte[] storeCalibration(byte[] written) {
        return ByteBuffer.allocate(1 + written.length).put((byte) DevicePackages.SENSE_COUNT).put(written).array();
    }

    @Override
    protected byte[] read(String uuid) {
        if (CALIBRATION_SENSE_VALUES.equals(uuid)) calibrationReads++;
        return super.read(uuid);
    }
}
