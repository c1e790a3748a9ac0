/*
 * Gets an audit PDF from the server rather than building it on the device. onExport saves the
 * audit, syncs local data, asks the Parse Cloud function exportPDF for a document, and downloads
 * it from the returned URL into the target file. showFile opens the result only once storage read
 * permission has been granted. The remaining helpers build iText table rows of five cells per
 * requirement.
 */
package com.dravarix.android.export.audit;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.data.IOUtil;
import com.dravarix.android.export.BaseExporter;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.ReqNote;
import com.dravarix.android.models.Requirement;
import com.dravarix.android.synchronisation.datasyncronisation.DataSyncer;
import com.dravarix.android.ui.base.IntentUtil;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Font;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class AuditPDFExporter extends BaseExporter<Audit> {

    private static final Font TITLE_FONT = new Font(Font.FontFamily.TIMES_ROMAN, 18, Font.BOLD);
    private static final Font HEADING_FONT = new Font(Font.FontFamily.TIMES_ROMAN, 15, Font.UNDERLINE);
    private static final Font DATA_FONT = new Font(Font.FontFamily.TIMES_ROMAN, 12,
            Font.NORMAL);


    public AuditPDFExporter(Audit file, Context context) {
        super(file, context);
    }

    @Override
    protected void onExport(Audit audit, File file) throws Exception {
        try {
            // The audit is saved and synced before the cloud call, which identifies the audit only
            // by its data object id.
            audit.saveSync();
            new DataSyncer().syncData();
            Map<String, String> params = new HashMap<>();
            params.put("audit", audit.getDataObject().getObjectId());
            Map<String, String> result = ParseCloud.callFunction("exportPDF", params);
            Timber.log(Log.DEBUG, result.toString());
            // The result map must hold a url key. The download replaces any existing file content,
            // because the stream is opened with append set to false.
            URL url = new URL(result.get("url"));
            IOUtil.copyStream(
                    url.openStream(),
                    new FileOutputStream(file, false)
            );
            Timber.log(Log.DEBUG, "PDF LOADED");
        } catch (ParseException e) {
            Timber.log(Log.ERROR, "Unable to download template file.", e);
            App.showUIMessage(mContext, R.string.err_data_load);
        } catch (IOException e) {
            Timber.log(Log.ERROR, "Unable to download template file.", e);
            App.showUIMessage(mContext, R.string.err_data_load);
        }


    }
    @Override
    protected void showFile(File file) {
        // Without the permission, this only requests it with request code 111 and returns without
        // opening the file. The cast requires mContext to be an Activity.
        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions((Activity) mContext,
                    new String[]{ android.Manifest.permission.READ_EXTERNAL_STORAGE },
                    111);
        }
        else {
            IntentUtil.openFile(mContext, file);
        }
    }

    /**
     * The third header cell names the audit's standard, followed by the word Anforderungen.
     */
    private void addTableHeader(PdfPTable table, Audit audit) {
        createAndAddCell(table, "Nr.");
        createAndAddCell(table, "Bereich");
        createAndAddCell(table, audit.getStandard().getName()+" Anforderungen");
        createAndAddCell(table, "Bewertung");
        createAndAddCell(table, "Erklärung");
    }

    /**
     * Every cell gets the data font, a light blue box border two points wide and five points of
     * padding, and its text may wrap onto more lines.
     */
    private void createAndAddCell(PdfPTable table, String title) {
        PdfPCell cell = new PdfPCell(new Phrase(title, DATA_FONT));
        cell.setFixedHeight(30);
        cell.setBorder(Rectangle.BOX);
        cell.setBorderColor(new BaseColor(198, 217, 241));
        cell.setBorderWidth(2f);
        cell.setPadding(5f);
        cell.setNoWrap(false);
        cell.setMinimumHeight(10f);
        table.addCell(cell);
    }


    /**
     * i is the displayed row number, not the requirement numbering. Without a note, two empty
     * cells are still added, so each requirement fills exactly five cells and the next one starts
     * a new table row.
     */
    private void writeRequirement(PdfPTable table, int i, Audit audit, Requirement req) throws Exception {
        createAndAddCell(table, String.valueOf(i));
        createAndAddCell(table, req.getLabel());
        createAndAddCell(table, req.getDescription());
        ReqNote note = audit.getNote(req.getRequirementId());
        if (note != null) {
            createAndAddCell(table, note.getEvaluation());
            createAndAddCell(table, note.getExplanation());
        } else {
            createAndAddCell(table, "");
            createAndAddCell(table, "");
        }
    }

    @Override
    protected String getFileName(Audit audit) {
        return audit.getName();
    }

    @Override
    protected String getFileExtension() {
        return "pdf";
    }
}
