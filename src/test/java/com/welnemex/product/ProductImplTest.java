/*
 * Parses one product JSON into ProductImpl and checks both its accessors and toMap. The accessors
 * keep adjusted colours apart from internal ones and draw attributes from both filters and
 * product_attributes. toMap must split those two lists back apart, give each image URL its own
 * one-key map and fill every sort key.
 */
package com.welnemex.product;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductImplTest {
    @Test
    public void toMapSplitsFiltersFromAttributesAndKeepsSortsAndImages() {
        // Single quotes keep the literal readable and are turned into the double quotes JSON
        // needs.
        ProductImpl product = new ProductImpl(("{'uuid':'p1','hex':'#112233','sorts':{'hue':10,'name':'Sea','vendor_order':2.5},"
                + "'filters':[{'k':'finish','v':'matte','kt':'Finish','vt':'Matt'}],"
                + "'product_attributes':[{'k':'code','v':'S1','kt':'Code','vt':'S-1'}],"
                + "'imgs':[{'thumb':'https://cdn.example/t.png','full':'https://cdn.example/f.png'}],"
                + "'colors':[{'hex':'#112233','comp':100,'name':'Sea','lab':{'L':20,'a':-5,'b':-10},"
                + "'mcs':[{'batch':'B1','model':'5.0','lab':{'L':21,'a':-5,'b':-10}}]}]}").replace('\'', '"'));
        // adjusted colours only; the mcs colour is internal
        assertEquals(1, product.getProductColors().size());
        assertEquals("adjusted", product.getProductColors().get(0).getBatch());
        // The adjusted colour plus its one mcs entry.
        assertEquals(2, product.internalProductColors().size());
        assertEquals(List.of("https://cdn.example/t.png", "https://cdn.example/f.png"), product.getImages());
        List<ProductAttribute> attributes = product.getAttributes();
        // product_attributes come before filters in the merged list.
        assertEquals("code", attributes.get(0).getKey());
        assertEquals("finish", attributes.get(1).getKey());

        Map<String, Object> map = product.toMap();
        assertEquals("p1", map.get("uuid"));
        assertEquals("#112233", map.get("hex"));
        assertEquals(List.of(Map.of("k", "finish", "v", "matte", "kt", "Finish", "vt", "Matt")), map.get("filters"));
        assertEquals(List.of(Map.of("k", "code", "v", "S1", "kt", "Code", "vt", "S-1")), map.get("product_attributes"));
        assertEquals(List.of(Map.of("thumb", "https://cdn.example/t.png"), Map.of("full", "https://cdn.example/f.png")), map.get("imgs"));
        // Compared as JSON trees, so key order does not matter; saturation and brightness, missing
        // from the input, come out as 0, and code comes out as null.
        assertEquals(JsonParser.parseString("{'vendor_order':2.5,'hue':10,'saturation':0,'brightness':0,'name':'Sea','code':null}"), map.get("sorts"));
        assertEquals(1, ((List<?>) map.get("colors")).size());
    }
}
