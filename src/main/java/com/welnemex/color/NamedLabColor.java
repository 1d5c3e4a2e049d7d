/*
 * Pairs a batch name with a LabColor and forwards every Lab query to it, so it behaves as that
 * color plus a label. DefaultColorScan stores its batched colors as this type and filters them by
 * observer.
 */
package com.welnemex.color;

/**
 * A Lab color with the batch name it belongs to.
 */
public class NamedLabColor implements BatchedLabColor {
    private final String batch;
    private final LabColor labColor;

    public NamedLabColor(String batch, LabColor labColor) {
        this.batch = batch;
        this.labColor = labColor;
    }

    @Override
    public double getL() {
        return labColor.getL();
    }

    @Override
    public double getA() {
        return labColor.getA();
    }

    @Override
    public double getB() {
        return labColor.getB();
    }

    @Override
    public String getBatch() {
        return batch;
    }

    @Override
    public Observer getObserverAngle() {
        return labColor.getObserverAngle();
    }

    @Override
    public double compare(ColorDelta.Types type, LabColor other) {
        return labColor.compare(type, other);
    }

    @Override
    public Illuminants getIlluminant() {
        return labColor.getIlluminant();
    }

    @Override
    public LabColor toLab(Illuminants targetIlluminant) {
        // Returns the plain adapted color, so the batch name is lost; callers that need it rewrap
        // the result, as DefaultColorScan does.
        return labColor.toLab(targetIlluminant);
    }

    /**
     * There is no conversion between observers, so another observer gives null.
     */
    @Override
    public LabColor toLab(Illuminants illuminant, Observer observer) {
        // Example: a two degree color asked for TEN_DEGREE gives null, and asked for TWO_DEGREE
        // under D65 gives its D65 adaptation.
        return labColor.getObserverAngle() == observer ? labColor.toLab(illuminant) : null;
    }

    @Override
    public LabColor getLabColor() {
        return labColor;
    }

    @Override
    public SpectralCurve getSpectralCurve() {
        // Always null, since the color is held only as Lab.
        return null;
    }

    @Override
    public int toColor() {
        return labColor.toColor();
    }

    @Override
    public String toHex() {
        return labColor.toHex();
    }
}
