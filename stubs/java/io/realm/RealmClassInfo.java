// Stand-in for Realm's generated schema: one model class read by reflection. Its internal name
// comes from @RealmClass(name), each field's from @RealmField (else the Java name). Static,
// transient and @Ignore fields are not stored.
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;
import io.realm.annotations.Required;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

final class RealmClassInfo {

    static final int VALUE = 0, LINK = 1, LIST = 2, VALUE_LIST = 3, BACKLINK = 4;

    private static final Set<Class<?>> VALUE_TYPES = Set.of(String.class, Boolean.class, Integer.class,
            Long.class, Float.class, Double.class, Short.class, Byte.class, byte[].class, Date.class);
    private static final Map<Class<?>, RealmClassInfo> CACHE = new ConcurrentHashMap<>();

    final Class<?> type;
    final String name;
    final List<Prop> props = new ArrayList<>();
    final List<Prop> backlinks = new ArrayList<>();
    final Map<String, Prop> byName = new HashMap<>();
    Prop primaryKey;
    private final Constructor<?> constructor;

    static RealmClassInfo of(Class<?> type) {
        return CACHE.computeIfAbsent(type, RealmClassInfo::new);
    }

    private RealmClassInfo(Class<?> type) {
        if (!RealmObject.class.isAssignableFrom(type) || type == RealmObject.class)
            throw new IllegalArgumentException(type.getName() + " is not a RealmObject subclass");
        this.type = type;
        RealmClass realmClass = type.getAnnotation(RealmClass.class);
        name = realmClass != null && !realmClass.name().isEmpty() ? realmClass.name() : type.getSimpleName();
        try {
            constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            // Checked on first use here; Realm's annotation processor rejects a model class
            // without a no-argument constructor when it is compiled.
            throw new IllegalArgumentException(type.getName() + " needs a no-argument constructor", e);
        }
        // Fields of superclasses below RealmObject are read too, while Realm's annotation
        // processor rejects model classes that extend anything but RealmObject.
        for (Class<?> c = type; c != RealmObject.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || f.isAnnotationPresent(Ignore.class))
                    continue;
                Prop p = new Prop(f);
                byName.put(p.name, p);
                (p.kind == BACKLINK ? backlinks : props).add(p);
                // With several @PrimaryKey fields the last one read wins; Realm's annotation
                // processor rejects a class with more than one.
                if (f.isAnnotationPresent(PrimaryKey.class))
                    primaryKey = p;
            }
    }

    RealmObject newInstance() {
        try {
            return (RealmObject) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }

    /**
     * The fields along a dotted path such as "products.filters.key"; every part but the last must
     * be a link, a list of objects or a back-link.
     */
    List<Prop> path(String path) {
        List<Prop> chain = new ArrayList<>();
        RealmClassInfo current = this;
        for (String part : path.split("\\.")) {
            Prop p = current == null ? null : current.byName.get(part);
            if (p == null)
                throw new IllegalArgumentException("Invalid field path '" + path + "' in class '" + name + "': no field '" + part + "'");
            chain.add(p);
            current = p.kind == LINK || p.kind == LIST || p.kind == BACKLINK ? of(p.target) : null;
        }
        return chain;
    }

    /**
     * True when any value reached from o along the chain (through every list element) passes.
     */
    static boolean any(Object o, List<Prop> chain, int i, Predicate<Object> test) {
        if (i == chain.size())
            return test.test(o);
        if (o == null)
            return false;
        Prop p = chain.get(i);
        Object v = p.get(o);
        if (p.kind == VALUE || p.kind == LINK)
            return any(v, chain, i + 1, test);
        if (v != null)
            for (Object e : (Collection<?>) v)
                if (any(e, chain, i + 1, test))
                    return true;
        return false;
    }

    /**
     * Copies the stored fields of src onto dst; linked objects go through link. Lists become new
     * RealmLists (never null).
     */
    void fill(Object src, Object dst, UnaryOperator<Object> link, boolean checkRequired) {
        for (Prop p : props) {
            Object v = p.get(src);
            if (checkRequired && p.required && p.kind == VALUE && v == null)
                throw new IllegalArgumentException("Field '" + p.name + "' of class '" + name + "' is required and cannot be null");
            if (p.kind == LINK) {
                v = link.apply(v);
            } else if (p.kind == LIST || p.kind == VALUE_LIST) {
                RealmList<Object> list = new RealmList<>();
                if (v != null)
                    for (Object e : (Collection<?>) v)
                        if (p.kind == VALUE_LIST)
                            list.add(e);
                        else if (e != null)
                            list.add(link.apply(e));
                v = list;
            } else if (v instanceof byte[]) {
                v = ((byte[]) v).clone();
            }
            p.set(dst, v);
        }
    }

    /**
     * A detached deep copy (links and lists copied too; back-links left as the constructor sets them).
     */
    static Object copy(Object o, Map<Object, Object> seen) {
        if (o == null)
            return null;
        Object done = seen.get(o);
        if (done != null)
            return done;
        RealmClassInfo info = of(o.getClass());
        RealmObject c = info.newInstance();
        seen.put(o, c);
        info.fill(o, c, x -> copy(x, seen), false);
        return c;
    }

    /** One field of a model class. */
    static final class Prop {
        final Field field;
        final String name;
        final int kind;
        /** Value type (boxed), linked class, or list element class. */
        final Class<?> target;
        final boolean required;
        /** For a back-link: the internal name of the field of target that links here. */
        final String origin;

        Prop(Field f) {
            f.setAccessible(true);
            field = f;
            RealmField rf = f.getAnnotation(RealmField.class);
            name = rf == null || rf.name().isEmpty() ? f.getName() : rf.name();
            required = f.isAnnotationPresent(Required.class);
            LinkingObjects back = f.getAnnotation(LinkingObjects.class);
            origin = back == null ? null : back.value();
            Class<?> t = f.getType();
            // Any parameterized field type is taken as a back-link; Realm requires @LinkingObjects
            // fields to be final RealmResults.
            if (back != null) {
                kind = BACKLINK;
                target = elementType(f);
            } else if (RealmObject.class.isAssignableFrom(t)) {
                kind = LINK;
                target = t;
            } else if (t == RealmList.class) {
                target = elementType(f);
                kind = RealmObject.class.isAssignableFrom(target) ? LIST : VALUE_LIST;
            } else {
                kind = VALUE;
                target = t.isPrimitive() ? java.lang.invoke.MethodType.methodType(t).wrap().returnType() : t;
            }
            // Unsupported types fail here when the class is first used; Realm's annotation
            // processor reports them at compile time.
            if ((kind == VALUE || kind == VALUE_LIST) && !VALUE_TYPES.contains(target))
                throw new IllegalArgumentException("Realm cannot store field " + f + " (use @Ignore or a supported type)");
        }

        private static Class<?> elementType(Field f) {
            Type g = f.getGenericType();
            if (g instanceof ParameterizedType && ((ParameterizedType) g).getActualTypeArguments()[0] instanceof Class)
                return (Class<?>) ((ParameterizedType) g).getActualTypeArguments()[0];
            throw new IllegalArgumentException(f + " needs a concrete element type");
        }

        Object get(Object o) {
            try {
                return field.get(o);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        void set(Object o, Object v) {
            if (v == null && field.getType().isPrimitive())
                return;
            try {
                field.set(o, v);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
