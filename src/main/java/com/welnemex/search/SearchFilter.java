/*
 * Holds one filter key and a set of ProductAttribute values, kept once each by their equals and in
 * insertion order, and turns them into what searches need: raw values for the product API and
 * database, and "key$$value$$f|a" hashes matched against the database's kvHash. Lookups and
 * removal take java8.util predicates.
 */
package com.welnemex.search;

import com.welnemex.product.ProductAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import java8.util.function.Predicate;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * One filter key with the attributes (values) it offers or that are selected. Attributes are kept
 * once each, in insertion order.
 */
public class SearchFilter {
    private final String key;
    private final Set<ProductAttribute> attributes = new LinkedHashSet<>();

    public SearchFilter(String key) {
        this.key = key;
    }

    /**
     * The attributes are copied, so later changes to either side do not show in the other.
     */
    public SearchFilter(String key, Collection<? extends ProductAttribute> attributes) {
        this(key);
        addAll(attributes);
    }

    public String getKey() {
        return key;
    }

    public Collection<ProductAttribute> getAttributes() {
        // Returns the live set, so callers can change this filter through it.
        return attributes;
    }

    public void add(ProductAttribute attribute) {
        attributes.add(attribute);
    }

    public void addAll(Collection<? extends ProductAttribute> list) {
        // A null list adds nothing.
        if (list != null) attributes.addAll(list);
    }

    /**
     * The first attribute that matches, or null.
     */
    public ProductAttribute getAttribute(Predicate<ProductAttribute> predicate) {
        // Walks the set in insertion order, so the earliest added match is returned.
        return StreamSupport.stream(attributes).filter(predicate).findFirst().orElse(null);
    }

    public boolean containsValue(Predicate<ProductAttribute> predicate) {
        return getAttribute(predicate) != null;
    }

    public void remove(Predicate<ProductAttribute> predicate) {
        // predicate::test adapts the java8.util Predicate to the java.util one that removeIf
        // takes.
        attributes.removeIf(predicate::test);
    }

    public int sizeOfValues() {
        return attributes.size();
    }

    /**
     * The raw (untranslated) values, as the product API and the product database store them.
     */
    public List<String> getValues() {
        // distinct drops repeats that differ only by key or filter flag, so two attributes with
        // value "red" give one entry.
        return StreamSupport.stream(attributes).map(ProductAttribute::getValue).distinct().collect(Collectors.toList());
    }

    public String[] toValuesArray() {
        return getValues().toArray(new String[0]);
    }

    /**
     * The compound keys ("key$$value$$f" or "key$$value$$a", as ProductKeyValue builds them) of the
     * attributes, which the product database stores as "kvHash".
     */
    public String[] toHashArray() {
        // Not deduplicated by value: one hash per attribute; key "finish" and value "matte" on a
        // filter attribute give "finish$$matte$$f".
        return StreamSupport.stream(attributes)
                .map(pa -> String.format("%s$$%s$$%s", pa.getKey(), pa.getValue(), pa.isFilterAttribute() ? "f" : "a"))
                .toArray(String[]::new);
    }
}
