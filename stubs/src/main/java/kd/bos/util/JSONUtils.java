/*
 * Stand-in for the host platform's JSONUtils: JSON text read into a type by Jackson, unknown
 * properties skipped.
 */
package kd.bos.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JSONUtils {

    private static final ObjectMapper MAPPER =
        new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static <T> T cast(String json, Class<T> type) throws IOException {
        return MAPPER.readValue(json, type);
    }

    public static <T> T cast(String json, Class<T> type, boolean ignoreCase) throws IOException {
        return cast(json, type);
    }
}
