/*
 * Encrypts an export by passing the target file and the data file to CryptionUtil.encrypt. File
 * and cipher setup errors propagate to the caller.
 */
package com.dravarix.android.export.audit;

import com.dravarix.android.data.CryptionUtil;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public class AuditXpressExporter {

    public void export(File aaxFile, File dataFile) throws IOException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException {

        CryptionUtil.encrypt(aaxFile, dataFile);

    }
}
