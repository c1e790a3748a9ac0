/*
 * Stores a file as one entry in an AES-encrypted zip archive and extracts the first entry back to
 * a sibling path, using the winzipaes library and one password fixed in the class. It also has
 * helpers that read a stream or file into text line by line.
 */
package com.dravarix.android.data;

import de.idyl.winzipaes.AesZipFileDecrypter;
import de.idyl.winzipaes.AesZipFileEncrypter;
import de.idyl.winzipaes.impl.AESDecrypterBC;
import de.idyl.winzipaes.impl.AESEncrypterBC;
import de.idyl.winzipaes.impl.ExtZipEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.DataFormatException;

import javax.crypto.NoSuchPaddingException;

public class CryptionUtil {
    /**
     * Both encrypt and decrypt use this value, so changing it makes archives written earlier
     * unreadable.
     */
    private static final String CRYPT_PASSWORD = "CRYPT_PASSWORD_PLACEHOLDER";

    /**
     * Adds dataFile to the archive at aaxFile under dataFile's own name, then returns aaxFile. A
     * failure while adding is rethrown after closing.
     */
    public static File encrypt(File aaxFile, File dataFile) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException {
        // The variable starts as null so that the catch blocks can tell whether the encrypter was
        // built before closing it.
        AesZipFileEncrypter aesZipFileEncrypter = null;
        try {
            aesZipFileEncrypter = new AesZipFileEncrypter(aaxFile, new AESEncrypterBC());
            FileInputStream fileInputStream = new FileInputStream(dataFile);
            try {
                aesZipFileEncrypter.add(dataFile.getName(), fileInputStream, CRYPT_PASSWORD);
            } finally {
                // The inner finally closes the source stream even when adding the entry fails.
                fileInputStream.close();
            }
            try {
                // On the success path, a failure to close is ignored.
                aesZipFileEncrypter.close();
            } catch (IOException e) {
            }
        } catch (IOException e2) {
            if (aesZipFileEncrypter != null) {
                try {
                    aesZipFileEncrypter.close();
                } catch (IOException e3) {
                }
            }
            throw e2;
        } catch (Throwable th) {
            if (aesZipFileEncrypter != null) {
                try {
                    aesZipFileEncrypter.close();
                } catch (IOException e4) {
                }
            }
            throw th;
        }
        return aaxFile;
    }

    /**
     * Reads the stream with the platform's default charset and appends "\n" after each line. Line
     * endings are normalized, and non-empty input ends in a newline: "a\r\nb" becomes "a\nb\n".
     * Closing the reader also closes the stream.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        while (true) {
            String line = reader.readLine();
            if (line != null) {
                sb.append(line).append("\n");
            } else {
                reader.close();
                return sb.toString();
            }
        }
    }

    public static String getStringFromFile(String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }

    public static File decrypt(File file) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        // Every "aaxf" in the absolute path is replaced, so "/x/data.aaxf" becomes "/x/data.xml".
        // A path without "aaxf" stays the same.
        File decryptedFile = new File(file.getAbsolutePath().replace("aaxf", "xml"));
        // The existing output is deleted only when the paths differ; otherwise the source archive
        // itself would be removed.
        if (!decryptedFile.getPath().equals(file.getAbsolutePath())) {
            decryptedFile.delete();
        }
        try {
            AesZipFileDecrypter aesZipFileDecrypter = new AesZipFileDecrypter(file, new AESDecrypterBC());
            try {
                // Only the first entry is extracted. If the archive is empty, get(0) throws, and
                // the broad catch below handles it.
                aesZipFileDecrypter.extractEntry((ExtZipEntry) aesZipFileDecrypter.getEntryList().get(0), decryptedFile, CRYPT_PASSWORD);
                try {
                    aesZipFileDecrypter.close();
                } catch (IOException e) {
                }
            } catch (DataFormatException e2) {
                e2.printStackTrace();
                if (aesZipFileDecrypter != null) {
                    try {
                        aesZipFileDecrypter.close();
                    } catch (IOException e3) {
                    }
                }
                return decryptedFile;
            } catch (IOException e4) {
                e4.printStackTrace();
                if (aesZipFileDecrypter != null) {
                    try {
                        aesZipFileDecrypter.close();
                    } catch (IOException e5) {
                    }
                }
                return decryptedFile;
            } catch (Exception e6) {
                e6.printStackTrace();
                if (aesZipFileDecrypter != null) {
                    try {
                        aesZipFileDecrypter.close();
                    } catch (IOException e7) {
                    }
                }
                return decryptedFile;
            } catch (Throwable th) {
                if (aesZipFileDecrypter != null) {
                    try {
                        aesZipFileDecrypter.close();
                    } catch (IOException e8) {
                    }
                }
                throw th;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return decryptedFile;
    }
}
