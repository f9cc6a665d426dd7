/*
 * Stand-in for the host platform's EntityTraceSpan. It records in real time when the setting
 * trace.realtime is true, and then logs its tags when it is closed.
 */
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EntityTraceSpan implements AutoCloseable {

    private static final Log log = LogFactory.getLog(EntityTraceSpan.class);
    private final String name;
    private final Map<String, Object> tags = new LinkedHashMap<>();

    EntityTraceSpan(String name) {
        this.name = name;
    }

    public boolean isRealtime() {
        return Boolean.getBoolean("trace.realtime");
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    public void addLocaleTag(String key, Object value) {
        tags.put(key, value);
    }

    @Override
    public void close() {
        if (!tags.isEmpty()) {
            log.info("trace {} {}", name, tags);
        }
    }
}
