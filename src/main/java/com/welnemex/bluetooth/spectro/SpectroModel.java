/*
 * Downloads per-device TensorFlow graph files into the app cache and chains them into a pipeline
 * that turns normalized scan values into device output. ModelInfo wraps the parsed info.json plus
 * a per-network JSON object, builds the ordered AnnNetwork list from ann_order and exposes
 * output-format, gloss and verification data. runNetworks passes each network's output to the
 * next. Each AnnNetwork.runInference opens a fresh SpectroModel from the cached file, resizes the
 * input to the declared width, runs the graph and closes it. downloadModels has to complete before
 * inference, since runInference throws FileNotFoundException for an absent file.
 */
package com.welnemex.bluetooth.spectro;

import app.torvonex.ProductColorExporter;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.Variable;
import com.welnemex.bluetooth.CalibrationRepository;
import com.welnemex.bluetooth.SpectroDevice;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.util.ProgressListener;
import com.welnemex.util.zip.ZipFileDownloadTask;
import com.welnemex.util.zip.ZipFileNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import java8.util.function.Consumer;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

/**
 * Adds only constructors to the TensorFlow inference interface; AutoCloseable lets runInference
 * close each graph in try-with-resources.
 */
public class SpectroModel extends TensorFlowInferenceInterface implements AutoCloseable {

    public SpectroModel(AssetManager assetManager, String modelFileName) {
        super(assetManager, modelFileName);
    }

    /**
     * Used by runInference to build a graph straight from a cached model file stream.
     */
    private SpectroModel(InputStream modelStream) {
        super(modelStream);
    }

    /**
     * Models are cached under <cache dir>/spectro/<serial>. Android may clear the cache
     * directory, so callers must handle model files that have disappeared.
     */
    public static File getDirectory(Context context, String serial) {
        // Nothing is created here. For serial "ABC" the result is <cacheDir>/spectro/ABC, whether
        // or not that directory exists.
        File basepath = new File(context.getCacheDir(), "spectro");
        return new File(basepath, serial);
    }

    /**
     * Resolves the path only and never creates anything, so callers still have to check that the
     * file exists.
     */
    private static File getModelFile(Context context, String serial, String filename) {
        File dir = getDirectory(context, serial);

        // This only logs. The File is returned even when the directory is absent, and runInference
        // then throws FileNotFoundException.
        if (!dir.exists()) {
            Log.wtf("Variable-SDK", "model file missing");
        }

        return new File(dir, filename);
    }

    /**
     * downloads the models into the model directory
     *
     * @param serial serial of the device whose models are downloaded
     * @param listener current download state
     * @throws IOException if the directory cannot be created or the download fails
     */
    public static void downloadModels(Context context, String serial, ProgressListener listener) throws IOException {
        try {
            File dir = getDirectory(context, serial);
            // mkdirs returning false is turned into an IOException, so the download never starts
            // into a directory that is not there.
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    throw new IOException("failed to create ColorScan directory");
                }
            }

            // The node tree built for the target directory and the archive URL for this serial are
            // handed to the download task, which reports progress to listener.
            List<ZipFileNode> zipFileTree = ZipFileNode.all(dir);
            ZipFileDownloadTask zipFileDownloadTask = new ZipFileDownloadTask(context, CalibrationRepository.getModelArchiveUrl(serial), zipFileTree, listener);
            zipFileDownloadTask.download();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * runs the networks in order, each one fed with the output of the previous one
     *
     * @param normalizedScans input values of the first network
     * @param stateFlags selects where the pipeline stops and which intermediate results are reported
     * @return the output of the last network that was run
     * @throws UncheckedIOException if a network cannot be read
     */
    public static float[] runNetworks(Context context, List<AnnNetwork> networks, float[] normalizedScans, Consumer<float[]> observer, long stateFlags) {
        // lastLayer holds the input for the next network and starts as the caller's scans.
        float[] lastLayer = normalizedScans;
        float[] result = null;
        for (AnnNetwork layer : networks) {
            try {
                // A network that cannot be read fails the whole pipeline.
                result = layer.runInference(context, observer, lastLayer, stateFlags);
            } catch (IOException e) {
                e.printStackTrace();
                throw new UncheckedIOException(e);
            }

            // With FLAG_CORRECTED_SCAN or FLAG_SKIP_CF set, the pipeline stops right after the
            // network marked as the adjustment step. For ann_order [a, b, c] with
            // led_adjustment_after "b" and FLAG_SKIP_CF, a and b run, c does not, and b's output
            // is returned. Without either flag, or when no network is marked, every network runs.
            if (((stateFlags & SpectroDevice.FLAG_CORRECTED_SCAN) == SpectroDevice.FLAG_CORRECTED_SCAN || (stateFlags & SpectroDevice.FLAG_SKIP_CF) == SpectroDevice.FLAG_SKIP_CF)
                    && layer.hasAdjustment) {
                break;
            }

            lastLayer = result;
        }
        // Throws NullPointerException when the list is empty.
        return Objects.requireNonNull(result);
    }

