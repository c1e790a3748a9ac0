/*
 * Writes an audit into an Excel workbook with one sheet named checklist, using the jxl library.
 * onExport creates the workbook and writes a localized header into row 0. It then sorts the
 * standard's requirements by numbering and hands each one, with the audit's note for it, to
 * writeChecklistRow. The columns match the CSV export: id, label, description, status, evaluation
 * and explanation.
 */
package com.dravarix.android.export.audit;

import android.content.Context;

import androidx.annotation.Nullable;

import com.dravarix.android.R;
import com.dravarix.android.export.BaseExporter;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.ReqNote;
import com.dravarix.android.models.Requirement;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class AuditExcelExporter extends BaseExporter<Audit> {

    private Context context;

    public AuditExcelExporter(Audit file, Context context) {
        super(file, context);
        this.context = context;
    }

    @Override
    protected void onExport(Audit audit, File file) throws IOException, WriteException {
        // Cells are added to the workbook object and stored by write(). The close in the finally
        // block runs even if adding a cell throws.
        WritableWorkbook writableWorkbook = Workbook.createWorkbook(file);
        try {
            WritableSheet writableSheet = writableWorkbook.createSheet("checklist", 0);
            writeHeaderRow(writableSheet);

            List<Requirement> requirements = audit.getStandard().getRequirements();
            Collections.sort(requirements, new ReqNumberingComparator());

            for (int i = 0; i < requirements.size(); i++) {
                Requirement req = requirements.get(i);
                ReqNote note = audit.getNote(req.getRequirementId());
                // Row 0 holds the header, so requirement i goes to row i + 1. For example, the
                // third sorted requirement (i = 2) lands in row 3.
                writeChecklistRow(writableSheet, i + 1, req, note);
            }

            writableWorkbook.write();
        } finally {
            writableWorkbook.close();
        }
    }

    private void writeHeaderRow(WritableSheet writableSheet) throws WriteException {
        writableSheet.addCell(new Label(0, 0, context.getString(R.string.exp_id)));
        writableSheet.addCell(new Label(1, 0, context.getString(R.string.exp_req_num)));
        writableSheet.addCell(new Label(2, 0, context.getString(R.string.exp_req_text)));
        writableSheet.addCell(new Label(3, 0, context.getString(R.string.exp_status)));
        writableSheet.addCell(new Label(4, 0, context.getString(R.string.exp_evaluation)));
        writableSheet.addCell(new Label(5, 0, context.getString(R.string.exp_explanation)));
    }

    /**
     * Label takes the column first, then the row. Without a note, only the status cell new is
     * written. A note without an explanation leaves column 5 out. In both cases the missing cells
     * stay blank rather than holding a placeholder.
     */
    private void writeChecklistRow(WritableSheet writableSheet, int rowIndex, Requirement req, @Nullable ReqNote note) throws WriteException {
        writableSheet.addCell(new Label(0, rowIndex, req.getRequirementId()));
        writableSheet.addCell(new Label(1, rowIndex, req.getLabel()));
        writableSheet.addCell(new Label(2, rowIndex, req.getDescription()));
        if (note != null) {
            writableSheet.addCell(new Label(3, rowIndex, note.isFinished() ? "finished" : "in progress"));
            writableSheet.addCell(new Label(4, rowIndex, note.getEvaluation()));
            if (note.getExplanation() != null) {
                writableSheet.addCell(new Label(5, rowIndex, note.getExplanation()));
            }
        } else {
            writableSheet.addCell(new Label(3, rowIndex, "new"));
        }
    }

    @Override
    protected String getFileName(Audit audit) {
        return audit.getName();
    }

    @Override
    protected String getFileExtension() {
        return "xls";
    }
}
