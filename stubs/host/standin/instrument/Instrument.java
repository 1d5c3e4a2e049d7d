// Stand-in for a Bluetooth LE colour instrument of the vendor (ColorMuse, Spectro, Spectroless, basic, calibration
// device, type 18), which cannot be had here. It sits behind Robolectric's Bluetooth shadows: it advertises through
// ShadowBluetoothLeScanner, takes BluetoothDevice.connectGatt through ShadowBluetoothDevice's connection
// interceptor, and plays the device's side of BluetoothLeService's GATT traffic by wrapping the link's callback
// (ShadowBluetoothGatt.setGattCallback). Test-side only; not compiled into the app.
//
// Protocol (the layouts of com.welnemex.therma's events): one primary service, BlueGeckoController.ADVERTISED_SERVICE,
// advertised with the name "<prefix>-<serial>". Notifications go out only once the client configuration descriptor
// enabled them. Writes: CONNECTION_CONFIRM 0x01 -> notify [device type]; SCAN (any bytes) -> notify scanPayload();
// RAPID_SCAN 0x01 -> notify [n, n uint16 LE dark, n uint16 LE light]; CALIBRATION_SENSE_VALUES -> stored and read
// back as storeCalibration made it. Reads: XYZ_SCAN (a measurement) 3 float32 LE; BATTERY uint16 LE mV + uint8 %;
// CHARGING bit 0 charging, bit 1 complete; FIRMWARE [major, minor]; ERROR_CODE [0] (no fault); SCAN_COUNTS uint32 LE
// lifetime + uint32 LE at last calibration; CONNECTION_CONFIRM [type]. The button notifies [1] then [0].
// Device types other than 0 take SCAN; subclasses give their own sense values (senseValues, ambientValues) and
// calibration store layout (storeCalibration), or change the table (characteristics).
package standin.instrument;

import static com.welnemex.therma.controllers.BlueGeckoController.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import static org.robolectric.Shadows.shadowOf;

