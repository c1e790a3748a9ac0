/*
 * Header row for one chapter that expands to show its direct child chapters and requirements. The
 * constructor builds all sub-items eagerly, keeping only children that match the chapter state's
 * search text; null search text keeps every child. Binding shows the label, title and an info
 * icon, and rotates the expand icon to match the expansion state. Equality and hash code depend
 * only on the chapter, so items rebuilt on a reload match the previous ones for the same chapter.
 */
package com.dravarix.android.ui.audit.chapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravarix.android.R;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Chapter;
import com.dravarix.android.models.Requirement;
import com.dravarix.android.models.SearchHelper;
import com.dravarix.android.models.TreeNode;
import com.dravarix.android.ui.base.GaugeProgressView;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractExpandableHeaderItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.viewholders.ExpandableViewHolder;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.List;

public class ParentChapterItem extends AbstractExpandableHeaderItem<ExpandableViewHolder, ISectionable> implements ISectionable<ExpandableViewHolder, IHeader>, IFilterable {
    private final ChapterState mChapterState;
    private SubChapterItem.ChapterInfoListener mChapterInfoListener;
    /**
     * Weak so the item does not keep a recycled row view alive; it refers to the most recently
     * bound expand button.
     */
    private WeakReference<View> mIcon;

    public ParentChapterItem(ChapterState chapterState, SubChapterItem.ChapterInfoListener chapterInfoListener) {
        mChapterState = chapterState;
        mChapterInfoListener = chapterInfoListener;
        // mIcon is still null at this point, so this call changes no icon.
        setExpanded(false);

        String searchText = mChapterState.getSearchText();
        Audit audit = mChapterState.getAudit();
        Chapter chapter = mChapterState.getChapter();
        ChapterFilter chapterFilter = mChapterState.getFilter();

        for (TreeNode n : chapter.getChildren()) {
            if (n instanceof Chapter) {
                boolean add = true;
                if (searchText != null) {
                    if (!SearchHelper.searchChapterDeep((Chapter) n, searchText, mChapterState)) {
                        add = false;
                    }
                }

                if (add) {
                    // The child's state carries the same search text and filter down so nested
                    // items are filtered the same way.
                    ChapterState subChapterState = new ChapterState(audit, (Chapter) n, searchText, chapterFilter);
                    SubChapterItem subChapterItem = new SubChapterItem(0, subChapterState, mChapterInfoListener);
                    // Links the sub-chapter back to this header. Requirement items receive the
                    // header through their constructor instead.
                    subChapterItem.setHeader(this);
                    addSubItem(subChapterItem);
                }
            } else if (n instanceof Requirement) {
                // Null search text keeps every requirement, matching the chapter branch above.
                if (searchText == null || SearchHelper.searchReq((Requirement) n, searchText, mChapterState)) {
                    ReqState reqState = new ReqState(mChapterState, (Requirement) n);
                    RequirementItem requirementItem = new RequirementItem(reqState, this, 0);
                    addSubItem(requirementItem);
                }
            }
        }
    }


    public ChapterState getChapterState() {
        return mChapterState;
    }

    @Override
    public IHeader getHeader() {
        return null;
    }

    @Override
    public void setHeader(IHeader header) {

    }

    @Override
    public boolean filter(Serializable constraint) {
        return false;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_chapter_parent;
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof ParentChapterItem) {
            // Two items for the same chapter compare equal even when built from different
            // ChapterState objects.
            return ((ParentChapterItem) object).mChapterState.getChapter().equals(mChapterState.getChapter());
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals by hashing the same chapter.
        return mChapterState.getChapter().hashCode();
    }

    @Override
    public ExpandableViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new Holder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, ExpandableViewHolder holder, int position, List payloads) {
        Holder holder1 = (Holder) holder;

        mChapterState.getAudit();
        Chapter chapter = mChapterState.getChapter();

        holder1.mNumberingView.setText(chapter.getLabel());
        holder1.mTitleView.setText(chapter.getTitle());
        // Hide the info icon if no info is available
        holder1.mMoreInfo.setVisibility(chapter.getChapterInfo().isEmpty() ? View.GONE : View.VISIBLE);
        holder1.mMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mChapterInfoListener != null) {
                    mChapterInfoListener.onMoreInfoClicked(chapter.getTitle(), chapter.getChapterInfo());
                }
            }
        });


        // The tag ties the button to this item, so a rotation posted later can tell whether the
        // row has been recycled for another item.
        mIcon = new WeakReference<>(holder1.mExpandBtn);
        holder1.mExpandBtn.setTag(this);
        // Restores the rotation for the current state on every rebind, because a recycled view may
        // still carry another item's rotation.
        updateIconState(isExpanded());
    }

    private void updateIconState(final boolean isExpanding) {
        final View icon = (mIcon == null ? null : mIcon.get());
        if (icon != null) {
            // The rotation is posted so it runs after the current pass: 90 degrees when expanded,
            // 0 when collapsed. Nothing happens if no view is bound, the view has been
            // collected, or the view now shows another item.
            icon.post(new Runnable() {
                @Override
                public void run() {
                    if (icon.getTag() == ParentChapterItem.this) {
                        icon.setRotation(isExpanding ? 90 : 0);
                    }
                }
            });
        }
    }

    /**
     * Overridden so that every expand or collapse, including ones the adapter triggers, also
     * rotates the icon. Example: expanding sets 90 degrees and collapsing sets 0.
     */
    @Override
    public void setExpanded(boolean expanded) {
        super.setExpanded(expanded);
        updateIconState(expanded);
    }


    private class Holder extends ExpandableViewHolder {
        final TextView mNumberingView;
        final TextView mTitleView;
        final ImageView mExpandBtn;
        final ImageView mMoreInfo;
        final GaugeProgressView mProgressView;

        public Holder(View view, FlexibleAdapter adapter) {
            super(view, adapter, true);

            mNumberingView = view.findViewById(R.id.txv_chapter_numbering);
            mTitleView = view.findViewById(R.id.txv_chapter_title);
            mExpandBtn = view.findViewById(R.id.imb_expand);
            mMoreInfo = view.findViewById(R.id.imv_more_info);
            mProgressView = view.findViewById(R.id.gpv_chapter_progress);
        }
    }
}
