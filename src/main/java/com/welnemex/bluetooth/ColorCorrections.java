/*
 * Turns a raw instrument scan vector into Lab colors, with one nested reading type per calibration
 * layout. Each constructor passes the scan, battery and calibration data to BluetoothColorReading
 * and builds a correction matrix from the calibration spectral matrices. It multiplies that matrix
 * with the scan to get XYZ, adapts the XYZ to an illuminant and converts it to Lab. It then fills
 * adjustedLab and adjustedLab10Degree and appends its own batch color, in D50, to batchedColors.
 * The types differ in sample and patch counts, the fixed zeroXyz triple and how the matrix is
 * built, and BatchCorrection also applies per-batch curves loaded from Realm.
 */
package com.welnemex.bluetooth;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.welnemex.RealmManager;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.NamedLabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.XYZ;

import io.realm.Realm;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import matrix.MatrixMath;

abstract class ColorCorrections
{
    /**
     * The private constructor keeps the outer class from being instantiated or subclassed outside
     * this file.
     */
    private ColorCorrections() { }

    /**
     * Its matrix size follows the calibration data rather than a fixed count, and it derives one
     * Lab per batch from the correction curves stored for its source batch.
     */
    public static class BatchCorrection extends BluetoothColorReading
    {
        /**
         * Row count of the calibration spectral matrix, used as both the sample count and the
         * patch count.
         */
        private final int                               rowCount;

        public BatchCorrection(double[] scan, Observer observer, CalibrationData calibrationData, float battery) {
            super(scan, battery, calibrationData);

            double[][] spectralMatrix = calibrationData.getSpectralMatrix();
            // This must be assigned before getSampleCount() is called on the next line, which
            // would otherwise return 0.
            rowCount = spectralMatrix.length;
            // The sample-count matrix is adapted against the full spectral matrix and multiplied
            // by the scan. Entries 0 to 2 of the product are read as X, Y and Z.
            double[] xyz = applyCorrectionMatrix(scan, adaptCustomIlluminant(calibrationData.getSpectralMatrix(getSampleCount()), spectralMatrix));
            double[] adaptedXYZ = adaptToIlluminant(xyz[0], xyz[1], xyz[2], true);

            XYZ unadjusted = new XYZ(adaptedXYZ, Illuminants.D65, Observer.TWO_DEGREE);

            Lab labColor = unadjusted.toLab();
            // This runs before the own-batch color is added on the next line, so the curve-derived
            // colors precede it in batchedColors.
            loadCorrections(calibrationData, labColor, observer);
            super.batchedColors.add(new NamedLabColor(super.batch, labColor.toLab(Illuminants.D50)));
        }

