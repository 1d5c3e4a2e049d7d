// Stand-in for the vendor's device package service (GET/HEAD /v1/packages/{serial}.zip on the calibration host, see
// CalibrationRepository.getModelArchiveUrl): per serial, a zip of info_v2.json and the .pb networks it names. The
// networks are frozen TF graphs made here with TF Java (small dense layers with fixed weights), which the app's
// TensorFlowInferenceInterface stand-in runs; Last-Modified tells CalibrationRepository.isStale of a new revision.
//
// The instrument model the networks invert (the instrument stand-in reads surfaces through senseValues and friends):
// SENSE_COUNT sense values, channel i < 31 = 0.2 + g_i atanh(r(400 + 10 i nm)) / 2, the last one over the mean
// reflectance, with per-serial gains g_i. Output spaces: the native spectrum (networks sense_norm, spectrum; scaled
// by the white tile correction), a searchable spectrum and a searchable Lab batch, and per model a gloss format.
package standin.server;

import static standin.server.VendorServer.array;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import org.tensorflow.Graph;
import org.tensorflow.Operand;
import org.tensorflow.Result;
import org.tensorflow.Session;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.op.Ops;
import org.tensorflow.op.core.Placeholder;
import org.tensorflow.proto.GraphDef;
import org.tensorflow.types.TFloat32;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class DevicePackages {
    /** Serials with a package, one per Spectro device type: 2, 3, 7 and 18. */
    public static final String SPECTRO = "SP2A10001", SPECTROLESS = "SP3A10001", CALIBRATION = "SP7A10001", TYPE18 = "SP18A1001";
    public static final int SENSE_COUNT = 32, AMBIENT_COUNT = 4, BANDS = 31;
    /** Gloss (GU) of the white tile, as the "gloss" format's factory white holds it. */
    public static final double WHITE_TILE_GLOSS = 5;
    /** gen2_gloss_wp_bp of gloss_v2: raw gloss readings of a 0 GU and of a 100 GU (the internal white) reference, without haze. */
    public static final float GLOSS_BP = 40f, GLOSS_WP = 2040f;
    /** gloss_v2's haze network: tanh of HAZE_WEIGHT times the sum of the sense values of channels 24 to 31. */
    private static final float HAZE_WEIGHT = 0.002f;
    /** Certified reflectance of the calibration tiles, 400 to 700 nm in 10 nm steps. */
    public static final double[] WHITE = tile(0.88, 0.02, 700, 300), GREEN = tile(0.08, 0.45, 530, 45), BLUE = tile(0.07, 0.5, 455, 40);

    // serial -> model number, gloss format (or "")
    private static final Map<String, String[]> DEVICES = Map.of(SPECTRO, new String[]{"11.1", "gloss"},
            SPECTROLESS, new String[]{"12.0", ""}, CALIBRATION, new String[]{"16.0", ""}, TYPE18, new String[]{"16.1", "gloss_v2"});
    private static final Instant FIRST_RELEASE = Instant.parse("2024-05-02T08:00:00Z");
    private static final Map<String, Integer> revisions = new ConcurrentHashMap<>();
    private static final Map<String, Instant> published = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> zips = new ConcurrentHashMap<>();

    private DevicePackages() {}

    /** Answers GET or HEAD of the serial's package; 404 for a serial without one. */
    public static void handle(HttpExchange exchange, String serial) throws IOException {
        String method = exchange.getRequestMethod();
        if (!"GET".equals(method) && !"HEAD".equals(method)) {
            VendorServer.fail(exchange, 405, "method not allowed");
            return;
        }
        if (!DEVICES.containsKey(serial)) {
            VendorServer.fail(exchange, 404, "no device package for " + serial);
            return;
        }
        VendorServer.lastModified(exchange, Date.from(published.getOrDefault(serial, FIRST_RELEASE)));
        VendorServer.send(exchange, 200, "application/zip", "HEAD".equals(method) ? new byte[0] : zip(serial));
    }

    /**
     * The vendor publishes a new revision of the serial's package: a new version whose Last-Modified (whole seconds)
     * is later than every earlier fetch and not later than any later one, so it waits for the next second.
     */
    public static synchronized void publish(String serial) throws InterruptedException {
        Instant next = Instant.ofEpochSecond(Instant.now().getEpochSecond() + 1);
        Thread.sleep(Math.max(1, next.toEpochMilli() - Instant.now().toEpochMilli()));
        revisions.merge(serial, 1, Integer::sum);
        published.put(serial, next);
        zips.remove(serial);
    }

    /** What the serial's instrument reads from a surface of this reflectance (BANDS values from 400 nm). */
    public static float[] senseValues(String serial, double[] reflectance) {
        float[] gains = gains(serial), s = new float[SENSE_COUNT];
        double mean = 0;
        for (int i = 0; i < SENSE_COUNT; i++) {
            double r = i < BANDS ? reflectance[i] : mean / BANDS;
            if (i < BANDS) mean += r;
            s[i] = (float) (0.2 + gains[i] * atanh(Math.min(0.97, Math.max(0, r))) / 2);
        }
        return s;
    }

    /** The ambient (gloss) sense values of the "gloss" format: diffuse level 1000 * mean reflectance plus 10 per GU. */
    public static float[] ambientValues(double[] reflectance, double gloss) {
        float[] a = new float[AMBIENT_COUNT];
        Arrays.fill(a, (float) (1000 * mean(reflectance) + 10 * gloss));
        return a;
    }

    /** The additional ambient value (raw gloss reading) of gloss_v2: the gloss (GU) plus a haze term. */
    public static float glossReading(double gloss, double haze) {
        return (float) (GLOSS_BP + (GLOSS_WP - GLOSS_BP) * (gloss / 100 + haze));
    }

    /** The haze term that gloss_v2's network takes off for a surface of this reflectance. */
    public static double haze(String serial, double[] reflectance) {
        float[] s = senseValues(serial, reflectance);
        double sum = 0;
        for (int i = 24; i < SENSE_COUNT; i++) sum += HAZE_WEIGHT * s[i];
        return Math.tanh(sum);
    }

    private static synchronized byte[] zip(String serial) throws IOException {
        byte[] zip = zips.get(serial);
        if (zip == null) {
            zips.put(serial, zip = build(serial));
        }
        return zip;
    }

    private static byte[] build(String serial) throws IOException {
        String model = DEVICES.get(serial)[0], gloss = DEVICES.get(serial)[1];
        String family = "SP" + model.substring(0, model.indexOf('.'));
        float[] g = gains(serial);
        // sense_norm: tanh(2 (s - 0.2) / g), the reflectance of each channel
        float[][] norm = new float[SENSE_COUNT][SENSE_COUNT], spectrum = new float[SENSE_COUNT][BANDS], xyz = new float[SENSE_COUNT][3];
        float[] normBias = new float[SENSE_COUNT];
        for (int i = 0; i < SENSE_COUNT; i++) {
            norm[i][i] = 2 / g[i];
            normBias[i] = -0.4f / g[i];
        }
        // lab: X, Y, Z relative to the white point (Gaussian colour matching lobes), then CIE's cube root and Lab
        double[] x = band(600, 50, 445, 30, 0.36), y = band(557, 62, 0, 1, 0), z = band(440, 33, 0, 1, 0);
        for (int i = 0; i < BANDS; i++) {
            spectrum[i][i] = 1;
            xyz[i] = new float[]{(float) x[i], (float) y[i], (float) z[i]};
        }
        float[][] toLab = {{0, 500, 0}, {116, -500, 200}, {0, 0, -200}};
        Map<String, byte[]> files = new LinkedHashMap<>();
        JsonObject structure = new JsonObject();
        network(structure, files, serial, "sense_norm", new Layer(norm, normBias, "tanh"));
        network(structure, files, serial, "spectrum", new Layer(spectrum, new float[BANDS], null));
        network(structure, files, serial, "lab", new Layer(xyz, new float[3], "cbrt"), new Layer(toLab, new float[]{-16, 0, 0}, null));

        float[] whiteSense = senseValues(serial, WHITE);
        JsonArray spaces = new JsonArray();
        JsonObject verification = new JsonObject();
        verification.add("white", array(WHITE));
        verification.add("green", array(GREEN));
        verification.add("blue", array(BLUE));
        spaces.add(space(family + "-native", "spectrum", true, false, 0, verification, "spectrum", "sense_norm", "spectrum"));
        JsonObject white = new JsonObject();
        white.add("white", array(WHITE));
        spaces.add(space(family + "-search", "spectrum", false, true, 1, white, "spectrum", "sense_norm", "spectrum"));
        JsonObject whiteLab = new JsonObject();
        whiteLab.add("white", array(run(files.get("lab.pb"), run(files.get("sense_norm.pb"), whiteSense, SENSE_COUNT), 3)));
        spaces.add(space(family + "-lab", "lab", false, true, 2, whiteLab, null, "sense_norm", "lab"));
        if ("gloss".equals(gloss)) {
            // tanh layer as sense_norm, then the diffuse level 1000 * mean reflectance; gloss = -0.1 (level - ambient)
            float[][] level = new float[SENSE_COUNT][1];
            for (int i = 0; i < BANDS; i++) level[i][0] = 1000f / BANDS;
            network(structure, files, serial, "gloss", new Layer(norm, normBias, "tanh"), new Layer(level, new float[1], null));
            // factory white: BANDS sense values, then the ambient values (read from index SENSE_COUNT - 1 on)
            float[] glossWhite = new float[BANDS + AMBIENT_COUNT];
            System.arraycopy(whiteSense, 0, glossWhite, 0, BANDS);
            System.arraycopy(ambientValues(WHITE, WHITE_TILE_GLOSS), 0, glossWhite, BANDS, AMBIENT_COUNT);
            JsonObject v = new JsonObject();
            v.add("white", array(glossWhite));
            JsonObject space = space("gloss", "gloss", false, false, 1, v, null, "gloss");
            space.getAsJsonObject("output_format").add("coefficients", array(new double[]{-0.1, 0}));
            spaces.add(space);
        } else if ("gloss_v2".equals(gloss)) {
            // channels 24 to 31 against the white reference: a small diffuse (haze) term; gloss = 100 (reading - haze)
            float[][] haze = new float[8][1];
            for (float[] h : haze) h[0] = HAZE_WEIGHT;
            network(structure, files, serial, "gloss_v2", new Layer(haze, new float[1], "tanh"));
            float[] v2White = new float[9];
            System.arraycopy(whiteSense, 24, v2White, 0, 8);
            v2White[8] = 1f;
            JsonObject v = new JsonObject();
            v.add("white", array(v2White));
            JsonObject space = space("gloss_v2", "gloss", false, false, 1, v, null, "gloss_v2");
            space.getAsJsonObject("output_format").add("coefficients", array(new double[]{-100, 0}));
            JsonObject wpbp = new JsonObject();
            wpbp.addProperty("gloss_bp", GLOSS_BP);
            wpbp.addProperty("gloss_wp", GLOSS_WP);
            JsonObject additional = new JsonObject();
            additional.add("gen2_gloss_wp_bp", wpbp);
            space.add("additional_info", additional);
            spaces.add(space);
        }

        int revision = revisions.getOrDefault(serial, 0);
        JsonObject info = new JsonObject();
        info.addProperty("serial", serial);
        info.addProperty("model_number", model);
        info.addProperty("native_batch", family + "-native");
        JsonObject version = new JsonObject();
        version.addProperty("descr", "networks of " + serial + ", revision " + revision);
        version.addProperty("version", "2." + revision + ".0");
        version.addProperty("name", family + "-ann");
        info.add("version", version);
        info.addProperty("white_tile_tolerance", 2.0);
        info.addProperty("green_tile_tolerance", 1.5);
        info.addProperty("blue_tile_tolerance", 1.5);
        info.add("ann_structure", structure);
        info.add("output_spaces", spaces);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("info_v2.json"));
            out.write(info.toString().getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                out.putNextEntry(new ZipEntry(file.getKey()));
                out.write(file.getValue());
            }
        }
        return bytes.toByteArray();
    }

    private static JsonObject space(String batch, String form, boolean isNative, boolean canSearch, int priority,
                                    JsonObject verification, String adjustment, String... annOrder) {
        JsonObject format = new JsonObject();
        format.addProperty("form", form);
        format.addProperty("start", 400);
        format.addProperty("step", 10);
        format.addProperty("illuminant", "D50");
        format.addProperty("observer", "2");
        JsonObject space = new JsonObject();
        space.addProperty("batch", batch);
        space.addProperty("friendly_name", batch.replace('_', ' '));
        space.addProperty("is_native", isNative);
        space.addProperty("can_search", canSearch);
        space.addProperty("priority", priority);
        space.add("output_format", format);
        JsonArray order = new JsonArray();
        for (String name : annOrder) order.add(name);
        space.add("ann_order", order);
        if (adjustment != null) space.addProperty("led_adjustment_after", adjustment);
        space.add("verification_data", verification);
        space.addProperty("verification_data_description", "certified white, green and blue calibration tiles");
        return space;
    }

    /** Dense layer y = f(xW + b), f "tanh", "cbrt" or none. */
    private record Layer(float[][] w, float[] b, String f) {}

    /** Adds name.pb (input "input" [1, n], output "output" [1, m]) and its ann_structure entry with two samples. */
    private static void network(JsonObject structure, Map<String, byte[]> files, String serial, String name, Layer... layers)
            throws IOException {
        int n = layers[0].w.length, m = layers[layers.length - 1].b.length;
        byte[] pb;
        try (Graph graph = new Graph()) {
            Ops tf = Ops.create(graph);
            Operand<TFloat32> y = tf.withName("input").placeholder(TFloat32.class, Placeholder.shape(Shape.of(1, n)));
            for (Layer layer : layers) {
                y = tf.math.add(tf.linalg.matMul(y, tf.constant(layer.w)), tf.constant(layer.b));
                if ("tanh".equals(layer.f)) y = tf.math.tanh(y);
                if ("cbrt".equals(layer.f)) y = tf.math.pow(tf.math.maximum(y, tf.constant(1e-6f)), tf.constant(1 / 3f));
            }
            tf.withName("output").identity(y);
            pb = graph.toGraphDef().toByteArray();
        }
        files.put(name + ".pb", pb);
        JsonArray samples = new JsonArray();
        for (double[] tile : new double[][]{WHITE, GREEN}) {
            float[] input = Arrays.copyOf(senseValues(serial, tile), n);
            JsonObject sample = new JsonObject();
            sample.add("input_value", array(input));
            sample.add("output_value", array(run(pb, input, m)));
            samples.add(sample);
        }
        JsonObject node = new JsonObject();
        node.addProperty("input_node_name", "input");
        JsonArray shape = new JsonArray();
        shape.add(1);
        shape.add(n);
        node.add("input_node_shape", shape);
        node.addProperty("output_node_name", "output");
        node.addProperty("output_node_shape", m);
        node.add("samples", samples);
        structure.add(name, node);
    }

    private static float[] run(byte[] pb, float[] input, int m) throws IOException {
        float[] out = new float[m];
        try (Graph graph = new Graph()) {
            graph.importGraphDef(GraphDef.parseFrom(pb));
            try (Session session = new Session(graph);
                 TFloat32 in = TFloat32.tensorOf(Shape.of(1, input.length), DataBuffers.of(input, true, false));
                 Result result = session.runner().feed("input", in).fetch("output").run()) {
                ((TFloat32) result.get(0)).copyTo(DataBuffers.of(out, false, false));
            }
        }
        return out;
    }

    /** Channel gains of the serial's instrument, 0.35 to 0.55. */
    private static float[] gains(String serial) {
        Random random = new Random(serial.hashCode());
        float[] g = new float[SENSE_COUNT];
        for (int i = 0; i < g.length; i++) g[i] = 0.35f + 0.2f * random.nextFloat();
        return g;
    }

    /** base plus a Gaussian peak, over the bands. */
    private static double[] tile(double base, double peak, double center, double width) {
        double[] r = new double[BANDS];
        for (int i = 0; i < BANDS; i++) r[i] = base + peak * Math.exp(-Math.pow((400 + 10 * i - center) / width, 2));
        return r;
    }

    /** Weights over the bands summing to 1: a Gaussian lobe plus a second one of height2. */
    private static double[] band(double center, double width, double center2, double width2, double height2) {
        double[] w = tile(0, 1, center, width), w2 = tile(0, height2, center2, width2);
        double sum = 0;
        for (int i = 0; i < BANDS; i++) sum += w[i] += w2[i];
        for (int i = 0; i < BANDS; i++) w[i] /= sum;
        return w;
    }

    private static double mean(double[] values) {
        double sum = 0;
        for (int i = 0; i < BANDS; i++) sum += values[i];
        return sum / BANDS;
    }

    private static double atanh(double x) {
        return 0.5 * Math.log((1 + x) / (1 - x));
    }
}
