/*
 * Writes a plan's tasks to a one-sheet Excel workbook through the jxl library. onExport creates
 * the workbook on the file, puts a header in row 0 and one row per task from row 1 on, and only
 * then writes the workbook out. The finally block closes the workbook even when writing fails. The
 * columns are start, end, description, contacts and requirement labels, in a different order from
 * the CSV export and without requirement IDs.
 */
package com.dravarix.android.export.plan;

import android.content.Context;

import com.dravarix.android.export.BaseExporter;
import com.dravarix.android.models.Contact;
import com.dravarix.android.models.Plan;
import com.dravarix.android.models.Requirement;
import com.dravarix.android.models.Task;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class PlanExcelExporter extends BaseExporter<Plan> {

    /**
     * Initialise the exporter.
     *
     * @param plan   The object of type T to export.
     * @param context The context to launch Intents.
     */
    public PlanExcelExporter(Plan plan, Context context) {
        super(plan, context);
    }

    @Override
    protected void onExport(Plan plan, File file) throws IOException, WriteException {
        WritableWorkbook workbook = Workbook.createWorkbook(file);
        try {

        // The sheet is named like the file: after the audit, or after the plan when it has none.
        WritableSheet sheet = workbook.createSheet(getFileName(plan), 0);
        writeHeaderRow(sheet);

        List<Task> tasks = plan.getTasks();
        for (int i = 0; i < tasks.size(); i++) {
            // Row 0 holds the header, so task i lands in row i + 1: the first task goes in row 1.
            writeChecklistRow(sheet, i + 1, tasks.get(i));
        }

        // Cells added above reach the file only at this call.
        workbook.write();
        } finally {
            workbook.close();
        }
    }

    /**
     * These column indexes must match the ones in writeChecklistRow, where contacts go in column 3
     * and requirements in column 4.
     */
    private void writeHeaderRow(WritableSheet sheet) throws WriteException {
        sheet.addCell(new Label(0, 0, "Start"));
        sheet.addCell(new Label(1, 0, "End"));
        sheet.addCell(new Label(2, 0, "Description"));
        sheet.addCell(new Label(3, 0, "Contacts"));
        sheet.addCell(new Label(4, 0, "Requirements"));

    }

    private void writeChecklistRow(WritableSheet sheet, int row, Task task) throws WriteException {

        List<Requirement> requirements = task.getRequirements();

        sheet.addCell(new Label(0, row, task.getFormattedStartDate()));
        sheet.addCell(new Label(1, row, task.getFormattedEndDate()));
        // Unlike in the CSV export, the name goes in as it is, since a cell needs no quoting or
        // line-break handling.
        sheet.addCell(new Label(2, row, task.getName()));

        List<Contact> contacts = task.getContacts();
        // With null contacts or requirements no cell is added and that column stays blank for the
        // row; an empty list adds a cell holding an empty string.
        if (contacts != null) {
            String contactInfo = "";
            for (int i = 0; i < contacts.size(); i++) {
                Contact contacti = contacts.get(i);
                contactInfo += contacti.getName();
                contactInfo += "<";
                contactInfo += contacti.getEmail();
                contactInfo += ">";
                if (i < contacts.size() - 1) {
                    contactInfo += ", ";
                }
            }
            sheet.addCell(new Label(3, row, contactInfo));
        }

        if (requirements != null) {
            String requirementLabel = "";
            for (int i = 0; i < requirements.size(); i++) {
                // Labels are joined with ", " between them, so labels A and B give "A, B".
                requirementLabel += requirements.get(i).getLabel();
                if (i < requirements.size() - 1) {
                    requirementLabel += ", ";
                }
            }
            sheet.addCell(new Label(4, row, requirementLabel));
        }
    }

    @Override
    protected String getFileName(Plan plan) {
        // This name is also used for the sheet, so the sheet and the file share it.
        return plan.getAudit() == null ? plan.getPlanName() : "Plan for " + plan.getAudit().getName();
    }

    @Override
    protected String getFileExtension() {
        return "xls";
    }
}
