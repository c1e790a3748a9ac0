/*
 * Renders an audit's actions as a PDF through iText, with one numbered chapter per action.
 * onExport binds a PdfWriter to the document and the output stream and opens the document. It then
 * lets writeRequirement add a chapter for each action and closes the document. Each chapter holds
 * a section titled with the requirement label, followed by heading and value pairs for the
 * requirement id, action name, start and end dates, and contacts.
 */
package com.dravarix.android.export.action;

import android.content.Context;

import com.dravarix.android.export.BaseExporter;
import com.dravarix.android.models.Action;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Contact;
import com.dravarix.android.models.Requirement;
import com.itextpdf.text.Chapter;
import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Section;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class ActionPDFExporter extends BaseExporter<Audit> {
	private static final Font TITLE_FONT = new Font(Font.FontFamily.TIMES_ROMAN, 18, Font.BOLD);
	private static final Font HEADING_FONT = new Font(Font.FontFamily.TIMES_ROMAN, 15, Font.BOLD);
	private static final Font DATA_FONT = new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.NORMAL);

	public ActionPDFExporter(Audit data, Context context) {
		super(data, context);
	}

	@Override
	protected void onExport(Audit data, File output) throws Exception {
		Document pdf = new Document();

		FileOutputStream fos = new FileOutputStream(output);
		try {
			// The writer must be attached before open(), since it turns the elements added to the
			// document into PDF output on the stream.
			PdfWriter.getInstance(pdf, fos);
			pdf.open();

			List<Action> actions = data.getActions();
			for (int i = 0; i < actions.size(); i++) {
				// Chapter numbers are 1-based, so the first action becomes chapter 1 and the fifth
				// becomes chapter 5.
				writeRequirement(i + 1, data, pdf, actions.get(i));
			}

			pdf.close();
		} finally {
			// Closing the document closes the stream too; this covers an export that threw first.
			fos.close();
		}
	}

	private void writeRequirement(int i, Audit data, Document pdf, Action action) throws Exception {
		Requirement requirement = data.getRequirement(action.getRequirementId());

		Chapter chapter = new Chapter(i);

		Paragraph title = new Paragraph("- " + requirement.getLabel(), TITLE_FONT);
		Section section = chapter.addSection(title);

		// Add requirement fields
		section.add(new Paragraph("Requirement Id", HEADING_FONT));
		section.add(new Paragraph(requirement.getRequirementId(), DATA_FONT));
		addEmptyLine(section);

		section.add(new Paragraph("Action Description", HEADING_FONT));
		section.add(new Paragraph(action.getName(), DATA_FONT));
		addEmptyLine(section);

		section.add(new Paragraph("Action From", HEADING_FONT));
		section.add(new Paragraph(action.getFormattedDateStart(), DATA_FONT));
		addEmptyLine(section);

		section.add(new Paragraph("Action To", HEADING_FONT));
		section.add(new Paragraph(action.getFormattedDateEnd(), DATA_FONT));
		addEmptyLine(section);

		section.add(new Paragraph("Action Contacts", HEADING_FONT));

		List<Contact> contacts = action.getContacts();
		// A null list adds no contact paragraph, while an empty list adds one with empty text;
		// either way a blank line follows. Two contacts give N1<E1>, N2<E2>, with no dates
		// appended because the dates have their own headings above.
		if (contacts != null) {
			String contactInfo = "";
			for (int n = 0; n < contacts.size(); n++) {
				Contact contact = contacts.get(n);
				contactInfo += contact.getName();
				contactInfo += "<";
				contactInfo += contact.getEmail();
				contactInfo += ">";
				if (n < contacts.size() - 1) {
					contactInfo += ", ";
				}
			}

			section.add(new Paragraph(contactInfo, DATA_FONT));
		}
		addEmptyLine(section);

		// The chapter is added to the document only after its section is complete.
		pdf.add(chapter);
	}

	/**
	 * A paragraph holding a single space acts as the blank line between field groups.
	 */
	private void addEmptyLine(Section section) {
		section.add(new Paragraph(" "));
	}

	@Override
	protected String getFileName(Audit data) {
		return "Actions- " + data.getName();
	}

	@Override
	protected String getFileExtension() {
		return "pdf";
	}
}
