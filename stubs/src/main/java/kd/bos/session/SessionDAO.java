/*
 * Stand-in for the host platform's SessionDAO: the attributes of one session in the host's
 * in-memory session store.
 */
package kd.bos.session;

import java.util.HashMap;
import java.util.Map;

public class SessionDAO {

    private final Map<String, String> attributes;

    SessionDAO(Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public String getAttribute(String key) {
        return attributes.get(key);
    }

    public void setAttributes(Map<String, String> values) {
        values.forEach((key, value) -> {
            if (value == null) {
                attributes.remove(key);
            } else {
                attributes.put(key, value);
            }
        });
    }

    /** The named attributes that the session holds. */
    public Map<String, String> getAttributesAsMap(String[] keys) {
        Map<String, String> result = new HashMap<>(keys.length);
        for (String key : keys) {
            if (attributes.containsKey(key)) {
                result.put(key, attributes.get(key));
            }
        }
        return result;
    }
}
