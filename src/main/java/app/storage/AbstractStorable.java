/*
 * Base storable that keeps a string id and the byte array as given. setId(Object) casts to String,
 * so an id of another type throws ClassCastException.
 */
package app.storage;

public abstract class AbstractStorable implements BinaryStorable
{
    private String id;
    private byte[] bytes;

    public AbstractStorable(String id, byte[] bytes) {
        this.id = id;
        this.bytes = bytes;
    }

    @Override
    public String getId() { return id; }

    @Override
    public byte[] getBytes() { return bytes; }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void setId(Object id) {
        setId((String) id);
    }

    @Override
    public String toString() {
        // Decodes the bytes with the platform default charset.
        return new String(bytes);
    }
}
