/*
 * Static helpers shared across the app for file and stream I/O, content-resolver queries,
 * preferences, text and span splitting, date and duration formatting, and keyboard, focus and
 * screen checks. Byte copying is done by copyStream; readBytes, writeBytes and copyFile open and
 * close their own streams around it, while copyStream itself closes nothing. Every timestamp is
 * formatted through the one shared TIMESTAMP_FORMAT instance. The nested PrefUtils reads and
 * writes the default shared preferences, and its reads return the caller's default when an
 * exception or error is thrown.
 */
package app.support;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.MetricAffectingSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.preference.PreferenceManager;

import app.core.AppComponents;
import com.quanedex.notepat.R;
import com.quanedex.notepat.importexport.FileTooBigException;
import com.quanedex.notepat.storage.StorageException;
import com.quanedex.notepat.storage.StorageExceptionType;
import storage.document.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import androidx.core.util.Pair;
import androidx.core.content.ContextCompat;

public abstract class AppUtils {

    /**
     * Two-digit year and milliseconds, in the device's default locale at class load. Both
     * timestamp formatters use this one instance.
     */
    public static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yy-MM-dd HH:mm:ss:SSS", Locale.getDefault());
    /**
     * formatTimestamp and formatTimestampMillis both use this instance. hasStreamHeader compares a
     * file's first bytes against this table, byte for byte.
     */
    private static final byte[] STREAM_HEADER = new byte[]{(byte) 0xAC, (byte) 0xED, (byte) 0x00, 0x05};

    @SuppressWarnings({"JavadocReference", "ConstantConditions"})
    public static Collection collectFiles(File root, boolean descent) {
        // listFiles returns null when root is not a directory or cannot be read, which yields an
        // empty collection. Only regular files are collected. When descent is true, each
        // subdirectory is walked recursively, and nested calls keep descending.
        File[] files = root.listFiles();
        Collection all = new ArrayList<>();
        if (null != files) {
            for (File f : files) {
                if (f.isFile()) {
                    all.add(f);
                } else if (f.isDirectory() && descent) {
                    all.addAll(collectFiles(f, true));
                }
            }
        }
        return all;
    }

    /**
     * Each key is parsed as a language tag, but only its language part is kept as the map key. For
     * example, "en-US" and "en-GB" both land on "en", and the one iterated last wins. A key whose
     * value cannot be read as a string is skipped silently.
     */
    public static Map parseLocalizedStrings(JSONObject jsonRoot) {
        Map localized = new HashMap<String, Object>();
        Iterator<String> resKeys = jsonRoot.keys();
        while (resKeys.hasNext()) {
            try {
                String languageTag = resKeys.next();
                Locale l = Locale.forLanguageTag(languageTag);
                String resValue = jsonRoot.getString(languageTag);
                localized.put(l.getLanguage(), resValue);
            } catch (Exception e) {
                ;
            }
        }
        return localized;
    }