        // Builds the per-batch colors from the stored correction curves and sets the adjusted colors
        private void loadCorrections(CalibrationData calibrationData, Lab labColor, Observer observer)
        {
            Gson gson = new Gson();
            JsonObject payload;
            String[] batchIds;
            // Payload and batch ids are read inside try-with-resources, so the Realm instance is
            // closed when the block ends. Everything after that works only on these two values.
            try(Realm realm = Realm.getInstance(RealmManager.getDefaultConfiguration())) {
                CalibrationBatch calibrationBatch = realm.where(CalibrationBatch.class)
                        .equalTo("sourceBatch", calibrationData.getSourceBatch())
                        .findFirst();

                payload = calibrationBatch.getPayload();
                batchIds = calibrationBatch.getBatchIds();
            }

            Lab referenceLabColor = null;
            List<BatchedLabColor> batchedLabColors = new LinkedList<>();
            // Only this reading's batch entry of uANN is parsed, as a map from integer key to
            // curve. Each curve corrects the two-degree Lab, and the result is named by the key's
            // decimal string, so key 95 gives batch "95". That key's color is also kept as the
            // reference for aANN.
            if(payload.has("uANN")) {
                Type type = new TypeToken<HashMap<Integer, CorrectionCurve>>() {}.getType();


                final HashMap<Integer, CorrectionCurve> correctionMap = gson.fromJson(payload.getAsJsonObject("uANN")
                        .get(super.batch), type);
                for(Map.Entry<Integer, CorrectionCurve> correctionCurveEntry :  correctionMap.entrySet()) {
                    CorrectionCurve correctionCurve = correctionCurveEntry.getValue();
                    Lab correctedLabColor = correctionCurve.apply(labColor, Observer.TWO_DEGREE);

                    batchedLabColors.add(new NamedLabColor(correctionCurveEntry.getKey()
                        .toString(), correctedLabColor.toLab(Illuminants.D50)));
                    if(correctionCurveEntry.getKey() == 95)
                        referenceLabColor = correctedLabColor;
                }
            }

            // batchIds fixes the output order, since HashMap iteration order is unspecified.
            // Example: ids ["95", "20"] with curves for 20, 30 and 95 append 95 and then 20 here.
            for(String batch : batchIds) {
                for (BatchedLabColor batchedLabColor : batchedLabColors) {
                    if (!batch.equals(batchedLabColor.getBatch()))
                        continue;

                    super.batchedColors.addLast(batchedLabColor);
                }
            }

            // Any curve color whose batch is not yet present is appended after the ordered ones;
            // in the example this adds 30. The size check counts every entry of batchedColors, not
            // only those added above.
            if(super.batchedColors.size() != batchedLabColors.size()) {
                for(BatchedLabColor batchedLabColor : batchedLabColors) {
                    boolean found = false;
                    for(BatchedLabColor batch : super.batchedColors) {
                        if(batch.getBatch().equals(batchedLabColor.getBatch()))
                            found = true;
                    }
                    if(!found) {
                        super.batchedColors.addLast(batchedLabColor);
                    }
                }
            }

            // aANN is read only under key "95". With no reference color, the uncorrected Lab is
            // adapted with the reference data and the aANN curve is unused. Without aANN, this
            // method leaves both adjusted values as they were.
            if(payload.has("aANN")) {
                CorrectionCurve correctionCurve = gson.fromJson(payload.getAsJsonObject("aANN").get("95"), CorrectionCurve.class);
                if(referenceLabColor == null) {
                    ReferenceData referenceData = calibrationData.getReferenceData();
                    this.adjustedLab = referenceData.adapt(labColor, observer).toLab(Illuminants.D50);
                    adjustedLab10Degree = referenceData.adapt(labColor, Observer.TEN_DEGREE).toLab(Illuminants.D50);
                } else {
                    this.adjustedLab = correctionCurve.apply(referenceLabColor, observer).toLab(Illuminants.D50);
                    adjustedLab10Degree = correctionCurve.apply(referenceLabColor, Observer.TEN_DEGREE).toLab(Illuminants.D50);
                }
            }
        }

        @Override
        protected double[] zeroXyz()
        {
            return new double[] { 0.974, 1.000, 1.082 };
        }

        /**
         * A plain matrix-vector product: the result has one entry per matrix row, and the
         * constructor reads the first three.
         */
        @Override
        protected double[] applyCorrectionMatrix(double[] scan, double[][] correctionMatrix)
        {
            return MatrixMath.multiply(correctionMatrix, scan);
        }

        @Override
        protected int getSampleCount() { return rowCount; }

        @Override
        protected int getPatchCount() { return rowCount; }
    }

