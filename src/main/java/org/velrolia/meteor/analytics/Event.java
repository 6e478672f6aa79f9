/*
 * One analytics event: an EventType plus a map of parameter names to values, which Analytics reads
 * via the getters.
 */
package org.velrolia.meteor.analytics;

import java.util.HashMap;
import java.util.Map;

public class Event {
    EventType type;
    Map<String, Object> params;

    public Event(EventType type) {
        this.type = type;
    }

    /**
     * Always starts with an empty map; the single parameter is added only when both param and
     * value are non-null.
     */
    public Event(EventType type, Param param, Object value) {
        this(type, new HashMap<String, Object>());
        this.type = type;
        if (param != null && value != null)
            params.put(param.name(), value);
    }

    public Event(EventType type, Map<String, Object> params) {
        this.type = type;
        this.params = params;
    }

    public EventType getType() {
        return type;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
