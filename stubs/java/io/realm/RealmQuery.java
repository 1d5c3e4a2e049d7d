// Stand-in for Realm's RealmQuery over one class. Fields are internal names or dotted paths
// through links, lists and back-links ("products.filters.key"); a condition on a path holds when
// any value reached along it matches. Conditions are ANDed; or() starts an alternative within the
// current group (AND binds tighter). distinct and sort apply in the order they are called.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

public class RealmQuery<E> {

    private final Realm realm;
    private final RealmClassInfo info;
    /** Open groups, innermost first; a group is a list of alternatives, each a list of conditions. */
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private final List<UnaryOperator<List<E>>> descriptors = new ArrayList<>();

    RealmQuery(Realm realm, RealmClassInfo info) {
        this.realm = realm;
        this.info = info;
        beginGroup();
    }

    public RealmQuery<E> beginGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        groups.push(group);
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2)
            throw new IllegalStateException("endGroup() without a matching beginGroup()");
        List<List<Predicate<Object>>> group = groups.pop();
        return add(o -> matches(group, o));
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        return where(fieldName, v -> same(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Object value) {
        return where(fieldName, v -> !same(v, value));
    }

    /** Both bounds included. */
    public RealmQuery<E> between(String fieldName, double from, double to) {
        return where(fieldName, v -> v instanceof Number
                && ((Number) v).doubleValue() >= from && ((Number) v).doubleValue() <= to);
    }

    /** Matches any of the values; none when values is empty. */
    public RealmQuery<E> in(String fieldName, String[] values) {
        return where(fieldName, v -> {
            for (String x : values)
                if (same(v, x))
                    return true;
            return false;
        });
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return text(fieldName, value, casing, String::contains);
    }

    public RealmQuery<E> beginsWith(String fieldName, String value, Case casing) {
        return text(fieldName, value, casing, String::startsWith);
    }

    public RealmQuery<E> endsWith(String fieldName, String value, Case casing) {
        return text(fieldName, value, casing, String::endsWith);
    }

    /** Keeps the first object of each value of the field. */
    public RealmQuery<E> distinct(String fieldName) {
        List<RealmClassInfo.Prop> chain = info.path(fieldName);
        descriptors.add(list -> {
            Set<Object> seen = new HashSet<>();
            list.removeIf(o -> !seen.add(first(o, chain)));
            return list;
        });
        return this;
    }

    /** By the first field, then the next for equal values, and so on; null comes first ascending. */
    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        if (fieldNames.length != sortOrders.length)
            throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        Comparator<Object> order = (a, b) -> 0;
        for (int i = 0; i < fieldNames.length; i++) {
            List<RealmClassInfo.Prop> chain = info.path(fieldNames[i]);
            Comparator<Object> c = (a, b) -> compare(first(a, chain), first(b, chain));
            order = order.thenComparing(sortOrders[i] == Sort.DESCENDING ? c.reversed() : c);
        }
        Comparator<Object> sorting = order;
        descriptors.add(list -> {
            list.sort(sorting);
            return list;
        });
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        if (groups.size() != 1)
            throw new IllegalStateException("beginGroup() without a matching endGroup()");
        List<List<Predicate<Object>>> root = groups.peek();
        List<E> out = new ArrayList<>();
        for (RealmObject o : realm.rows(info))
            if (matches(root, o))
                out.add((E) o);
        for (UnaryOperator<List<E>> descriptor : descriptors)
            out = descriptor.apply(out);
        // The results hold a snapshot of the matches; Realm's findAll returns live results that
        // change after later commits.
        return new RealmResults<>(out);
    }

    /** The first object of findAll(), or null. */
    public E findFirst() {
        List<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    private RealmQuery<E> where(String path, Predicate<Object> test) {
        // The field's type is never checked against the condition, so a mismatch just fails to
        // match; Realm throws IllegalArgumentException instead.
        List<RealmClassInfo.Prop> chain = info.path(path);
        return add(o -> RealmClassInfo.any(o, chain, 0, test));
    }

    private RealmQuery<E> text(String path, String value, Case casing, BiPredicate<String, String> op) {
        boolean fold = casing == Case.INSENSITIVE;
        // Folding covers all of Unicode here; Realm's case-insensitive matching covers only
        // Latin-1 characters.
        String needle = fold ? value.toLowerCase(Locale.ROOT) : value;
        return where(path, v -> v instanceof String && op.test(fold ? ((String) v).toLowerCase(Locale.ROOT) : (String) v, needle));
    }

    private static boolean matches(List<List<Predicate<Object>>> group, Object o) {
        return group.stream().anyMatch(alternative -> alternative.stream().allMatch(c -> c.test(o)));
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()) == 0;
        return Objects.equals(a, b);
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return ((Comparable<Object>) a).compareTo(b);
    }

    /** The first value reached along the path, or null. */
    private static Object first(Object o, List<RealmClassInfo.Prop> chain) {
        Object[] hit = {null};
        RealmClassInfo.any(o, chain, 0, v -> {
            hit[0] = v;
            return true;
        });
        return hit[0];
    }
}
