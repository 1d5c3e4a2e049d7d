/*
 * Stores one measured spectrum of a product colour in the Realm product database, keyed by owning
 * product UUID, composition detail position and batch, all three indexed. The JSON constructor
 * fills the fields from an "mcs" entry; on read, the stored curve is rebuilt into a SpectralCurve,
 * which yields both the Lab colour and the map form.
 */
package com.welnemex.product;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.NamedLabColor;
import com.welnemex.color.Observer;
import com.welnemex.color.SpectralCurve;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.RealmClass;
import io.realm.annotations.Required;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Realm-stored spectrum of a product colour in one batch, built from an "mcs" entry that holds
 * "batch", "model" and "spectrum": {"curve": [...], "start": nm, "step": nm}.
 */
@RealmClass(name = "VRLMSpectrum")
public class SpectralColor extends RealmObject implements SpectralProductColor {
    @Index
    @Required
    String owningProductUUID;
    @Index
    int owningCompositionDetailPosition;
    @Index
    @Required
    String batch;
    String model;
    int wavelengthStart;
    int step;
    @Required
    RealmList<Double> curve;

    // realm uses this
    public SpectralColor() {
    }

    /**
     * "batch" and "spectrum" are required; a missing model is "".
     */
    public SpectralColor(String productUuid, int position, JsonObject mc) {
        owningProductUUID = productUuid;
        owningCompositionDetailPosition = position;
        // A missing "batch" key makes mc.get return null and this line throw, as do missing
        // "spectrum", "start", "step" or "curve" below.
        batch = mc.get("batch").getAsString();
        model = mc.has("model") ? mc.get("model").getAsString() : "";
        JsonObject spectrum = mc.getAsJsonObject("spectrum");
        wavelengthStart = spectrum.get("start").getAsInt();
        step = spectrum.get("step").getAsInt();
        curve = new RealmList<>();
        // The curve values are kept in JSON order; with start 400 and step 10, 31 values span 400
        // to 700 nm.
        for (JsonElement value : spectrum.getAsJsonArray("curve"))
            curve.add(value.getAsDouble());
    }

    @Override
    public int getIndex() {
        return owningCompositionDetailPosition;
    }

    @Override
    public String getBatch() {
        return batch;
    }

    @Override
    public String getModel() {
        // model is not @Required, so a stored row may hold null; callers get "" instead.
        return model == null ? "" : model;
    }

    private SpectralCurve getSpectralCurve() {
        // Unboxes the RealmList into a fresh array on every call; nothing is cached.
        double[] values = new double[curve.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = curve.get(i);
        return new SpectralCurve(batch, values, wavelengthStart, step);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends BatchedLabColor> List<T> getBatchedLabColors(Illuminants illuminant, Observer observer) {
        List<T> out = new ArrayList<>();
        // The list holds exactly one entry, the batch name with the spectrum's Lab; the unchecked
        // cast only holds when T is NamedLabColor or a supertype of it.
        out.add((T) new NamedLabColor(batch, getSpectralCurve().toLab(illuminant, observer)));
        return out;
    }

    @Override
    public Map<String, Object> toMap() {
        return getSpectralCurve().toMap();
    }
}
