/*
 * Writes an audit's actions to a single-sheet Excel workbook through the jxl library. onExport
 * creates the workbook on the output file and adds a hidden row of column markers at row 0 and
 * visible titles at row 1. It then fills one row per action from row 2 on, and only after that
 * writes and closes the workbook. Columns 0 to 5 hold the requirement label and description, the
 * note's evaluation and explanation, the action name, and contacts with dates.
 */
package com.dravarix.android.export.action;

import android.content.Context;

import com.dravarix.android.export.BaseExporter;
import com.dravarix.android.models.Action;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Contact;
import com.dravarix.android.models.ReqNote;
import com.dravarix.android.models.Requirement;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jxl.CellView;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class ActionExcelExporter extends BaseExporter<Audit> {

	public ActionExcelExporter(Audit data, Context context) {
		super(data, context);
	}

	@Override
	protected void onExport(Audit data, File output) throws IOException, WriteException {
		WritableWorkbook workbook = Workbook.createWorkbook(output);
		try {
			WritableSheet sheet = workbook.createSheet("Action", 0);

			writeColumnId(sheet, 0);
			writeHeaderRow(sheet, 1);

			int row = 2;
			List<Action> actions = data.getActions();
			// row and i advance together, so action i lands on sheet row i + 2: the first action
			// goes on row 2 and the third on row 4.
			for (int i = 0; i < actions.size(); i++, row++) {
				writeChecklistRow(sheet, row, data, actions.get(i));
			}

			// Cell contents reach the file only here; if adding a cell throws first, the finally
			// block still closes the workbook but write() is skipped.
			workbook.write();
		} finally {
			workbook.close();
		}
	}

	/**
	 * These markers match the CSV export's first header line column for column; hiding the row
	 * keeps the markers in the file while the reader sees the titles of row 1 first.
	 */
	private void writeColumnId(WritableSheet sheet, int row) throws WriteException {
		sheet.addCell(new Label(0, row, "#CHAPTER#"));
		sheet.addCell(new Label(1, row, "#REQUIREMENT#"));
		sheet.addCell(new Label(2, row, "#EVALUATION#"));
		sheet.addCell(new Label(3, row, "#EXPLANATION#"));
		sheet.addCell(new Label(4, row, "#ACTION#"));
		sheet.addCell(new Label(5, row, "#RESPONSE#"));
		sheet.addCell(new Label(6, row, "#RELEASE#"));

		CellView cellView = new CellView();
		cellView.setHidden(true);
		sheet.setRowView(row, cellView);
	}

	private void writeHeaderRow(WritableSheet sheet, int row) throws WriteException {
		sheet.addCell(new Label(0, row, "Requirement number"));
		sheet.addCell(new Label(1, row, "IFS Requirement"));
		sheet.addCell(new Label(2, row, "Evaluation"));
		sheet.addCell(new Label(3, row, "Explanation (by the auditor)"));
		sheet.addCell(new Label(4, row, "Corrective action (by the company)"));
		sheet.addCell(new Label(5, row, "Responsibility/ Date/ Status of implementation (by the company)"));
		sheet.addCell(new Label(6, row, "Release by the auditor"));
	}

	/**
	 * Label takes the column first and the row second; when the audit has no note for the
	 * requirement, columns 2 and 3 get no cell at all rather than empty text.
	 */
	private void writeChecklistRow(WritableSheet sheet, int row, Audit data, Action action) throws WriteException {
		Requirement requirement = data.getRequirement(action.getRequirementId());

		sheet.addCell(new Label(0, row, requirement.getLabel()));
		sheet.addCell(new Label(1, row, requirement.getDescription()));

		ReqNote note = data.getNote(action.getRequirementId());
		if (note != null) {
			sheet.addCell(new Label(2, row, note.getEvaluation()));
			sheet.addCell(new Label(3, row, note.getExplanation()));
		}

		sheet.addCell(new Label(4, row, action.getName()));

		List<Contact> contacts = action.getContacts();
		// Contacts become name<email> joined by ", " plus " / start - end", while a null or empty
		// list leaves only "start - end"; unlike the CSV export, text keeps its line breaks and
		// quotes because each value sits in its own cell.
		if (contacts != null && !contacts.isEmpty()) {
			String contactInfo = "";
			for (int i = 0; i < contacts.size(); i++) {
				Contact contact = contacts.get(i);
				contactInfo += contact.getName();
				contactInfo += "<";
				contactInfo += contact.getEmail();
				contactInfo += ">";
				if (i < contacts.size() - 1) {
					contactInfo += ", ";
				}
			}
			contactInfo += " / " + action.getFormattedDateStart() + " - " + action.getFormattedDateEnd();

			sheet.addCell(new Label(5, row, contactInfo));
		} else {
			String contactInfo = action.getFormattedDateStart() + " - " + action.getFormattedDateEnd();

			sheet.addCell(new Label(5, row, contactInfo));
		}
	}

	@Override
	protected String getFileName(Audit data) {
		return "Actions- " + data.getName();
	}

	@Override
	protected String getFileExtension() {
		return "xls";
	}
}
