// Stand-in for the vendor's calibration repository (host calibration.vendor.example), part of the vendor server
// stand-in. Every request carries ?api_key=. GET /v1/calibrations/{serial}: the unit's factory calibration record
// (model, batches, offsets, white point, patch matrices), made from the stand-in instrument's factory
// characterisation; a serial the vendor never made is refused with 404. GET /v1/batches/{batch_id}: the correction
// batch (Lab to Lab curves from the unit's batch onto the named batches). GET or HEAD /v1/packages/{serial}.zip: the
// device package, which standin.server.DevicePackages answers.
package standin.server;

import static standin.server.VendorServer.array;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import standin.instrument.Instrument;

public final class CalibrationStandIn {
    public static final String HOST = "calibration.vendor.example";
    /** Lab (D50, 2°) of the factory's calibration patches: four lightness steps of six hues. */
    private static final double[] LIGHTNESS = {25, 45, 65, 85};
    private static final double[][] HUES = {{0, 0}, {40, 10}, {-30, 20}, {10, -40}, {20, 50}, {-20, -20}};
    /** Corrections from a unit's batch onto the catalogue batches 95 and 96, and the adjustment after 95. */
    private static final String[] TARGETS = {"95", "96"};
    /** The current revision of the correction batches; ids are "<source batch>-<revision>". */
    private static final String REVISION = "24";

    private CalibrationStandIn() {
    }

    public static void install() throws Exception {
        VendorServer.start();
        VendorServer.handle(HOST, CalibrationStandIn::handle);
    }

    public static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null || !query.matches("(.*&)?api_key=[^&]+.*")) {
            VendorServer.fail(exchange, 401, "api_key required");
            return;
        }
        String[] parts = path.split("/");
        String method = exchange.getRequestMethod();
        if (parts.length == 4 && parts[2].equals("packages") && parts[3].endsWith(".zip")) {
            DevicePackages.handle(exchange, parts[3].substring(0, parts[3].length() - 4));
            return;
        }
        Instrument unit = parts.length == 4 && parts[2].equals("calibrations") ? Instrument.bySerial(parts[3]) : null;
        if (method.equals("GET") && unit != null) {
            VendorServer.send(exchange, 200, record(unit).toString());
        } else if (method.equals("GET") && parts.length == 4 && parts[2].equals("batches") && parts[3].matches("\\d+-" + REVISION)) {
            VendorServer.send(exchange, 200, batch(parts[3].substring(0, parts[3].indexOf('-'))).toString());
        } else {
            VendorServer.fail(exchange, 404, "not found");
        }
    }

    /**
     * The factory record of a unit: spectral_matrix holds the patches' XYZ (D50), sample_matrix what the unit read
     * of them once its white point and offsets were taken out; white_point is what it reads of its white tile.
     */
    static JsonObject record(Instrument unit) {
        JsonObject json = new JsonObject();
        json.addProperty("serial", unit.serial);
        json.addProperty("model_number", unit.model);
        json.addProperty("native_batch", unit.batch);
        json.addProperty("batch_id", unit.batch + "-" + REVISION);
        json.add("offsets", array(unit.offset));
        json.add("white_point", array(corrected(unit, Instrument.WHITE_TILE)));
        JsonArray spectral = new JsonArray(), sample = new JsonArray();
        for (double l : LIGHTNESS) {
            for (double[] hue : HUES) {
                double[] lab = {l, hue[0], hue[1]};
                spectral.add(array(Instrument.xyz(lab)));
                double[] read = corrected(unit, lab);
                for (int i = 0; i < 3; i++) read[i] -= unit.offset[i];
                sample.add(array(read));
            }
        }
        json.add("spectral_matrix", spectral);
        json.add("sample_matrix", sample);
        JsonObject reference = new JsonObject();
        reference.add("measured", array(Instrument.WHITE_TILE));
        reference.add("two_degree", array(Instrument.WHITE_TILE));
        reference.add("ten_degree", array(new double[]{Instrument.WHITE_TILE[0], Instrument.WHITE_TILE[1] - 0.1, Instrument.WHITE_TILE[2] + 0.2}));
        json.add("reference_data", reference);
        return json;
    }

    /** The unit's reading of a colour with its gain taken out: crosstalk . XYZ + offset. */
    private static double[] corrected(Instrument unit, double[] lab) {
        double[] raw = unit.sensorReading(lab);
        for (int i = 0; i < 3; i++) raw[i] /= unit.gain[i];
        return raw;
    }

    /** Curves (one linear layer each) from readings of the source batch's units onto each target batch. */
    static JsonObject batch(String source) {
        JsonObject curves = new JsonObject();
        int s = Integer.parseInt(source);
        for (int t = 0; t < TARGETS.length; t++) {
            double shift = (Integer.parseInt(TARGETS[t]) - s) * 0.1;
            curves.add(TARGETS[t], curve(1 + 0.005 * t, shift, -shift / 2));
        }
        JsonObject forSource = new JsonObject();
        forSource.add(source, curves);
        JsonObject adjust = new JsonObject();
        adjust.add("95", curve(1, 0.2, -0.1));
        JsonObject payload = new JsonObject();
        payload.add("uANN", forSource);
        payload.add("aANN", adjust);
        JsonObject json = new JsonObject();
        json.addProperty("source_batch", source);
        json.add("batch_ids", array(TARGETS));
        json.add("payload", payload);
        return json;
    }

    private static JsonObject curve(double scale, double da, double db) {
        JsonObject curve = new JsonObject();
        curve.add("two_degree", layers(scale, da, db));
        curve.add("ten_degree", layers(scale, da + 0.1, db - 0.1));
        return curve;
    }

    private static JsonArray layers(double scale, double da, double db) {
        JsonObject layer = new JsonObject();
        layer.add("weights", array(new double[][]{{scale, 0, 0}, {0, 1, 0}, {0, 0, 1}}));
        layer.add("bias", array(new double[]{(1 - scale) * 50, da, db}));
        layer.addProperty("activation", "linear");
        JsonArray layers = new JsonArray();
        layers.add(layer);
        return layers;
    }
}
