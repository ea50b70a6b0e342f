/*
 * Checked exception for a text file above the configured size limit, holding the source URI and,
 * once set, the measured size. getMaxSizeLimit returns null when the configured limit is zero or
 * negative, meaning no limit.
 */
package com.quanedex.notepat.importexport;

import app.config.ConfigSource;
import app.core.AppComponents;

import android.content.Context;
import android.net.Uri;

import com.quanedex.notepat.settings.AppConfigParam;

public class FileTooBigException extends Exception {

    private final Uri uri;
    /**
     * -1 means no size was recorded; toString prints it as is.
     */
    private long fileSize = -1L;

    public FileTooBigException(Uri uri) {
        this.uri = uri;
    }

    public FileTooBigException(Throwable throwable, Uri uri) {
        super(throwable);
        this.uri = uri;
    }

    public static Long getMaxSizeLimit(Context ctx) {
        final ConfigSource cfg = AppComponents.getInstance(ctx).getAdConfig();
        final long maxSize = cfg.getLong(AppConfigParam.MAX_TXT_SIZE);
        return (maxSize > 0) ? maxSize: null;
    }

    /**
     * Returns this, so the size can be set in the throw expression.
     */
    public FileTooBigException setFileSize(long fileSize) {
        this.fileSize = fileSize;
        return this;
    }

    @Override
    public String toString() {
        return String.format("FileTooBigException fileSize=%d uri=%s", fileSize, uri);
    }
}
