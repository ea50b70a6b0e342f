/*
 * IOException tagged with a StorageExceptionType and optional extra text, both shown by toString.
 */
package com.quanedex.notepat.storage;

import java.io.IOException;

public class StorageException extends IOException
{
    private StorageExceptionType exceptionType;
    /**
     * Stays empty unless the text constructor is used, in which case toString adds it after a
     * comma.
     */
    private String additionalText = "";

    public StorageException(StorageExceptionType exceptionType, Throwable error)
    {
        super(error);
        this.exceptionType = exceptionType;
    }

    public StorageException(StorageExceptionType t)
    {
        this.exceptionType = t;
    }

    public StorageException(StorageExceptionType t, String additionalText)
    {
        this.exceptionType = t;
        this.additionalText = additionalText;
    }

    public StorageExceptionType getExceptionType()
    {
        return exceptionType;
    }

    @Override
    public String toString()
    {
        // Example: type JsonException with text bad id gives StorageException:JsonException, bad
        // id, then a newline and Throwable's own toString.
        String additionalText = this.additionalText.isEmpty() ? "" : ", " + this.additionalText;
        return String.format("StorageException:%s%s\n%s", exceptionType, additionalText, super.toString());
    }
}
