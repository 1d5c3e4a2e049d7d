/*
 * Checks ProductColorExporter.toColorMaps on products built from JSON text, where single quotes
 * are swapped for double quotes to keep the literals readable. The get helper walks nested maps
 * and lists along a key path, so each assertion reaches one value directly.
 */
package app.torvonex;

import static org.junit.Assert.assertEquals;

import com.welnemex.product.Product;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductColorExporterTest {
    @SuppressWarnings("unchecked")
    private static <T> T get(Object map, String... path) {
        // A key made only of digits is a list index and any other key is a map key; for example,
        // (maps, "0", "mcs") is maps.get(0).get("mcs").
        for (String key : path) map = key.matches("\\d+") ? ((List<?>) map).get(Integer.parseInt(key)) : ((Map<?, ?>) map).get(key);
        return (T) map;
    }

    /** One map per colour index: its adjusted colour, and an mcs entry per batch as each instrument family gives it. */
    @Test
    public void toColorMapsWritesAdjustedColoursAndMcsPerModelFamily() {
        Product product = Product.create(("{'uuid':'p1','hex':'#777777','sorts':{},'colors':["
                + "{'hex':'#777777','comp':100,'name':'Grey','lab':{'L':50,'a':0,'b':0},'mcs':["
                + "{'batch':'P1','model':'12.0','spectrum_labs':[{'L':52,'a':0,'b':0,'illuminant':'D50','observer':'TWO_DEGREE'},"
                + "{'L':53,'a':0,'b':0,'illuminant':'D65','observer':'TEN_DEGREE'}]},"
                + "{'batch':'S1','model':'11.0','spectrum':{'curve':[0.5,0.5],'start':380,'step':400},'spectrum_labs':[{'L':76,'a':0,'b':0,'illuminant':'D50'}]},"
                + "{'batch':'B1','model':'5.0','lab':{'L':21,'a':1,'b':2}}]},"
                + "{'hex':'#000000','comp':0,'name':'Black','lab':{'L':0,'a':0,'b':0}}]}").replace('\'', '"'));
        List<Map<String, Object>> maps = ProductColorExporter.toColorMaps(product);
        assertEquals(2, maps.size());
        // In the output, comp is the colour's position (0 and 1 here), not the input values 100
        // and 0.
        assertEquals(0, (int) get(maps, "0", "comp"));
        assertEquals("#777777", get(maps, "0", "hex"));
        assertEquals("Grey", get(maps, "0", "name"));
        // The output lab gains illuminant D50 and observer TWO_DEGREE, and its numbers become
        // doubles.
        assertEquals(Map.of("L", 50.0, "a", 0.0, "b", 0.0, "illuminant", "D50", "observer", "TWO_DEGREE"), get(maps, "0", "lab"));
        assertEquals(1, (int) get(maps, "1", "comp"));
        // The second colour has no mcs in its input, and its list comes out empty.
        assertEquals(List.of(), get(maps, "1", "mcs"));

        List<Map<String, Object>> mcs = get(maps, "0", "mcs");
        assertEquals(3, mcs.size());
        // Pro: its spectrum labs, and the D50 2° one as its lab
        assertEquals("P1", get(mcs, "0", "batch"));
        assertEquals("12.0", get(mcs, "0", "model"));
        // Of the two spectrum labs, the D50 two-degree one (L 52) becomes lab, not the D65 one (L
        // 53).
        assertEquals(52.0, (double) get(mcs, "0", "lab", "L"), 0);
        assertEquals(53.0, (double) get(mcs, "0", "spectrum_labs", "1", "L"), 0);
        assertEquals("D65", get(mcs, "0", "spectrum_labs", "1", "illuminant"));
        // Spectro: Lab from the spectrum under every illuminant for both observers, and the spectrum
        assertEquals("S1", get(mcs, "1", "batch"));
        // 76.0693 equals 116·∛0.5 − 16, the L* of a relative luminance of 0.5, which a flat 0.5
        // curve gives under any illuminant; the input's own L of 76 is not used.
        assertEquals(76.0693, (double) get(mcs, "1", "lab", "L"), 1e-4);
        List<Map<String, Object>> labs = get(mcs, "1", "spectrum_labs");
        // There are four labs: two illuminants, each with both observers, grouped by illuminant.
        assertEquals(4, labs.size());
        for (Map<String, Object> lab : labs) assertEquals(76.0693, (double) lab.get("L"), 1e-4);
        assertEquals(List.of("D50", "D50", "D65", "D65"), List.of(labs.get(0).get("illuminant"), labs.get(1).get("illuminant"), labs.get(2).get("illuminant"), labs.get(3).get("illuminant")));
        // The spectrum is passed through unchanged; starting at 380 with step 400, its two curve
        // points sit at 380 and 780.
        assertEquals(400, (int) get(mcs, "1", "spectrum", "step"));
        // Muse: its own lab
        assertEquals("B1", get(mcs, "2", "batch"));
        // Model 5.0 keeps its own lab, completed with illuminant D50 and observer TWO_DEGREE.
        assertEquals(Map.of("L", 21.0, "a", 1.0, "b", 2.0, "illuminant", "D50", "observer", "TWO_DEGREE"), get(mcs, "2", "lab"));
    }

    /** The mcs list needs more than two batch names at an index (the adjusted one counts); model names are no batches. */
    @Test
    public void anIndexWithOneMeasuredBatchKeepsAnEmptyMcs() {
        Product product = Product.create(("{'uuid':'p2','hex':'#777777','sorts':{},'colors':["
                + "{'hex':'#777777','comp':0,'name':'Grey','lab':{'L':50,'a':0,'b':0},'mcs':[{'batch':'B1','model':'5.0','lab':{'L':21,'a':1,'b':2}}]}]}").replace('\'', '"'));
        // Grey plus B1 make only two batch names, so mcs stays empty even though B1 was measured.
        assertEquals(List.of(), get(ProductColorExporter.toColorMaps(product), "0", "mcs"));
    }
}
