package json;

import internal.LinkedTreeMap;

import java.util.Map;
import java.util.Set;

public final class JsonObject extends JsonElement {

    private final LinkedTreeMap<String, JsonElement> map = new LinkedTreeMap<String, JsonElement>();


    public void add(String property, JsonElement value) {
        // Null becomes JsonNull.INSTANCE, so the map never holds null; an existing property is
        // replaced.
        map.put(property, value == null ? JsonNull.INSTANCE : value);
    }


    public Set<Map.Entry<String, JsonElement>> entries() {
        return map.entrySet();
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends only on the map contents.
        return (o == this) || (o instanceof JsonObject
                && ((JsonObject) o).map.equals(map));
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }
}
