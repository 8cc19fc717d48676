package json;

import reflect.TypeToken;

/**
 * Builds type adapters for requested types, given the Gson instance.
 */
public interface TypeAdapterFactory {

    <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
