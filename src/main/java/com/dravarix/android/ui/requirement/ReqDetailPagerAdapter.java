/*
 * Pager adapter that builds one requirement detail page per ReqDetailState, in list order, for a
 * swipeable fullscreen view. Each page is a new ReqDetailView created when the pager asks for that
 * position and is removed when the pager destroys it. A map keyed by position tracks the pages
 * that are currently attached. A separately held current view starts as the first page created and
 * can be replaced by the caller.
 */
package com.dravarix.android.ui.requirement;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.dravarix.android.ui.audit.chapters.ReqDetailView;
import com.dravarix.android.ui.base.UIScreen;

import java.util.HashMap;
import java.util.List;

/**
 * <p>
 * This class is responsible for loading swipable pages in Requirement Detail fullscreen.
 *
 */
public class ReqDetailPagerAdapter extends PagerAdapter {
    private Context mContext;
    private Activity mActivity;
    private List<ReqDetailState> mReqDetailStates;
    private final UIScreen mParent;
    /**
     * Holds only the pages that are attached at the moment, keyed by position; entries are put in
     * instantiateItem and removed in destroyItem.
     */
    private HashMap<Integer, ReqDetailView> mPageMap;
    private ReqDetailView mCurrentView;
    private boolean mActionTabOnLoad;

    public ReqDetailPagerAdapter(Context context, List<ReqDetailState> reqDetailState, final UIScreen parent,Activity activity,Boolean actionTabOnLoad) {
        this.mContext = context;
        this.mReqDetailStates = reqDetailState;
        this.mParent = parent;
        this.mActivity = activity;
        mPageMap = new HashMap<>();
        this.mActionTabOnLoad=actionTabOnLoad;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages rather than failing.
        return this.mReqDetailStates == null ? 0 : this.mReqDetailStates.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Identity is enough because instantiateItem returns the page view itself as the key
        // object.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ReqDetailView reqDetailView = new ReqDetailView(mContext);

            // When the state holds no note, the page gets a fresh state from the two-argument
            // constructor, which finds the audit's existing note for the requirement or creates a
            // new one.
            if(this.mReqDetailStates.get(position).getReqNote() != null){
                reqDetailView.setData(this.mReqDetailStates.get(position),mActivity);
            }else {
                reqDetailView.setData(new ReqDetailState(this.mReqDetailStates.get(position).getAudit(),this.mReqDetailStates.get(position).getRequirement()),mActivity);
            }
            // Every page built by this adapter opens on the action tab when the flag was true at
            // construction.
            if(mActionTabOnLoad){
                reqDetailView.showActionTabOnLoad();
            }
            // A page becomes the current view only when no other page is attached, e.g. the first
            // page built after the pager starts or after all pages were destroyed.
            if (mPageMap.isEmpty()) {
                mCurrentView = reqDetailView;
            }
            mPageMap.put(position, reqDetailView);
            container.addView(reqDetailView);
        return reqDetailView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
        // Drops the entry for this position so the map lists only attached pages.
        mPageMap.remove(position);
    }
    public ReqDetailView getCurrentView() {
        return mCurrentView;
    }

    public void setmCurrentView(ReqDetailView mCurrentView) {
        this.mCurrentView = mCurrentView;
    }

    public HashMap<Integer, ReqDetailView> getmPageMap() {
        return mPageMap;
    }
}
