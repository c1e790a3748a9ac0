package com.dravarix.android.data;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.util.PatternsCompat;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for handling IO.
 */
public class IOUtil {
    private static final String MIME_ANY = "*/*";

    /**
     * Matches a string made of exactly one whitespace character.
     */
    private static final Pattern PATTERN_BLANK = Pattern.compile("^\\s$");

    /**
     * Ensures that the given String is not null, empty or blank.
     *
     * @param text The text to validate
     * @return The trimmed text
     * @throws IllegalArgumentException if the text is null, empty, or blank.
     */
    public static String ensureValidText(final String text) {
        // Trimming first turns whitespace-only input into "", which the length check rejects. Null
        // passes through trimSafe unchanged and is rejected as null.
        String ret = trimSafe(text);

        if (isNullEmptyOrBlank(ret)) {
            throw new IllegalArgumentException("Text cannot be null, empty or blank.");
        }

        return ret;
    }

    /**
     * Trims strings without throwing any exceptions when the string is null
     *
     * @param text the string to trim
     * @return the trimmed string, or the input itself if it is null or empty
     */
    public static String trimSafe(final String text) {
        // Null and "" come back as the same reference. Anything else goes through String.trim,
        // which strips leading and trailing chars up to U+0020.
        return text == null || text.length() < 1 ? text : text.trim();
    }

    /**
     * Checks if a string is null, empty or blank
     *
     * @param text The text to check
     * @return <code>true</code> if null, empty or blank, <code>false</code> otherwise
     */
    private static boolean isNullEmptyOrBlank(String text) {
        if (text == null) {
            return true;
        }

        if (text.length() < 1) {
            return true;
        }

        return PATTERN_BLANK.matcher(text).matches();
    }

    /**
     * Ensures that the given String is a valid email address.
     *
     * @param email The email to validate
     * @return The trimmed, lower-cased email
     * @throws IllegalArgumentException if the text is not a valid email address.
     */
    public static String ensureValidEmail(String email) {
        String ret = lowerCaseSafe(trimSafe(email));

        if (!isEmail(ret)) {
            throw new IllegalArgumentException("Email is not a valid email address.");
        }

        return ret;
    }

    /**
     * Converts to string to lower case safely, without throwing any exceptions when the string is
     * null
     *
     * @param str the string to convert to lower case
     * @return the modified string
     */
    private static String lowerCaseSafe(final String str) {
        return str == null || str.length() < 1 ? str : str.toLowerCase(Locale.ROOT);
    }

    /**
     * Checks if the given string is a valid email address
     *
     * @param str the string to check
     * @return <code>true</code> if the string is a valid email address, <code>false</code>
     * otherwise
     */
    private static boolean isEmail(String str) {
        // Keeps null and empty input away from the matcher, so they give false rather than an
        // exception.
        if (isNullEmptyOrBlank(str)) {
            return false;
        }

        java.util.regex.Matcher m = PatternsCompat.EMAIL_ADDRESS.matcher(str);
        return m.matches();
    }

    /**
     * The file must not be null. Only its name is used; the directory part of the path plays no
     * role.
     */
    public static String getMIMEType(File file) {
        return getMIMEType(file.getName());
    }

    private static String getMIMEType(String filename) {
        // in case can't determine file extension return a '*' MIME type
        String type = MIME_ANY;

        if (!TextUtils.isEmpty(filename)) {
            int i = filename.lastIndexOf('.');
            if (i < 0) {
                return type;
            }

            String ext = filename.substring(i + 1);
            if (TextUtils.isEmpty(ext)) {
                return type;
            }

            MimeTypeMap map = MimeTypeMap.getSingleton();
            type = map.getMimeTypeFromExtension(ext);

            if (TextUtils.isEmpty(type)) {
                // no MIME type found for this extension
                type = MIME_ANY;
            }
        }
        return type;
    }

    /**
     * Null input gives null, not an empty list as filter and mapJsonArray do. Output keeps input
     * order, and null items are passed to the mapper as is.
     */
    public static <I, O> List<O> map(Collection<? extends I> input, Mapper<I, O> mapper) {
        if (input == null) {
            return null;
        }

        List<O> results = new ArrayList<O>();
        for (I i : input) {
            results.add(mapper.map(i));
        }

        return results;
    }

