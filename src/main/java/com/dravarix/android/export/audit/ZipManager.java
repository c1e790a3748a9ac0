/*
 * Packs one file into a zip archive and extracts the first entry of an archive next to it. Both
 * methods catch every exception, print it and return null instead. They close their streams
 * quietly in finally, so an early failure does not leave them open.
 */
package com.dravarix.android.export.audit;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipManager {
    private static final int BUFFER = 80000;

    /**
     * The entry is named after the part of the absolute path after the last slash, so
     * /data/report.xml is stored as report.xml.
     */
    public File zip(File filePath, String zipPath) {
        FileOutputStream dest = null;
        ZipOutputStream out = null;
        FileInputStream fi = null;
        try {
            File returnedFile = new File(zipPath);
            dest = new FileOutputStream(returnedFile);
            out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            byte data[] = new byte[BUFFER];

            fi = new FileInputStream(filePath);
            BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
            ZipEntry entry = new ZipEntry(filePath.getAbsolutePath().substring(filePath.getAbsolutePath().lastIndexOf("/") + 1));
            out.putNextEntry(entry);
            int count;
            while ((count = origin.read(data, 0, BUFFER)) != -1) {
                out.write(data, 0, count);
            }
            origin.close();

            // Closing the zip stream finishes the archive. The file is returned only on this
            // success path.
            out.close();
            return returnedFile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(fi);
            closeQuietly(out);
            closeQuietly(dest);
        }
    }

    /**
     * Only the first entry is read, and it is written into the folder that holds the archive. For
     * example, /a/b/data.zip with entry x.xml gives /a/b/x.xml. Returns null if there is no entry
     * or any step fails.
     */
    public File unzip(File zipPath) {
        File returnFile = null;
        String currentFilePath = zipPath.getAbsolutePath();
        String unzippedFilePath = currentFilePath.substring(0, currentFilePath.lastIndexOf("/") + 1);
        dirChecker(unzippedFilePath);
        FileInputStream fis = null;
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        try {
            fis = new FileInputStream(zipPath);
            zis = new ZipInputStream(fis);
            ZipEntry ze;

            if ((ze = zis.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    dirChecker(ze.getName());
                }

                // reject entries that would be written outside the target directory
                File target = new File(unzippedFilePath + ze.getName());
                // Comparing canonical paths with a trailing separator rejects entries such as
                // ../x.xml. The SecurityException is caught below, so unzip then returns null.
                if (!target.getCanonicalPath().startsWith(new File(unzippedFilePath).getCanonicalPath() + File.separator)) {
                    throw new SecurityException("Zip entry outside of target directory: " + ze.getName());
                }

                fout = new FileOutputStream(unzippedFilePath + ze.getName());

                // Bytes of the current entry are copied one at a time.
                for (int c = zis.read(); c != -1; c = zis.read()) {
                    fout.write(c);
                }

                zis.closeEntry();
                fout.close();
                returnFile = new File(unzippedFilePath + ze.getName());
                if (!returnFile.exists()) {
                    returnFile.createNewFile();
                }
            }
            zis.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fout);
            closeQuietly(zis);
            closeQuietly(fis);
        }
        return returnFile;
    }

    private void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * Creates the folder and any missing parents when the path is not already a directory. The
     * result of mkdirs is not checked.
     */
    private void dirChecker(String dir) {
        File f = new File(dir);
        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
