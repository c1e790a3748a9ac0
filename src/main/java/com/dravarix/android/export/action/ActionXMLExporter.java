/*
 * Serializes an audit's actions to XML with the Simple XML framework. onExport builds an AuditXML
 * root from the audit, and that root's constructor wraps each action in an ActionItem. A Persister
 * then writes the object tree to the output file, taking element names from the field annotations.
 */
package com.dravarix.android.export.action;

import android.content.Context;

import com.dravarix.android.export.BaseExporter;
import com.dravarix.android.models.Action;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Contact;
import com.dravarix.android.models.Requirement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

public class ActionXMLExporter extends BaseExporter<Audit> {

	/**
	 * Root element of the XML output, holding one entry per action.
	 */
	@Root(name = "auditAction")
	private static final class AuditXML {

		/**
		 * Each ActionItem is written as an "action" entry inside this list element, in the audit's
		 * action order.
		 */
		@ElementList(entry = "action")
		private final List<ActionItem> actionList = new ArrayList<>();

		private AuditXML(Audit audit) {
			for (Action action : audit.getActions()) {
				actionList.add(new ActionItem(action, audit));
			}
		}
	}

	/**
	 * All values are computed once in the constructor, and the annotated fields, not any getters,
	 * decide which elements appear.
	 */
	private static final class ActionItem {

		@Element(name = "requirementId")
		private final String mRequirementId;

		@Element(name = "label")
		private final String mLabel;

		@Element(name = "actionDescription")
		private final String mActionDescription;

		@Element(name = "actionFrom")
		private final String mActionFrom;

		@Element(name = "actionTo")
		private final String mActionTo;

		/**
		 * This field is left non-final and optional because it stays null when the action has no
		 * contact list, and the element is then left out.
		 */
		@Element(name = "actionContacts", required = false)
		private String mActionContacts;

		public ActionItem(Action action, Audit audit) {
			// Only the label comes from the requirement, and it is read without a check, so the
			// requirement must exist in the audit; the id itself comes from the action.
			Requirement requirement = audit.getRequirement(action.getRequirementId());

			mRequirementId = action.getRequirementId();
			mLabel = requirement.getLabel();
			mActionDescription = action.getName();
			mActionFrom = action.getFormattedDateStart();
			mActionTo = action.getFormattedDateEnd();

			List<Contact> contacts = action.getContacts();
			if (contacts != null) {
				String contactInfo = "";
				// Contacts are written as name-email joined by ", " rather than the angle brackets
				// of the other formats; an empty list yields an empty string, so the element is
				// still written but without text.
				for (int i = 0; i < contacts.size(); i++) {
					Contact contact = contacts.get(i);
					contactInfo += contact.getName();
					contactInfo += "-";
					contactInfo += contact.getEmail();
					if (i < contacts.size() - 1) {
						contactInfo += ", ";
					}
				}

				mActionContacts = contactInfo;
			}
		}
	}

	public ActionXMLExporter(Audit data, Context context) {
		super(data, context);
	}

	@Override
	protected void onExport(Audit data, File output) throws Exception {
		AuditXML xml = new AuditXML(data);
		Persister persister = new Persister();
		persister.write(xml, output);
	}

	@Override
	protected String getFileName(Audit data) {
		return "Actions- " + data.getName();
	}

	@Override
	protected String getFileExtension() {
		return "xml";
	}
}
