package com.dravarix.android.ui.glossary;

import android.app.Dialog;
import android.view.View;

import com.dravarix.android.AppTestCase;
import com.dravarix.android.R;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.documents.DocumentsArea;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class GlossaryListScreenTest extends AppTestCase
{
	@Test
	public void listsTermsOfAppLanguageUnderLettersAndShowsTextOnTap() throws Exception
	{
		signUp();
		DocumentsArea area = new DocumentsArea(launch(MainActivity.class));
		waitFor("glossary", () -> area.loaded(0));

		assertEquals(Arrays.asList("A", "Audit", "C", "Corrective action"), DocumentsArea.rows(area.list(0)));

		DocumentsArea.tap(area.list(0), "Corrective action");
		Dialog dialog = ShadowDialog.getLatestDialog();
		View text = dialog.findViewById(android.R.id.content);
		assertEquals("Corrective action", text(text, R.id.txv_title));
		assertEquals("A step taken to fix a finding.", text(text, R.id.txv_description));
		text.findViewById(R.id.txv_close).performClick();
		assertFalse(dialog.isShowing());
	}
}
