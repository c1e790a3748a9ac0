/*
 * Base list screen under a nav bar. It inflates one layout holding a swipe-to-refresh recycler, a
 * second recycler for expandable items, tabs, search, an empty state, two action buttons, and
 * frames for a header, actions and extra content. Subclasses configure all of these through
 * protected setters. Items are shown through one FlexibleAdapter, which can be replaced, moved to
 * the expandable recycler, or dropped along with the view. The views are looked up once in
 * onWrapContentView, so every setter that touches them must run after it.
 */
package com.dravarix.android.ui.base;

import android.content.Context;
import android.os.Build;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.dravarix.android.R;
import com.dravarix.android.ui.navbar.NavBarScreen;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import timber.log.Timber;

public abstract class ListScreen<V extends View, S> extends NavBarScreen<V, S>
        implements SwipeRefreshLayout.OnRefreshListener {

    private View mLayout;
    private Button mActionButton;
    private Button mSecondActionButton;
    private StatusRecyclerView mRecyclerView;
    private StatusRecyclerView mExpandableItemsRecyclerView;
    private View mTabContainer;
    private TabLayout mTabLayout;
    private SearchView mSearchView;
    private View mEmptyLayout;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * One adapter shared by whichever recycler is showing; clearAdapter replaces it and
     * onDestroyView sets it to null.
     */
    private FlexibleAdapter<IFlexible> mAdapter;
    /**
     * The last view passed to setHeaderView, which getHeaderView returns.
     */
    private View mHeaderView;
    private FrameLayout mActionContainer;
    private FrameLayout mAdditionalContent;
    private FrameLayout mHeaderFrame;
    private AppBarLayout mAppBarLayout;

    @Override
    protected View onCreateView(Context context, ViewGroup container, S extras) {
        // Returns no content view; this screen builds its layout in onWrapContentView instead.
        return null;
    }

    public ListScreen(Context context) {
        super(context);
    }

    public ListScreen(Context context, S data) {
        super(context, data);
    }

    @Override
    protected View onWrapContentView(View contentLayout) {
        // The contentLayout argument is not used: this screen's own layout is inflated and handed
        // to the superclass to wrap.
        mLayout = inflateLayout(R.layout.screen_header_list);
        mActionButton = mLayout.findViewById(R.id.btn_action);
        mSecondActionButton = mLayout.findViewById(R.id.btn_second_action);
        mRecyclerView = mLayout.findViewById(R.id.rcv_header_list_screen_recycler);
        mExpandableItemsRecyclerView = mLayout.findViewById(R.id.rcv_expandable_items);
        mTabContainer = mLayout.findViewById(R.id.ll_tabs);
        mTabLayout = mLayout.findViewById(R.id.tbl_tabs);
        mEmptyLayout = mLayout.findViewById(R.id.ll_empty_list_layout);
        mSearchView = mLayout.findViewById(R.id.srv_header_list_screen_search);
        mSwipeRefreshLayout = mLayout.findViewById(R.id.swipe_refresh_layout);
        // Pull-to-refresh calls onRefresh on this screen.
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mActionContainer = mLayout.findViewById(R.id.frl_action_frame);
        mAdditionalContent = mLayout.findViewById(R.id.frl_additional_list_content_frame);
        mHeaderFrame = mLayout.findViewById(R.id.frl_header_frame);

        mRecyclerView.setLayoutManager(onCreateLayoutManager());
        RecyclerView.ItemDecoration itemDecoration = onCreateDividerDecoration();
        if (itemDecoration != null) {
            mRecyclerView.addItemDecoration(itemDecoration);
        }
        // Starts with an empty adapter so the recycler has one before any items arrive.
        mAdapter = new FlexibleAdapter<IFlexible>(null);
        mRecyclerView.setAdapter(mAdapter);
        return super.onWrapContentView(mLayout);
    }

    @Override
    protected void onDestroyView() {
        super.onDestroyView();
        // Afterwards getAdapter returns null, and attachAdapter does nothing until a new adapter
        // exists.
        mAdapter = null;
        mRecyclerView = null;
    }

    protected void setHeaderView(View view) {
        mHeaderView = view;
        // Each call adds another child to the header frame; earlier header views stay in it.
        mHeaderFrame.addView(view);
    }

    protected void addAdditionalContent(View view) {
        mAdditionalContent.addView(view);
    }

    protected void clearAdapter() {
        // A new empty adapter replaces the old one even when the recycler is gone. Sticky headers,
        // drawn in the layout's sticky header frame, are enabled only on adapters created here.
        mAdapter = new FlexibleAdapter<IFlexible>(null);
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(mAdapter);
            mAdapter.setStickyHeaders(true, (ViewGroup) mLayout .findViewById(R.id.frl_header_list_screen_sticky_header));
        }
    }

    protected void setActionButtonTitle(int resId) {
        mActionButton.setText(resId);
    }

    protected void initActionButton(int resId, View.OnClickListener clickListener) {
        mActionButton.setText(resId);
        mActionButton.setOnClickListener(clickListener);
        // A null listener hides the whole action button row, so initActionButton(res, null) takes
        // the button out of view.
        mLayout.findViewById(R.id.ll_action_btn).setVisibility(clickListener != null ? View.VISIBLE : View.GONE);
    }

    protected void initActionButtons(int resId, int secondButtonId, View.OnClickListener clickListener, View.OnClickListener secondClickListener) {
        initActionButton(resId, clickListener);
        mSecondActionButton.setText(secondButtonId);
        mSecondActionButton.setOnClickListener(secondClickListener);
        // The second button is always made visible, even when its listener is null.
        mSecondActionButton.setVisibility(View.VISIBLE);
    }

    protected void setEmptyAttributes(int drawableId, int msgId, int descriptionId, int backgroundColor) {
        // Only this overload shows the description view.
        setEmptyAttributes(drawableId, msgId, backgroundColor);
        ((TextView) mEmptyLayout.findViewById(R.id.txv_empty_description)).setText(descriptionId);
        mEmptyLayout.findViewById(R.id.txv_empty_description).setVisibility(View.VISIBLE);
    }

    protected void setEmptyAttributes(int drawableId, int msgId, int backgroundColor) {
        ((ImageView) mEmptyLayout.findViewById(R.id.imv_empty_icon)).setImageResource(drawableId);
        ((TextView) mEmptyLayout.findViewById(R.id.txv_empty_message)).setText(msgId);
        // The background value is a resource id, applied to the whole layout.
        setBackgroundColor(backgroundColor);
    }

    protected void setEmptyView(View emptyLayout) {
        ((ViewGroup) mEmptyLayout).removeAllViews();
        ((ViewGroup) mEmptyLayout).addView(emptyLayout);
    }

    protected void setEmptyAttributesWithHeader(int drawableId, int msgId, int backgroundColor, int headerDrawableId) {
        setEmptyAttributes(drawableId, msgId, backgroundColor);
        final ImageView header = mEmptyLayout.findViewById(R.id.imv_empty_view_header);
        header.setVisibility(View.VISIBLE);
        header.setImageResource(headerDrawableId);
        // Pull the header up behind the nav bar once its height is known
        getNavBar().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) header.getLayoutParams();
                        // The negative top margin pulls the header up by the nav bar height plus
                        // two medium paddings: a 56 px nav bar with 8 px padding gives -72 px.
                        params.setMargins(0, getNavBar().getMeasuredHeight() * -1 - UiUtil.getDimensionPixels(getContext(), R.dimen.paddingMedium) * 2, 0, 0);
                        header.setLayoutParams(params);
                        // The listener removes itself, so the margin is set once, on the first
                        // layout pass after this call.
                        getNavBar().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    protected void setBackgroundColor(int background) {
        mLayout.setBackgroundResource(background);
    }

    @SuppressWarnings("deprecation")
    protected void showEmptyView(final Boolean show) {
        if (mEmptyLayout != null) {
            // The empty view becomes INVISIBLE rather than GONE, so it keeps its space; the
            // recycler is GONE whenever the empty view shows.
            mEmptyLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
        if (mRecyclerView != null) {
            mRecyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    protected void addTabs(String[] tabs, TabLayout.OnTabSelectedListener listener) {
        for (String t : tabs) {
            // Tabs are appended in array order after any existing ones, and each call registers
            // one more listener.
            mTabLayout.addTab(mTabLayout.newTab().setText(t));
        }
        mTabLayout.addOnTabSelectedListener(listener);
    }

    protected void setTabsEnabled(boolean isVisible) {
        mTabContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    protected Integer getSelectedTab() {
        // TabLayout returns -1 when no tab is selected.
        return mTabLayout.getSelectedTabPosition();
    }

    public void showActionContainer(View content) {
        // Works as a toggle keyed on the String tag. If the child on show has the same tag as
        // content, the container is cleared; otherwise content replaces it. Calling twice with a
        // view tagged "filter" shows it, then hides it.
        String currentTag = mActionContainer.getChildCount() > 0 ? (String) mActionContainer.getChildAt(0).getTag() : "";
        if (!((String) content.getTag()).equals(currentTag)) {
            // The slide transition runs only on API 21 and above; older versions swap the views
            // without animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) TransitionManager
                    .beginDelayedTransition(mActionContainer, new Slide(Gravity.TOP));

            mActionContainer.removeAllViewsInLayout();
            mActionContainer.addView(content);
        } else {
            clearActionContainer();
        }

    }

    public void clearActionContainer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) TransitionManager
                .beginDelayedTransition(mActionContainer, new Slide(Gravity.TOP));
        mActionContainer.removeAllViewsInLayout();
    }

    public void itemsAreExpandable() {
        // Moves the list to the expandable recycler: the plain one is hidden and emptied, and the
        // same adapter is attached to the new one, created afresh if onDestroyView cleared it.
        // Each call adds another divider.
        mRecyclerView.setVisibility(View.GONE);
        mRecyclerView.removeAllViews();
        mExpandableItemsRecyclerView.setVisibility(View.VISIBLE);
        mExpandableItemsRecyclerView.setLayoutManager(onCreateLayoutManager());
        RecyclerView.ItemDecoration itemDecoration = onCreateDividerDecoration();
        if (itemDecoration != null) {
            mExpandableItemsRecyclerView.addItemDecoration(itemDecoration);
        }
        if (mAdapter == null) {
            mAdapter = new FlexibleAdapter<IFlexible>(null);
        }
        mExpandableItemsRecyclerView.setAdapter(mAdapter);
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    public void attachAdapter() {
        // Reattaches only when both the recycler and an adapter exist.
        if (mRecyclerView != null && mAdapter != null) {
            mRecyclerView.setAdapter(mAdapter);
        }
    }

    public void setPaginationListener(FlexibleAdapter.EndlessScrollListener listener, @NonNull IFlexible callbackItem) {
        // The endless scroll threshold is set to 3 items, and callbackItem is passed to the
        // adapter together with the listener.
        mAdapter.setEndlessScrollListener(listener, callbackItem)
                .setEndlessScrollThreshold(3);
    }

    @NonNull
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        // Vertical and not reversed. The expandable recycler uses it too, so an override changes
        // both lists.
        return new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
    }

    @Nullable
    protected RecyclerView.ItemDecoration onCreateDividerDecoration() {
        // An override that returns null means no divider is added.
        return new DividerDecoration(getContext(), UiUtil.getColorCompat(getContext(), R.color.colorGrayDark), -1);
    }

    protected void setItemDecoration(RecyclerView.ItemDecoration itemDecoration) {
        // Only the first decoration is replaced; any others stay attached.
        if (mRecyclerView.getItemDecorationCount() > 0 && mRecyclerView.getItemDecorationAt(0) != null) {
            mRecyclerView.removeItemDecoration(mRecyclerView.getItemDecorationAt(0));
        }
        mRecyclerView.addItemDecoration(itemDecoration);
    }

    protected void setSearchVisible(boolean visible) {
        mLayout.findViewById(R.id.ll_search).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setSearchBackgroundColor(int color) {
        mSearchView.setBackgroundColor(getContext(), color);
    }

    protected void setSearchFilterIcon(boolean show) {
        mSearchView.showFilter(show);
    }

    protected void setSearchFilterClickListener(View.OnClickListener listener) {
        mSearchView.setFilterClickListener(listener);
    }

    protected void setFilterEnabled(boolean enabled) {
        mSearchView.setFilterEnabled(enabled);
    }

    protected void setSearchListener(TextListener listener) {
        mSearchView.setTextListener(listener);
    }

    protected void setSearchText(String text) {
        mSearchView.setSearchText(text);
    }

    protected void setShowProgress(final boolean show) {
        // Shows or hides the refresh spinner without calling onRefresh.
        mSwipeRefreshLayout.setRefreshing(show);
    }

    protected void setSwipeRefreshEnabled(final Boolean enable) {
        mSwipeRefreshLayout.setEnabled(enable);
    }

    protected void setEmptyText(final String text) {
        // The empty text goes to the main recycler only, not to the expandable one.
        mRecyclerView.setEmptyText(text);
    }

    public FlexibleAdapter<IFlexible> getAdapter() {
        return mAdapter;
    }

    @Override
    public void onRefresh() {
        // Only logs here, so pull-to-refresh reloads nothing unless a subclass overrides this.
        Timber.i("REFRESH");
    }
}
