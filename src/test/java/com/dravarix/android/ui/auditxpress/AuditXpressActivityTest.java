/*
 * A round-trip test of the AuditXpress export and import. It logs in, stores an audit with three
 * evaluated notes, two of them finished, and exports it as an aaxf file. The file then goes back
 * in as a VIEW intent to WelcomeActivity. Each following activity is built by hand from the intent
 * the previous one started: first MainActivity, then AuditXpressActivity. The test then checks the
 * imported copy in the store and in the audit list.
 */
package com.dravarix.android.ui.auditxpress;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Model;
import com.dravarix.android.models.ReqNote;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.audit.AuditJobs;
import com.dravarix.android.ui.audit.dashboard.AuditItem;
import com.dravarix.android.ui.base.Steps;
import com.dravarix.android.ui.welcome.WelcomeActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class AuditXpressActivityTest extends AuditJobs
{
	@Test
	public void viewIntentWithTheAppsOwnExportImportsTheAudit() throws Exception
	{
		MainActivity main = logIn("ifs_auditmanager_pro");
		Shadows.shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		Audit audit = newAudit();
		List<ReqNote> notes = new ArrayList<>();
		for (String id : new String[] {"r111", "r112", "r113"})
		{
			ReqNote note = new ReqNote(audit, audit.getRequirement(id));
			note.setEvaluation("A");
			// r113 is evaluated but left unfinished, so two of the three notes are finished.
			note.setFinished(!id.equals("r113"));
			note.save();
			notes.add(note);
		}
		// Every note must be stored before the audit is opened and exported.
		waitFor("notes", () -> notes.stream().noneMatch(ReqNote::isNew));
		openAudit(main, audit);
		View root = main.getWindow().getDecorView();
		click(root, "Export");
		click(root, "AuditXpress");
		File file = exported(main, "aaxf");

		// setClass makes the VIEW intent start WelcomeActivity with the exported file's URI.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(main, WelcomeActivity.class);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, view).setup().get();
		Intent toMain = nextStarted(welcome);
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		MainActivity next = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		Intent toImport = nextStarted(next);
		assertEquals(AuditXpressActivity.class.getName(), toImport.getComponent().getClassName());
		// Before starting the importer, MainActivity records the file's URI string as the import
		// path.
		assertEquals(Uri.fromFile(file).toString(), App.getSettingsStore().getImportFilePath());

		AuditXpressActivity importer = Robolectric.buildActivity(AuditXpressActivity.class, toImport).setup().get();
		View detail = importer.getWindow().getDecorView();
		waitFor("the imported audit's detail", () -> detail.findViewById(R.id.tbl_tabs) != null);
		assertEquals(audit.getName(), text(detail, R.id.txv_nav_title));
		List<Audit> audits = Model.findSync(Audit.class, Model.query(Audit.class).whereEqualTo("name", audit.getName()));
		// The name now matches two audits, the original and the imported copy, and both are linked
		// to Acme.
		assertEquals(2, audits.size());
		assertEquals("Acme", audits.get(0).getCompany().getName());
		assertEquals("Acme", audits.get(1).getCompany().getName());

		// The list shows the copy with the original's status count.
		main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_audits));
		RecyclerView list = main.findViewById(R.id.rcv_header_list_screen_recycler);
		waitFor("both audits", () -> Steps.items(list, AuditItem.class).size() == 2);
		// A fixed 1080 by 4000 layout gives both audit rows views; children without txv_progress,
		// such as headers, are skipped below.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		List<String> statuses = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			TextView status = list.getChildAt(i).findViewById(R.id.txv_progress);
			if (status != null)
			{
				statuses.add(status.getText().toString());
			}
		}
		assertEquals(Arrays.asList("Status 2/5", "Status 2/5"), statuses);

		// The same finished requirements, and no note where the original has none.
		Audit copy = audits.get(0).getId().equals(audit.getId()) ? audits.get(1) : audits.get(0);
		for (String id : new String[] {"r111", "r112", "r113", "r21", "r22"})
		{
			ReqNote original = stored(ReqNote.class, audit, id);
			ReqNote imported = stored(ReqNote.class, copy, id);
			// Compares each requirement's finished flag, or null where no note is stored; r21 and
			// r22 have no notes on the original, so the copy must have none either.
			assertEquals(id, original == null ? null : original.isFinished(), imported == null ? null : imported.isFinished());
		}
	}
}
