package app.storage;

/**
 * Supplies a value: a fresh copy of the item itself for storables (FileStorable, NoteIndex,
 * NoteMetadata, TextNote, StoredWebConfig), tracked parameters for analytics ParamSources.
 * Callers use both names; an implementer overrides one of them (get or copy).
 */
public interface ValueSupplier<T>
{
    default T get() { return copy(); }

    default T copy() { return get(); }
}