    /**
     * Wraps the checked JSONException so mappers can run inside plain loops. A null object maps to
     * null without calling the mapper.
     */
    private static <T> T mapJson(JSONObject json, JsonMapper<T> mapper) {
        try {
            return json == null ? null : mapper.map(json);
        } catch (JSONException e) {
            throw new RuntimeException("Error mapping from JSON", e);
        }
    }

    /**
     * Array entries that are not JSON objects are skipped. A null array gives an empty list.
     */
    public static <T> List<T> mapMixedJsonArray(JSONArray jsonArray, JsonMapper<T> mapper) {
        List<T> results = new ArrayList<T>();

        if (jsonArray == null) {
            return results;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if (jsonObject == null) {
                continue;
            }
            results.add(mapJson(jsonObject, mapper));
        }

        return results;
    }

    /**
     * Same rules as mapMixedJsonArray: non-object entries are skipped and a null array gives an
     * empty list.
     */
    public static <T> List<T> mapJsonArray(JSONArray jsonArray, JsonMapper<T> mapper) {
        List<T> results = new ArrayList<T>();

        if (jsonArray == null) {
            return results;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if (jsonObject == null) {
                continue;
            }
            results.add(mapJson(jsonObject, mapper));
        }

        return results;
    }

    /**
     * Always returns a new list. A null filter gives an empty list, not a copy of the input.
     */
    public static <T> List<T> filter(Collection<? extends T> input, Filter<T> filter) {
        List<T> results = new ArrayList<T>();

        if (input == null || input.isEmpty() || filter == null) {
            return results;
        }

        for (T c : input) {
            if (filter.apply(c)) {
                results.add(c);
            }
        }

        return results;
    }

    /**
     * Input must not be null. Items whose key is null are left out. The map is a HashMap, so group
     * order is unspecified, while each group keeps input order.
     */
    public static <K, V> Map<K, List<V>> groupBy(Collection<? extends V> input,
            Mapper<V, K> keyProvider) {
        Map<K, List<V>> groupBy = new HashMap<K, List<V>>();

        for (V v : input) {
            K key = keyProvider.map(v);
            if (key == null) {
                continue;
            }
            List<V> list = groupBy.get(key);
            if (list == null) {
                list = new ArrayList<V>();
                groupBy.put(key, list);
            }

            list.add(v);
        }

        return groupBy;
    }

    public static JSONObject readJsonObject(InputStream in) throws IOException, JSONException {
        return new JSONObject(readStream(in));
    }

    public static JSONArray readJsonArray(InputStream in) throws IOException, JSONException {
        return new JSONArray(readStream(in));
    }

    /**
     * Decodes with the platform default charset because no charset is passed. Reads until end of
     * stream and leaves the stream open for the caller.
     */
    public static String readStream(InputStream in) throws IOException {
        char[] buf = new char[0x400]; // 1K
        Reader reader = new InputStreamReader(in);

        int bytesRead;
        StringBuilder sb = new StringBuilder();

        while ((bytesRead = reader.read(buf)) > 0) {
            sb.append(buf, 0, bytesRead);
        }

        return sb.toString();
    }

    /**
     * Reads until end of stream and returns every byte read. Read errors are printed and then
     * rethrown. Closing the buffered wrapper also closes in.
     */
    static byte[] readByteStream(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try {
            BufferedInputStream buf = new BufferedInputStream(in);
            byte[] chunk = new byte[0x400];
            int n;
            while ((n = buf.read(chunk)) != -1) {
                bytes.write(chunk, 0, n);
            }
            buf.close();

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        return bytes.toByteArray();
    }

    /**
     * Both streams are closed even when reading or writing fails, so the caller must not use
     * either one afterwards.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Canonical paths resolve "." and ".." and symbolic links, so two different spellings of one
     * file compare equal. An IOException becomes unchecked.
     */
    static boolean areSame(File file1, File file2) {
        try {
            return file1.getCanonicalPath().equals(file2.getCanonicalPath());
        } catch (IOException e) {
            throw new RuntimeException("Unable to read file.", e);
        }
    }
}
