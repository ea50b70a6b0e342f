/*
 * Categories a StorageException can carry; the constant name is printed in
 * StorageException.toString, so renaming one changes logged text.
 */
package com.quanedex.notepat.storage;

public enum StorageExceptionType
{
    IdNotFound,
    FileNotFound,
    IOException,
    FileCouldNotBeDeleted,
    SerializationFailed,
    DeserializationFailed,
    CreationException,
    GoogleDriveException,
    JsonException,
    ZipStorageException,
    StorableOpException,
    NotesMetadataException,
    DeletingStorableWithoutMetadata,
    SingleValueIdExpected,
    OutOfMemory;

}
