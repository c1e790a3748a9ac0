/*
 * Tests the documents tab of the documents area against the server's Document records.
 * openDocuments signs up, launches the main screen, selects the second tab and waits for its rows.
 * Each test then either filters by language, downloads a free document after granting storage, or
 * taps a paid one before and after its product is owned.
 */
package com.dravarix.android.ui.documentlisting;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.PaidStore;
import com.dravarix.android.AppTestCase;
import com.dravarix.android.R;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.documents.DocumentsArea;
import com.parse.ParseObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DocumentListScreenTest extends AppTestCase
{
	private MainActivity mMain;
	private DocumentsArea mArea;

	private void openDocuments() throws Exception
	{
		signUp();
		mMain = launch(MainActivity.class);
		mArea = new DocumentsArea(mMain);
		mArea.tabs.getTabAt(1).select();
		waitFor("documents", () -> mArea.loaded(1));
	}

	@Test
	public void languageFilterFromNavBarShowsDocumentsOfOneLocale() throws Exception
	{
		// Saved on the server with position 9, so it is listed after the two sample documents; the
		// finally block deletes it so later tests see the usual list.
		ParseObject german = new ParseObject("Document");
		german.put("name", "Muster-Leitfaden");
		german.put("locale", "de");
		german.put("position", 9);
		german.save();
		try
		{
			openDocuments();
			assertEquals(Arrays.asList("Sample checklist", "Sample guideline", "Muster-Leitfaden"), DocumentsArea.rows(mArea.list(1)));
			assertEquals("All", text(mArea.root, R.id.txv_nav_lang));

			mArea.root.findViewById(R.id.txv_nav_lang).performClick();
			ViewGroup choices = mArea.tab(1).findViewById(R.id.bcv_lang_choice);
			// The choice row lists each locale and then All: child 1 is de and child 2 is All.
			assertEquals("en de All", choice(choices, 0) + " " + choice(choices, 1) + " " + choice(choices, 2));
			choices.getChildAt(1).performClick();
			assertEquals("de", text(mArea.root, R.id.txv_nav_lang));
			assertEquals(Arrays.asList("Muster-Leitfaden"), DocumentsArea.rows(mArea.list(1)));

			choices.getChildAt(2).performClick();
			assertEquals(3, DocumentsArea.rows(mArea.list(1)).size());
		}
		finally
		{
			german.delete();
		}
	}

	private static String choice(ViewGroup choices, int index)
	{
		return ((TextView) choices.getChildAt(index)).getText().toString();
	}

	@Test
	public void documentDownloadsAndOpensAfterStoragePermissionGrant() throws Exception
	{
		openDocuments();
		ShadowActivity main = Shadows.shadowOf(mMain);

		DocumentsArea.tap(mArea.list(1), "Sample guideline");
		ShadowActivity.PermissionsRequest request = main.getLastRequestedPermission();
		// The result is sent by hand below, with this same code, 111.
		assertEquals(111, request.requestCode);
		// Cleared so that the wait below sees only an activity started after the grant.
		main.clearNextStartedActivities();

		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE);
		mMain.onRequestPermissionsResult(111, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		waitFor("the document to open", () -> main.peekNextStartedActivity() != null);
		// The started intent wraps the viewing intent in EXTRA_INTENT, and its data points to the
		// saved file.
		Intent view = nextStarted(mMain).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getData().getPath().endsWith("guideline.pdf"));
	}

	@Test
	public void skuDocumentGoesToStoreFirstAndIsRefusedWhileUnpaid() throws Exception
	{
		openDocuments();
		ShadowActivity main = Shadows.shadowOf(mMain);

		DocumentsArea.tap(mArea.list(1), "Sample checklist");
		waitFor("the store's answer", () -> lastToast() != null);
		// The unpaid document is refused with a message and never reaches the storage request.
		assertEquals(mMain.getString(R.string.error_purchase_doc), lastToast());
		assertNull(main.getLastRequestedPermission());

		// Once the checklist's product is owned, the same tap goes on to ask for storage.
		PaidStore.own("sample_checklist");
		DocumentsArea.tap(mArea.list(1), "Sample checklist");
		waitFor("the storage request", () -> main.getLastRequestedPermission() != null);
	}
}
