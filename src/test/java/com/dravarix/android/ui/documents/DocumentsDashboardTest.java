/*
 * Checks that the documents tile opens the area on its Glossary tab, and that switching to
 * Documents and back changes which stack shows and how the language picker is shown.
 */
package com.dravarix.android.ui.documents;

import android.view.View;

import com.dravarix.android.AppTestCase;
import com.dravarix.android.R;
import com.dravarix.android.ui.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DocumentsDashboardTest extends AppTestCase
{
	@Test
	public void dashboardTileOpensGlossaryAndDocumentsTabs() throws Exception
	{
		signUp();
		DocumentsArea area = new DocumentsArea(launch(MainActivity.class));
		View language = area.root.findViewById(R.id.txv_nav_lang);

		assertEquals(2, area.tabs.getTabCount());
		assertEquals("Glossary", area.tabs.getTabAt(0).getText());
		assertEquals("Documents", area.tabs.getTabAt(1).getText());
		assertEquals(0, area.tabs.getSelectedTabPosition());
		waitFor("glossary", () -> area.loaded(0));
		assertEquals(View.VISIBLE, area.tab(0).getVisibility());

		area.tabs.getTabAt(1).select();
		waitFor("documents", () -> area.loaded(1));
		assertEquals(View.GONE, ((View) area.tab(0).getParent()).getVisibility());
		assertEquals(View.VISIBLE, language.getVisibility());

		area.tabs.getTabAt(0).select();
		// The picker is INVISIBLE, not GONE, so it keeps its space in the layout while the
		// glossary shows.
		assertEquals(View.INVISIBLE, language.getVisibility());
	}
}