    /**
     * Returns the same array when the length already matches. Otherwise it copies the overlap into
     * a new zero-filled array: 3 values resized to 5 gain two trailing zeros, and 5 values resized
     * to 3 keep the first three.
     */
    private static float[] resizeArray(float[] untruncatedResult, int requiredSize) {
        if (untruncatedResult.length == requiredSize) {
            return untruncatedResult;
        }
        float[] result = new float[requiredSize];
        System.arraycopy(untruncatedResult, 0, result, 0, untruncatedResult.length <= requiredSize ? untruncatedResult.length : requiredSize);

        return result;
    }

    /**
     * represents an neural network in the processing pipeline of Spectro scans
     */
    public static final class AnnNetwork {
        /**
         * Has the form "<model>.pb" as built by getNetworks; runSelfTest strips ".pb" to find the
         * network's JSON entry again.
         */
        public final String fileName;
        private final String outputNode;
        /**
         * Element [1] is used as the number of input values, and the input is resized to it before
         * feeding.
         */
        private final long[] inputShape;
        private final String inputNode;
        private final int outputSize;
        /**
         * True only for the network whose name equals led_adjustment_after in info.json.
         */
        private final boolean hasAdjustment;
        private final String serial;

        /**
         * Gson's get returns null for an absent key, so a network object without any of these node
         * fields fails here with a NullPointerException.
         */
        public AnnNetwork(String serial, String fileName, JsonObject node, boolean isAdjustmentStep) {
            this.serial = serial;
            this.fileName = fileName;
            this.outputNode = node.get("output_node_name").getAsString();
            this.inputNode = node.get("input_node_name").getAsString();
            // output_node_shape is read as a single integer, the length of the result array.
            this.outputSize = node.get("output_node_shape").getAsInt();
            this.hasAdjustment = isAdjustmentStep;
            JsonArray shape = node.getAsJsonArray("input_node_shape");
            inputShape = new long[shape.size()];
            int c = 0;
            for (JsonElement element : shape) {
                inputShape[c] = element.getAsLong();
                c++;
            }
        }

        /**
         * When the model file is missing, FileNotFoundException is thrown.
         */
        public float[] runInference(Context context, Consumer<float[]> observer, float[] normalizedScans, long stateFlags) throws IOException {
            // The file is reopened and a new graph built on every call; nothing is cached between
            // calls.
            File modelFile = getModelFile(context, serial, fileName);
            if (!modelFile.exists()) {
                throw new FileNotFoundException(modelFile.getPath());
            }
            float[] result = new float[outputSize];
            try (FileInputStream stream = new FileInputStream(modelFile);
                 SpectroModel modelInference = new SpectroModel(stream)) {

                // For example, 31 input values with input_node_shape [1, 36] are padded with five
                // zeros, and 40 values are cut to 36.
                if (normalizedScans.length != inputShape[1]) {
                    normalizedScans = resizeArray(normalizedScans, (int) inputShape[1]);
                }
                modelInference.feed(inputNode, normalizedScans, inputShape);
                modelInference.run(new String[]{outputNode});
                modelInference.fetch(outputNode, result);

                // result was allocated with outputSize, so this returns the same array.
                float[] truncated = resizeArray(result, outputSize);

                // Flags only matter for the adjustment-step network; every other network returns
                // its output directly.
                if (!hasAdjustment) {
                    return truncated;
                }

                if ((stateFlags & SpectroDevice.FLAG_SKIP_CF) == SpectroDevice.FLAG_SKIP_CF) {
                    return truncated;
                }


                // When the raw-scan flag is set, the observer receives the adjustment output, so
                // the caller must then pass a non-null observer.
                if ((stateFlags & SpectroDevice.FLAG_RAW_SCAN) == SpectroDevice.FLAG_RAW_SCAN) {
                    Objects.requireNonNull(observer).accept(truncated);
                }

                if ((stateFlags & SpectroDevice.FLAG_CORRECTED_SCAN) == SpectroDevice.FLAG_CORRECTED_SCAN) {
                    return truncated;
                }

                // Every remaining path returns the same output; the flags only decide whether the
                // observer is called.
                return truncated;
            }
        }
    }

