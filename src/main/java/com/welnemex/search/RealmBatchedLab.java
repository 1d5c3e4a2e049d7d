/*
 * Stores one Lab color measurement in Realm, keyed by owning product UUID, composition detail
 * position and batch, and exposes it through the color and product interfaces. Instances are built
 * from JSON by the constructors or fromSpectrumLab, which fill the Lab values, illuminant and
 * observer before anything reads them. Color math goes through the stored L, a and b, while
 * getBatchedLabColors and getAdjustedLabColor open each configured package Realm in turn to find
 * sibling rows for the same product and position. The Realm-ignored cachedBatchedLabColors list,
 * when set, replaces the batch lookup with an in-memory filter.
 */
package com.welnemex.search;

import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.welnemex.RealmManager;
import com.welnemex.Variable;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.ColorDelta;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Lab;
import com.welnemex.color.LabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;
import com.welnemex.product.ProductColor;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.Ignore;
import io.realm.annotations.Index;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

import java.util.List;
import java.util.Objects;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

@RealmClass(name = "VRLMBatchedLab")
public class RealmBatchedLab extends RealmObject implements BatchedLabColor, ProductColor {

    /**
     * Batch key for the row holding the exact adjusted color; getAdjustedLabColor returns such a
     * row's own Lab, and getBatchedLabColors leaves these rows out.
     */
    public static final String ADJUSTED_BATCH = "adjusted";

    /**
     * Kept as an Illuminants enum name; getIlluminant writes D50 back here when it is null.
     */
    @Index
    @Required
    String illuminant;
    /**
     * Kept as an Observer enum name; getObserverAngle writes TWO_DEGREE back here when it is null
     * or empty.
     */
    @Index
    @Required
    String observer;
    /**
     * Taken from d50L, d50a and d50b when all three JSON keys exist, otherwise from L, a and b;
     * the search range filter queries these three fields by name.
     */
    float d50L;
    float d50A;
    float d50B;
    /**
     * Parsed by toColor with Color.parseColor, so it must be a color string that method accepts,
     * such as "#RRGGBB".
     */
    @Required
    String hex;

    /**
     * Read from the JSON "comp" value as an int, so fractions never reach it through the
     * constructors; fromSpectrumLab sets 0.
     */
    float makeup;

    String productName;
    String modelName;

    /**
     * Filled by Realm with the products whose colors list links here, only on managed objects;
     * unmanaged instances made by these constructors hold null.
     */
    @LinkingObjects("colors")
    private final RealmResults<OfflineProduct> products;

    @Index
    int owningCompositionDetailPosition;
    @Index
    @Required
    String batch;
    @Index
    @Required
    String owningProductUUID;

    /**
     * Not persisted; once set, getBatchedLabColors filters this list instead of querying Realm.
     */
    @Ignore
    List<RealmBatchedLab> cachedBatchedLabColors;


    // realm uses this
    public RealmBatchedLab() {
        products = null;
    }

    /**
     * Requires "hex", "comp" and a "lab" object in source, and getAs calls on absent keys fail;
     * "name" is optional, the batch is always the adjusted one, and the model stays unset.
     */
    public RealmBatchedLab(String productUuid, int position, JsonObject source) {
        products = null;
        setProductUuid(productUuid);
        setHex(source.get("hex").getAsString());
        setMakeup(source.get("comp").getAsInt());
        setDetailPosition(position);
        setBatchKey(ADJUSTED_BATCH);
        applyLabJson(source.get("lab").getAsJsonObject());
        if (source.has("name"))
            setProductName(source.get("name").getAsString());
    }

    /**
     * Takes hex, makeup and name from source but the Lab values from customAttribute's "lab"
     * object, which must exist; batch defaults to the adjusted key and model to "4.0" when absent.
     */
    public RealmBatchedLab(String productUuid, int position, JsonObject source, JsonObject customAttribute) {
        products = null;
        setProductUuid(productUuid);
        setHex(source.get("hex").getAsString());
        setMakeup(source.get("comp").getAsInt());
        setDetailPosition(position);
        setBatchKey(customAttribute.has("batch") ? customAttribute.get("batch").getAsString() : RealmBatchedLab.ADJUSTED_BATCH);
        setModelName(customAttribute.has("model") ? customAttribute.get("model").getAsString(): "4.0");
        applyLabJsonAlt(customAttribute.get("lab").getAsJsonObject());
        if (source.has("name"))
            setProductName(source.get("name").getAsString());
    }

