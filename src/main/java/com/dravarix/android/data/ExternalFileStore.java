/*
 * Keeps named files in one directory on external storage. The directory comes from a lazily
 * created singleton and is made at construction if it is absent. Files can be written from another
 * file, a stream or a byte array. getOrDownload serves the stored copy when one exists and
 * otherwise fetches the URL and stores it.
 */
package com.dravarix.android.data;

import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ExternalFileStore {

    private static final String STORE_DIR = "IFSDocs";
    private static ExternalFileStore sInstance;
    private final File mFileDir;

    /**
     * The instance is created on the first call and shared after that.
     */
    public static ExternalFileStore getInstance() {
        if (sInstance == null) {
            sInstance = new ExternalFileStore();
        }
        return sInstance;
    }

    private ExternalFileStore() {
        mFileDir = new File(Environment.getExternalStorageDirectory().getPath(), STORE_DIR);
        if (!mFileDir.exists()) {
            mFileDir.mkdirs();
        }
    }

    public File put(String name, File file) {
        // If the source already is the stored file, it is returned without copying, because
        // opening the output would truncate the very file being read.
        if (IOUtil.areSame(getFile(name), file)) {
            return file;
        }
        try {
            return put(name, new FileInputStream(file));
        } catch (FileNotFoundException e) {
            throw new RuntimeException("Unable to save file in file store.", e);
        }
    }

    public File put(String name, InputStream is) {
        try {
            File f = getFile(name);
            // Append mode is false, so an existing file with this name is overwritten.
            IOUtil.copyStream(is, new FileOutputStream(f, false));
            return f;
        } catch (IOException e) {
            throw new RuntimeException("Unable to save file in external file store.", e);
        }
    }

    public File put(String name, byte[] data) {
        return put(name, new ByteArrayInputStream(data));
    }

    public boolean has(String name) {
        return getFile(name).exists();
    }

    /**
     * The key becomes a path relative to the store directory; a null or empty key is rejected.
     */
    public File getFile(String key) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key must not be null or empty.");
        }
        return new File(mFileDir, key);
    }

    public File getOrDownload(String name, String url) throws IOException {
        // The cache is keyed only by name, and the URL is not compared, so a new URL under an old
        // name still returns the stored file.
        if (has(name)) {
            return getFile(name);
        } else {
            InputStream is = new URL(url).openStream();
            try {
                return put(name, is);
            } catch (RuntimeException e) {
                // A partly written file must not be served from the cache later.
                getFile(name).delete();
                throw e;
            }
        }
    }
}
