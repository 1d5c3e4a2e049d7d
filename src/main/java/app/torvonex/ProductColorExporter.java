/*
 * Converts between Gson JSON arrays and primitive number arrays, and flattens a product's measured
 * colours into a list of maps for export. toColorMaps makes two passes over the product's colours:
 * the first groups batch names and model names by colour index, and the second builds one map per
 * index. Each map takes its top-level fields from the entry whose batch is "adjusted". Its "mcs"
 * list holds one entry per other batch, shaped by the instrument model that measured it. Spectral
 * colours are consulted only for models that are neither Color Muse Pro, Color Muse 2 nor Color
 * Muse.
 */
package app.torvonex;

import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.JsonArray;
import com.welnemex.bluetooth.ColorInstrument;
import com.welnemex.color.BatchedLabColor;
import com.welnemex.color.Illuminants;
import com.welnemex.color.Observer;
import com.welnemex.product.Product;
import com.welnemex.product.ProductColor;
import com.welnemex.product.SpectralProductColor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class ProductColorExporter {

    /**
     * Reads each element as a double, so every element must convert to a number or the Gson getter
     * throws.
     */
    public static double[] toDoubleArray(JsonArray arr) {
        double[] values = new double[arr.size()];
        for (int i = 0; i < arr.size(); i++) {
            values[i] = arr.get(i).getAsDouble();
        }
        return values;
    }

    public static float[] toFloatArray(JsonArray arr) {
        return toFloatArray(arr, 0, arr.size());
    }

    /**
     * Copies len elements starting at offset, for example offset 2 and len 3 read elements 2, 3
     * and 4. offset + len must not exceed the array size.
     */
    public static float[] toFloatArray(JsonArray arr, int offset, int len) {
        float[] floats = new float[len];
        for (int i = 0; i < len; i++) {
            floats[i] = arr.get(i + offset).getAsFloat();
        }
        return floats;
    }

    public static JsonArray toJsonArray(double[] vals) {
        JsonArray jArr = new JsonArray();
        for (double val : vals) {
            jArr.add(val);
        }
        return jArr;
    }

    public static JsonArray toJsonArray(float[] vals) {
        JsonArray jArr = new JsonArray();
        for (float val : vals) {
            jArr.add(val);
        }
        return jArr;
    }


    /**
     * convert product to color Maps
     *
     * @param product product to convert
     * @return {@link List} of {@link Map}s with product information
     */
    public static List<Map<String, Object>> toColorMaps(Product product) {
        List<Map<String, Object>> colorsData = new ArrayList<>();

        // Maps each colour index to the set of batch names seen for it, including "adjusted".
        SparseArray<Set<String>> typeSparseArray = new SparseArray<>();
        // Maps each colour index to the set of non-empty model names seen for it.
        SparseArray<Set<String>> modelSparseArray = new SparseArray<>();


        List<ProductColor> productColors = product.internalProductColors();
        List<SpectralProductColor> spectralProductColors = product.getSpectralColors();


        for (ProductColor productColor : productColors) {
            Set<String> batches = typeSparseArray.get(productColor.getIndex());
            if (batches == null) {
                batches = new HashSet<>();
                typeSparseArray.put(productColor.getIndex(), batches);
            }
            batches.add(productColor.getBatch());
            // Entries without a model still count as a batch above but add nothing to the model
            // set.
            if (TextUtils.isEmpty(productColor.getModel())) {
                continue;
            }
            batches = modelSparseArray.get(productColor.getIndex());
            if (batches == null) {
                batches = new HashSet<>();
                modelSparseArray.put(productColor.getIndex(), batches);


            }
            batches.add(productColor.getModel());
        }

        // Builds one output map per distinct index. Here k is the position in the SparseArray, and
        // keyAt(k) the colour index.
        for (int k = 0; k < typeSparseArray.size(); k++) {
            Set<String> batches = typeSparseArray.valueAt(k);

            // The map is added before it is filled, so an index with no "adjusted" entry still
            // appears, holding only "mcs".
            Map<String, Object> map = new HashMap<>();
            colorsData.add(map);


            //calculate adjusted values
            for (ProductColor productColor : productColors) {
                // If several adjusted entries share this index, the last one in the list
                // overwrites the earlier fields.
                if (productColor.getBatch().equals("adjusted") && productColor.getIndex() == typeSparseArray.keyAt(k)) {
                    map.put("comp", productColor.getIndex());
                    map.put("hex", productColor.toHex());
                    map.put("name", productColor.getName());
                    map.put("lab", productColor.getAdjustedLabColor().toMap());
                }
            }


            //add mcs data
            List<Map<String, Object>> mcs = new ArrayList<>();
            map.put("mcs", mcs);


            // The batch set counts "adjusted", so {"adjusted", "A"} (size 2) leaves "mcs" empty,
            // while {"adjusted", "A", "B"} (size 3) goes on.
            if (batches.size() <= 2) {
                continue;
            }

            // Ensures each batch name is added to this index's "mcs" list at most once.
            Set<String> addedBatches = new HashSet<>();
            for (ProductColor productColor : productColors) {
                if (productColor.getIndex() != typeSparseArray.keyAt(k)) {
                    continue;
                }
                String batch = productColor.getBatch();

                if (batch.equals("adjusted")) {
                    continue;
                }
                if (addedBatches.contains(batch)) {
                    continue;
                }
                Map<String, Object> mcsMap = new HashMap<>();
                if (ColorInstrument.isColorMusePro(productColor.getModel())
                        || ColorInstrument.isColorMuse2(productColor.getModel())) {
                    // Gathers labs from every product colour with the same batch name, whatever
                    // its index. Each must be a BatchedLabColor or the cast throws.
                    List<Object> spectrumLabs = StreamSupport.stream(productColors)
                            .filter(pc -> Objects.equals(productColor.getBatch(), pc.getBatch()))
                            .map(pc -> {
                                BatchedLabColor batchedColor = (BatchedLabColor) pc;
                                // Only a D50, 2° reading sets "lab". If several match, the last
                                // one processed wins, and if none match the entry has no "lab".
                                if (batchedColor.getIlluminant() == Illuminants.D50 &&
                                        batchedColor.getObserverAngle() == Observer.TWO_DEGREE) {
                                    mcsMap.put("lab", batchedColor.toLab(Illuminants.D50).toMap());
                                }
                                return batchedColor.toLab(batchedColor.getIlluminant()).toMap();
                            })
                            .collect(Collectors.toList());

                    mcsMap.put("batch", batch);
                    mcsMap.put("model", productColor.getModel());
                    mcsMap.put("spectrum_labs", spectrumLabs);
                    mcs.add(mcsMap);

                    addedBatches.add(productColor.getBatch());

                } else if (ColorInstrument.isColorMuse(productColor.getModel())) {
                    // Plain Color Muse readings carry a single lab and no spectrum data.
                    mcsMap.put("lab", productColor.getLabColor().toMap());
                    mcsMap.put("batch", batch);
                    mcsMap.put("model", productColor.getModel());
                    mcs.add(mcsMap);
                    addedBatches.add(batch);

                } else {
                    // Without spectral data, batches from other instruments are left out of "mcs".
                    if (spectralProductColors == null) {
                        continue;
                    }
                    SpectralProductColor spc = StreamSupport.stream(spectralProductColors)
                            .filter(pc -> pc.getBatch().equals(batch) && pc.getIndex() == productColor.getIndex())
                            .findFirst().orElse(null);
                    if (spc == null) {
                        continue;
                    }


                    mcsMap.put("batch", batch);
                    mcsMap.put("model", spc.getModel());
                    // Uses the first D50, 2° reading, so the spectral colour must have at least
                    // one, or get(0) throws.
                    mcsMap.put("lab", spc.getBatchedLabColors(Illuminants.D50, Observer.TWO_DEGREE).get(0).toLab(Illuminants.D50).toMap());
                    // labs for every illuminant, 2° observer first, then 10°
                    mcsMap.put("spectrum_labs", StreamSupport.parallelStream(Arrays.asList(Illuminants.values()))
                            .map(illuminant -> {
                                List<BatchedLabColor> batchedLabColors = spc.getBatchedLabColors(illuminant, Observer.TWO_DEGREE);
                                batchedLabColors.addAll(spc.getBatchedLabColors(illuminant, Observer.TEN_DEGREE));
                                List<Object> labs = new ArrayList<>();
                                for (BatchedLabColor batchedLabColor : batchedLabColors) {
                                    labs.add(batchedLabColor.toLab(illuminant).toMap());
                                }
                                return labs;
                            })
                            .<List<Object>>collect(ArrayList::new, List::addAll, List::addAll));

                    // Adds the spectral colour's own map alongside the derived labs.
                    mcsMap.put("spectrum", (spc.toMap()));
                    mcs.add(mcsMap);
                    addedBatches.add(batch);
                }


            }

        }

        return colorsData;
    }
}
