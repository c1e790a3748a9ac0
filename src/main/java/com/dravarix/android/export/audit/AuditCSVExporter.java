/*
 * Writes an audit as a CSV file. It starts with a header row built from localized string
 * resources, then adds one row per requirement of the audit's standard, sorted by dotted numbering
 * with ReqNumberingComparator. onExport owns the output streams and calls writeRow for each
 * requirement in turn. writeRow looks up the audit's note for that requirement and uses
 * escapeField to keep free text inside one quoted field. The file name comes from the audit name
 * and the extension is csv.
 */
package com.dravarix.android.export.audit;

import android.content.Context;

import com.dravarix.android.R;
import com.dravarix.android.export.BaseExporter;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.ReqNote;
import com.dravarix.android.models.Requirement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.List;

public class AuditCSVExporter extends BaseExporter<Audit> {

    private static final String COMMA_DELIMITER = ",";
    private static final String NEW_LINE_SEPARATOR = "\n";
    private static final String FILE_HEADER = "auditType,requirement number,requirement text,status,evaluation,aExpl";
    private Context context;

    public AuditCSVExporter(Audit file, Context context) {
        super(file, context);
        this.context = context;
    }

    @Override
    protected void onExport(Audit audit, File file) throws Exception {


        // The stream is opened in append mode, so an existing file at this path keeps its content
        // and the new text follows it.
        FileOutputStream fos = new FileOutputStream(file, true);
        try {
        // Text is encoded as CP1252, the Windows Western code page. The header gets no line break,
        // because every row written later starts with one.
        OutputStreamWriter osw = new OutputStreamWriter(fos, "CP1252");
        osw.append(context.getString(R.string.exp_id)
                + COMMA_DELIMITER + context.getString(R.string.exp_req_num) + COMMA_DELIMITER
        + context.getString(R.string.exp_req_text) + COMMA_DELIMITER
        +context.getString(R.string.exp_status)+ COMMA_DELIMITER
        +context.getString(R.string.exp_evaluation)+ COMMA_DELIMITER
        +context.getString(R.string.exp_explanation));

        List<Requirement> requirements = audit.getStandard().getRequirements();
        // Sorting by numbering value puts 1.2 before 1.10, which a plain string sort would not do.
        Collections.sort(requirements, new ReqNumberingComparator());

        for (Requirement requirement : requirements) {
            writeRow(audit, osw, requirement);
        }
        osw.flush();
        osw.close();
        } finally {
            fos.close();
        }
    }

    /**
     * Turns each CR, LF or CRLF into a space and doubles every quote, as CSV needs inside quoted
     * fields. For example, say "hi" followed by CRLF and ok becomes say ""hi"" ok. Null stays
     * null.
     */
    private static String escapeField(String value) {
        return value == null ? null : value.replaceAll("\\r\\n|\\r|\\n", " ").replace("\"", "\"\"");
    }

    /**
     * Each row starts with a newline, so the file ends without one. Rows vary in width: a
     * requirement without a note gets four fields ending in status new, a note without an
     * explanation gives five, and a full note gives six.
     */
    private void writeRow(Audit audit, OutputStreamWriter osw, Requirement requirement) throws IOException {
        osw.append(NEW_LINE_SEPARATOR);

        osw.append("\"").append(requirement.getRequirementId()).append("\"");
        osw.append(COMMA_DELIMITER);

        osw.append("\"").append(requirement.getLabel()).append("\"");
        osw.append(COMMA_DELIMITER);

        // The description gets the same line-break and quote handling as escapeField, done inline.
        osw.append("\"").append(requirement.getDescription().replaceAll("\\r\\n|\\r|\\n", " ").replace("\"", "\"\"")).append("\"");
        osw.append(COMMA_DELIMITER);

        ReqNote note = audit.getNote(requirement.getRequirementId());
        if (note != null) {
            osw.append("\"").append(note.isFinished() ? "finished" : "in progress").append("\"");
            osw.append(COMMA_DELIMITER);

            osw.append("\"").append(escapeField(note.getEvaluation())).append("\"");

            if (note.getExplanation() != null) {
                osw.append(COMMA_DELIMITER);
                osw.append("\"").append(escapeField(note.getExplanation())).append("\"");
            }
        } else {
            osw.append("\"").append("new").append("\"");
        }
    }

    @Override
    protected String getFileName(Audit audit) {
        return audit.getName();
    }

    @Override
    protected String getFileExtension() {
        return "csv";
    }
}