public class Instrument implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public static final int COLOR_MUSE = 0, SPECTRO = 2, SPECTROLESS = 3, BASIC = 4, CALIBRATION_DEVICE = 7, TYPE_18 = 18;
    /** Lab (D50, 2°) of the white tile in the instrument's cap, which calibrations are scanned on. */
    public static final double[] WHITE_TILE = {95.2, -0.6, 2.1};
    /** GATT statuses of a link that timed out and of a connect to a device out of range. */
    static final int GATT_CONN_TIMEOUT = 8, GATT_ERROR = 133;
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int R = BluetoothGattCharacteristic.PROPERTY_READ, W = BluetoothGattCharacteristic.PROPERTY_WRITE,
            N = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    /** Instruments made so far by serial: what the vendor's calibration repository knows. */
    private static final Map<String, Instrument> made = new ConcurrentHashMap<>();

    public final String serial;
    public final String model;
    public final int type;
    /** The factory's characterisation of this unit's sensor: raw = gain * (crosstalk . XYZ + offset). */
    public final double[] gain = new double[3], offset = new double[3];
    public final double[][] crosstalk = new double[3][3];
    /** The production batch, whose correction curves the repository holds. */
    public final String batch;
    private final BluetoothDevice device;
    private final Random noise;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<UUID> notifying = ConcurrentHashMap.newKeySet();

    // What the instrument sits on and how it is.
    private volatile double[] sample = WHITE_TILE;
    private final int rssi;
    private volatile int batteryMillivolts = 3950, firmwareMajor = 1, firmwareMinor = 7;
    private volatile boolean charging, chargingComplete, inRange = true, waitingForLink;
    private volatile long lifetimeScans, calibratedAtScan;
    private volatile byte[] calibration = new byte[0];
    private volatile int confirms;

    private BluetoothGattService service;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback client;
    private volatile boolean linked;

    /**
     * A powered-on instrument named "prefix-serial" that advertises at the given signal strength (dBm). Its
     * factory data is known to the vendor's repository.
     */
    public Instrument(String prefix, String serial, int type, String model, int rssi) {
        this.serial = serial;
        this.type = type;
        this.model = model;
        this.rssi = rssi;
        Random factory = new Random(("factory " + serial).hashCode());
        for (int i = 0; i < 3; i++) {
            gain[i] = 0.8 + 0.4 * factory.nextDouble();
            offset[i] = 0.5 + factory.nextDouble();
            for (int j = 0; j < 3; j++) crosstalk[i][j] = i == j ? 1 : 0.04 * (factory.nextDouble() - 0.5);
        }
        batch = String.valueOf(90 + factory.nextInt(5));
        noise = new Random(serial.hashCode());
        int h = serial.hashCode();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(String.format("C4:7F:51:%02X:%02X:%02X", (h >> 16) & 0xFF, (h >> 8) & 0xFF, h & 0xFF));
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(prefix + "-" + serial);
        shadow.setGattConnectionInterceptor(this);
        made.put(serial, this);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, advertisement(prefix + "-" + serial),
                rssi, SystemClock.elapsedRealtimeNanos()));
    }

    /** The instrument made with this serial, null for a serial the vendor never made. */
    public static Instrument bySerial(String serial) {
        return made.get(serial);
    }

    /** Takes the unit out of the vendor's records, as for a serial the repository does not know. */
    public Instrument unknownToVendor() {
        made.remove(serial, this);
        return this;
    }

    public BluetoothDevice device() {
        return device;
    }

    // ---- what the tests do to the instrument

    /** Places the instrument on a colour, Lab under D50 (2°). */
    public void place(double... lab) {
        sample = lab.clone();
    }

    public void setBattery(int millivolts, boolean charging, boolean complete) {
        batteryMillivolts = millivolts;
        this.charging = charging;
        chargingComplete = complete;
    }

    public void setFirmware(int major, int minor) {
        firmwareMajor = major;
        firmwareMinor = minor;
    }

    public void pressButton() {
        notify(BUTTON, new byte[]{1});
        notify(BUTTON, new byte[]{0});
    }

    /** Out of range a link drops (timeout) and connects fail; back in range a pending reconnect comes up. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        BluetoothGatt link = gatt;
        if (!inRange && linked) {
            linked = false;
            notifying.clear();
            client.onConnectionStateChange(link, GATT_CONN_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED);
        } else if (inRange && waitingForLink) {
            waitingForLink = false;
            main.post(() -> shadowOf(link).notifyConnection(device.getAddress()));
        }
    }

    /** Connection confirms (0x01 writes) the instrument has answered: the handshake and each keep-alive. */
    public int confirms() {
        return confirms;
    }

    // ---- the sensor

    /** CIE Lab (D50, 2°) to XYZ with Y = 100 for the white. */
    public static double[] xyz(double[] lab) {
        double fy = (lab[0] + 16) / 116, fx = fy + lab[1] / 500, fz = fy - lab[2] / 200;
        return new double[]{96.422 * cube(fx), 100 * cube(fy), 82.521 * cube(fz)};
    }

    private static double cube(double t) {
        return t > 6. / 29 ? t * t * t : 3 * (6. / 29) * (6. / 29) * (t - 4. / 29);
    }

    /** What the unit's tristimulus channels read of a colour before any correction: crosstalk, offset, gain. */
    public double[] sensorReading(double[] lab) {
        double[] x = xyz(lab), raw = new double[3];
        for (int i = 0; i < 3; i++) {
            double v = offset[i];
            for (int j = 0; j < 3; j++) v += crosstalk[i][j] * x[j];
            raw[i] = gain[i] * v;
        }
        return raw;
    }

    private double jitter(double scale) {
        return 1 + scale * noise.nextGaussian();
    }

    /** Sense values of a scan, 0.2 to about 1.2; eight channels from blue to red by default. */
    protected float[] senseValues(double[] lab) {
        double[] x = xyz(lab);
        float[] values = new float[8];
        for (int k = 0; k < values.length; k++) {
            double t = k / 7.;
            values[k] = (float) (0.2 + ((1 - t) * x[2] / 0.82521 + (1 - Math.abs(2 * t - 1)) * x[1] + t * x[0] / 0.96422)
                    / 100 * jitter(0.0005));
        }
        return values;
    }

    /** Ambient (gloss) sense values of a scan; none by default. */
    protected float[] ambientValues(double[] lab) {
        return null;
    }

    /** The SCAN notification: [n, m, flags, n float32 LE sense values, m float32 LE ambient values]. */
    protected byte[] scanPayload(byte[] request) {
        float[] sense = senseValues(sample), ambient = ambientValues(sample);
        int m = ambient == null ? 0 : ambient.length;
        ByteBuffer out = le(3 + 4 * (sense.length + m)).put((byte) sense.length).put((byte) m).put((byte) 0);
        for (float v : sense) out.putFloat(v);
        for (int i = 0; i < m; i++) out.putFloat(ambient[i]);
        return out.array();
    }

    /** The stored calibration as CALIBRATION_SENSE_VALUES reads it back; as written by default. */
    protected byte[] storeCalibration(byte[] written) {
        return written;
    }

    private byte[] rapidScan() {
        double[] x = xyz(sample);
        double[] response = {x[0], x[1], x[2], (x[0] + x[1] + x[2]) / 3};
        ByteBuffer out = le(1 + 4 * response.length).put((byte) response.length);
        int[] dark = new int[response.length];
        for (int i = 0; i < dark.length; i++) {
            dark[i] = (int) Math.round((180 + 9 * i) * jitter(0.001));
            out.putShort((short) dark[i]);
        }
        for (int i = 0; i < dark.length; i++) out.putShort((short) Math.round(dark[i] + 300 * response[i] * jitter(0.001)));
        return out.array();
    }

    // ---- GATT

    /** The characteristics of this device type and their properties. */
    protected Map<String, Integer> characteristics() {
        Map<String, Integer> table = new LinkedHashMap<>();
        table.put(CONNECTION_CONFIRM, R | W | N);
        table.put(BATTERY, R);
        table.put(CHARGING, R);
        table.put(FIRMWARE, R);
        table.put(ERROR_CODE, R | N);
        table.put(BUTTON, N);
        table.put(RAPID_SCAN, W | N);
        if (type == COLOR_MUSE) {
            table.put(XYZ_SCAN, R);
        } else {
            table.put(SCAN, W | N);
            table.put(SCAN_COUNTS, R);
            table.put(CALIBRATION_SENSE_VALUES, R | W);
        }
        return table;
    }

    /** The answer to a read of the characteristic. */
    protected byte[] read(String uuid) {
        switch (uuid) {
            case XYZ_SCAN:
                lifetimeScans++;
                double[] raw = sensorReading(sample);
                return le(12).putFloat((float) (raw[0] * jitter(0.0005))).putFloat((float) (raw[1] * jitter(0.0005)))
                        .putFloat((float) (raw[2] * jitter(0.0005))).array();
            case BATTERY:
                int percent = Math.max(0, Math.min(100, (batteryMillivolts - 3300) * 100 / (4200 - 3300)));
                return le(3).putShort((short) batteryMillivolts).put((byte) percent).array();
            case CHARGING:
                return new byte[]{(byte) ((charging ? 1 : 0) | (chargingComplete ? 2 : 0))};
            case FIRMWARE:
                return new byte[]{(byte) firmwareMajor, (byte) firmwareMinor};
            case ERROR_CODE:
                return new byte[]{0}; // no fault
            case SCAN_COUNTS:
                return le(8).putInt((int) lifetimeScans).putInt((int) calibratedAtScan).array();
            case CALIBRATION_SENSE_VALUES:
                return calibration;
            case CONNECTION_CONFIRM:
                return new byte[]{(byte) type};
            default:
                return new byte[0];
        }
    }

    /** What the instrument does on a write of the characteristic. */
    protected void written(String uuid, byte[] value) {
        switch (uuid) {
            case CONNECTION_CONFIRM:
                if (value.length > 0 && value[0] == 1) {
                    confirms++;
                    notify(CONNECTION_CONFIRM, new byte[]{(byte) type});
                }
                break;
            case SCAN:
                lifetimeScans++;
                notify(SCAN, scanPayload(value));
                break;
            case RAPID_SCAN:
                if (value.length > 0 && value[0] == 1) notify(RAPID_SCAN, rapidScan());
                break;
            case CALIBRATION_SENSE_VALUES:
                calibration = storeCalibration(value);
                calibratedAtScan = lifetimeScans;
                break;
        }
    }

    /** Sends a notification, if the link is up and the client enabled it. */
    protected void notify(String uuid, byte[] value) {
        BluetoothGatt link = gatt;
        UUID id = UUID.fromString(uuid);
        if (linked && link != null && notifying.contains(id)) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(id);
            characteristic.setValue(value);
            // The app's callback runs here on whatever thread called notify (the test thread for
            // pressButton), unlike Android, which delivers GATT callbacks on a Binder thread
            // unless connectGatt was given a Handler.
            client.onCharacteristicChanged(link, characteristic, value);
        }
    }

    private BluetoothGattService service() {
        if (service == null) {
            service = new BluetoothGattService(UUID.fromString(ADVERTISED_SERVICE), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (Map.Entry<String, Integer> entry : characteristics().entrySet()) {
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(entry.getKey()), entry.getValue(),
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                // The shadow answers a read only of a characteristic that holds a value; read() replaces it.
                c.setValue(new byte[0]);
                if ((entry.getValue() & N) != 0) {
                    c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                }
                service.addCharacteristic(c);
            }
        }
        return service;
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service());
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
            if ((c.getProperties() & N) != 0) shadow.allowCharacteristicNotification(c);
        }
        shadow.setRssi(rssi);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new Link(newGatt));
        linked = false;
        notifying.clear();
        client = app;
        gatt = newGatt;
        // The link comes up (or a connect out of range fails) after connectGatt has returned, as on a phone.
        main.post(() -> {
            if (inRange) shadow.notifyConnection(device.getAddress());
            else app.onConnectionStateChange(newGatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
        });
    }

    /** The callback the shadow calls: hands answers to the app's callback and plays the device's part. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGatt link;

        Link(BluetoothGatt link) {
            this.link = link;
        }

        private boolean current() {
            return link == gatt;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (!current()) return;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The link is up (ShadowBluetoothGatt.notifyConnection), or BluetoothGatt.connect() asks for an
                // auto-connect, which completes once the instrument is in range.
                if (!inRange) {
                    waitingForLink = true;
                    return;
                }
                linked = true;
            } else {
                linked = false;
                waitingForLink = false;
                notifying.clear();
            }
            client.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            if (current()) client.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (current()) client.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (!current()) return;
            UUID id = descriptor.getCharacteristic().getUuid();
            byte[] value = descriptor.getValue();
            if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    || Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) notifying.add(id);
            else notifying.remove(id);
            client.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] ignored, int status) {
            if (!current()) return;
            byte[] value = read(c.getUuid().toString());
            c.setValue(value);
            client.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (!current()) return;
            byte[] value = c.getValue();
            client.onCharacteristicWrite(g, c, status);
            written(c.getUuid().toString(), value == null ? new byte[0] : value);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            if (current()) client.onReadRemoteRssi(g, value, status);
        }
    }

    // ---- bytes

    static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** An advertising packet: flags, the complete 128-bit service list and the complete local name. */
    private static ScanRecord advertisement(String name) {
        UUID id = UUID.fromString(ADVERTISED_SERVICE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{2, 0x01, 0x06, 17, 0x07});
        out.writeBytes(le(16).putLong(id.getLeastSignificantBits()).putLong(id.getMostSignificantBits()).array());
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        out.write(text.length + 1);
        out.write(0x09);
        out.writeBytes(text);
        return ScanRecord.parseFromBytes(out.toByteArray());
    }
}