    /**
     * Twenty-four-sample reading. It chains the transposed XYZ slice with a transposed corrected
     * matrix and applies the result through the base applyCorrectionMatrix, which is not
     * overridden here.
     */
    public static class Deg24Correction extends BluetoothColorReading
    {
        public Deg24Correction(double[] scan, Observer observer, CalibrationData calibrationData, float battery)
        {
            super(scan, battery, calibrationData);
            // FROM_SPECTRUM is the spectral matrix converted to XYZ. It is sliced with
            // getSampleCount() and 3, and the corrected matrix is built from that slice and the
            // 24-sample spectral matrix.
            final double[][] FROM_SPECTRUM = toXyzCustomIlluminant(calibrationData.getSpectralMatrix());
            final double[][] FTS = MatrixMath.slice(FROM_SPECTRUM, getSampleCount(), 3);
            final double[][] TTS = calibrationData.getSpectralMatrix(24);
            final double[][] toSpectraAdaptationMatrix = buildCorrectedMatrices(TTS, FTS);
            double[] adaptedXYZ = applyCorrectionMatrix(scan, chainMatrices(MatrixMath.transpose(FTS), MatrixMath.transpose(toSpectraAdaptationMatrix )));

            // D50 to D65
            double[] XYZ = adaptToIlluminant(adaptedXYZ[0], adaptedXYZ[1], adaptedXYZ[2], true);
            Lab lab = new XYZ(XYZ, Illuminants.D65, Observer.TWO_DEGREE).toLab();
            ReferenceData referenceData = calibrationData.getReferenceData();
            // The observer argument affects only adjustedLab. The 10-degree value always uses
            // TEN_DEGREE, and the batched color keeps the unadapted Lab.
            adjustedLab = referenceData.adapt(lab, observer).toLab(Illuminants.D50);
            adjustedLab10Degree = referenceData.adapt(lab, Observer.TEN_DEGREE).toLab(Illuminants.D50);
            this.batchedColors.add(new NamedLabColor(super.batch, lab.toLab(Illuminants.D50)));
        }

        @Override
        protected double[] zeroXyz()
        {
            // Batches "20" and "21" get a different third component from every other batch.
            if(super.batch.equals("21") || super.batch.equals("20"))
                return new double[] { 0.980, 1.000, 0.930 };

            return new double[] { 0.980, 1.000, 0.880 };
        }

        @Override
        protected int getSampleCount() { return 24; }

        @Override
        protected int getPatchCount()  { return 24; }
    }

    /**
     * Same pipeline as Deg24Correction, except that adjustedLab is always adapted for the
     * two-degree observer and zeroXyz does not depend on the batch.
     */
    public static final class Deg24D65Correction extends BluetoothColorReading
    {
        public Deg24D65Correction(double[] scan, CalibrationData calibrationData, float battery) {
            super(scan, battery, calibrationData);
            final double[][] FROM_SPECTRUM = toXyzCustomIlluminant(calibrationData.getSpectralMatrix());
            final double[][] FTS = MatrixMath.slice(FROM_SPECTRUM, getSampleCount(), 3);
            final double[][] TTS = calibrationData.getSpectralMatrix(24);
            final double[][] toSpectraAdaptationMatrix = buildCorrectedMatrices(TTS, FTS);
            double[] adaptedXYZ = applyCorrectionMatrix(scan, chainMatrices(MatrixMath.transpose(FTS), MatrixMath.transpose(toSpectraAdaptationMatrix)));

            // D50 to D65
            double[] XYZ = adaptToIlluminant(adaptedXYZ[0], adaptedXYZ[1], adaptedXYZ[2], true);
            Lab lab = new XYZ(XYZ, Illuminants.D65, Observer.TWO_DEGREE).toLab();
            ReferenceData referenceData = calibrationData.getReferenceData();
            adjustedLab = referenceData.adapt(lab, Observer.TWO_DEGREE).toLab(Illuminants.D50);
            adjustedLab10Degree = referenceData.adapt(lab, Observer.TEN_DEGREE).toLab(Illuminants.D50);
            this.batchedColors.add(new NamedLabColor(super.batch, lab.toLab(Illuminants.D50)));
        }

        @Override
        protected double[] zeroXyz() {
            return new double[]{0.980, 1.000, 0.930};
        }

        @Override
        protected int getSampleCount() { return 24; }

        @Override
        protected int getPatchCount() { return 24; }
    }

