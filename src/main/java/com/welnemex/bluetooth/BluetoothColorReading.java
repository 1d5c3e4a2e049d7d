/*
 * Holds one colour measurement from a Bluetooth instrument: the raw three-channel value, the
 * battery level, and the batch, model and serial copied from calibration data. It also holds
 * adjusted two- and ten-degree Lab values and a list of batched Lab colours, which the constructor
 * leaves unset and empty. Protected helpers turn XYZ samples into corrected values:
 * adaptToIlluminant adapts from the zeroXyz white to a fixed D65 or D50 white,
 * buildCorrectedMatrices normalises samples and applies a quadratic correction, and chainMatrices
 * fits a least-squares mapping. applyCorrectionMatrix reads the referenceWhite that
 * buildCorrectedMatrices sets, so that call must come first for a non-zero white.
 */
package com.welnemex.bluetooth;

import com.welnemex.color.BatchedColor;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.ColorScan;
import com.welnemex.color.GlossMeasurement;
import com.welnemex.color.Illuminants;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.color.XYZ;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import matrix.MatrixMath;

/**
 * Color reading built from a scan over Bluetooth.
 */
public class BluetoothColorReading implements ColorScan {
    /**
     * Starts empty; getBatchedColors hands out this same list, and getBatchedLabColors filters it
     * by illuminant and observer.
     */
    protected final LinkedList<BatchedLabColor> batchedColors;
    protected final String batch;
    protected final String model;
    protected final String serial;
    /**
     * Normalising white for applyCorrectionMatrix; it starts as zeros until buildCorrectedMatrices
     * replaces it with row 18 of its XYZ matrix.
     */
    protected double[] referenceWhite = new double[3];
    /**
     * Two-degree result; getAdjustedLabColor, toColor, toHex and toMap dereference it, so it must
     * be set before they are called.
     */
    protected LabColor adjustedLab;
    protected LabColor adjustedLab10Degree;
    private final double[] rawColor;
    /**
     * A value of -1 means unknown, and toMap then leaves out the battery key.
     */
    private final float battery;

    /**
     * Constructor.
     *
     * @param rawColor        double[3]
     * @param battery         float, -1 when unknown
     * @param calibrationData CalibrationData
     */
    BluetoothColorReading(double[] rawColor, float battery,
                          CalibrationData calibrationData) {
        this.battery = battery;
        // The array is kept as given, so getRawColor returns this same array.
        this.rawColor = rawColor;
        this.batch = calibrationData.getBatch();
        this.model = calibrationData.getModel();
        this.serial = calibrationData.getSerial();
        this.batchedColors = new LinkedList<>();
    }

    /**
     * Returns a·bᵀ·(b·bᵀ)⁻¹, the least-squares M for M·b ≈ a; b·bᵀ must be invertible. For
     * example, if b is the 3×3 identity, every product reduces to a and a itself comes back.
     */
    static double[][] chainMatrices(double[][] a, double[][] b) {
        double[][] bTransposed = MatrixMath.transpose(b);
        double[][] aTimesBTransposed = MatrixMath.multiply(a, bTransposed);
        double[][] bInvert = MatrixMath.multiply(b, bTransposed);
        MatrixMath.invert(bInvert);
        return MatrixMath.multiply(aTimesBTransposed, bInvert);
    }

    /**
     * Default white point; subclasses may override it.
     *
     * @return double[3]
     */
    protected double[] zeroXyz() {
        // Returns a fresh array on each call; adaptToIlluminant divides by this white after
        // transforming it, so an override must give non-zero transformed channels.
        return new double[]{0., 0., 0.};
    }