    /**
     * parsed info.json
     */
    public final static class ModelInfo {
        public final static String GLOSS_FORMAT = "gloss";
        public final static String GLOSS_V2_FORMAT = "gloss_v2";

        /**
         * info holds the top-level info.json fields; networks maps each model name to its node
         * description and self-test samples.
         */
        private final JsonObject info;
        private final JsonObject networks;
        private final String serial;

        public ModelInfo(String serial, JsonObject info, JsonObject networks) {
            this.info = info;
            this.networks = networks;
            this.serial = serial;
        }

        private String getOutputFormat() {
            return info.getAsJsonObject("output_format").get("form").getAsString();
        }

        /**
         * Maps raw gloss linearly between the black and white points, with no clamping. With
         * gloss_bp 2, gloss_wp 12 and raw 7 the result is 0.5; a raw value of 1 gives -0.1. A null
         * rawGloss fails on unboxing.
         */
        public float normalizeGloss(Float rawGloss) {
            JsonObject additionalInfo = Objects.requireNonNull(info.getAsJsonObject("additional_info"), "missing additional_info within info.json");
            float black = additionalInfo.getAsJsonObject("gen2_gloss_wp_bp").get("gloss_bp").getAsFloat();
            float white = additionalInfo.getAsJsonObject("gen2_gloss_wp_bp").get("gloss_wp").getAsFloat();
            return (rawGloss - black) / (white - black);
        }

        /**
         * @return the verification data referred to by key
         */
        public double[] getVerificationValues(String key) {
            // Returns null when verification_data is absent or lacks the key.
            JsonObject data = getVerificationData();
            if (data == null || !data.has(key)) {
                return null;
            }
            return ProductColorExporter.toDoubleArray(data.getAsJsonArray(key));
        }

        /**
         * divides the verification white reference by the given values
         *
         * @param normalizedScans input array (as spectrum curve)
         * @return white-reference divided by the input, element by element
         */
        public float[] applyWhiteReference(String serial, float[] normalizedScans, boolean whiteIsDark) {
            // With whiteIsDark, the scans first go through the network pipeline with FLAG_SKIP_CF,
            // which stops after the adjustment step. Each value is then replaced by white[i] /
            // value, for example 0.9 / 0.45 = 2.0. The white array needs at least as many entries
            // as the values being divided.
            float[] dst = new float[normalizedScans.length];
            // The copy keeps the caller's array untouched.
            System.arraycopy(normalizedScans, 0, dst, 0, dst.length);
            if (whiteIsDark) {
                dst = runNetworks(Variable.instance().getConfiguration().getApplicationContext(), getNetworks(), dst, null, SpectroDevice.FLAG_SKIP_CF);
            }
            // Throws a NullPointerException with a message when verification_data is absent.
            JsonArray array = requireVerificationData().getAsJsonArray("white");

            for (int i = 0; i < dst.length; i++) {
                dst[i] = array.get(i).getAsFloat() / dst[i];
            }

            return dst;
        }

        /**
         * @return the spectrum found in info.json:verification as a new spectral curve
         */
        public SpectralCurve toSpectralCurve(String verificationAttribute) {
            double[] mask = getVerificationValues(verificationAttribute);
            if (mask == null) {
                return null;
            }
            // The curve gets the batch and the fixed numbers 400 and 10; getStartAndStep is not
            // consulted here.
            return new SpectralCurve(this.getBatch(), mask, 400, 10);
        }

        public String getBatch() {
            return info.get("batch").getAsString();
        }

        public String getFriendlyName() {
            return info.get("friendly_name").getAsString();
        }

        public float[] getVerificationFloats(String key) {
            JsonObject data = getVerificationData();
            if (data == null || !data.has(key)) {
                return null;
            }

            return ProductColorExporter.toFloatArray(data.getAsJsonArray(key));
        }

        public String getVerificationDescription() {
            return info.get("verification_data_description").getAsString();
        }

        public double[] getCoefficients() {
            return ProductColorExporter.toDoubleArray(info.getAsJsonObject("output_format").getAsJsonArray("coefficients"));
        }

        public Pair<Illuminants, Observer> getIlluminantAndObserver() {
            JsonObject output = info.getAsJsonObject("output_format");
            return new Pair<>(Illuminants.fromString(output.get("illuminant").getAsString()), Observer.fromString(output.get("observer").getAsString()));
        }

