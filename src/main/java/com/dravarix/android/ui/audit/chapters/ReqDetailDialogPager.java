/*
 * Shows one dialog at a time that pages through requirement detail views with a ViewPager, and
 * passes picked images, QR results and permission grants to the page in view. All state lives in
 * static fields, so each showDialog call replaces the previous dialog, layout and adapter. Both
 * entry points follow the same steps: store their arguments, dismiss any open dialog, inflate and
 * wire the layout in initView, then build and show the Dialog in show(). initView must run before
 * show(), because show() uses the layout it creates. The current page's onSwipeorClose is called
 * before a page is left by swipe, arrow button, close icon or back key.
 */
package com.dravarix.android.ui.audit.chapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.dravarix.android.R;
import com.dravarix.android.ui.base.UIScreen;
import com.dravarix.android.ui.requirement.ReqDetailPagerAdapter;
import com.dravarix.android.ui.requirement.ReqDetailState;
import com.dravarix.android.ui.requirement.RequirementSwipeState;

public class ReqDetailDialogPager {


    /**
     * Static fields hold one dialog and its views, adapter and pager. Listeners read these fields
     * when an event fires, not when they are created.
     */
    private static ReqDetailState mReqState;
    private static UIScreen mParent;
    private static Activity mActivity;
    private static Context mContext;
    private static Dialog mDialog;
    private static View mLayout;
    private static ImageView mCloseIcon;
    /**
     * Handed to the adapter in initView. It is true only when the dialog is opened through
     * showDialogOnActionTab.
     */
    private static boolean mShowActionTabOnLoad;
    private static ImageView mBtnPreviousReq;
    private static ImageView mBtnNextReq;
    /**
     * Stays null until the first initView runs, which is why the public forwarding methods check
     * it before use.
     */
    private static ReqDetailPagerAdapter mAdapter;
    private static ViewPagerCustomDuration mViewPager;
    private static RequirementSwipeState mReqSwipeState;



    public static Dialog showDialog(Context context, ReqDetailState reqState,
                                        UIScreen fragment, Activity activity, RequirementSwipeState reqSwipeState) {

        mReqState = reqState;
        mContext = context;
        mActivity = activity;
        mParent = fragment;
        mReqSwipeState = reqSwipeState;

        // Reset on every call, because the static field would otherwise keep true from an earlier
        // showDialogOnActionTab.
        mShowActionTabOnLoad = false;

        // Closes a dialog left over from a previous call before initView replaces the layout and
        // adapter.
        dismissDialog();
        initView();
        return show();
    }


    /**
     * Same steps as showDialog. The only difference is that mShowActionTabOnLoad is set to true,
     * and initView passes that to the adapter.
     */
    public static Dialog showDialogOnActionTab(Context context, ReqDetailState reqState,
                                                   UIScreen fragment, Activity activity, RequirementSwipeState reqSwipeState) {
        mReqState = reqState;
        mContext = context;
        mActivity = activity;
        mParent = fragment;
        mReqSwipeState = reqSwipeState;

        mShowActionTabOnLoad = true;

        dismissDialog();
        initView();
        return show();
    }

    private static Dialog show() {
        dismissDialog();

        mDialog = new Dialog(mContext, R.style.CustomDialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mDialog.setContentView(mLayout);
        mDialog.setCancelable(true);
        // Touches outside do not close the dialog. The back key is handled by the key listener set
        // below.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();


        mDialog.setOnKeyListener(new Dialog.OnKeyListener() {



            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // On back, the current page gets onSwipeorClose before the dialog closes.
                // Returning true keeps the dialog's default back handling from also running.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mAdapter.getCurrentView() != null) mAdapter.getCurrentView().onSwipeorClose(mContext);
                    dismissDialog();
                    return true; // back key consumed
                } else
                    return false; // pass on to be processed as normal
            }
        });



