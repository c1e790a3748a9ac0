/*
 * Builds a collapsible chapter row for a FlexibleAdapter list; its sub-items are the chapter's
 * direct sub-chapters and requirements that match the current search. The constructor creates the
 * children once from the ChapterState, and bindViewHolder draws the image, numbered title and
 * completion gauge. The expand arrow is rotated through a weak reference to the bound view, and
 * the view's tag guards it so a recycled view is never rotated for another item.
 */
package com.dravarix.android.ui.audit.chapters;

import android.content.Context;
import android.text.TextUtils;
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
import com.dravarix.android.ui.base.UiUtil;
import com.squareup.picasso.Picasso;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractExpandableHeaderItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.ISectionable;
import eu.davidea.viewholders.ExpandableViewHolder;

import java.lang.ref.WeakReference;
import java.util.List;

public class MainChapterItem
        extends AbstractExpandableHeaderItem<ExpandableViewHolder, ISectionable> {

    /**
     * Passed on to each SubChapterItem built in the constructor.
     */
    private SubChapterItem.ChapterInfoListener mChapterInfoListener;
    private final ChapterState mChapterState;
    /**
     * Arrow view from the last bind, held weakly so this item does not keep a recycled view alive.
     */
    private WeakReference<View> mIcon;

    public MainChapterItem(ChapterState chapterState, SubChapterItem.ChapterInfoListener chapterInfoListener) {
        mChapterState = chapterState;
        mChapterInfoListener = chapterInfoListener;
        // mIcon is still null at this point, so only the state is set and nothing is rotated.
        setExpanded(false);
        String text = mChapterState.getSearchText();
        Audit audit = mChapterState.getAudit();
        Chapter chapter = mChapterState.getChapter();
        ChapterFilter chapterFilter = mChapterState.getFilter();
        // Children are visited in order; each matching chapter or requirement becomes one
        // sub-item, and other node types are ignored.
        for (TreeNode child : chapter.getChildren()) {
            if (child instanceof Chapter) {
                // Null search text keeps every sub-chapter; otherwise a sub-chapter is kept only
                // if SearchHelper finds the text somewhere within it.
                if (text != null) {
                    if (!SearchHelper.searchChapterDeep((Chapter) child, text, mChapterState)) continue;
                }
                // The child chapter's state carries the same search text and filter one level
                // down.
                ChapterState childState = new ChapterState(audit, (Chapter) child, text, chapterFilter);
                SubChapterItem item = new SubChapterItem(0, childState, mChapterInfoListener);
                // Makes this item the section header of the sub-chapter.
                item.setHeader(this);
                addSubItem(item);
            } else if (child instanceof Requirement) {
                if (text != null)
                    if (!SearchHelper.searchReq((Requirement) child, text, mChapterState))
                        continue;
                // The requirement's state wraps this chapter's state.
                ReqState childState = new ReqState(mChapterState, (Requirement) child);
                RequirementItem item = new RequirementItem(childState, this, 0);
                addSubItem(item);
            }
        }
    }

    public ChapterState getChapterState() {
        return mChapterState;
    }

    @Override
    public boolean equals(Object inObject) {
        if (inObject instanceof MainChapterItem) {
            MainChapterItem inItem = (MainChapterItem) inObject;
            Chapter inItemChapter = inItem.mChapterState.getChapter();
            Chapter myChapter = mChapterState.getChapter();
            return inItemChapter.equals(myChapter);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mChapterState.getChapter().hashCode();
    }

    @Override
    public ExpandableViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> flexibleAdapter) {
        return new Holder(view, flexibleAdapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter flexibleAdapter, ExpandableViewHolder holder, int position, List payloads) {
        Holder chapterHolder = (Holder) holder;
        Audit audit = mChapterState.getAudit();
        Chapter chapter = mChapterState.getChapter();
        // A null or empty URL skips loading and shows the placeholder.
        if (!TextUtils.isEmpty(chapter.getImageUrl())) {
            Context context = chapterHolder.mChapterImage.getContext();
            Picasso.get().load(chapter.getImageUrl())
                    .placeholder(UiUtil.getDrawableCompat(context, R.drawable.img_chapter_placeholder))
                    .into(chapterHolder.mChapterImage);
        } else {
            Picasso.get().cancelRequest(chapterHolder.mChapterImage);
            chapterHolder.mChapterImage.setImageResource(R.drawable.img_chapter_placeholder);
        }
        // The title is the label, a dot, then the title with no space: label "2" and title "Scope"
        // give "2.Scope".
        chapterHolder.mChapterTitle.setText(String.format("%s.", chapter.getLabel()));
        chapterHolder.mChapterTitle.append(chapter.getTitle());

        mIcon = new WeakReference<>(chapterHolder.mMainChapterArrow);
        // The tag ties the arrow view to this item; updateIconState checks it before rotating.
        chapterHolder.mMainChapterArrow.setTag(this);
        // The gauge and the text both use completed requirements for this audit against all
        // requirements, passed in that order to the out_of string.
        int audited = chapter.getAllCompletedReqCount(audit);
        int total = chapter.getAllReqCount();
        chapterHolder.mChapterProgress.setProgress(audited, total);
        chapterHolder.mChapterProgress.setShowText(false);
        String value = holder.getContentView().getResources().getString(R.string.out_of, audited, total);
        chapterHolder.mTxvProgress.setText(value);
        // Sets the arrow angle for the current state again after a rebind.
        updateIconState(isExpanded());
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_chapter_main;
    }

    @Override
    public void setExpanded(boolean expanded) {
        super.setExpanded(expanded);
        updateIconState(expanded);
    }

    private void updateIconState(final boolean expanded) {
        final View icon =
                mIcon == null ? null : mIcon.get();
        if (icon != null) {
            // The rotation is posted to the view's message queue rather than applied directly. The
            // arrow sits at 0 degrees when expanded and -90 when collapsed. Nothing happens if the
            // view now shows another item.
            icon.post(new Runnable() {
                @Override
                public void run() {
                    if (icon.getTag() == MainChapterItem.this) {
                        icon.setRotation(expanded ? 0 : -90);
                    }
                }
            });

        }
    }

    /**
     * Looks up the row's child views once for each inflated layout.
     */
    private static class Holder extends ExpandableViewHolder {

        final ImageView mChapterImage;
        final TextView mChapterNumbering;
        final TextView mChapterTitle;
        final GaugeProgressView mChapterProgress;
        final TextView mTxvProgress;
        final ImageView mMainChapterArrow;
        Holder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            mChapterImage = view.findViewById(R.id.imv_chapter_image);
            mChapterNumbering = view.findViewById(R.id.txv_chapter_numbering);
            mChapterTitle = view.findViewById(R.id.txv_chapter_title);
            mChapterProgress = view.findViewById(R.id.gpv_chapter_progress);
            mTxvProgress = view.findViewById(R.id.txv_chapter_progress);
            mMainChapterArrow = view.findViewById(R.id.ic_main_chapter_arrow);
        }
    }
}
