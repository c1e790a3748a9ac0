/*
 * Represents one chapter as an expandable header whose sub items are child chapters and
 * requirements, built recursively from the chapter tree when the item is constructed. During
 * construction a child is kept only when there is no search text or the search helper matches it.
 * Each child chapter gets its own ChapterState with the same audit, search text and filter.
 * Binding shows the chapter label and title and a more-info button that forwards to
 * ChapterInfoListener. It also shows an expand arrow whose rotation follows the expanded state
 * through a weakly held reference to the last bound button.
 */
package com.dravarix.android.ui.audit.chapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravarix.android.R;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Chapter;
import com.dravarix.android.models.Requirement;
import com.dravarix.android.models.SearchHelper;
import com.dravarix.android.models.TreeNode;
import com.dravarix.android.ui.base.UiUtil;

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

/*
 **
 **  This class represent a chapter in the chapter tree.
 **
 **  The item is a header for a list of sub item. Sub item can be Chapter
 **  or Requirement.
 **
 **/

public class SubChapterItem
        extends AbstractExpandableHeaderItem<ExpandableViewHolder, ISectionable>
        implements ISectionable<ExpandableViewHolder, IHeader>, IFilterable {

    /**
     * Set by the parent item when this chapter is nested. It stays null until setHeader is called.
     */
    private IHeader mHeader;
    private final ChapterState mChapterState;

    private final int mExpansionLevel;
    /**
     * Weak, so the item does not keep a recycled row alive. It points only at the expand button
     * from the most recent bind.
     */
    private WeakReference<View> mIcon;
    /**
     * May be null. The more-info click checks for null before calling it.
     */
    private ChapterInfoListener mChapterInfoListener;




    public interface ChapterInfoListener {
        void onMoreInfoClicked(String label, String description);
    }


    /**
     * The whole subtree is built eagerly, because each child chapter runs this constructor for its
     * own children. Child chapters are created at this item's expansion level plus one.
     */
    SubChapterItem(int expansionLevel, ChapterState chapterState, ChapterInfoListener listener) {
        // Fields are assigned before setExpanded(false) runs. mIcon is still null at that point,
        // so updateIconState only records the collapsed state.
        mExpansionLevel = expansionLevel;

        mChapterState = chapterState;


        mChapterInfoListener = listener;

        // start collapsed
        setExpanded(false);

        String searchText = mChapterState.getSearchText();
        Audit audit = mChapterState.getAudit();
        Chapter chapter = mChapterState.getChapter();
        ChapterFilter filter = mChapterState.getFilter();
        // Children are added in the order the chapter returns them. Nodes that are neither a
        // Chapter nor a Requirement are skipped.
        for (TreeNode node : chapter.getChildren()) {
            if (node instanceof Chapter) {
                // The deep search keeps a child chapter only when it or something beneath it
                // matches, so empty branches are left out.
                if (searchText == null ||
                        SearchHelper.searchChapterDeep((Chapter) node, searchText, mChapterState)) {
                    ChapterState subState = new ChapterState(audit, (Chapter) node,
                            searchText, filter);

                    SubChapterItem subChapterItem = new SubChapterItem(mExpansionLevel + 1, subState,
                            mChapterInfoListener);
                    // Gives the nested chapter its header link. Requirement items get the same
                    // link through their constructor argument.
                    subChapterItem.setHeader(this);
                    addSubItem(subChapterItem);
                }
            } else if (node instanceof Requirement) {
                if (searchText == null || SearchHelper.searchReq((Requirement)node, searchText,
                        mChapterState)) {
                    RequirementItem requirementItem =
                            new RequirementItem(new ReqState(mChapterState, (Requirement) node), this, mExpansionLevel + 1);
                    addSubItem(requirementItem);
                }
            }
        }
    }



    public ChapterState getChapterState() {
        return mChapterState;
    }



    @Override
    public int getExpansionLevel() {
        return mExpansionLevel;
    }

    @Override
    public ExpandableViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new Holder(view, adapter);
    }


    @Override
    public void bindViewHolder(final FlexibleAdapter adapter, final ExpandableViewHolder holder,
                               int position, List payloads) {
        Holder hl = (Holder) holder;
        Context context = holder.getContentView().getContext();

        final Chapter chapter = mChapterState.getChapter();

        // gives the chapter title numbering
        hl.mNumberingView.setText(chapter.getLabel());
        // gives the chapter title
        hl.mTitleView.setText(chapter.getTitle());
        // The more-info button is removed from layout when the chapter has no info text.
        hl.mMoreInfo.setVisibility(chapter.getChapterInfo().isEmpty() ?
                View.GONE : View.VISIBLE);
        hl.mMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                        if (mChapterInfoListener != null)
                            mChapterInfoListener.onMoreInfoClicked(chapter.getTitle(),
                                    chapter.getChapterInfo());
            }
        });

        // handle the expand button state
        mIcon = new WeakReference<>(hl.mExpandBtn);
        // Tags the button with this item, so a posted rotation can tell whether the recycled view
        // still shows this chapter.
        hl.mExpandBtn.setTag(this);

        // Brings the arrow on a reused view into line with this item's current expanded state.
        updateIconState(isExpanded());

        // indent the item according to its expansion level
        int padding = UiUtil.dpToPixels(context, 6 * (mExpansionLevel + 1 + 1));
        View view = holder.getContentView();
        view.setPadding(padding, view.getPaddingTop(),
                view.getPaddingRight(), view.getPaddingBottom());
    }


    /**
     * This is able to correctly update the rotation image.
     *
     * @param expanded whether the item is expanded or collapsed
     */
    private void updateIconState(final boolean expanded) {
        final View icon = mIcon == null ? null : mIcon.get();
        if (icon != null) {
            icon.post(new Runnable() {
                @Override
                public void run() {
                    // Posted to the view's message queue, so the rotation is applied after the
                    // current pass. 90 degrees marks expanded and 0 marks collapsed. Nothing
                    // happens if the view now shows another item.
                    if (icon.getTag() == SubChapterItem.this) {
                        icon.setRotation(expanded ? 90f : 0f);
                    }
                }
            });
        }
    }

    @Override
    public void setExpanded(boolean expanded) {
        //update icon rotate state when rotation
        super.setExpanded(expanded);
        // Rotates the arrow whenever the adapter expands or collapses the item, not only when the
        // row is bound.
        updateIconState(expanded);
    }

    @Override
    public IHeader getHeader() {
        return mHeader;
    }

    @Override
    public void setHeader(IHeader header) {
        mHeader = header;
    }

    @Override
    public boolean filter(Serializable query) {
        // Matches this chapter alone through searchChapter. The deep search in the constructor
        // decides which children exist.
        return SearchHelper.searchChapter(mChapterState.getChapter(), query.toString());
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_chapter_sub;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity equality, so two items built for the same chapter are never equal.
        return this == obj;
    }

    private class Holder extends ExpandableViewHolder {
        final TextView mNumberingView;

        final TextView mTitleView;
        final ImageView mExpandBtn;
        final ImageView mMoreInfo;

        public Holder(View view, FlexibleAdapter adapter) {
            // Binds the numbering, title, expand-arrow and more-info views from item_chapter_sub.
            super(view, adapter, true);
            mNumberingView = view.findViewById(R.id.txv_chapter_numbering);
            mTitleView = view.findViewById(R.id.txv_chapter_title);
            mExpandBtn = view.findViewById(R.id.imb_expand);
            mMoreInfo = view.findViewById(R.id.imv_more_info);
        }
    }
}
