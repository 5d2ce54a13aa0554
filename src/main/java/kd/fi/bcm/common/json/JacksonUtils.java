/*
 * Wraps one statically configured Jackson mapper, shared by every call, behind static helpers.
 * Each helper turns Jackson failures into a KDBizException carrying the original message, so
 * callers handle one unchecked platform exception type.
 */
package kd.fi.bcm.common.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.annotation.JsonInclude;

import kd.bos.exception.KDBizException;

/** JSON (de)serialisation of the plain value objects passed between forms (nulls left out, unknown fields ignored). */
public final class JacksonUtils {
    /**
     * Configured once at class load. A Jackson ObjectMapper may be used concurrently once
     * configured, so all threads share this instance.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JacksonUtils() {
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static <T> T fromJson(String json, Class<T> type) {
        // Only null and the empty string are answered with null here; whitespace-only text is
        // still passed to Jackson.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Same as the Class overload, for generic targets such as a List of some type, whose element
     * type a Class object cannot express.
     */
    public static <T> T fromJson(String json, TypeReference<T> type) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
