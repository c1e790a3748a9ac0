package com.dravarix.android.ui.auditxpress;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Model;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.audit.AuditJobs;
import com.dravarix.android.ui.welcome.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.File;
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
		openAudit(main, audit);
		View root = main.getWindow().getDecorView();
		click(root, "Export");
		click(root, "AuditXpress");
		File file = exported(main, "aaxf");

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).setClass(main, WelcomeActivity.class);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, view).setup().get();
		Intent toMain = nextStarted(welcome);
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		MainActivity next = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		Intent toImport = nextStarted(next);
		assertEquals(AuditXpressActivity.class.getName(), toImport.getComponent().getClassName());
		assertEquals(Uri.fromFile(file).toString(), App.getSettingsStore().getImportFilePath());

		AuditXpressActivity importer = Robolectric.buildActivity(AuditXpressActivity.class, toImport).setup().get();
		View detail = importer.getWindow().getDecorView();
		waitFor("the imported audit's detail", () -> detail.findViewById(R.id.tbl_tabs) != null);
		assertEquals(audit.getName(), text(detail, R.id.txv_nav_title));
		List<Audit> audits = Model.findSync(Audit.class, Model.query(Audit.class).whereEqualTo("name", audit.getName()));
		assertEquals(2, audits.size());
		assertEquals("Acme", audits.get(0).getCompany().getName());
		assertEquals("Acme", audits.get(1).getCompany().getName());
	}
}
