/*
 * Drives the checklist tab of a newly created audit and checks the chapter list it shows: the
 * chapter tree with progress, image and info dialog, the search and status filters, and chapter
 * images after a refresh with no network. Each test starts from open(), which signs up, creates an
 * audit through the audit list and stores that tab's MainChapterListScreen in mList. The helpers
 * then either read the adapter's current items or lay out the screen's private recycler view to
 * reach the bound rows.
 */
package com.dravarix.android.ui.audit.chapters;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravarix.android.R;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.ReqNote;
import com.dravarix.android.ui.AuditTab;
import com.dravarix.android.ui.audit.AuditTestCase;
import com.dravarix.android.ui.audit.dashboard.AuditDashScreen;
import com.dravarix.android.ui.audit.detail.AuditDetailScreen;
import com.dravarix.android.ui.base.ListScreen;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import eu.davidea.flexibleadapter.items.IFlexible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainChapterListScreenTest extends AuditTestCase
{
	/**
	 * Set by open(), or reassigned directly in the offline test; every helper below reads it, so a
	 * test must set it before calling them.
	 */
	private MainChapterListScreen mList;

	@Test
	public void checklistShowsChapterTreeWithProgressImageAndInfo() throws Exception
	{
		open();
		// chapters() keeps only MainChapterItem entries, each written as label and title joined by
		// a dot, e.g. label 1 and title Management give "1.Management".
		assertEquals("[1.Management, 2.Hygiene]", chapters().toString());
		View row = row(0);
		// row() measures and lays out the recycler view first, because without a layout pass no
		// view holder is bound for the position.
		assertEquals("0 of 3", text(row, R.id.txv_chapter_progress));
		assertFalse(((MainChapterItem) mList.getAdapter().getItem(0)).getChapterState().getChapter().getImageUrl().isEmpty());
		assertTrue(TextUtils.isEmpty(((MainChapterItem) mList.getAdapter().getItem(1)).getChapterState().getChapter().getImageUrl()));

		// After chapter 0 is expanded, the test expects its first sub-chapter at adapter position
		// 1.
		mList.getAdapter().expand(0);
		View sub = row(1);
		assertEquals("Documentation", text(sub, R.id.txv_chapter_title));
		assertEquals(View.VISIBLE, sub.findViewById(R.id.imv_more_info).getVisibility());
		sub.findViewById(R.id.imv_more_info).performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Documentation", text(info.findViewById(android.R.id.content), R.id.txv_title));
	}

	@Test
	public void searchAndFilterNarrowTheChapters() throws Exception
	{
		Audit audit = open();
		EditText search = ((View) field(mList, ListScreen.class, "mLayout")).findViewById(R.id.cet_search_text);
		search.setText("washed");
		// Advancing the main looper by two seconds runs the work posted for the search text before
		// the list is read.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("[2.Hygiene]", chapters().toString());
		search.setText("");
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("[1.Management, 2.Hygiene]", chapters().toString());

		// The notes go straight to the store; the expected filters below treat r111 to r113 as
		// under chapter 1 (one unfinished, so in progress) and r21 as under chapter 2.
		note(audit, "r21", true);
		note(audit, "r111", false);
		note(audit, "r112", true);
		note(audit, "r113", true);
		// Each filter() call opens the filter panel again and checks one radio button, so every
		// assertion sees a single filter.
		assertEquals("[2.Hygiene]", filter(R.id.rb_unfinished));
		assertEquals("[1.Management]", filter(R.id.rb_in_progress));
		assertEquals("[1.Management, 2.Hygiene]", filter(R.id.rb_finished));
	}

	@Test
	public void chapterImagesAreFoundOffline() throws Exception
	{
		open();
		// Back returns to the audit list; clearing the active network then makes the refresh run
		// with no connection.
		mMain.onBackPressed();
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(manager).setActiveNetworkInfo(null);
		AuditDashScreen audits = (AuditDashScreen) active();
		audits.onRefresh();
		// The refresh is over once the swipe layout stops refreshing; only then is the list
		// tapped.
		waitFor("audits", () -> ! ((SwipeRefreshLayout) mMain.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
		click((RecyclerView) mMain.findViewById(R.id.rcv_header_list_screen_recycler), 1);
		mList = (MainChapterListScreen) tab((AuditDetailScreen) active(), AuditTab.CHECKLIST);
		// With no network, the first chapter still carries its image URL after the audit is
		// reopened.
		assertFalse(((MainChapterItem) mList.getAdapter().getItem(0)).getChapterState().getChapter().getImageUrl().isEmpty());
	}

	private Audit open() throws Exception
	{
		openAudits();
		AuditDetailScreen detail = createAudit("Audit one", "Acme", "Berlin");
		mList = (MainChapterListScreen) tab(detail, AuditTab.CHECKLIST);
		// The Audit held by the detail screen's state, so notes saved against it belong to the
		// audit the list shows.
		return detail.getState().getAudit();
	}

	private static void note(Audit audit, String requirementId, boolean finished)
	{
		ReqNote note = new ReqNote(audit, audit.getRequirement(requirementId));
		note.setEvaluation("A");
		note.setFinished(finished);
		note.save();
	}

	/** Picks a filter in the filter panel and returns the chapters then shown. */
	private String filter(int button) throws Exception
	{
		// mLayout is a private field of ListScreen, read by reflection to reach the search box and
		// filter panel.
		View layout = (View) field(mList, ListScreen.class, "mLayout");
		layout.findViewById(R.id.imv_filter_image).performClick();
		((RadioButton) layout.findViewById(button)).setChecked(true);
		return chapters().toString();
	}

	private List<String> chapters()
	{
		List<String> titles = new ArrayList<>();
		// getCurrentItems gives what the adapter shows now, so search, filters and expansion all
		// change this list.
		for (IFlexible item : mList.getAdapter().getCurrentItems())
		{
			if (item instanceof MainChapterItem)
			{
				titles.add(((MainChapterItem) item).getChapterState().getChapter().getLabel() + "." + ((MainChapterItem) item).getChapterState().getChapter().getTitle());
			}
		}
		return titles;
	}

	private View row(int position) throws Exception
	{
		RecyclerView list = (RecyclerView) field(mList, ListScreen.class, "mExpandableItemsRecyclerView");
		layout(list);
		// If no holder is bound for the position even after layout,
		// findViewHolderForAdapterPosition returns null and this line throws.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}
}
