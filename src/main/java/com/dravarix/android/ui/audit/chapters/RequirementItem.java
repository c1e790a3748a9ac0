/*
 * Renders one requirement as a sectionable row under a chapter header in a FlexibleAdapter list,
 * and tests it against search queries. Binding reads the requirement and its note from the audit
 * in the ReqState. The row background comes from the requirement's color, and the state icon shows
 * whether a note exists and is finished. The bookmark icon comes from the note when icons are
 * shown. Rows are indented by expansion level, and two items are equal when their requirements are
 * equal.
 */
package com.dravarix.android.ui.audit.chapters;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravarix.android.R;
import com.dravarix.android.models.ReqNote;
import com.dravarix.android.models.Requirement;
import com.dravarix.android.models.SearchHelper;
import com.dravarix.android.ui.base.UiUtil;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractSectionableItem;
import eu.davidea.flexibleadapter.items.IFilterable;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.io.Serializable;
import java.util.List;

/*
 *
 *  This class represent a leaf item in a chapter. It represent
 *  a Requirement.
 */
public class RequirementItem
        extends AbstractSectionableItem<FlexibleViewHolder, IHeader>
        implements IFilterable {

    // the state of the requirement item
    private final ReqState mReqState;
    /**
     * Depth in the chapter tree, used only to compute the left padding in bindViewHolder.
     */
    private final int mExpansionLevel;
    // whether to show bookmarked  and saved state
    private Boolean mShowIcons;



    /**
     * Package-private form that always shows the icons.
     */
    RequirementItem (ReqState reqState, IHeader header, int expansionLevel) {
        super(header);
        mReqState = reqState;
        // expansion level
        mExpansionLevel = expansionLevel;

        // always show the icons
        mShowIcons = true;

    }

    /**
     * Public form. Passing false for showIcons removes the bookmark and requirement icons from the
     * row.
     */
    public RequirementItem (ReqState reqState, IHeader header, int expansionLevel, boolean showIcons) {
        super(header);
        mReqState = reqState;
        // expansion level
        mExpansionLevel = expansionLevel;

        // show the icons only if requested
        mShowIcons = showIcons;

    }

    public ReqState getReqState() {
        return mReqState;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof RequirementItem) {
            RequirementItem ci = (RequirementItem) obj;
            // Equality depends only on the requirement, so items for the same requirement count as
            // equal even when their chapters differ. hashCode uses the same field to stay
            // consistent.
            return ci.mReqState.getRequirement().equals(mReqState.getRequirement());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mReqState.getRequirement().hashCode();
    }


    @Override
    public FlexibleViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new Holder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter,
                               FlexibleViewHolder holder,
                               int position,
                               List payloads) {

        Holder vHolder = (Holder) holder;

        Context context = vHolder.getContentView().getContext();
        Requirement req = mReqState.getRequirement();
        // Null when the audit has no note for this requirement. The bookmark and state-icon
        // branches below depend on that null.
        ReqNote reqNote = mReqState.getAudit().getNote(req.getRequirementId());

        // get the color of the requirement
        String color = req.getColor();
        // An empty or null color gives a white row. The value "1" maps to the blueLight resource.
        if(!TextUtils.isEmpty(color)) {
            if(color.equals("1"))
                vHolder.mView.setBackgroundColor(UiUtil.getColorCompat(context, R.color.blueLight));
            else {
                // A missing leading '#' is added before parsing, so "FF0000" becomes "#FF0000". A
                // value Color.parseColor rejects falls back to white.
                String mColor = "#"+ color ;
                try {
                    vHolder.mView.setBackgroundColor(Color.parseColor(color.startsWith("#") ? color : mColor));
                } catch (IllegalArgumentException e) {
                    // in case of any error
                    vHolder.mView.setBackgroundColor(UiUtil.getColorCompat(context, android.R.color.white));
                }
            }
        } else {
            vHolder.mView.setBackgroundColor(UiUtil.getColorCompat(context, android.R.color.white));
        }
        // bind the text label
        vHolder.mNumberingText.setText(req.getLabel());
        // bind the text description
        vHolder.mTitleText.setText(req.getDescription());

        // update bookmark state
        // mShowIcons is used to show and hide the icons
        // used in bookmarked list
        if (mShowIcons) {
            // Shown only when a note exists and is bookmarked. INVISIBLE keeps the icon's space,
            // so rows stay aligned.
            vHolder.mBookmarkIcon.setVisibility(reqNote != null && reqNote.isBookmarked() ? View.VISIBLE
                    : View.INVISIBLE);
        } else {
            vHolder.mBookmarkIcon.setVisibility(View.GONE);
            vHolder.mRequirementIcon.setVisibility(View.GONE);
        }


        // update saved state
        if (reqNote == null) {
            // No note means new, a note that is not finished means in progress, and a finished
            // note means done.
            vHolder.mStateIcon.setImageResource(R.drawable.ic_req_new);
        } else if (!reqNote.isFinished()) {
            vHolder.mStateIcon.setImageResource(R.drawable.ic_req_progress);
        } else {
            vHolder.mStateIcon.setImageResource(R.drawable.ic_req_done);
        }

        // indent the item according to its expansion level
        int padding = UiUtil.dpToPixels(context, 6 * (mExpansionLevel + 1 + 1));
        // Only the left padding changes: 6 dp times (level + 2), so level 0 gives 12 dp and level
        // 2 gives 24 dp.
        View view = holder.getContentView();
        view.setPadding(padding, view.getPaddingTop(),
                        view.getPaddingRight(), view.getPaddingBottom());

    }

    @Override
    public boolean filter(Serializable query) {
        // Matches on the requirement alone, using the query's string form.
        return SearchHelper.searchReq(mReqState.getRequirement(), query.toString());
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_requirement;
    }

    private class Holder extends FlexibleViewHolder {
        final ImageView mBookmarkIcon;
        final ImageView mStateIcon;
        final TextView mNumberingText;
        final TextView mTitleText;
        final View mRequirementIcon;
        /**
         * The row's root view. Its background carries the requirement color.
         */
        final View mView;

        Holder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            mView = view;
            mRequirementIcon = view.findViewById(R.id.v_requirement_item);
            mBookmarkIcon = view.findViewById(R.id.imv_req_bookmark);
            mNumberingText = view.findViewById(R.id.txv_req_numbering);
            mTitleText = view.findViewById(R.id.txv_req_title);
            mStateIcon =  view.findViewById(R.id.imv_req_state);
        }
    }
}
