/*
 * Tests of the audit detail screen, each starting from an audit made with the inherited
 * createAudit. The nav bar's title, language and bookmark buttons each open a panel. The panel
 * goes into the current tab screen's action container, which panel() reads by reflection from
 * ListScreen's mActionContainer. Switching the language replaces the whole detail screen. Other
 * tests check the title panel's name and company editing and the bookmark panel's tracking of
 * saved notes.
 */
package com.dravarix.android.ui.audit.detail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravarix.android.R;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.ReqNote;
import com.dravarix.android.ui.AuditTab;
import com.dravarix.android.ui.audit.AuditTestCase;
import com.dravarix.android.ui.audit.chapters.MainChapterListScreen;
import com.dravarix.android.ui.base.ButtonChoiceView;
import com.dravarix.android.ui.base.TabBarScreen;
import com.dravarix.android.ui.company.CompanyItem;
import com.dravarix.android.ui.navbar.NavBar;
import com.dravarix.android.ui.reporting.ReportingScreen;

import com.google.android.material.tabs.TabLayout;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class AuditDetailScreenTest extends AuditTestCase
{
	@Test
	public void showsFourTabsTitleAndPercentageAndLeavingATabClosesItsPanel() throws Exception
	{
		openAudits();
		AuditDetailScreen detail = createAudit("Audit one", "Acme", "Berlin");
		NavBar nav = navBar(detail);
		assertEquals("Audit one", text(nav, R.id.txv_nav_title));
		assertEquals("0%", text(nav, R.id.txv_nav_percentage_value));
		assertEquals("Provisional result", text(nav, R.id.txv_nav_percentage_desc));
		// The tab layout is private in TabBarScreen, so it is read by reflection.
		TabLayout tabs = (TabLayout) field(detail, TabBarScreen.class, "mTabLayout");
		assertEquals(4, tabs.getTabCount());
		assertEquals("Checklist Actions Reporting Export", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText() + " " + tabs.getTabAt(2).getText() + " " + tabs.getTabAt(3).getText());
		assertTrue(tab(detail, AuditTab.CHECKLIST) instanceof MainChapterListScreen);
		assertTrue(tab(detail, AuditTab.REPORTING) instanceof ReportingScreen);

		nav.findViewById(R.id.txv_nav_lang).performClick();
		// The language panel goes into the checklist tab's container as its single child.
		ViewGroup checklistPanel = panel(detail, AuditTab.CHECKLIST);
		assertEquals(1, checklistPanel.getChildCount());
		tabs.getTabAt(2).select();
		// Selecting tab 2 (Reporting) empties the checklist container; a second tap then opens the
		// panel in the reporting tab instead.
		assertEquals(0, checklistPanel.getChildCount());
		nav.findViewById(R.id.txv_nav_lang).performClick();
		assertEquals(1, panel(detail, AuditTab.REPORTING).getChildCount());
	}

	@Test
	public void languageButtonSwitchesTheAuditLanguage() throws Exception
	{
		openAudits();
		AuditDetailScreen detail = createAudit("Audit one", "Acme", "Berlin");
		assertEquals("en", text(navBar(detail), R.id.txv_nav_lang));
		navBar(detail).findViewById(R.id.txv_nav_lang).performClick();
		ButtonChoiceView choices = panel(detail, AuditTab.CHECKLIST).findViewById(R.id.bcv_lang_choice);
		// There are two choices, and the second one is "de".
		assertEquals(2, choices.getChildCount());
		assertEquals("de", ((TextView) choices.getChildAt(1)).getText().toString());
		choices.getChildAt(1).performClick();

		AuditDetailScreen german = (AuditDetailScreen) active();
		// Choosing a language builds a new detail screen, so the old reference no longer reflects
		// what is shown.
		assertNotSame(detail, german);
		assertEquals("de", text(navBar(german), R.id.txv_nav_lang));
		Audit audit = german.getState().getAudit();
		assertEquals("de", audit.getSelectedLocale());
		// The locale is also written to the stored object's selectedLocale field.
		assertEquals("de", audit.getDataObject().getString("selectedLocale"));
		mMain.onBackPressed();
		// Back from the German detail leads to the audit list, not to the earlier English detail.
		assertTrue(active() instanceof com.dravarix.android.ui.audit.dashboard.AuditDashScreen);
	}

	@Test
	public void titleEditsNameAndCompany() throws Exception
	{
		openAudits();
		// A second company exists, so the title panel's company list has two entries to choose
		// between.
		createAudit("Other", "Bolt", "Bonn");
		mMain.onBackPressed();
		AuditDetailScreen detail = createAudit("Audit one", "Acme", "Berlin");
		navBar(detail).findViewById(R.id.txv_nav_title).performClick();
		View panel = panel(detail, AuditTab.CHECKLIST).getChildAt(0);
		EditText name = panel.findViewById(R.id.cet_edit);
		assertEquals("Audit one", name.getText().toString());
		name.setText("");
		panel.findViewById(R.id.txv_ok).performClick();
		// An empty name is refused with the invalid error.
		assertEquals(mMain.getString(R.string.invalid), String.valueOf(name.getError()));
		name.setText("Renamed");
		panel.findViewById(R.id.txv_ok).performClick();
		Audit audit = detail.getState().getAudit();
		assertEquals("Renamed", audit.getName());
		assertEquals("Renamed", text(navBar(detail), R.id.txv_nav_title));

		RecyclerView companies = panel.findViewById(R.id.srv_company_list);
		waitFor("companies", () -> companies.getAdapter().getItemCount() == 2);
		// The list order of the two companies is not fixed, so Bolt's index is taken from item 0.
		int bolt = ((CompanyItem) ((FlexibleAdapter<?>) companies.getAdapter()).getItem(0)).getCompany().getName().equals("Bolt") ? 0 : 1;
		click(companies, bolt);
		assertEquals("Bolt", audit.getCompany().getName());
	}

	@Test
	public void bookmarksPanelListsBookmarkedRequirementsAndOpensOne() throws Exception
	{
		openAudits();
		AuditDetailScreen detail = createAudit("Audit one", "Acme", "Berlin");
		NavBar nav = navBar(detail);
		nav.findViewById(R.id.imv_nav_bookmark).performClick();
		View panel = panel(detail, AuditTab.CHECKLIST).getChildAt(0);
		// With no bookmarks, the empty-list layout is shown.
		assertEquals(View.VISIBLE, panel.findViewById(R.id.ll_empty_list_layout).getVisibility());

		Audit audit = detail.getState().getAudit();
		ReqNote note = new ReqNote(audit, audit.getRequirement("r112"));
		note.setBookmark(true);
		note.save();
		// Saving a bookmarked note on r112 updates the already open panel; the test waits for its
		// single row.
		waitFor("bookmark", () -> ((RecyclerView) panel.findViewById(R.id.rcv_bookmarks)).getAdapter().getItemCount() == 1);
		RecyclerView bookmarks = panel.findViewById(R.id.rcv_bookmarks);
		assertEquals(View.VISIBLE, bookmarks.getVisibility());
		// Layout is needed before the row's view holder exists.
		layout(bookmarks);
		View row = bookmarks.findViewHolderForAdapterPosition(0).itemView;
		assertEquals(audit.getRequirement("r112").getDescription(), text(row, R.id.txv_req_title));
		row.performClick();
		// Tapping the row opens a dialog holding the requirement details pager.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.req_details_view_pager));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Returns the tab screen's action container, where panels are added. The field is read from
	 * ListScreen, so the tab's screen must extend it.
	 */
	private static ViewGroup panel(AuditDetailScreen detail, AuditTab tab) throws Exception
	{
		return (ViewGroup) field(tab(detail, tab), com.dravarix.android.ui.base.ListScreen.class, "mActionContainer");
	}
}
