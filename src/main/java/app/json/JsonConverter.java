package app.json;

import com.quanedex.notepat.storage.StorageException;

/**
 * Turns a stored form (a JSONObject, boxed bytes, a String...) into a value. The one converter type
 * of the app: readers, index loaders, validators and config loaders all use it.
 */
public interface JsonConverter<T> {
    T convert(Object input) throws StorageException;
}
