/*
 * Keeps named files in a subdirectory of the app's private files directory. It must be set up with
 * initInstance(Context) before getInstance is used. Files can be written from another file, a
 * stream or bytes, and read back as text, bytes or a stream. Other methods delete a file, report
 * its modification time, or download it once and reuse the stored copy.
 */
package com.dravarix.android.data;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FileStore {

    private static final String STORE_DIR = "localFiles";
    private static FileStore sInstance;
    private final File mFileDir;

    /**
     * Only the first call creates the store; later calls, even with another Context, are ignored.
     */
    public static void initInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FileStore(context);
        }
    }

    public static FileStore getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("Not initialized. Call initInstance() once.");
        }
        return sInstance;
    }

    private FileStore(Context context) {
        mFileDir = new File(context.getFilesDir(), STORE_DIR);
        if (!mFileDir.exists()) {
            // Construction fails if the directory is absent and cannot be created, so every
            // instance has a usable directory.
            if (!mFileDir.mkdirs()) {
                throw new RuntimeException("Cannot create local files directory.");
            }
        }
    }

    public File put(String name, File file) {
        // Returns early when source and target are the same file, since copying would truncate it
        // before it is read.
        if (IOUtil.areSame(getFile(name), file)) {
            return file;
        }
        try {
            return put(name, new FileInputStream(file));
        } catch (FileNotFoundException e) {
            throw new RuntimeException("Unable to save file in local file store.", e);
        }
    }

    public File put(String name, InputStream is) {
        File f = getFile(name);
        try {
            IOUtil.copyStream(is, new FileOutputStream(f, false));
            return f;
        } catch (IOException e) {
            // A partly written file is removed so that has() and the download helpers do not later
            // treat it as complete.
            f.delete();
            throw new RuntimeException("Unable to save file in local file store.", e);
        }
    }

    public File put(String name, byte[] data) {
        return put(name, new ByteArrayInputStream(data));
    }

    public boolean has(String name) {
        return getFile(name).exists();
    }

    public void delete(String name) {
        File f = getFile(name);
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Returns 0 for a missing file, so callers cannot tell a missing file from one whose time is
     * 0.
     */
    public long timeStamp(String name) {
        File f = getFile(name);
        return f.exists() ? f.lastModified() : 0;
    }

    /**
     * Returns null when the file is absent; the caller owns the returned stream and must close it.
     */
    public InputStream getStream(String name) {
        if (has(name)) {
            try {
                return new FileInputStream(getFile(name));
            } catch (FileNotFoundException e) {
                throw new RuntimeException("Unable to read file from local file store.", e);
            }
        }
        return null;
    }

    public File getFile(String key) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Key must not be null or empty.");
        }
        return new File(mFileDir, key);
    }

    public String read(String key) {
        try {
            // A missing file raises FileNotFoundException, which is an IOException, so it surfaces
            // here as a RuntimeException.
            return IOUtil.readStream(new FileInputStream(getFile(key)));
        } catch (IOException e) {
            throw new RuntimeException("Unable to read file from local file store.", e);
        }
    }

    public byte[] readBytes(String key) {
        try {
            return IOUtil.readByteStream(new FileInputStream(getFile(key)));
        } catch (IOException e) {
            throw new RuntimeException("Unable to read file from local file store.", e);
        }
    }

    public File getOrDownload(String name, String url) throws IOException {
        // A stored file is returned without checking the URL, so content downloaded once is
        // reused.
        if (has(name)) {
            return getFile(name);
        } else {
            InputStream is = new URL(url).openStream();
            return put(name, is);
        }
    }

    public String readOrDownload(String name, String url) throws IOException {
        if (has(name)) {
            return read(name);
        } else {
            // The text is downloaded, stored, and then read back from disk, so the returned text
            // is the stored copy.
            InputStream is = new URL(url).openStream();
            put(name, is);
            return read(name);
        }
    }
}