    /**
     * Adapt to illuminant
     *
     * @param x     double
     * @param y     double
     * @param z     double
     * @param useD65 boolean
     * @return double[3]
     */
    protected double[] adaptToIlluminant(double x, double y, double z,
                                         boolean useD65) {

        // Set up model
        double[] D = new double[3];
        // Target whites are D65 when useD65 is true and D50 otherwise, both as XYZ with Y scaled to
        // 1.
        if (useD65) {
            D[0] = 0.95047;
            D[1] = 1.0;
            D[2] = 1.08883;
        } else {
            D[0] = 0.96422;
            D[1] = 1.0;
            D[2] = 0.82521;
        }

        double[] Ms = zeroXyz();  // Input model white

        // Von Kries transform
        double[][] MSharpen =
                {{0.8951, 0.2664, -0.1614},
                        {-0.7502, 1.7135, 0.0367},
                        {0.0389, -0.0685, 1.0296}};
        double[][] MSharpenInverse =
                {{0.9869929, -0.1470543, 0.1599627},
                        {0.4323053, 0.5183603, 0.0492912},
                        {-0.0085287, 0.0400428, 0.9684867}};

        // Both whites move into the sharpened space, where adaptation becomes a scale on each
        // channel.
        double[] srcC = MatrixMath.multiplyVector(MSharpen, Ms);
        double[] dstC = MatrixMath.multiplyVector(MSharpen, D);

        // Scales each channel by dst/src; for example, srcC[0] = 0.5 and dstC[0] = 1.0 doubles the
        // first channel.
        double[][] vkMatrix =
                {{dstC[0] / srcC[0], 0., 0.},
                        {0., dstC[1] / srcC[1], 0.},
                        {0., 0., dstC[2] / srcC[2]}};
        double[][] pt1 = MatrixMath.multiply(MSharpenInverse, vkMatrix);
        // adaptationMatrix = inverse · diag(dst/src) · MSharpen, so a sample equal to the source
        // white maps onto D.
        double[][] adaptationMatrix = MatrixMath.multiply(pt1, MSharpen);

        // Apply correction matrix
        return MatrixMath.multiplyVector(adaptationMatrix, new double[]{x, y, z});
    }

    /**
     * Apply a correction matrix
     *
     * @param sample double[3]
     * @param correctionMatrix double[][]
     * @return double[3]
     */
    protected double[] applyCorrectionMatrix(double[] sample, double[][] correctionMatrix) {
        double[] input = new double[3];
        // Scales each channel so the reference white reads 100; for example, X = 0.48 against a
        // reference X of 0.96 gives 50.
        input[0] = 100.0 * sample[0] / referenceWhite[0];
        input[1] = 100.0 * sample[1] / referenceWhite[1];
        input[2] = 100.0 * sample[2] / referenceWhite[2];

        double[] output = new double[3];
        // Quadratic correction, the same as in buildCorrectedMatrices; with every input at 50, X
        // becomes 50 − 3.75 + 1.75 = 48 and Z becomes 50 − 4 + 3 = 49.
        output[0] = input[0] - 0.0015 * input[0] * input[0] -
                input[0] * -0.0007 * input[1];
        // Y passes through uncorrected.
        output[1] = input[1];
        output[2] = input[2] - 0.0016 * input[2] * input[2] -
                -0.0012 * input[1] * input[0];

        // correctionMatrix must have three columns to match the corrected vector.
        return MatrixMath.multiplyVector(correctionMatrix, output);
    }

    double[][] toXyzCustomIlluminant(double[][] spectralMatrix) {
        double[] white = zeroXyz();

        // Passes the patch count and the zeroXyz white, so both overrides shape this conversion.
        return XYZ.d50XYZ2CustomIlluminant(spectralMatrix, getPatchCount(), white);
    }

    protected int getSampleCount() {
        // With the default of 0, buildCorrectedMatrices returns an empty array, but it still reads
        // row 18 of its input first.
        return 0;
    }

    /**
     * Build corrected Matrices
     *
     * @param xyzMatrix double[][]
     * @param fromSpectrum double[][]
     */
    protected double[][] buildCorrectedMatrices(double[][] xyzMatrix,
                                                double[][] fromSpectrum) {
        double[][] xyzValues =
                new double[getSampleCount()][3];
        double[][] adjustedXYZValues =
                new double[getSampleCount()][3];

        // Row 18 is taken as the reference white; this also replaces the field that
        // applyCorrectionMatrix normalises by.
        referenceWhite = new double[]{xyzMatrix[18][0], xyzMatrix[18][1], xyzMatrix[18][2]};

        for (int i = 0; i < getSampleCount(); ++i) {
            // Same normalisation to a white of 100 as applyCorrectionMatrix.
            xyzValues[i][0] = 100.0 * xyzMatrix[i][0] / referenceWhite[0];
            xyzValues[i][1] = 100.0 * xyzMatrix[i][1] / referenceWhite[1];
            xyzValues[i][2] = 100.0 * xyzMatrix[i][2] / referenceWhite[2];
        }

        for (int i = 0; i < getSampleCount(); ++i) {
            // Same quadratic as applyCorrectionMatrix, applied row by row, so that method can
            // reproduce one row later.
            adjustedXYZValues[i][0] = xyzValues[i][0] -
                    0.0015 * xyzValues[i][0] * xyzValues[i][0] -
                    xyzValues[i][0] * -0.0007 * xyzValues[i][1];
            adjustedXYZValues[i][1] = xyzValues[i][1];
            adjustedXYZValues[i][2] = xyzValues[i][2] -
                    0.0016 * xyzValues[i][2] * xyzValues[i][2] -
                    -0.0012 * xyzValues[i][1] * xyzValues[i][0];
        }

        return adjustedXYZValues;
    }

