/*
 * Writes a plan's tasks to a CSV file encoded as CP1252, with a header line followed by one row
 * per task. onExport opens the file, writes the header and loops over the plan's tasks, handing
 * each one to writeRow. writeRow starts every row with a line break, so the file never ends in a
 * trailing newline. Each row holds the quoted start and end dates, the task name, the joined
 * requirement IDs and labels, and the contacts as name<email> pairs. getFileName and
 * getFileExtension override the BaseExporter hooks for the file's name and extension.
 */
package com.dravarix.android.export.plan;

import android.content.Context;

import com.dravarix.android.export.BaseExporter;
import com.dravarix.android.models.Contact;
import com.dravarix.android.models.Plan;
import com.dravarix.android.models.Requirement;
import com.dravarix.android.models.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

public class PlanCSVExporter extends BaseExporter<Plan> {
    private static final String COMMA_DELIMITER = ",";
    private static final String NEW_LINE_SEPARATOR = "\n";

    //CSV file header
    private static final String FILE_HEADER = "start,end,description,requirementIds,requirementLabels,contacts";
    /**
     * Initialise the exporter.
     *
     * @param object   The object of type T to export.
     * @param context The context to launch Intents.
     */
    public PlanCSVExporter(Plan object, Context context) {
        super(object, context);
    }

    @Override
    protected void onExport(Plan object, File file) throws Exception {
        // The stream opens in append mode, so rows are added after whatever the file already
        // holds.
        FileOutputStream fos = new FileOutputStream(file, true);
        try {
            // Characters that CP1252 cannot encode are replaced by the encoder rather than raising
            // an error.
            OutputStreamWriter writer = new OutputStreamWriter(fos, "CP1252");

            //Write the CSV file header
            writer.append(FILE_HEADER);

            List<Task> tasks = object.getTasks();

            //Write one row per task
            for (Task task : tasks) {
                writeRow(writer, task);
            }

            writer.flush();
            writer.close();
        } finally {
            // The underlying stream is closed even when a write throws; on success this follows
            // the writer's own close.
            fos.close();
        }
    }

    private void writeRow(OutputStreamWriter writer, Task task) throws IOException {

        List<Requirement> requirements = task.getRequirements();

        // The break comes before each row, not after it, so the header needs no newline of its own
        // and the last row has none.
        writer.append(NEW_LINE_SEPARATOR);

        writer.append("\"").append(task.getFormattedStartDate()).append("\"");
        writer.append(COMMA_DELIMITER);
        writer.append("\"").append(task.getFormattedEndDate()).append("\"");
        writer.append(COMMA_DELIMITER);
        // Line breaks become spaces and each double quote is doubled, so the name stays one quoted
        // field: Fix "A" is written as "Fix ""A""".
        writer.append("\"").append(task.getName().replaceAll("\\r\\n|\\r|\\n", " ").replace("\"", "\"\"")).append("\"");
        writer.append(COMMA_DELIMITER);

        // With null requirements nothing is written here, but the comma below still is, leaving an
        // empty field so later columns stay aligned; an empty list gives "".
        if (requirements != null) {
            String requirementId = "";

            // IDs are joined with ", " between them and nothing after the last, so IDs 3 and 7
            // give "3, 7".
            for (int i = 0; i < requirements.size(); i++) {
                requirementId += requirements.get(i).getRequirementId();
                if (i < requirements.size() - 1) {
                    requirementId += ", ";
                }
            }

            writer.append("\"").append(requirementId).append("\"");
        }

        writer.append(COMMA_DELIMITER);

        if (requirements != null) {
            String requirementLabel = "";
            for (int i = 0; i < requirements.size(); i++) {
                requirementLabel += requirements.get(i).getLabel();
                if (i < requirements.size() - 1) {
                    requirementLabel += ", ";
                }
            }
            writer.append("\"").append(requirementLabel.replace("\"", "\"\"")).append("\"");
        }

        writer.append(COMMA_DELIMITER);

        List<Contact> contacts = task.getContacts();
        if (contacts != null) {
            String contactInfo = "";
            for (int i = 0; i < contacts.size(); i++) {
                Contact contacti = contacts.get(i);
                // Each contact becomes name<email>, so two contacts read name1<email1>,
                // name2<email2>.
                contactInfo += contacti.getName();
                contactInfo += "<";
                contactInfo += contacti.getEmail();
                contactInfo += ">";
                if (i < contacts.size() - 1) {
                    contactInfo += ", ";
                }
            }
            writer.append("\"").append(contactInfo.replace("\"", "\"\"")).append("\"");
        }
    }

    @Override
    protected String getFileName(Plan object) {
        // Without an audit the plan's own name is used; otherwise the name is "Plan for " followed
        // by the audit's name.
        return object.getAudit() == null ? object.getPlanName() : "Plan for " + object.getAudit().getName();
    }

    @Override
    protected String getFileExtension() {
        return "csv";
    }

}
