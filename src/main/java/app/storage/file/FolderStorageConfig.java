/*
 * Holds the file access, reader and writer that a FolderStorage uses. Every factory resolves files
 * against the Context's files directory, and they differ on two choices: serialized/binary or JSON
 * format, and whether the writer compresses. Each factory builds the reader and writer as a
 * matching pair for the same format. The compression flag is passed only to the writer factories,
 * never to the readers.
 */
package app.storage.file;

import android.content.Context;

import app.storage.StorageSerializer;

import app.json.JsonConverter;

/**
 * Configures a {@link FolderStorage}.
 */
public class FolderStorageConfig {
    private FileAccess fileAccess;
    private StorageSerializer.StorageReader reader;
    private StorageSerializer.StorageWriter writer;

    public FolderStorageConfig(FileAccess fileAccess, StorageSerializer.StorageReader reader, StorageSerializer.StorageWriter writer) {
        this.fileAccess = fileAccess;
        this.reader = reader;
        this.writer = writer;
    }

    /**
     * Factory method. Sets up configuration using Context-dependent file access.
     */
    public static FolderStorageConfig forContext(Context context) {
        // Serialized reader with an uncompressed binary writer.
        return create(new ContextFileAccess(context), false);
    }

    /**
     * Factory method. Sets up configuration using Context-dependent file access.
     */
    public static FolderStorageConfig forContextCompressed(Context context) {
        // Serialized reader with a compressing binary writer.
        return create(new ContextFileAccess(context), true);
    }

    /**
     * Factory method. Sets up configuration using Context-dependent file access
     * and the given {@link JsonConverter}.
     */
    public static FolderStorageConfig forContextWithSerializer(Context context,
                                                               JsonConverter converter) {
        // The converter is passed only to the JSON reader, and the JSON writer receives just the
        // compression flag.
        return createWithSerializer(new ContextFileAccess(context), converter, false);
    }

    /**
     * Factory method. Sets up configuration using Context-dependent file access
     * and the given {@link JsonConverter}.
     */
    public static FolderStorageConfig forContextWithSerializerCompressed(Context context,
                                                                         JsonConverter converter) {
        return createWithSerializer(new ContextFileAccess(context), converter, true);
    }

    /**
     * Shared by both binary factories; only the compression flag varies.
     */
    private static FolderStorageConfig create(FileAccess fileAccess, boolean compressed) {
        return new FolderStorageConfig(fileAccess,
                StorageSerializer.ReaderFactory.serializedReader(),
                StorageSerializer.WriterFactory.binaryWriter(compressed));
    }

    private static FolderStorageConfig createWithSerializer(FileAccess fileAccess,
                                                            JsonConverter converter,
                                                            boolean compressed) {
        return new FolderStorageConfig(fileAccess,
                StorageSerializer.ReaderFactory.jsonReader(converter),
                StorageSerializer.WriterFactory.jsonWriter(compressed));
    }

    /**
     * These getters are package-private, so only classes in app.storage.file, such as
     * FolderStorage, can read the configuration.
     */
    StorageSerializer.StorageReader getReader() {
        return reader;
    }

    FileAccess getFileAccess() {
        return fileAccess;
    }

    StorageSerializer.StorageWriter getWriter() {
        return writer;
    }
}
