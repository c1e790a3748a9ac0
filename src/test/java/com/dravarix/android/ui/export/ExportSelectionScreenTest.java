/*
 * Exercises the export tab of an audit. It covers CSV and Excel once storage access is granted,
 * the paid packs opening pricing for an unpaid user, and PDF for a cloud subscriber. It also
 * checks the CSV encoding of a note with quotes and a line break, and the order
 * ReqNumberingComparator gives requirements. exportTab creates an audit, opens it and presses
 * Export, so each test starts from the same tab.
 */
package com.dravarix.android.ui.export;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.dravarix.android.export.audit.ReqNumberingComparator;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.ReqNote;
import com.dravarix.android.models.Requirement;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.audit.AuditJobs;
import com.dravarix.android.ui.pricingpolicy.PricingPolicyActivity;

import org.apache.commons.lang.text.StrTokenizer;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ExportSelectionScreenTest extends AuditJobs
{
	/** Opens the export tab of a new audit. */
	static View exportTab(MainActivity main) throws Exception
	{
		Audit audit = newAudit();
		openAudit(main, audit);
		View root = main.getWindow().getDecorView();
		click(root, "Export");
		return root;
	}

	@Test
	public void csvAndXlsAfterStoragePermission() throws Exception
	{
		signUp();
		MainActivity main = launch(MainActivity.class);
		View root = exportTab(main);
		click(root, "CSV");
		// The first export asks for READ_EXTERNAL_STORAGE, and the result is delivered by hand
		// with code 111.
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, Shadows.shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		Shadows.shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		main.onRequestPermissionsResult(111, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		exported(main, "csv");
		// The permission is already granted, so Excel needs no new request.
		click(root, "Excel");
		exported(main, "xls");
	}

	@Test
	public void pdfAndAuditXpressUnpaidOpenPricing() throws Exception
	{
		signUp();
		Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		MainActivity main = launch(MainActivity.class);
		View root = exportTab(main);
		click(root, "Cloud pack");
		assertEquals(PricingPolicyActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		click(root, "Pro pack");
		assertEquals(PricingPolicyActivity.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void pdfWithCloudSubscription() throws Exception
	{
		MainActivity main = logIn("ifs_auditmanager_cloud");
		Shadows.shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		View root = exportTab(main);
		click(root, "PDF");
		// The wait repeats until an intent has been started whose wrapped view intent points at a
		// .pdf path.
		waitFor("pdf", () -> {
			Intent open = nextStarted(main);
			return open != null && ((Intent) open.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getPath().endsWith(".pdf");
		});
	}

	@Test
	public void csvRowKeepsAnExplanationWithQuotesAndALineBreak() throws Exception
	{
		signUp();
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		Audit audit = newAudit();
		ReqNote note = new ReqNote(audit, audit.getRequirement("r111"));
		note.setEvaluation("B");
		note.setExplanation("Sign says \"Staff only, no visitors\"\nat the door");
		note.setFinished(true);
		note.save();
		// Waits until the note can be read back from storage, so the export includes it.
		waitFor("note", () -> stored(ReqNote.class, audit, "r111") != null);
		MainActivity main = launch(MainActivity.class);
		openAudit(main, audit);
		View root = main.getWindow().getDecorView();
		click(root, "Export");
		click(root, "CSV");
		// The file is decoded as CP1252 and split on \n; rows[1] holds the r111 requirement.
		String[] rows = new String(Files.readAllBytes(exported(main, "csv").toPath()), "CP1252").split("\n");
		// StrTokenizer's CSV mode undoes the field's quoting, so the inner quotes come back as
		// written and the line break has become a space.
		assertEquals(Arrays.asList("r111", "1.1.1", "A quality policy is written down.", "finished", "B", "Sign says \"Staff only, no visitors\" at the door"),
				Arrays.asList(StrTokenizer.getCSVInstance(rows[1]).getTokenArray()));
		// Six lines in all shows that the explanation's break did not split its row.
		assertEquals(6, rows.length);
	}

	@Test
	public void requirementsSortByNumberingWithTheShorterNumberFirst() throws Exception
	{
		signUp();
		Audit audit = newAudit();
		Requirement r112 = audit.getRequirement("r112");
		// r11 is built from JSON in r112's chapter, so its numbering 1.1 is a prefix of 1.1.2.
		Requirement r11 = Requirement.getJSONMapper(audit.getStandard(), r112.getChapter())
				.map(new JSONObject("{\"requirementId\": \"r11\", \"numbering\": \"1.1\", \"label\": \"1.1\"}"));
		List<Requirement> requirements = new ArrayList<>(Arrays.asList(r112, r11));
		// Given r112 first, the comparator must move the shorter numbering ahead.
		Collections.sort(requirements, new ReqNumberingComparator());
		assertEquals(Arrays.asList("1.1", "1.1.2"), Arrays.asList(requirements.get(0).getLabel(), requirements.get(1).getLabel()));
	}
}
