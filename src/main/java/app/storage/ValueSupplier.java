package app.storage;

/**
 * FileStorable implements get() by returning a fresh copy of itself.
 */
public interface ValueSupplier
{
    Object get();
}
