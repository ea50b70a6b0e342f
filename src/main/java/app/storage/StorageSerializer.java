/*
 * Turns storables into file bytes and back, reporting every failure as StorageException. serialize
 * and deserialize use Java object serialization. WriterFactory builds writers that put a
 * BinaryStorable's bytes, or a JsonStorable's JSON text, into a file and can sync it to disk.
 * ReaderFactory.create reads a whole file, boxes the bytes into Byte[] and passes them to a
 * converter. serializedReader and jsonReader supply converters for serialized objects and for
 * JSON.
 */
package app.storage;

import app.json.JsonConverter;
import app.json.ValueWriter;

import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.storage.StorageExceptionType;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class StorageSerializer
{
    public interface StorageReader extends JsonConverter<Object> {
        /**
         * A reader built by create takes the File as its Object argument, so read is a typed entry
         * point into convert.
         */
        default Object read(File file) throws StorageException { return convert(file); }
    }

    public interface StorageWriter extends ValueWriter {}

    /**
     * Boxes each byte so the array can travel through a converter that takes Object; create uses
     * it for every file it reads.
     */
    private static Byte[] boxBytes(byte[] bytesPrimitive)
    {
        Byte[] obj = new Byte[bytesPrimitive.length];
        for(int i = 0; i < bytesPrimitive.length; ++i) {
            obj[i] = bytesPrimitive[i];
        }

        return obj;
    }

    /**
     * Public counterpart of boxBytes, with the same element-by-element boxing.
     */
    public static Byte[] toByteObjects(final byte[] bytesPrimitive) {
        Byte obj[] = new Byte[bytesPrimitive.length];
        for(int i = 0; i < bytesPrimitive.length; ++i) {
            obj[i] = bytesPrimitive[i];
        }
        return obj;
    }
    /**
     * A null element would throw NullPointerException on unboxing.
     */
    public static byte[] unboxBytes(Byte[] bytes)
    {
        byte[] b = new byte[bytes.length];
        for(int i = 0; i < bytes.length; ++i) {
            b[i] = bytes[i];
        }

        return b;
    }

    public static byte[] serialize(final Serializable serializable) throws StorageException
    {
        byte[] bytes;
        try(ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ObjectOutputStream outObject = new ObjectOutputStream(outBytes) ) {
            outObject.writeObject(serializable);
            bytes = outBytes.toByteArray();
        } catch (Exception exc) {
            throw new StorageException(StorageExceptionType.SerializationFailed, exc);
        }
        return bytes;
    }

    /**
     * Corrupt bytes or a class that cannot be loaded both become DeserializationFailed.
     */
    public static Object deserialize(byte[] bytes) throws StorageException
    {
        final Object serialized;
        try(ByteArrayInputStream inBytes = new ByteArrayInputStream(bytes);
        ObjectInputStream inObject = new ObjectInputStream(inBytes) ) {
            serialized = inObject.readObject();
        } catch (Exception exc) {
            throw new StorageException(StorageExceptionType.DeserializationFailed, exc);
        }

        return serialized;
    }

    /**
     * Unboxes first so that serializedReader, which receives Byte[], can reuse deserialize.
     */
    public static Object deserializeBoxed(Byte[] boxed) throws StorageException
    {
        return deserialize(unboxBytes(boxed));
    }


    // ------------------------------------------------------------------------------------------


    public abstract static class WriterFactory
    {
        @SuppressWarnings("all")
	public static StorageWriter binaryWriter(final boolean flush) {
            // Both arguments arrive as Object and are cast here inside the try, so a wrong type
            // becomes a StorageException of type IOException. FileOutputStream replaces any
            // content the file already had.
            return (file, storable) -> {
                try (FileOutputStream fileOutStream = new FileOutputStream( (File) file) )
                {
                    fileOutStream.write(((BinaryStorable) storable).getBytes());
                    // With flush set, the file descriptor sync makes the bytes reach the storage
                    // device before the writer returns.
                    if(flush) { fileOutStream.flush(); fileOutStream.getFD().sync(); }
                } catch (FileNotFoundException fnf) {
                    throw new StorageException(StorageExceptionType.FileNotFound, fnf );
                } catch(Exception exc) {
                    throw new StorageException(StorageExceptionType.IOException, exc);
                }

                // Writers produce no value; success is simply the absence of an exception.
                return null;
            };
        }

        @SuppressWarnings("all")
	public static StorageWriter jsonWriter(final boolean flush) {
            return (file, object) -> {
                try (FileOutputStream fileStream = new FileOutputStream((File) file)) {
                    // String.getBytes() encodes with the platform default charset.
                    fileStream.write(((JsonStorable) object)
                            .toJson()
                            .toString()
                            .getBytes());
                    if(flush) { fileStream.flush(); fileStream.getFD().sync(); }
                } catch (FileNotFoundException fnf) {
                    throw new StorageException(StorageExceptionType.FileNotFound, fnf);
                } catch (JSONException je) {
                    throw new StorageException(StorageExceptionType.JsonException, je);
                } catch (Exception exc) {
                    throw new StorageException(StorageExceptionType.IOException, exc);
                }

                return null;
            };
        }
    }


    // ------------------------------------------------------------------------------------------


    public abstract static class ReaderFactory
    {
        /**
         * Wraps a bytes-to-object converter into a reader that owns file access and error mapping,
         * adding the file path to every message.
         */
        static StorageReader create(final JsonConverter converter)
        {
            return (given) -> {
                File file = (File) given;

                try
                {
                    final byte[] serializedBytes;
                    try (FileInputStream fileInputStream = new FileInputStream(file);
                        BufferedInputStream fileInStream = new BufferedInputStream(fileInputStream)) {
                            // The buffer is sized from the file length at this moment; an empty
                            // file gives a zero-length array.
                            serializedBytes = new byte[(int)file.length()];
                            fileInStream.read(serializedBytes);
                            // Closing here releases the file before the converter runs, which may
                            // take time on large inputs.
                            fileInStream.close();
                        return converter.convert(boxBytes(serializedBytes));
                    }
                }
                catch(OutOfMemoryError ome) {
                    throw new StorageException(StorageExceptionType.OutOfMemory, (file != null ? file.getAbsolutePath() : "file=null") + "," + ome);
                }
                catch(FileNotFoundException fnf) {
                    throw new StorageException(StorageExceptionType.FileNotFound, (file != null ? file.getAbsolutePath() : "file=null") + "," + fnf);
                }
                catch(StorageException stExc) {
                    // A StorageException thrown by the converter keeps its type and is rebuilt
                    // with the path prepended; the original survives only as text in the message.
                    throw new StorageException(stExc.getExceptionType(), (file != null ? file.getAbsolutePath() : "file=null") + "," + stExc);
                }
                catch(Exception exc) {
                    throw new StorageException(StorageExceptionType.IOException, (file != null ? file.getAbsolutePath() : "file=null") + "," + exc);
                }
            };
        }

        public static StorageReader serializedReader() {
            // Converter that treats the file bytes as one Java-serialized object.
            return create( (object) -> StorageSerializer.deserializeBoxed((Byte[])object));
        }

        public static StorageReader jsonReader(final JsonConverter converter)
        {
            // Converter that parses the file as JSON text before passing it to the given
            // converter; the result must be a JsonStorable.
            return create( (object) -> {

                Byte[] boxed = (Byte[]) object;
                byte[] data = new byte[boxed.length];
                for(int i = 0; i < boxed.length; ++i) {
                    // unbox:
                    data[i] = boxed[i];
                }

                try {
                    // An empty file becomes an empty JSONObject instead of a parse error;
                    // otherwise the bytes are decoded with the default charset.
                    return (JsonStorable)converter.convert(data.length == 0 ? new JSONObject() : new JSONObject(new String(data)));
                } catch(Throwable exc) {
                    // Catching Throwable also wraps a StorageException from the converter; create
                    // then keeps this JsonException type and adds the path.
                    throw new StorageException(StorageExceptionType.JsonException, exc);
                }
            });
        }

    }

}