    protected int getPatchCount() {
        // Default of 0 is passed to XYZ.d50XYZ2CustomIlluminant by toXyzCustomIlluminant.
        return 0;
    }

    double[][] adaptCustomIlluminant(double[][] sampleMatrix, double[][] spectralMatrix) {
        // Rows of sampleMatrix are samples; transposing makes each sample a column, which is the
        // shape chainMatrices fits.
        double[][] sampleMatrixTransposed = MatrixMath.transpose(sampleMatrix);
        double[][] adaptedSpectralMatrix = toXyzCustomIlluminant(
                spectralMatrix);
        // Fits M with M·sampleMatrixᵀ ≈ adaptedSpectralMatrixᵀ, mapping the samples onto the
        // values from toXyzCustomIlluminant.
        return chainMatrices(MatrixMath.transpose(adaptedSpectralMatrix), sampleMatrixTransposed);
    }

    @Override
    public LabColor getAdjustedLabColor() {
        return adjustedLab;
    }

    @Override
    public LabColor getAdjustedLabColor(Illuminants illuminant, Observer observer) {
        LabColor lab;
        // TEN_DEGREE selects the ten-degree value; every other observer falls back to the
        // two-degree value before conversion to the requested illuminant.
        switch (observer) {
            case TEN_DEGREE:
                lab = adjustedLab10Degree;
                break;
            default:
                lab = adjustedLab;
                break;
        }
        return lab.toLab(illuminant);
    }

    public String getBatch() {
        return batch;
    }

    @Override
    public <T extends BatchedColor> Collection<T> getBatchedColors() {
        // Unchecked cast of the live list; every element is a BatchedLabColor, so a caller
        // choosing an incompatible T gets a ClassCastException when it reads an element.
        return (Collection<T>) (Collection) batchedColors;
    }

    @Override
    public List<BatchedLabColor> getBatchedLabColors(Illuminants illuminant, Observer angle) {
        if (angle == Observer.TEN_DEGREE) {
            // Returns a new empty list rather than null.
            return new ArrayList<>(); // no batched colors for the 10 degree observer
        }

        // Objects.equals lets a null illuminant or observer match entries that hold null.
        return StreamSupport
                    .stream(batchedColors)
                    .filter(x -> Objects.equals(x.getIlluminant(), illuminant) && Objects.equals(x.getObserverAngle(), angle))
                    .collect(Collectors.toList());
    }

    @Override
    public GlossMeasurement getGloss() {
        // This reading carries no gloss, so callers get null.
        return null;
    }

    @Override
    public ColorInstrument.MeasurementModes getMeasurementMode() {
        return null;
    }

    @Override
    public String getModel() {
        return this.model;
    }

    @Override
    public double[] getRawColor() {
        return this.rawColor;
    }

    @Override
    public SpectralCurve getSpectralCurve() {
        return null;
    }

    @Override
    public int toColor() {
        return adjustedLab.toColor();
    }

    @Override
    public String toHex() {
        return adjustedLab.toHex();
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> data = new HashMap<>();

        data.put("model", this.model);
        data.put("batch", this.batch);
        data.put("serial", this.serial);
        data.put("raw_color", this.rawColor);
        // Both adjusted Lab values must be set, since both are dereferenced here.
        data.put("adjusted_lab_10_degree", this.adjustedLab10Degree.toMap());
        data.put("adjusted_lab", this.adjustedLab.toMap());

        // Exact comparison with the -1 sentinel for an unknown battery level.
        if (this.battery != -1) {
            data.put("battery", this.battery);
        }

        List<Map<String, Object>> batchedList = new ArrayList<>();
        for (BatchedLabColor batchedColor : batchedColors) {
            Map<String, Object> batchedData = new HashMap<>();
            batchedData.put("batch", batchedColor.getBatch());
            // Each batched colour is expressed under its own illuminant.
            batchedData.put("lab", batchedColor.toLab(batchedColor.getIlluminant()).toMap());
            batchedList.add(batchedData);
        }

        data.put("batched_labs", batchedList);

        return data;
    }
}