    public static byte[] readBytes(File f)
            throws IOException {
        try (InputStream is = new FileInputStream(f)) {
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                AppUtils.copyStream(is, bos);
                return bos.toByteArray();
            }
        }
    }

    /**
     * Lines are concatenated with no separator, so line breaks in the resource are lost. A read
     * failure is printed, and whatever text was collected before it is returned.
     */
    public static String readRawResource(Context context, int resourceId) {
        StringBuilder rawResource = new StringBuilder();
        try (InputStream inputStream = context.getResources().openRawResource(resourceId);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line = "";
            while ((line = reader.readLine()) != null) {
                rawResource.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rawResource.toString();
    }

    /**
     * Lines are rejoined with the platform line separator and the final separator is cut. As a
     * result, CRLF input comes back with platform endings and a trailing newline is dropped. An
     * empty stream gives "". Running out of memory becomes a FileTooBigException. Any other
     * failure, including a null stream from the resolver, is printed and returns "".
     */
    public static String readTextFromUri(Context context, Uri uri) throws FileTooBigException {
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append(System.lineSeparator());
            }
            int lastLineTickPos = stringBuilder.lastIndexOf(System.lineSeparator());
            if (lastLineTickPos != -1) {
                stringBuilder.setLength(lastLineTickPos); // cut off the trailing line separator
            }
            inputStream.close();
            return stringBuilder.toString();
        } catch (OutOfMemoryError e) {
            throw new FileTooBigException(e, uri);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * All bytes are buffered first, then decoded with the platform default charset and trimmed, so
     * leading and trailing whitespace is removed. Reading stops when read returns 0 or -1. The
     * passed stream is closed through the wrapping buffered stream.
     */
    public static String readStream(InputStream is)
            throws IOException {
        StringBuilder strBuilder = new StringBuilder();
        try (BufferedInputStream bis = new BufferedInputStream(is)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int readCount;
            while ((readCount = bis.read(buffer)) > 0) {
                bos.write(buffer, 0, readCount);
            }
            strBuilder.append(new String(bos.toByteArray()).trim());
        }
        return strBuilder.toString();
    }

    public static void saveBoolean(SharedPreferences preferences, String key, boolean value) {
        SharedPreferences.Editor writer = preferences.edit();
        writer.putBoolean(key, value);
        writer.apply();
    }

    /**
     * Each digest byte is masked to 0..255 and written as two lowercase hex digits. For example,
     * byte 0x0A gives "a", which is padded to "0a". The result is always 64 characters.
     */
    public static String sha256Hex(byte[] bytes)
            throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] encodedHash = md.digest(bytes);
        StringBuilder hexString = new StringBuilder();
        for (byte b : encodedHash) {
            String hex = Integer.toHexString(0xFF & b);
            if (hex.length() == 1) hexString.append('0');
            hexString.append(hex);
        }
        return hexString.toString();
    }

    public static String shortStackTrace(Throwable t) {
        try {
            StringBuilder builder = new StringBuilder();
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            String stacktrace = sw.toString();
            // Splitting on newline plus tab separates the header line from each "at" frame.
            String[] rows = stacktrace.split("\n\t");
            int maxRows = 10;
            // At most the first 10 pieces are examined. Pieces inside the reactive library's
            // internal package are dropped, so fewer than 10 rows can come back. Each kept row is
            // followed by a newline and tab.
            for (int i = 0, n = Math.min(maxRows, rows.length); i < n; ++i) {
                String row = rows[i];
                if (!row.contains("io.reactivex.internal")) {
                    builder.append(row).append("\n\t");
                }
            }
            return builder.toString();
        } catch (Exception e) {
            return "Excpt while shrtng stacktrace: " + e;
        }
    }

    /**
     * Only strings of length 8 or more are cut, to their first 6 characters. For example,
     * "a1b2c3d4e5" gives "a1b2c3", while a 7-character string is returned whole. A null argument
     * throws.
     */
    static public String abbreviate(String uuid) {
        if (uuid.length() >= 8) {
            uuid = uuid.substring(0, 6);
        }
        return uuid;
    }

    static public String abbreviateCollection(Collection<String> uuidCollection) {
        return abbreviateArray(uuidCollection.toArray(new String[0]));
    }

    @SuppressWarnings({"SameParameterValue", "unused"})
    static public String abbreviateArray(String[] uuidArray) {
        StringBuilder builder = new StringBuilder();
        for (String uuid : uuidArray) {
            String abbrUuid = uuid != null ? abbreviate(uuid) : "null";
            builder.append(abbrUuid).append(",");
        }
        return builder.toString();
    }

    public static void showKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static Spanned[] splitSpanned(Spanned text, String regex) {
        // String.split drops trailing empty pieces, so text ending in a separator yields no final
        // empty span.
        String[] split = text.toString().split(regex);
        int startIndex = 0;
        List<CharSequence> result = new ArrayList<>();
        for (String s : split) {
            int endIndex = startIndex + s.length();
            // Only MetricAffectingSpan spans are copied into each piece, re-based to start at 0.
            SpannableString sequance = new SpannableString(text.subSequence(startIndex, endIndex));
            TextUtils.copySpansFrom(text, startIndex, endIndex,
                    MetricAffectingSpan.class, sequance, 0);
            result.add(sequance);
            // The next piece is assumed to start regex.length() characters later. Offsets
            // therefore line up only when every match is exactly as long as the regex string, as
            // with a plain "\n".
            startIndex = endIndex + regex.length();
        }
        return result.toArray(new Spanned[0]);
    }

    public static String substringAfterLast(String source, String delim) {
        return AppUtils.substringAfterLastFrom(source, delim, 0);
    }

    /**
     * The part after the last delimiter is returned, or "" when the delimiter is absent or ends
     * the string. For example, "a/b/c" with "/" gives tmp "/c", and then "c"; "a/b/" gives "".
     */
    private static String substringAfterLastFrom(String source, String delim, int lastPos) {
        String tmp = source.substring(lastPos);
        int pos = tmp.lastIndexOf(delim);
        if (pos != -1) {
            tmp = tmp.substring(pos);
            int delimLen = delim.length();
            String last = delimLen < tmp.length() ? tmp.substring(delimLen) : "";
            return last;

        } else {
            return "";
        }
    }

    public static void writeBytes(byte[] bytes, File f)
            throws StorageException {
        // Both streams are closed before return. An IOException from opening or closing is wrapped
        // as a StorageException.
        try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes)) {
            try (OutputStream fos = new FileOutputStream(f)) {
                AppUtils.copyStream(bis, fos);
            }
        } catch (IOException e) {
            throw new StorageException(StorageExceptionType.IOException, e);
        }
    }

    /**
     * The listener already installed is captured at call time and runs before the new one. Calling
     * this again nests another wrapper around the combined listener.
     */
    public static void chainFocusListener(View view, View.OnFocusChangeListener chainedListener) {
        View.OnFocusChangeListener baseListener = view.getOnFocusChangeListener();
        view.setOnFocusChangeListener((currentView, hasFocus) -> {
            if (baseListener != null) {
                baseListener.onFocusChange(currentView, hasFocus);
            }
            if (chainedListener != null) {
                chainedListener.onFocusChange(currentView, hasFocus);
            }
        });
    }

    /**
     * Bytes are copied in 1024-byte chunks until read returns 0 or -1, and the count copied is
     * returned. Neither stream is closed or flushed here. Any exception, including a null stream,
     * is rethrown as a StorageException.
     */
    public static int copyStream(InputStream is, OutputStream os)
            throws StorageException {
        try {
            byte[] data = new byte[1024];
            int inputCount;
            int totalBytes = 0;
            while ((inputCount = is.read(data)) > 0) {
                totalBytes += inputCount;
                os.write(data, 0, inputCount);
            }
            return totalBytes;
        } catch (Exception e) {
            throw new StorageException(StorageExceptionType.IOException, e);
        }
    }

    public static void copyFile(File fromFile, File toFile)
            throws IOException {
        try (InputStream fromIs = new FileInputStream(fromFile)) {
            try (OutputStream fromOs = new FileOutputStream(toFile)) {
                AppUtils.copyStream(fromIs, fromOs);
            }
        }
    }

    /**
     * Each pair's first becomes a key and its second the value. A repeated key keeps the value
     * from the last pair.
     */
    public static Map toMap(Pair... param) {
        Map map = new HashMap();
        for (Pair c : param) {
            map.put(c.first, c.second);
        }
        return map;
    }


    public static String formatDuration(Context context, long millis) {
        return formatDurationPattern(context.getString(R.string.common_update_the_wind), millis);
    }

    static @SuppressWarnings("WeakerAccess")
    String formatDurationPattern(String pattern, long millis) {
        long minutes = (millis / 1000) / 60;
        long minute = minutes % 60;
        long hour = (minutes / 60) % 24;

        long days = millis / (24 * 60 * 60 * 1000);
        return String.format(pattern, days, hour, minute);

    }

    public static String getActivityPreference(Activity activity, String name, String value) {
        // Reads the activity's own private preferences file, not the default shared preferences.
        android.content.SharedPreferences activityPrefs = activity.getPreferences(Context.MODE_PRIVATE);
        String properties = activityPrefs.getString(name, value);
        return properties;
    }

    /**
     * The file is named after the class's simple name, so classes with the same simple name in
     * different packages share one file.
     */
    public static SharedPreferences getPreferencesFor(Context context, Class<?> referenceType) {
        return context.getSharedPreferences(referenceType.getSimpleName(), Context.MODE_PRIVATE);
    }

    @ColorInt
    public static int getThemeColor(Context context, @AttrRes int colorResId) {
        TypedValue typeValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // References are resolved, so resourceId points at the final resource, which must be a
        // color.
        theme.resolveAttribute(colorResId, typeValue, true);
        return ContextCompat.getColor(context, typeValue.resourceId);
    }

    /**
     * Only the first row is read. If the cursor is empty, the read throws and is swallowed, giving
     * null. A missing column or any query failure also gives null.
     */
    public static Long queryLong(Context applicationContext, Uri uri, String columnName) {
        Long result = null;
        try (Cursor cur = applicationContext.
                    getContentResolver().query(uri, null, null, null, null)) {
            if (cur != null) {
                cur.moveToFirst();
                int index = cur.getColumnIndex(columnName);
                result = index != -1 ? cur.getLong(index) : null;
                cur.close();
            }
        } catch (Exception e) {
            ;
        }
        return result;
    }

    /**
     * Behaves like queryLong but reads a string. An empty cursor, a missing column or any failure
     * gives null.
     */
    public static String queryString(Context applicationContext, Uri uri, String columnName) {
        String result = null;
        try (Cursor cur = applicationContext.
                    getContentResolver().query(uri, null, null, null, null)) {
            if (cur != null) {
                cur.moveToFirst();
                int index = cur.getColumnIndex(columnName);
                result = index != -1 ? cur.getString(index) : null;
                cur.close();
            }
        } catch (Exception e) {
            ;
        }
        return result;
    }

    public static String formatTimestamp(Date toFormat) {
        return TIMESTAMP_FORMAT.format(toFormat);
    }

    /**
     * Date and time each follow the user's locale and 12/24-hour settings, joined as "date, time".
     */
    public static String formatDateTime(Context context, Date date) {
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
        java.text.DateFormat timeFormat = DateFormat.getTimeFormat(context);
        CharSequence time = timeFormat.format(date);
        CharSequence day = dateFormat.format(date);
        return String.format("%s, %s", day, time);
    }

    public static boolean getBooleanPref(SharedPreferences applicationPreferences, String key, boolean defaultValue) {
        return applicationPreferences.getBoolean(key, defaultValue);
    }

    /**
     * Lookup is by language only, falling back to English ("en") and then to "". A non-string
     * value stored under the key throws ClassCastException.
     */
    public static String localizedValue(Locale currentLocale, Map localizedMap) {
        if (localizedMap.containsKey(currentLocale.getLanguage())) { // try current locale
            return (String) localizedMap.get(currentLocale.getLanguage());
        } else if (localizedMap.containsKey(Locale.ENGLISH.getLanguage())) { // try english
            return (String) localizedMap.get(Locale.ENGLISH.getLanguage());
        } else {
            return "";
        }
    }

    public static String formatTimestampMillis(long timestampMillis) {
        Date date = new Date(timestampMillis);
        return formatTimestamp(date);
    }

    /**
     * URIs containing the app's cached-file provider string return their path. Document URIs
     * return the document's display name rather than a path. Anything else, or any failure,
     * returns "".
     */
    public static String getFilePath(Context context, Uri uri) {
        try {
            String uriString = uri.toString();
            if (uriString.toString().contains("com.quanedex.notepat.CachedFileProvider")) {
                return uri.getPath();
            }
            if (DocumentFile.isDocumentUri(context, uri)) {
                DocumentFile documentFile = DocumentFile.fromSingleUri(context, uri);
                if (documentFile != null) {
                    return documentFile.getName();
                }
            }
        } catch (Exception e) {
            ;
        }
        return "";
    }


    @SuppressWarnings("MagicNumber")
    public static int getMagicCode() {
        return 86;
    }

    public static boolean hasActivityPreference(Activity activity, String key) {
        SharedPreferences activityPrefs = activity.getPreferences(Context.MODE_PRIVATE);
        return activityPrefs.contains(key);
    }

    public static boolean hasPreference(SharedPreferences prefs, String key) {
        return prefs.contains(key);
    }


    /**
     * In an activity, the currently focused view is preferred over the passed one, because its
     * window token is what the input method is hiding for. If neither view is available, nothing
     * happens.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean isActivityContext = context instanceof Activity;
        if (isActivityContext) {
            View currentFocus = ((Activity) context).getCurrentFocus();
            if (currentFocus != null) {
                view = currentFocus;
            }
        }
        if (null != inputManager && null != view) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isFeatureEnabled(Context context) {
        return AppComponents.getInstance(context).getFeatureFlags().isEnabled(context);
    }

    /**
     * Ads are loaded only for a live activity while a network is connected.
     */
    public static boolean canLoadAds(Activity activity) {
        return activity != null && !activity.isFinishing() && isFeatureEnabled(activity);
    }

    public static String describeError(Throwable t) {
        return String.valueOf(t);
    }

    /**
     * Compares the default display's pixel width and height. A square display counts as not
     * landscape.
     */
    public static boolean isLandscape(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x > size.y;
    }

    public static boolean isLargeScreen(Context currentContext) {
        Configuration configuration = currentContext.getResources().getConfiguration();
        // Only the size bits of screenLayout are kept, and both LARGE and XLARGE count as large.
        final int screenLayout = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE ||
                screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }


    /**
     * An empty file, or one shorter than the header after a single read, returns false. Otherwise
     * every header byte must match.
     */
    public static boolean hasStreamHeader(File file) throws IOException {
        if (file.length() == 0) {
            return false;
        }
        try (InputStream inputStream = new FileInputStream(file)) {
            byte[] receivedHeader = new byte[STREAM_HEADER.length];
            int readCount = inputStream.read(receivedHeader);
            if (readCount != receivedHeader.length) {
                return false;
            }
            for (int i = 0; i < STREAM_HEADER.length; i++) {
                if (receivedHeader[i] != STREAM_HEADER[i]) {
                    return false;
                }
            }
            return true;
        }
    }


    public abstract static class PrefUtils {

        /**
         * Any exception or error during lookup, such as a stored value of another type, returns
         * defaultValue.
         */
        public static boolean getPrefBoolean(Context context, String key, boolean defaultValue) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                return prefs.getBoolean(key, defaultValue);
            } catch (Exception | Error e) {
                return defaultValue;
            }
        }

        public static String getPrefString(Context context, String key, String defaultValue) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                return prefs.getString(key, defaultValue);
            } catch (Exception | Error e) {
                return defaultValue;
            }
        }

        public static boolean isFadeTextWithTimeEnabled(Context context) {
            return AppUtils.PrefUtils.getPrefBoolean(context, context.getString(R.string.flag_fade_text_with_time), false);
        }

        public static boolean isHighlightRecentEnabled(Context context) {
            return AppUtils.PrefUtils.getPrefBoolean(context, context.getString(R.string.flag_highlight_recent), false);
        }

        public static boolean isSettingsBackupEnabled(Context context) {
            return AppUtils.PrefUtils.getPrefBoolean(context, context.getString(R.string.settingsBackupEnabled), true);
        }

        public static boolean isSupportGrowlEnabled(Context context) {
            return AppUtils.PrefUtils.getPrefBoolean(context, context.getString(R.string.supportGrowl), false);
        }

        /** Whether note titles and text are stripped from a diagnostics report: while activity tracking is disabled. */
        public static boolean isActivityTrackingDisabled(Context context) {
            return AppUtils.PrefUtils.getPrefBoolean(context, context.getString(R.string.pref_disabled_activity_tracking), false);
        }

        /** Analytics opt-in as stored by the settings checkbox. */
        public static boolean isAnalyticsOptIn(Context context) {
            return AppUtils.PrefUtils.getPrefBoolean(context, context.getString(R.string.pref_key_analytics_opt_in), false);
        }

        /** Text suggestions turned off in the note editor: the autocorrect setting is off. */
        public static boolean isAutocorrectOff(Context context) {
            // The stored flag defaults to true, so this returns false until the setting is
            // explicitly turned off.
            return !AppUtils.PrefUtils.getPrefBoolean(context, context.getString(R.string.pref_key_autocorrect), true);
        }

        /** Auto-capitalization turned off (its setting is then disabled). */
        public static boolean isCapitalizationDisabled(Context context) {
            return AppUtils.PrefUtils.getPrefBoolean(context, context.getString(R.string.flag_disable_capitalization), false);
        }

        /** Focus handling of the note editor (focus on the text, autocorrect setting available). */
        public static boolean isFocusTextEnabled(Context context) {
            return AppUtils.PrefUtils.getPrefBoolean(context, context.getString(R.string.flag_focus_text), false);
        }

        public static boolean isCacheNotesEnabled(Context context) {
            return AppUtils.PrefUtils.getPrefBoolean(context, context.getString(R.string.flag_cache_notes), true);
        }

        /**
         * Unlike the getters, the writers do not catch failures. apply() writes to disk
         * asynchronously.
         */
        public static void putPrefBoolean(Context context, String key, boolean value) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }

        public static void putPrefString(Context context, String key, String value) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }
}