        /**
         * @return the neural nets attached to this scan, in the order given by ann_order
         */
        public List<AnnNetwork> getNetworks() {
            // New AnnNetwork objects are built on every call, in ann_order order. When
            // led_adjustment_after is absent, no network is marked as the adjustment step.
            JsonArray coreOrder = info.getAsJsonArray("ann_order");
            List<AnnNetwork> modelForOutput = new ArrayList<>();
            for (int i = 0; i < coreOrder.size(); i++) {
                String model = coreOrder.get(i).getAsString();
                boolean isAdjustmentStep = false;
                if (info.has("led_adjustment_after")) {
                    String adjustmentModel = info.get("led_adjustment_after").getAsString();
                    isAdjustmentStep = adjustmentModel.equals(model);
                }
                // A name in ann_order that has no entry in networks leads to a
                // NullPointerException in the AnnNetwork constructor.
                modelForOutput.add(new AnnNetwork(serial, String.format("%s.pb", model), networks.getAsJsonObject(model), isAdjustmentStep));
            }
            return modelForOutput;
        }

        public JsonObject getAdditionalInfo() {
            // Returns null when the key is absent; requireAdditionalInfo turns that into an
            // exception with a message.
            if (info.has("additional_info")) {
                return info.getAsJsonObject("additional_info");
            }
            return null;
        }

        public int getPriority() {
            return info.get("priority").getAsInt();
        }

        public Pair<Integer, Integer> getStartAndStep() {
            JsonObject output = info.getAsJsonObject("output_format");

            return new Pair<>(output.get("start").getAsInt(), output.get("step").getAsInt());
        }

        /**
         * @return the verification data of info.json, or null
         */
        public JsonObject getVerificationData() {
            return info.getAsJsonObject("verification_data");
        }

        public boolean isGlossFormat() {
            // The format checks ignore case, so "Gloss" and "GLOSS" both match.
            return getOutputFormat().equalsIgnoreCase(GLOSS_FORMAT);
        }

        public boolean isLabFormat() {
            return getOutputFormat().equalsIgnoreCase("lab");
        }

        @Override
        public String toString() {
            return String.format("Batch: %s\t OutputFormatID: %s\t Native: %s ", getBatch(), getOutputFormat(), isNative());
        }

        public boolean canSearch() {
            // can_search counts as false when it is absent, while is_native below must be present.
            return info.has("can_search") && info.get("can_search").getAsBoolean();
        }

        public boolean isNative() {
            return info.get("is_native").getAsBoolean();
        }

        public boolean isSpectrumFormat() {
            return getOutputFormat().equalsIgnoreCase("spectrum");
        }

        public JsonObject requireAdditionalInfo() {
            return Objects.requireNonNull(getAdditionalInfo(), "info.json is missing attribute additional_info");
        }

        public JsonObject requireVerificationData() {
            return Objects.requireNonNull(getVerificationData(), "verification data is missing in device package");
        }

        /**
         * Runs each network on its stored samples with flags 0 and no observer. Any output more
         * than 2^-16 away from the expected value throws, and so does a network that cannot be
         * read.
         */
        public void runSelfTest() {
            // Uses fresh networks from getNetworks and looks up each one's samples under its file
            // name without ".pb".
            for (AnnNetwork network : getNetworks()) {
                try {
                    String key = network.fileName.replace(".pb", "");
                    JsonArray samples = networks.getAsJsonObject(key).getAsJsonArray("samples");
                    for (int i = 0; i < samples.size(); i++) {
                        JsonObject sample = samples.get(i).getAsJsonObject();
                        float[] inputValue = ProductColorExporter.toFloatArray(sample.getAsJsonArray("input_value"));
                        // The context comes from the connection manager; flags 0 make every
                        // network return its output without calling the observer.
                        float[] result = network.runInference(Variable.instance().getConnectionManager().getApplicationContext(), null, inputValue, 0);
                        float[] expectedValue = ProductColorExporter.toFloatArray(sample.getAsJsonArray("output_value"));
                        // Only result.length entries are compared, so each expected array must be
                        // at least that long. An output of 0.50001 against 0.5 passes, while
                        // 0.5001 fails.
                        for (int k = 0; k < result.length; k++) {
                            float diff = Math.abs(result[k] - expectedValue[k]);
                            if (diff > 1.52587890625e-05) {
                                throw new RuntimeException("Runtime Test have failed");
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new RuntimeException("Runtime Test have failed", e);
                }
            }
        }
    }
}
