/*
 * Converts between objects and bytes with Java object serialization, wrapping IO and class-lookup
 * failures in StorageException.
 */
package com.quanedex.notepat.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Storables {
    public static <T> T newFromBytes(Byte[] data) throws StorageException {
        // Unboxes the Byte[] from the storage deserializer into the byte[] the streams need.
        byte[] primitiveDataBytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            primitiveDataBytes[i] = data[i];
        }
        return newFromBytes(primitiveDataBytes);
    }

    public static <T> T newFromBytes(byte[] data) throws StorageException {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        try {
            ObjectInputStream objectStream = new ObjectInputStream(byteStream);
            // Unchecked cast: a wrong type surfaces only where the caller uses the result, as a
            // ClassCastException.
            T object = (T) objectStream.readObject();
            objectStream.close();
            byteStream.close();
            return object;
        } catch (IOException e) {
            e.printStackTrace();
            // A corrupt or truncated stream and an unknown class both surface as
            // DeserializationFailed.
            throw new StorageException(StorageExceptionType.DeserializationFailed, e);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new StorageException(StorageExceptionType.DeserializationFailed, e);
        }
    }

    /**
     * Serializes the object and everything it references; a field value that is not serializable
     * makes writeObject throw, reported as SerializationFailed.
     */
    public static byte[] serializableToBytes(Serializable object) throws StorageException {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
            objectStream.writeObject(object);
            byte[] bytes = byteStream.toByteArray();
            objectStream.close();
            byteStream.close();
            return bytes;
        } catch (IOException e) {
            e.printStackTrace();
            throw new StorageException(StorageExceptionType.SerializationFailed, e);
        }
    }
}
