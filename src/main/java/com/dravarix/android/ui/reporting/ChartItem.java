/*
 * A list item placed under a header that draws a bar chart for one chapter's state. The adapter
 * wraps the inflated item_chart layout in a Holder, and bindViewHolder passes the ChapterState to
 * that layout's ChartView. Equality and the hash code both depend only on the chapter.
 */
package com.dravarix.android.ui.reporting;

import android.view.View;

import com.dravarix.android.R;
import com.dravarix.android.ui.audit.chapters.ChapterState;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class ChartItem extends AbstractSectionableItem<FlexibleViewHolder, IHeader> {

	/**
	 * Captured at construction; every bind redraws from this same state object.
	 */
	final ChapterState mState;

	public ChartItem(IHeader header, ChapterState state) {
		super(header);
		mState = state;
	}

	@Override
	public boolean equals(Object o) {
		// Two items are equal when they hold the same chapter, even with different state objects.
		// hashCode uses the same chapter, so both agree in hashed collections.
		if (o instanceof ChartItem) {
			ChartItem inItem = (ChartItem) o;
			return inItem.mState.getChapter().equals(mState.getChapter());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return mState.getChapter().hashCode();
	}

	@Override
	public int getLayoutRes() {
		return R.layout.item_chart;
	}

	@Override
	public FlexibleViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
		return new Holder(view, adapter);
	}

	@Override
	public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, FlexibleViewHolder holder, int position, List<Object> payloads) {
		final Holder chartHolder = (Holder) holder;
		// The whole chart is redrawn on each bind, and payloads are ignored.
		chartHolder.mChart.drawChart(mState);
	}

	private class Holder extends FlexibleViewHolder {
		final View mView;
		final ChartView mChart;


		Holder(View view, FlexibleAdapter adapter) {
			super(view, adapter);
			this.mView = view;
			// The chart view is looked up once per holder and reused across binds.
			mChart = view.findViewById(R.id.chart_view);
		}
	}
}
