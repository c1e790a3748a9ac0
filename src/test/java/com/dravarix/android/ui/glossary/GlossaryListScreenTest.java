/*
 * Opens the glossary tab of the documents area and checks its rows, which are terms under letter
 * headers. It then checks the dialog a tapped term shows, that its title and text each fit on one
 * line, and that close dismisses it.
 */
package com.dravarix.android.ui.glossary;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dravarix.android.AppTestCase;
import com.dravarix.android.R;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.documents.DocumentsArea;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GlossaryListScreenTest extends AppTestCase
{
	@Test
	public void listsTermsOfAppLanguageUnderLettersAndShowsTextOnTap() throws Exception
	{
		signUp();
		DocumentsArea area = new DocumentsArea(launch(MainActivity.class));
		waitFor("glossary", () -> area.loaded(0));

		// Headers and terms come back as rows in order: letter A, then Audit, then letter C, then
		// Corrective action.
		assertEquals(Arrays.asList("A", "Audit", "C", "Corrective action"), DocumentsArea.rows(area.list(0)));

		DocumentsArea.tap(area.list(0), "Corrective action");
		Dialog dialog = ShadowDialog.getLatestDialog();
		View text = dialog.findViewById(android.R.id.content);
		assertEquals("Corrective action", text(text, R.id.txv_title));
		assertEquals("A step taken to fix a finding.", text(text, R.id.txv_description));
		// The window takes a dialog's minimum width, not its narrowest child's: title and text each fit on a line.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// After the looper idles the dialog is laid out; a text fits on one line when its measured
		// width is within the view's width less its padding.
		for (int id : new int[]{R.id.txv_title, R.id.txv_description})
		{
			TextView view = text.findViewById(id);
			assertTrue(view.getPaint().measureText(view.getText().toString()) <= view.getWidth() - view.getTotalPaddingLeft() - view.getTotalPaddingRight());
		}
		text.findViewById(R.id.txv_close).performClick();
		assertFalse(dialog.isShowing());
	}
}
