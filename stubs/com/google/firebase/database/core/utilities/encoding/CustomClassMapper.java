// Stand-in for Firebase Realtime Database: turns app objects into the plain values the database
// stores (String, Boolean, Long, Double, Map, List; other objects through their public getters and
// fields) and plain values back into the class asked for (public no-argument constructor, public
// setters or fields).
package com.google.firebase.database.core.utilities.encoding;

import com.google.firebase.database.DatabaseException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CustomClassMapper {
    private CustomClassMapper() {
    }

    public static Object convertToPlainJavaTypes(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) return o;
        if (o instanceof Double || o instanceof Float) {
            double d = ((Number) o).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.007199254740992E15 ? (Object) (long) d : (Object) d;
        }
        if (o instanceof Number) return ((Number) o).longValue();
        if (o instanceof Character) return o.toString();
        if (o instanceof Enum) return ((Enum<?>) o).name();
        if (o instanceof Map) {
            Map<String, Object> result = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) o).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new DatabaseException("Maps with non-string keys are not supported");
                }
                result.put((String) entry.getKey(), convertToPlainJavaTypes(entry.getValue()));
            }
            return result;
        }
        if (o instanceof Collection) {
            List<Object> result = new ArrayList<>();
            for (Object item : (Collection<?>) o) result.add(convertToPlainJavaTypes(item));
            return result;
        }
        if (o.getClass().isArray()) {
            throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        }
        Map<String, Object> result = new HashMap<>();
        for (Method m : o.getClass().getMethods()) {
            String name = propertyOfGetter(m);
            if (name == null) continue;
            try {
                result.put(name, convertToPlainJavaTypes(m.invoke(o)));
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Could not read " + name + " of " + o.getClass().getName(), e);
            }
        }
        for (Field f : o.getClass().getFields()) {
            int mod = f.getModifiers();
            if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || result.containsKey(f.getName())) continue;
            try {
                result.put(f.getName(), convertToPlainJavaTypes(f.get(o)));
            } catch (IllegalAccessException e) {
                throw new DatabaseException("Could not read " + f.getName() + " of " + o.getClass().getName(), e);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static <T> T convertToCustomClass(Object o, Class<T> clazz) {
        if (o == null) return null;
        Class<?> c = box(clazz);
        if (c == Object.class || c.isInstance(o) && !(o instanceof Number)) return (T) o;
        if (o instanceof Number) {
            Number n = (Number) o;
            if (c == Long.class && isWhole(n)) return (T) (Long) n.longValue();
            if (c == Integer.class && isWhole(n) && n.longValue() == n.intValue()) return (T) (Integer) n.intValue();
            if (c == Double.class) return (T) (Double) n.doubleValue();
            if (c == Float.class) return (T) (Float) n.floatValue();
            if (c == Number.class) return (T) n;
        }
        if (c.isEnum() && o instanceof String) {
            for (Object constant : c.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals(o)) return (T) constant;
            }
            throw new DatabaseException("Could not find enum value of " + c.getName() + " for value \"" + o + "\"");
        }
        if (c == List.class && o instanceof Map) return (T) new ArrayList<>(((Map<?, ?>) o).values());
        if (o instanceof Map && !c.isPrimitive() && !c.getName().startsWith("java.")) {
            return (T) toBean((Map<String, Object>) o, c);
        }
        throw new DatabaseException("Failed to convert value of type " + o.getClass().getName() + " to " + c.getName());
    }

    private static Object toBean(Map<String, Object> values, Class<?> c) {
        Object bean;
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor.", e);
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String name = entry.getKey();
            String setter = "set" + name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
            try {
                Method found = null;
                for (Method m : c.getMethods()) {
                    if (m.getName().equals(setter) && m.getParameterTypes().length == 1) found = m;
                }
                if (found != null) {
                    found.invoke(bean, convertToCustomClass(entry.getValue(), found.getParameterTypes()[0]));
                    continue;
                }
                Field field = c.getField(name);
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.set(bean, convertToCustomClass(entry.getValue(), field.getType()));
                }
            } catch (NoSuchFieldException e) {
                // no setter or field for this property: it is skipped
            } catch (ReflectiveOperationException | IllegalArgumentException e) {
                throw new DatabaseException("Could not set " + name + " on " + c.getName(), e);
            }
        }
        return bean;
    }

    private static String propertyOfGetter(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0
                || m.getDeclaringClass() == Object.class) {
            return null;
        }
        String name = m.getName();
        String rest;
        if (name.startsWith("get") && name.length() > 3) rest = name.substring(3);
        else if (name.startsWith("is") && name.length() > 2 && box(m.getReturnType()) == Boolean.class) rest = name.substring(2);
        else return null;
        return rest.substring(0, 1).toLowerCase(Locale.ROOT) + rest.substring(1);
    }

    private static boolean isWhole(Number n) {
        return !(n instanceof Double || n instanceof Float) || n.doubleValue() == Math.rint(n.doubleValue());
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == boolean.class) return Boolean.class;
        return c;
    }
}
