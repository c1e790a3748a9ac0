/*
 * Exports an audit in the aaxf format. The audit is mapped to AuditXpressXMLModel and serialized
 * with Simple XML into a temporary file in IFSAudits under the app's external files directory.
 * That file is passed with the target file to AuditXpressExporter for encryption, then deleted.
 */
package com.dravarix.android.export.audit;

import android.content.Context;

import com.dravarix.android.export.BaseExporter;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.AuditXpressXMLModel;

import java.io.File;

import org.joda.time.DateTime;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import timber.log.Timber;

public class AuditXpressDataExporter extends BaseExporter<Audit> {

    private final Context mContext;

    public AuditXpressDataExporter(Audit file, Context context) {
        super(file, context);
        mContext = context;
    }

    @Override
    protected void onExport(Audit audit, File aaxFile) throws Exception {
        Serializer serializer = new Persister();
        AuditXpressXMLModel model = new AuditXpressXMLModel(audit);

        File dir = new File(mContext.getExternalFilesDir(null), "IFSAudits");
        // mkdir returns false when the folder already exists, and the export goes on either way.
        if (dir.mkdir()) {
            Timber.i("Created export directory.");
        }
        // The millisecond timestamp keeps temporary files from separate exports of the same audit
        // name apart.
        File xmlFile = new File(dir, getFileName(audit) + "_" + DateTime.now().getMillis() + ".xml");
        serializer.write(model, xmlFile);
        new AuditXpressExporter().export(aaxFile, xmlFile);
        xmlFile.delete();
    }

    @Override
    protected String getFileName(Audit audit) {
        return audit.getName();
    }

    @Override
    protected String getFileExtension() {
        return "aaxf";
    }
}
