/*
 * Robolectric tests that drive the audit list through the main activity. Each test opens the
 * audits, creates audits with the inherited createAudit, and returns to the list. It then reads
 * the adapter's audit items and section headers, or the laid-out rows. Deletion is driven by
 * calling the adapter's onItemSwiped directly. The delete prompt is recognised as the latest
 * AlertDialog that is showing and carries the delete-audit message. Loads finish asynchronously,
 * so each check polls with waitFor until the list settles.
 */
package com.dravarix.android.ui.audit.dashboard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dravarix.android.R;
import com.dravarix.android.models.Action;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Company;
import com.dravarix.android.models.Plan;
import com.dravarix.android.ui.audit.AuditTestCase;
import com.dravarix.android.ui.audit.detail.AuditDetailScreen;
import com.dravarix.android.ui.base.SectionHeaderItem;

import com.google.android.material.tabs.TabLayout;
import com.parse.ParseObject;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import eu.davidea.flexibleadapter.items.IFlexible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AuditDashScreenTest extends AuditTestCase
{
	/**
	 * The list screen that was active when last fetched through active(); every helper reads its
	 * adapter, so it is reassigned after each return to the list or it would point at a screen no
	 * longer shown.
	 */
	private AuditDashScreen mList;

	@Test
	public void createAuditWithNewCompanyOpensItsDetail() throws Exception
	{
		openAudits();
		AuditDetailScreen detail = createAudit("Audit one", "Acme", "Berlin");
		Audit audit = detail.getState().getAudit();
		assertEquals("Audit one", audit.getName());
		assertEquals("Acme", audit.getCompany().getName());
		assertEquals("Sample Standard", audit.getStandard().getName());
		assertEquals("en", audit.getSelectedLocale());
		backToList();
		// Only AuditItem rows count here, so the section header above the audit is left out.
		assertEquals(Collections.singletonList("Audit one"), names());
	}

	@Test
	public void listGroupsAuditsByStandardOrTownAndRefreshes() throws Exception
	{
		openAudits();
		createAudit("North", "Acme", "Aachen");
		backToList();
		createAudit("South", "Bolt", "Zwickau");
		backToList();
		// Both audits use the same standard, so the first tab shows one section.
		assertEquals("[Sample Standard]", headers().toString());
		List<String> names = names();
		// Sorted because the order inside the standard's section is not asserted.
		Collections.sort(names);
		assertEquals("[North, South]", names.toString());

		// Row positions are adapter positions and include the single header at 0, so South's place
		// among the names plus one gives its row; with South second among the names, that is row
		// 2.
		View row = row(names().indexOf("South") + 1);
		assertEquals("South", text(row, R.id.txv_title));
		assertEquals("Bolt", text(row, R.id.txv_company));
		assertEquals("Zwickau", text(row, R.id.txv_town));
		assertEquals("0%", text(row, R.id.txt_percentage));
		assertEquals("Provisional result", text(row, R.id.txt_result));
		assertEquals("Status 0/5", text(row, R.id.txv_progress));
		// Only checked for being non-empty, as the date depends on the day of the run.
		assertFalse(text(row, R.id.txt_date).isEmpty());

		TabLayout tabs = mMain.findViewById(R.id.tbl_tabs);
		// Tab 1 groups by town; the regrouping is asynchronous, so the test waits for two headers.
		tabs.getTabAt(1).select();
		waitFor("towns", () -> headers().size() == 2);
		assertEquals("[Aachen, Zwickau]", headers().toString());
		// Grouped by town, North (Aachen) comes before South (Zwickau) without any sorting.
		assertEquals("[North, South]", names().toString());

		mList.onRefresh();
		// The refresh has finished once the swipe refresh spinner stops; the same two audits must
		// come back.
		waitFor("refresh", () -> ! ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) mMain.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
		assertEquals("[North, South]", names().toString());
	}

	@Test
	public void swipeDeletesAuditAndAsksWhenAPlanUsesItsActions() throws Exception
	{
		openAudits();
		createAudit("Free", "Acme", "Berlin");
		backToList();
		Audit planned = createAudit("Planned", "Acme", "Berlin").getState().getAudit();
		Plan plan = Plan.create(planned);
		// One action on requirement r111 of the Planned audit, so a plan now uses that audit's
		// actions.
		plan.setActions(new ArrayList<>(Collections.singletonList(new Action(planned, planned.getStandard().getRequirement("r111")))));
		plan.save();
		backToList();
		mList.onRefresh();
		// mPlans is private and is read by reflection; the swipe of Planned waits until the plans
		// have loaded.
		waitFor("plans", () -> field(mList, AuditDashScreen.class, "mPlans") != null);

		Audit free = swipe("Free");
		waitFor("free deleted", () -> names().equals(Collections.singletonList("Planned")));
		// Deletion is a flag on the stored object, not a removal.
		assertTrue(free.getDataObject().getBoolean("deleted"));
		// Free has no planned actions, so it is deleted without a prompt.
		assertNull(confirmation());

		planned = swipe("Planned");
		// Cancelling the prompt keeps the audit, so it has to be swiped again before it can be
		// confirmed.
		confirmation().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(planned.getDataObject().getBoolean("deleted"));
		swipe("Planned");
		confirmation().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("planned deleted", () -> names().isEmpty());
		assertTrue(planned.getDataObject().getBoolean("deleted"));
		// Confirming also flags the audit's action as deleted and removes it from the plan's
		// stored actionsArray.
		assertTrue(planned.getActions().get(0).getDataObject().getBoolean("deleted"));
		assertTrue(plan.getDataObject().fetch().getList("actionsArray").isEmpty());
	}

	@Test
	public void townTabListsAnAuditWhoseCompanyWasDeleted() throws Exception
	{
		openAudits();
		createAudit("North", "Acme", "Aachen");
		backToList();
		Company bolt = createAudit("South", "Bolt", "Zwickau").getState().getAudit().getCompany();
		backToList();
		bolt.delete();
		// The audit stays listed after its company is deleted; its row only loses the company
		// name.
		waitFor("audit saved without company", () -> text(row(names().indexOf("South") + 1), R.id.txv_company).isEmpty());

		// The town tab loads the audits again from the store.
		TabLayout tabs = mMain.findViewById(R.id.tbl_tabs);
		tabs.getTabAt(1).select();
		waitFor("towns", () -> headers().equals(Collections.singletonList("Aachen")));
		// The audit without a company sits at position 0, ahead of the only header, Aachen.
		assertEquals("[South, North]", names().toString());
		View row = row(0);
		assertEquals("South", text(row, R.id.txv_title));
		assertEquals("", text(row, R.id.txv_town));
	}

	@Test
	public void deletingAuditsOneAfterAnotherKeepsEachPlansOwnActions() throws Exception
	{
		openAudits();
		createAudit("Free", "Acme", "Berlin");
		backToList();
		Audit alpha = createAudit("Alpha", "Acme", "Berlin").getState().getAudit();
		backToList();
		Audit beta = createAudit("Beta", "Acme", "Berlin").getState().getAudit();
		Plan alphaPlan = Plan.create(alpha);
		alphaPlan.setActions(new ArrayList<>(Collections.singletonList(new Action(alpha, alpha.getStandard().getRequirement("r111")))));
		alphaPlan.save();
		Action betaAction = new Action(beta, beta.getStandard().getRequirement("r111"));
		Plan betaPlan = Plan.create(beta);
		// Beta's plan holds its own action and one of Alpha's (r112), so two plans now use Alpha's
		// actions.
		betaPlan.setActions(new ArrayList<>(Arrays.asList(betaAction, new Action(alpha, alpha.getStandard().getRequirement("r112")))));
		betaPlan.save();
		// Both plans must be stored before the list is reopened and loads them.
		waitFor("plans saved", () -> ! alphaPlan.isNew() && ! betaPlan.isNew());

		// Opened again, the list loads the audits and then, once, the plans.
		mMain.onBackPressed();
		mMain.onBackPressed();
		// The two back presses have left the detail and the list; the dashboard tile then opens a
		// fresh list.
		mMain.findViewById(R.id.ll_dashboard_audit).performClick();
		mList = (AuditDashScreen) active();
		waitFor("plans", () -> field(mList, AuditDashScreen.class, "mPlans") != null);

		swipe("Free");
		// Alpha and Beta remain.
		waitFor("free deleted", () -> names().size() == 2);
		// Both plans hold one of Alpha's actions, so its delete asks first.
		swipe("Alpha");
		confirmation().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("alpha deleted", () -> names().equals(Collections.singletonList("Beta")));
		assertEquals(0, alphaPlan.getDataObject().fetch().getList("actionsArray").size());
		List<ParseObject> left = betaPlan.getDataObject().fetch().getList("actionsArray");
		assertEquals(1, left.size());
		// Only Beta's own action is left in its plan; Alpha's r112 action was taken out of it. The
		// check compares object ids.
		assertEquals(betaAction.getDataObject().getObjectId(), left.get(0).getObjectId());
	}

	/**
	 * Returns the newest AlertDialog only while it is showing and its message equals
	 * delete_audit_alert_msg; otherwise it returns null. A dismissed prompt therefore reads as no
	 * prompt, and so does any other alert. A null message becomes "null" through String.valueOf,
	 * so it never matches.
	 */
	private AlertDialog confirmation()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		boolean asks = dialog != null && dialog.isShowing() && mMain.getString(R.string.delete_audit_alert_msg).equals(String.valueOf(Shadows.shadowOf(dialog).getMessage()));
		return asks ? dialog : null;
	}

	/**
	 * Presses back and takes the now active screen as the list. It then waits until the refresh
	 * spinner has stopped and the adapter holds at least one item. A list with no items never
	 * meets this condition.
	 */
	private void backToList() throws Exception
	{
		mMain.onBackPressed();
		mList = (AuditDashScreen) active();
		waitFor("audit list", () -> ! ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) mMain.findViewById(R.id.swipe_refresh_layout)).isRefreshing() && mList.getAdapter().getItemCount() > 0);
	}

	/**
	 * Finds the first AuditItem with the given name by adapter position and hands it to the
	 * adapter's onItemSwiped as a left swipe, without going through ItemTouchHelper. Returns that
	 * audit, or null when no row has the name.
	 */
	private Audit swipe(String name)
	{
		for (int i = 0; i < mList.getAdapter().getItemCount(); i++)
		{
			IFlexible item = mList.getAdapter().getItem(i);
			if (item instanceof AuditItem && ((AuditItem) item).getAudit().getName().equals(name))
			{
				mList.getAdapter().onItemSwiped(i, ItemTouchHelper.LEFT);
				return ((AuditItem) item).getAudit();
			}
		}
		return null;
	}

	/**
	 * Audit names in the adapter's current order, with header items skipped.
	 */
	private List<String> names()
	{
		List<String> names = new ArrayList<>();
		for (IFlexible item : mList.getAdapter().getCurrentItems())
		{
			if (item instanceof AuditItem)
			{
				names.add(((AuditItem) item).getAudit().getName());
			}
		}
		return names;
	}

	/**
	 * Every header item is cast to SectionHeaderItem; the titles come back in adapter order.
	 */
	private List<String> headers()
	{
		List<String> titles = new ArrayList<>();
		for (IFlexible item : mList.getAdapter().getHeaderItems())
		{
			titles.add(((SectionHeaderItem) item).getTitle());
		}
		return titles;
	}

	private View row(int position)
	{
		RecyclerView list = mMain.findViewById(R.id.rcv_header_list_screen_recycler);
		// Laying out first makes the recycler bind view holders; the position is an adapter
		// position, with headers counted.
		layout(list);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}
}
