package app.serialization;

/**
 * Builds the stored item for one zip entry from its name and (boxed) bytes.
 */
public interface EntrySerializer {
    Object build(String id, Byte[] bytes) throws Exception;
}