    /**
     * The hex is derived from the stored Lab, so applyLabJsonAlt must run first to set the values
     * and the illuminant name that toLab depends on.
     */
    public static RealmBatchedLab fromSpectrumLab(String productUuid,
                  int detailPosition,
                  String batchName,
                  String modelName,
                  JsonObject srcBatchAttr) {
        RealmBatchedLab batchedLab = new RealmBatchedLab();
        batchedLab.setProductUuid(productUuid);
        batchedLab.setMakeup(0f);
        batchedLab.setDetailPosition(detailPosition);
        batchedLab.setBatchKey(batchName);
        batchedLab.setModelName(modelName);
        batchedLab.setProductName("");
        batchedLab.applyLabJsonAlt(srcBatchAttr);
        LabColor labColor = batchedLab.toLab(Illuminants.fromString(batchedLab.getIlluminantName()));
        batchedLab.setHex(labColor.toHex());
        return batchedLab;
    }

    /**
     * The d50 keys win only when all three are present; with any one missing, L, a and b must all
     * exist or getAsFloat fails.
     */
    private void applyLabJson(JsonObject data) {
        if (data.has("d50L") && data.has("d50a") && data.has("d50b")) {
            setLabL(data.get("d50L").getAsFloat());
            setLabA(data.get("d50a").getAsFloat());
            setLabB(data.get("d50b").getAsFloat());
        } else {
            setLabL(data.get("L").getAsFloat());
            setLabA(data.get("a").getAsFloat());
            setLabB(data.get("b").getAsFloat());
        }
        applyIlluminantAndObserver(data);
    }

    /**
     * Absent keys leave the fields unchanged, so on a new object they stay null until
     * getIlluminant or getObserverAngle fills the defaults.
     */
    private void applyIlluminantAndObserver(JsonObject data) {
        if (data.has("illuminant"))
            setIlluminantName(data.get("illuminant").getAsString());
        if (data.has("observer"))
            setObserverName(data.get("observer").getAsString());
    }

    /**
     * Same key rules as applyLabJson; used for the custom attribute and spectrum sources.
     */
    private void applyLabJsonAlt(JsonObject data) {
        if (data.has("d50L") && data.has("d50a") && data.has("d50b")) {
            setLabL(data.get("d50L").getAsFloat());
            setLabA(data.get("d50a").getAsFloat());
            setLabB(data.get("d50b").getAsFloat());
        } else {
            setLabL(data.get("L").getAsFloat());
            setLabA(data.get("a").getAsFloat());
            setLabB(data.get("b").getAsFloat());
        }
        applyIlluminantAndObserver(data);
    }

    /**
     * Each formula compares this row's stored L, a and b with the other color's values directly,
     * without converting either to a shared illuminant. CMC is called with weights 2:1 or 1:1, and
     * 1994 with 1 for textiles or 2 for graphic arts. Any other type falls through to the 2000
     * formula.
     */
    @Override
    public double compare(ColorDelta.Types algo, LabColor other) {
        switch (algo) {
            case DeltaCMC_1_1:
                return ColorDelta.deltaCMC(1d, 1d,
                        getL(), getA(), getB(),
                        other.getL(), other.getA(), other.getB());
            case DeltaCMC_2_1:
                return ColorDelta.deltaCMC(2d, 1d,
                        getL(), getA(), getB(),
                        other.getL(), other.getA(), other.getB());
            case DeltaE_1976:
                return ColorDelta.delta1976(
                        getL(), getA(), getB(),
                        other.getL(), other.getA(), other.getB());
            case DeltaE_1994_Textiles:
                return ColorDelta.delta1994(1, getL(), getA(), getB(),
                        other.getL(), other.getA(), other.getB());
            case Delta_1994_GraphicArts:
                return ColorDelta.delta1994(2, getL(), getA(), getB(),
                        other.getL(), other.getA(), other.getB());
            default:
                return ColorDelta.delta2000(getL(), getA(), getB(),
                        other.getL(), other.getA(), other.getB());
        }
    }

    @Override
    public String getModel() {
        // Null and empty model names both come back as an empty string.
        return TextUtils.isEmpty(getModelName()) ? "" : getModelName();
    }

    @Override
    public String getName() {
        return getProductName();
    }

    @Override
    public SpectralCurve getSpectralCurve() {
        // No spectral data is stored, so callers always receive null.
        return null;
    }

    @Override
    public double getPercentageMakeup() {
        return getMakeup();
    }

    @Override
    public LabColor toLab(Illuminants conversionIlluminant) {
        return getLabColor().toLab(conversionIlluminant);
    }

    @Override
    public LabColor toLab(Illuminants illuminant, Observer observer) {
        // Returns null rather than converting when the requested observer differs from the stored
        // one; the illuminant is converted either way.
        return getObserverAngle().equals(observer) ?
                toLab(illuminant) : null;
    }

    @Override
    public LabColor getLabColor() {
        // Reading the illuminant and observer can write default names into the fields as a side
        // effect.
        return new Lab(getLabL(), getLabA(), getLabB(),
                getIlluminant(), getObserverAngle());
    }

    @Override
    public int toColor() {
        return Color.parseColor(getHex());
    }

