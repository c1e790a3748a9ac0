package com.dravarix.android.ui.documents;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravarix.android.R;
import com.dravarix.android.ui.MainActivity;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the documents area (DocumentsDashboard) as the user opens it from the dashboard's documents tile, and
 * the rows its tabs show.
 */
public class DocumentsArea
{
	public final View root;
	public final TabLayout tabs;

	/** Taps the dashboard's documents tile of a started MainActivity. */
	public DocumentsArea(MainActivity main)
	{
		main.findViewById(R.id.ll_dashboard_documents).performClick();
		ViewGroup mainStack = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tvs_container)).getChildAt(0);
		root = mainStack.getChildAt(0);
		tabs = root.findViewById(R.id.tbl_tabs);
	}

	/** The screen root of the tab's inner stack. */
	public View tab(int position)
	{
		ViewGroup switcher = root.findViewById(R.id.tvs_container);
		return ((ViewGroup) switcher.getChildAt(position)).getChildAt(0);
	}

	public RecyclerView list(int position)
	{
		return tab(position).findViewById(R.id.rcv_header_list_screen_recycler);
	}

	public boolean loaded(int position)
	{
		RecyclerView list = list(position);
		return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
	}

	/** Lays the list out (without the animations that keep removed rows) and returns its rows' texts, top to bottom. */
	public static List<String> rows(RecyclerView list)
	{
		list.setItemAnimator(null);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			texts.add(((TextView) firstText(list.getChildAt(i))).getText().toString());
		}
		return texts;
	}

	/** Taps the row showing the text (its view holder listens on the row's content, inside a sticky-header frame). */
	public static void tap(RecyclerView list, String text)
	{
		View row = list.getChildAt(rows(list).indexOf(text));
		while (!row.hasOnClickListeners())
		{
			row = ((ViewGroup) row).getChildAt(0);
		}
		row.performClick();
	}

	private static View firstText(View view)
	{
		if (view instanceof TextView)
		{
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View text = firstText(((ViewGroup) view).getChildAt(i));
			if (text != null)
			{
				return text;
			}
		}
		return null;
	}
}