        return mDialog;
    }

    /**
     * Does nothing when no dialog has been created yet. Otherwise it dismisses the dialog and asks
     * the adapter's current page to dismiss its contact dialog.
     */
    public static void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            if(mAdapter != null && mAdapter.getCurrentView() !=null )
                mAdapter.getCurrentView().dismissContactDialog();
        }
    }

    private static void initView() {

        mLayout = LayoutInflater.from(mContext).inflate(R.layout.req_detail_dialog_with_viewpager, null);

        mBtnPreviousReq = mLayout.findViewById(R.id.btn_previous_req);
        mBtnPreviousReq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page being left is notified first, and then the pager moves back one
                // position. Factor 5 applies only to this button-driven move, and 2 is restored
                // afterwards.
                if (mAdapter.getCurrentView() != null) mAdapter.getCurrentView().onSwipeorClose(mContext);

                mViewPager.setScrollDurationFactor(5);

                mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
                mViewPager.setScrollDurationFactor(2);
            }
        });

        mBtnNextReq = mLayout.findViewById(R.id.btn_next_req);
        mBtnNextReq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the previous-button handler but moves forward one position, with the
                // same temporary factor of 5.
                if (mAdapter.getCurrentView() != null) mAdapter.getCurrentView().onSwipeorClose(mContext);

                mViewPager.setScrollDurationFactor(5);
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                mViewPager.setScrollDurationFactor(2);

            }
        });



        mViewPager = mLayout.findViewById(R.id.req_details_view_pager);
        // Base duration factor for page changes. The arrow handlers raise it only around their
        // setCurrentItem call.
        mViewPager.setScrollDurationFactor(2);

        // The adapter receives every detail state held by the swipe state, along with the flag
        // that says whether to open on the action tab.
        mAdapter = new ReqDetailPagerAdapter(mContext, mReqSwipeState.getReqDetailStates(), mParent, mActivity, mShowActionTabOnLoad);

        // The listener is attached before the adapter is set and the starting page is taken from
        // the swipe state's current page.
        mViewPager.addOnPageChangeListener(new PageChangeListener());
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(mReqSwipeState.getCurrentPage());

        // Sets the arrows for the starting page here, because PageChangeListener only updates them
        // when the page changes.
        hideOrShowArrowButtons();


        mCloseIcon = mLayout.findViewById(R.id.ic_close_req_detail_dialog);
        mCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mContext != null) {
                    if(mAdapter.getCurrentView() != null) mAdapter.getCurrentView().onSwipeorClose(mContext);
                }

                dismissDialog();
            }
        });
    }

    /**
     * This method and the three after it pass outside results to whichever page is current. The
     * result is dropped when no adapter or current view exists.
     */
    public static void ImagesPicked(Parcelable[] images){
        if (mAdapter != null && mAdapter.getCurrentView() != null)
            mAdapter.getCurrentView().onImagesPicked(images);
    }

    public static void addQRCodeResult(String qrResult)  {

        if (mAdapter != null && mAdapter.getCurrentView() != null)
            mAdapter.getCurrentView().addQRResult(qrResult);


    }

    public static void AudioPermission(){
        if (mAdapter != null && mAdapter.getCurrentView() != null)
            mAdapter.getCurrentView().AudioPermissionGranted();
    }

    public static void CameraPermission()
    {
        if (mAdapter != null && mAdapter.getCurrentView() != null)
            mAdapter.getCurrentView().onCameraPermissionGranted();

    }
    /**
     * With one page both arrows are hidden. With three pages, position 0 hides only previous,
     * position 2 hides only next, and position 1 shows both. INVISIBLE keeps the space each arrow
     * takes in the layout.
     */
    private static void hideOrShowArrowButtons() {
        if(mAdapter.getCount() ==1){
            mBtnPreviousReq.setVisibility(View.INVISIBLE);
            mBtnNextReq.setVisibility(View.INVISIBLE);
        } else {
            if(mViewPager.getCurrentItem() == 0){
                mBtnPreviousReq.setVisibility(View.INVISIBLE);
                mBtnNextReq.setVisibility(View.VISIBLE);
            }

            else if(mViewPager.getCurrentItem() == mAdapter.getCount() -1){
                mBtnPreviousReq.setVisibility(View.VISIBLE);
                mBtnNextReq.setVisibility(View.INVISIBLE);
            }
            else {
                mBtnPreviousReq.setVisibility(View.VISIBLE);
                mBtnNextReq.setVisibility(View.VISIBLE);
            }
        }
    }

    public static class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int pos) {
            // The page being left is notified before the adapter's current view is switched to the
            // view stored in its page map for pos. The arrows are then updated for the new
            // position.
            if (mAdapter.getCurrentView() != null) mAdapter.getCurrentView().onSwipeorClose(mContext);

            mAdapter.setmCurrentView((ReqDetailView) mAdapter.getmPageMap().get(pos));
            hideOrShowArrowButtons();

        }

        @Override
        public void onPageScrollStateChanged(int i) {


        }
    }
}