    @Override
    public String toHex() {
        return getHex();
    }

    @Override
    public double getL() {
        return getLabL();
    }

    @Override
    public double getA() {
        return getLabA();
    }

    @Override
    public double getB() {
        return getLabB();
    }

    public String getProductUuid() {
        return owningProductUUID;
    }

    @Override
    public int getIndex() {
        return getDetailPosition();
    }

    public String getBatchKey() {
        return batch;
    }

    @Override
    public String getBatch() {
        return getBatchKey();
    }

    @Override
    public List<RealmBatchedLab> getBatchedLabColors(Illuminants base, Observer observer) {
        if (getCachedBatchedLabColors() != null) {
            return StreamSupport.stream(getCachedBatchedLabColors()).filter(rbl ->
                    Objects.equals(rbl.getIlluminant(), base) &&
                            Objects.equals(rbl.getObserverAngle(), observer)).collect(Collectors.toList());
        } else {
            for (long packageId : Variable.instance().getConfiguration().getPackageIDS()) {
                final RealmConfiguration configuration
                        = RealmManager.getProductConfiguration(packageId);

                try (Realm r = Realm.getInstance(configuration)) {

                    final RealmResults<RealmBatchedLab> batchedLabs
                            = r.where(RealmBatchedLab.class)
                            .equalTo("owningProductUUID", getProductUuid())
                            .equalTo("owningCompositionDetailPosition", getDetailPosition())
                            .notEqualTo("batch", ADJUSTED_BATCH)
                            .equalTo("illuminant", base.name())
                            .equalTo("observer", observer.name()).findAll();

                    if (!batchedLabs.isEmpty())
                        return r.copyFromRealm(batchedLabs);
                }
            }
        }
        return null;
    }

    @Override
    public LabColor getAdjustedLabColor() {
        if (getBatchKey().equals(ADJUSTED_BATCH)) {
            return new Lab(getLabL(), getLabA(), getLabB(),
                    getIlluminant(), getObserverAngle());
        }

        for (long packageId : Variable.instance().getConfiguration().getPackageIDS()) {
            final RealmConfiguration configuration = RealmManager.getProductConfiguration(packageId);
            try (Realm r = Realm.getInstance(configuration)) {
                final RealmBatchedLab adjustedLab = r.where(RealmBatchedLab.class)
                        .equalTo("owningProductUUID", getProductUuid())
                        .equalTo("owningCompositionDetailPosition", getDetailPosition())
                        .equalTo("batch", ADJUSTED_BATCH)
                        .findFirst();
                if (adjustedLab != null)
                    return adjustedLab.getAdjustedLabColor();
            }
        }
        return null;
    }

    @Override
    public Illuminants getIlluminant() {
        // Only null triggers the D50 default; an empty name goes to fromString unchanged.
        if (getIlluminantName() == null)
            setIlluminantName(Illuminants.D50.name());
        return Illuminants.fromString(getIlluminantName());
    }

    @Override
    public Observer getObserverAngle() {
        if (TextUtils.isEmpty(getObserverName()))
            setObserverName(Observer.TWO_DEGREE.name());
        return Observer.fromString(getObserverName());
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public int getDetailPosition() {
        return owningCompositionDetailPosition;
    }

    public void setDetailPosition(int detailPosition) {
        this.owningCompositionDetailPosition = detailPosition;
    }

    public void setBatchKey(String batchName) {
        this.batch = batchName;
    }

    public void setProductUuid(String owningProduct) {
        this.owningProductUUID = owningProduct;
    }

    public float getLabL() {
        return d50L;
    }

    public void setLabL(float labL) {
        this.d50L = labL;
    }

    public float getLabA() {
        return d50A;
    }

    public void setLabA(float labA) {
        this.d50A = labA;
    }

    public float getLabB() {
        return d50B;
    }

    public void setLabB(float labB) {
        this.d50B = labB;
    }

    public String getHex() {
        return hex;
    }

    public void setHex(String hex) {
        this.hex = hex;
    }

    public String getIlluminantName() {
        return illuminant;
    }

    public void setIlluminantName(String illuminantName) {
        this.illuminant = illuminantName;
    }

    public String getObserverName() {
        return observer;
    }

    public void setObserverName(String observerName) {
        this.observer = observerName;
    }

    /**
     * Raw RealmResults of the linking products; null on unmanaged instances.
     */
    public RealmResults getProducts() {
        return products;
    }

    public float getMakeup() {
        return makeup;
    }

    public void setMakeup(float makeup) {
        this.makeup = makeup;
    }

    public List<RealmBatchedLab> getCachedBatchedLabColors() {
        return cachedBatchedLabColors;
    }

    public void setCachedBatchedLabColors(List<RealmBatchedLab> cachedBatchedLabColors) {
        this.cachedBatchedLabColors = cachedBatchedLabColors;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }
}
