/*
 * Writes an audit's actions as a CSV text file encoded in CP1252. onExport writes two header
 * lines, first a line of column markers and then a line of readable titles. It then writes one row
 * per action through writeRow, which looks up the action's requirement and note in the audit and
 * quotes each field.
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

public class ActionCSVExporter extends BaseExporter<Audit> {
	private static final String COMMA_DELIMITER = ",";
	private static final String NEW_LINE_SEPARATOR = "\n";
	 
	private static final String FILE_HEADER_ID = "#CHAPTER#,#REQUIREMENT#,#EVALUATION#,#EXPLANATION#,#ACTION#,#RESPONSE#,#RELEASE#";
	private static final String FILE_HEADER = "Requirement number,IFS Requirement,Evaluation,Explanation (by the auditor),Corrective action (by the company),Responsibility/ Date/ Status of implementation (by the company),Release by the auditor";

	public ActionCSVExporter(Audit data, Context context) {
		super(data, context);
	}

	@Override
	protected void onExport(Audit data, File output) throws Exception {
		FileOutputStream fos = new FileOutputStream(output, true);
		// The charset is named explicitly, so text reaches the file in CP1252 rather than the
		// platform default encoding.
		OutputStreamWriter writer = new OutputStreamWriter(fos, "CP1252");
		try {
			writer.append(FILE_HEADER_ID);
			writer.append(NEW_LINE_SEPARATOR);
			// No newline follows the second header line; each row starts with its own line break,
			// so the file ends without a trailing newline.
			writer.append(FILE_HEADER);

			List<Action> actions = data.getActions();
			for (Action action : actions) {
				writeRow(data, writer, action);
			}

			writer.flush();
		} finally {
			writer.close();
		}
	}

	private void writeRow(Audit data, OutputStreamWriter writer, Action action) throws IOException {
		// The requirement is used without a null check, so each action's requirement id must exist
		// in the audit.
		Requirement requirement = data.getRequirement(action.getRequirementId());

		writer.append(NEW_LINE_SEPARATOR);
		writer.append("\"").append(requirement.getLabel()).append("\"");
		writer.append(COMMA_DELIMITER);

		// Free-text fields have CR, LF or CRLF replaced by one space and each double quote
		// doubled, so He said "ok" followed by a line break and next becomes "He said ""ok""
		// next", one quoted field on one line.
		writer.append("\"").append(requirement.getDescription().replaceAll("\\r\\n|\\r|\\n", " ").replace("\"", "\"\"")).append("\"");
		writer.append(COMMA_DELIMITER);

		ReqNote note = data.getNote(action.getRequirementId());
		if (note != null) {
			writer.append("\"").append(note.getEvaluation()).append("\"");
			writer.append(COMMA_DELIMITER);

			writer.append("\"").append(note.getExplanation().replaceAll("\\r\\n|\\r|\\n", " ").replace("\"", "\"\"")).append("\"");
			writer.append(COMMA_DELIMITER);
		} else {
			writer.append(COMMA_DELIMITER);
			writer.append(COMMA_DELIMITER);
		}

		writer.append("\"").append(action.getName().replaceAll("\\r\\n|\\r|\\n", " ").replace("\"", "\"\"")).append("\"");
		writer.append(COMMA_DELIMITER);

		List<Contact> contacts = action.getContacts();
		// Contacts are joined as name<email> separated by ", " and followed by " / start - end",
		// so two contacts give N1<E1>, N2<E2> / S - E; a null or empty list writes only the date
		// range.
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

			writer.append("\"").append(contactInfo.replace("\"", "\"\"")).append("\"");
		} else {
			String contactInfo = action.getFormattedDateStart() + " - " + action.getFormattedDateEnd();
			writer.append("\"").append(contactInfo).append("\"");
		}
	}

	@Override
	protected String getFileName(Audit data) {
		return "Actions- " + data.getName();
	}

	@Override
	protected String getFileExtension() {
		return "csv";
	}
}
