/*
 * Checks the reporting tab of a new audit before and after all five requirements get finished
 * evaluations. The header starts at 0/5, 0% and a provisional result, then is polled until it
 * shows 5/5, the audit's own percentage and a final result. The first chapter is then expanded and
 * its bars are read as one grade-to-count line, with private views reached through the field
 * helper.
 */
package com.dravarix.android.ui.reporting;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dravarix.android.R;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.ReqNote;
import com.dravarix.android.ui.AuditTab;
import com.dravarix.android.ui.audit.AuditTestCase;
import com.dravarix.android.ui.audit.detail.AuditDetailScreen;
import com.dravarix.android.ui.base.ListScreen;
import com.dravarix.android.ui.base.TabBarScreen;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ReportingScreenTest extends AuditTestCase
{
	@Test
	public void reportingCountsEvaluationsAndFollowsChanges() throws Exception
	{
		openAudits();
		AuditDetailScreen detail = createAudit("Audit one", "Acme", "Berlin");
		((TabLayout) field(detail, TabBarScreen.class, "mTabLayout")).getTabAt(2).select();
		// Selecting tab index 2 shows the reporting screen, which tab then returns for the
		// reporting entry.
		ReportingScreen reporting = (ReportingScreen) tab(detail, AuditTab.REPORTING);
		View header = ((ViewGroup) field(reporting, ListScreen.class, "mHeaderFrame")).getChildAt(0);
		assertEquals("0/5", text(header, R.id.txv_audit_progress));
		assertEquals("0%", text(header, R.id.txt_header_percentage));
		assertEquals("Provisional result", text(header, R.id.txt_header_result));

		Audit audit = detail.getState().getAudit();
		// Each of the five requirements gets a finished note, all graded A except r112, which is
		// B.
		for (String id : new String[]{"r111", "r112", "r113", "r21", "r22"})
		{
			ReqNote note = new ReqNote(audit, audit.getRequirement(id));
			note.setEvaluation(id.equals("r112") ? "B" : "A");
			note.setFinished(true);
			note.save();
		}
		// The header follows the saved notes without a reload, so it is polled until the count
		// reads 5/5.
		waitFor("all evaluated", () -> text(header, R.id.txv_audit_progress).equals("5/5"));
		// "%.0f%%" rounds the percentage to a whole number with a percent sign, so 83.4 shows as
		// "83%".
		assertEquals(String.format("%.0f%%", audit.getPercentage()), text(header, R.id.txt_header_percentage));
		assertEquals("Final result", text(header, R.id.txt_header_result));

		reporting.getAdapter().expand(0);
		RecyclerView list = (RecyclerView) field(reporting, ListScreen.class, "mExpandableItemsRecyclerView");
		// Expanding alone creates no view holders; laying the list out gives rows 0 and 1 holders
		// to read.
		layout(list);
		assertEquals("1. Management", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.txv_chapter_title));
		ViewGroup bars = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ll_content);
		waitFor("bars", () -> bars.getChildCount() == 5);
		StringBuilder counts = new StringBuilder();
		for (int i = 0; i < bars.getChildCount(); i++)
		{
			counts.append(text(bars.getChildAt(i), R.id.txv_chart_id)).append('=').append(text(bars.getChildAt(i), R.id.txv_chart_count)).append(' ');
		}
		// The three notes starting with r11 fall in the first chapter: two A and one B, with no C,
		// D or N/A.
		assertEquals("A=2 B=1 C=0 D=0 N/A=0 ", counts.toString());
	}
}
