package analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics service's event builder: gives the fields of an event hit.
 */
public class EventBuilder {
    private final Map<String, String> fields = new HashMap<>();

    public EventBuilder setCategory(String category) {
        fields.put("category", category);
        return this;
    }

    public EventBuilder setAction(String action) {
        fields.put("action", action);
        return this;
    }

    public EventBuilder setLabel(String label) {
        fields.put("label", label);
        return this;
    }

    public Map<String, String> build() {
        return fields;
    }
}