    /**
     * Built like BatchCorrection, but with a fixed count of 96 in place of the matrix row count
     * and without correction curves.
     */
    public static final class Deg96Correction extends BluetoothColorReading
    {
        protected Deg96Correction(double[] scan, CalibrationData calibrationData, float battery) {
            super(scan, battery, calibrationData);
            final double[][] TS = calibrationData.getSpectralMatrix();

            double[] xyz = applyCorrectionMatrix(scan, adaptCustomIlluminant(calibrationData.getSpectralMatrix(getSampleCount()), TS));
            double[] adaptedXYZ = adaptToIlluminant(xyz[0], xyz[1], xyz[2], true);
            final XYZ unadjusted = new XYZ(adaptedXYZ, Illuminants.D65, Observer.TWO_DEGREE);
            Lab lab = unadjusted.toLab();

            ReferenceData referenceData = calibrationData.getReferenceData();
            adjustedLab = referenceData.adapt(lab, Observer.TWO_DEGREE).toLab(Illuminants.D50);
            adjustedLab10Degree = referenceData.adapt(lab, Observer.TEN_DEGREE).toLab(Illuminants.D50);
            this.batchedColors.add(new NamedLabColor(this.batch, lab.toLab(Illuminants.D50)));
        }

        @Override
        protected double[] zeroXyz()
        {
            return new double[]{ 0.960, 1.000, 0.920 };
        }

        @Override
        protected double[] applyCorrectionMatrix(double[] scan, double[][] correctionMatrix)
        {
            return MatrixMath.multiply(correctionMatrix, scan);
        }

        @Override
        protected int getSampleCount() { return 96; }

        @Override
        protected int getPatchCount() { return 96; }
    }

    /**
     * Uses 51 samples for the spectral matrix but cuts the chained matrices to 24 patches.
     */
    public static final class Deg51Correction extends BluetoothColorReading
    {
        public Deg51Correction(double[] scan, CalibrationData calibrationData, float battery) {
            super(scan, battery, calibrationData);

            final double[][] FROM_SPECTRUM = toXyzCustomIlluminant(calibrationData.getSpectralMatrix());
            final double[][] TS = calibrationData.getSpectralMatrix(getSampleCount());
            final double[][] TS_PROOFED = buildCorrectedMatrices(TS, FROM_SPECTRUM);

            // Both matrices keep all their columns but are cut to getPatchCount() rows, 24, before
            // being transposed and chained.
            double[] xyz = applyCorrectionMatrix(scan,
                    chainMatrices(
                            MatrixMath.transpose(MatrixMath.slice(FROM_SPECTRUM, getPatchCount(), FROM_SPECTRUM[0].length)),
                            MatrixMath.transpose(MatrixMath.slice(TS_PROOFED, getPatchCount(), TS_PROOFED[0].length))));
            // 2 degree standard observer
            double[] adaptedXYZ = adaptToIlluminant(xyz[0], xyz[1], xyz[2], false);
            // Unlike the other layouts, this one calls adaptToIlluminant with false and labels the
            // XYZ D50 rather than D65 before converting to Lab.
            final XYZ unadjusted = new XYZ(adaptedXYZ, Illuminants.D50, Observer.TWO_DEGREE);

            Lab lab = unadjusted.toLab();

            ReferenceData referenceData = calibrationData.getReferenceData();
            adjustedLab = referenceData.adapt(lab, Observer.TWO_DEGREE).toLab(Illuminants.D50);
            adjustedLab10Degree = referenceData.adapt(lab, Observer.TEN_DEGREE).toLab(Illuminants.D50);
            this.batchedColors.add(new NamedLabColor(this.batch, lab.toLab(Illuminants.D50)));
        }

        @Override
        protected double[] zeroXyz() {
            return new double[]{0.988754, 1.000, 0.7768643664821};
        }

        @Override
        protected int getSampleCount() { return 51; }

        /**
         * This differs from getSampleCount(), which is 51, so the two counts must not be swapped.
         */
        @Override
        protected int getPatchCount() { return 24; }
    }
}
