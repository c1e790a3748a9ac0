/*
 * An expandable list header for one chapter of an audit. It shows "label. title", the chapter's
 * percentage in its colour, and whether the result is final or temporary. Each item adds a single
 * ChartItem sub-item at construction, so expanding it reveals that chapter's chart. bindViewHolder
 * remembers the arrow view and tags it with this item, and both binding and setExpanded call
 * updateIconState to rotate the arrow to match the expansion state.
 */
package com.dravarix.android.ui.reporting;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravarix.android.R;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Chapter;
import com.dravarix.android.ui.audit.chapters.ChapterState;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractExpandableHeaderItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.viewholders.ExpandableViewHolder;

import java.lang.ref.WeakReference;
import java.util.List;

public class ReportingItem extends AbstractExpandableHeaderItem<ExpandableViewHolder, ISectionable> {
	private final Audit mAudit;
	private final Chapter mChapter;
	private final ChapterState mState;
	private final Context mContext;
	/**
	 * A weak reference to the arrow of the holder last bound to this item, so the item does not
	 * keep that view alive; it is null until the first bind.
	 */
	private WeakReference<View> mIcon;

	public ReportingItem(Context context, ChapterState chapterState) {
		super();
		mContext = context;
		mState = chapterState;
		mAudit = chapterState.getAudit();
		mChapter = chapterState.getChapter();

		// The chart child gets the same ChapterState, so the header and the chart are built from
		// the same data.
		addSubItem(new ChartItem(this, mState));
	}

	@Override
	public boolean equals(Object o) {
		// Items are equal when they hold the same chapter, and hashCode uses that chapter too, so
		// both agree.
		if (o instanceof ReportingItem) {
			ReportingItem inItem = (ReportingItem) o;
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
		return R.layout.item_reporting;
	}

	@Override
	public ExpandableViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
		return new Holder(view, adapter);
	}

	@Override
	public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ExpandableViewHolder holder, int position, List<Object> payloads) {
		final Holder chapterHolder = (Holder) holder;

		// The percentage, its colour and the completion state are recomputed from the chapter and
		// audit on every bind, so a rebind shows current values.
		double percentage = mChapter.getPercentage(mAudit);
		int percentageColor = mChapter.getPercentageColor(mAudit, percentage);
		// audit_percentage is a format string filled in with the double percentage.
		String percentageAsString = mContext.getString(R.string.audit_percentage, percentage);
		int resultText = mChapter.isCompleted(mAudit) ? R.string.audit_final_result : R.string.audit_temporarily_result;

		// The title is built in two steps, "label. " and then the appended title, so label 3 and
		// title X give "3. X".
		chapterHolder.mChapterTitle.setText(String.format("%s. ", mChapter.getLabel()));
		chapterHolder.mChapterTitle.append(mChapter.getTitle());
		chapterHolder.mPercentage.setText(percentageAsString);
		chapterHolder.mPercentage.setTextColor(mContext.getResources().getColor(percentageColor));
		chapterHolder.mResult.setText(resultText);

		mIcon = new WeakReference<View>(chapterHolder.mMainChapterArrow);
		// The arrow's tag is overwritten on each bind, so it always names the item bound to that
		// view most recently.
		chapterHolder.mMainChapterArrow.setTag(this);
		// Each bind brings the arrow in line with the current expansion state.
		updateIconState(isExpanded());
	}

	@Override
	public void setExpanded(boolean expanded) {
		super.setExpanded(expanded);
		// This runs after the superclass records the new state, so the arrow follows every expand
		// and collapse made through setExpanded.
		updateIconState(expanded);
	}

	private void updateIconState(final boolean expanded) {
		// There is nothing to rotate before the first bind or after the view has been
		// garbage-collected.
		final View icon = mIcon == null ? null: mIcon.get();

		if (icon != null) {
			// Posted so the rotation is applied on the view's thread after the current pass. The
			// arrow points down (0°) when expanded and right (−90°) when collapsed. Nothing happens
			// if the view now shows another item.
			icon.post(new Runnable() {
				@Override
				public void run() {
					if (icon.getTag() == ReportingItem.this) {
						icon.setRotation(expanded ? 0 : -90);
					}
				}
			});
		}
	}

	private static class Holder extends ExpandableViewHolder {
		final TextView mChapterTitle;
		final TextView mPercentage;
		final TextView mResult;
		final ImageView mMainChapterArrow;

		Holder(View view, FlexibleAdapter adapter) {
			super(view, adapter);

			mChapterTitle = view.findViewById(R.id.txv_chapter_title);
			mMainChapterArrow = view.findViewById(R.id.ic_chapter_arrow);
			mPercentage = view.findViewById(R.id.txt_percentage);
			mResult = view.findViewById(R.id.txt_result);
		}
	}
}
