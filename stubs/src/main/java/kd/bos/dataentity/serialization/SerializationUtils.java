// Stand-in for the platform's SerializationUtils (kd.bos.dataentity.serialization): JSON (Jackson) and Base64 Java serialization.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.List;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class SerializationUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    public static String toJsonString(Object o) {
        try {
            return MAPPER.writeValueAsString(plain(o, 0));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A DynamicObject is written as its data (as the platform does): property name -> value; a referenced
     * object as {id, number, name}; entries / multi-select rows as lists of such maps. Other values as they are.
     */
    private static Object plain(Object o, int depth) {
        if (o instanceof kd.bos.dataentity.entity.DynamicObject) {
            kd.bos.dataentity.entity.DynamicObject d = (kd.bos.dataentity.entity.DynamicObject) o;
            java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : d.getDataEntityType().getProperties()) {
                if (depth > 0 && !(p instanceof kd.bos.dataentity.metadata.ICollectionProperty)
                        && !java.util.Arrays.asList("id", "number", "name", "fbasedataid").contains(p.getName())) {
                    continue;
                }
                m.put(p.getName(), plain(d.get(p.getName()), p instanceof kd.bos.dataentity.metadata.ICollectionProperty ? depth : depth + 1));
            }
            return m;
        }
        if (o instanceof Object[] && ((Object[]) o).length > 0 && ((Object[]) o)[0] instanceof kd.bos.dataentity.entity.DynamicObject) {
            return plain(java.util.Arrays.asList((Object[]) o), depth);
        }
        if (o instanceof java.util.Collection && !((java.util.Collection<?>) o).isEmpty()
                && ((java.util.Collection<?>) o).iterator().next() instanceof kd.bos.dataentity.entity.DynamicObject) {
            List<Object> list = new java.util.ArrayList<>();
            for (Object item : (java.util.Collection<?>) o) {
                list.add(plain(item, depth));
            }
            return list;
        }
        return o;
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<?> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, type));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String serializeToBase64(Object o) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s)))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
