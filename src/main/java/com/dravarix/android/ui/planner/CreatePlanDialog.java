/*
 * Runs a two-step dialog that creates a plan: step 1 asks for a name and step 2 asks for an icon
 * picked from a grid, after which a new Plan is saved. All state lives in static fields, so each
 * showDialog call rebuilds the layout and listeners and replaces any earlier dialog. showDialog
 * calls init before show because show uses the inflated layout as the dialog content. mCurrentStep
 * decides what the Next button does, and setCurrentStep swaps the visible views and the progress
 * dots. Icons load through an AsyncCall whose callback builds the grid adapter, and that adapter's
 * click listener tracks the single selected icon.
 */
package com.dravarix.android.ui.planner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravarix.android.R;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncCallback;
import com.dravarix.android.data.AsyncResult;
import com.dravarix.android.models.Plan;
import com.dravarix.android.models.PlanIcon;
import com.dravarix.android.ui.base.Validation;
import com.dravarix.android.ui.base.Validations;
import com.dravarix.android.ui.base.Validator;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.List;

public class CreatePlanDialog {

    private static Context mContext;
    private static Activity mActivity;
    private static Dialog mDialog;
    private static View mLayout;

    private static LinearLayout mRequiredField;
    private static TextView mNameProgress;
    private static TextView mIconProgress;
    private static EditText mEdtName;

    private static TextView mTxvInstruction;

    private static ImageView mCloseIcon;
    private static ImageView mBackIcon;
    private static Button mNextButton;

    private static RecyclerView mRecycler;
    private static FlexibleAdapter<IFlexible> mAdapter;
    private static List<IFlexible> iconItems;
    private static List<PlanIcon> mIcons;
    private static AsyncCall<List<PlanIcon>> mLoadIcons;

    /**
     * 1 means name entry and 2 means icon choice; the Next button's switch and setCurrentStep both
     * read this value.
     */
    private static int mCurrentStep;
    /**
     * Holds the icon chosen in the grid, or null when none is selected, and is passed unchanged to
     * Plan.create.
     */
    private static PlanIcon mCurrentlySelectedIcon;

    /**
     * Show the create plan dialog
     * @param activity Associated activity, required for access to relevant resources
     * @param context Context used to inflate and display the dialog
     */
    public static void showDialog(Activity activity, Context context) {

        mActivity = activity;
        mContext = context;
        // Cleared so that an icon chosen in an earlier dialog is not carried into the new plan.
        mCurrentlySelectedIcon = null;
        init();
        show();
    }

    // ************************************* //
    // *************** HELPERS ************* //
    // ************************************* //

    /**
     * Dismiss the dialog if displayed
     */
    private static void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            // Resets the step so the next dialog begins at name entry.
            mCurrentStep = 1;
        }
    }

    /**
     * Show the create plan dialog
     */
    private static void show() {
        // Closes any dialog still held in mDialog before the reference is replaced, so an earlier
        // instance is not left on screen.
        dismissDialog();

        mDialog = new Dialog(mContext, R.style.CustomDialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(mLayout);
        mDialog.setCancelable(true);
        // The back key cancels the dialog, but a touch outside it does not.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
        mCurrentStep = 1;
    }

    private static void init() {
        // Inflated with no parent because setContentView attaches it to the dialog later.
        mLayout = LayoutInflater.from(mContext).inflate(R.layout.dialog_new_plan, null);
        mNameProgress = mLayout.findViewById(R.id.txv_name_progress_bar);
        mIconProgress = mLayout.findViewById(R.id.txv_icon_progress_bar);
        mEdtName = mLayout.findViewById(R.id.edt_plan_name);
        mRequiredField = mLayout.findViewById(R.id.ll_txt_obligatory);
        mTxvInstruction = mLayout.findViewById(R.id.txv_enter_plan_name);
        mCloseIcon = mLayout.findViewById(R.id.cancel_new_plan);
        mBackIcon = mLayout.findViewById(R.id.ic_back_arrow_new_plan);
        mNextButton = mLayout.findViewById(R.id.btn_new_plan);

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In step 1 the dialog only advances when the name passes the NOT_EMPTY
                // validation. In step 2 the raw name text and the current icon, which may be null,
                // are saved as a new plan and the dialog closes. Any other step value does
                // nothing.
                switch (mCurrentStep) {
                    case 1:
                        if (new Validator().validate(mEdtName, R.string.required,
                                new Validation[]{Validations.NOT_EMPTY}).isValid()) {
                            setCurrentStep(2);
                        }
                        break;
                    case 2:
                        Plan.create(mEdtName.getText().toString(), mCurrentlySelectedIcon).save();
                        dismissDialog();
                        break;
                }
            }
        });

        mEdtName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button turns blue while the name has text and white when it is empty; the
                // else-if branch is reached only when the length is 0.
                if (s.length() > 0) {
                    mNextButton.setBackground(ContextCompat.getDrawable(mContext, R.drawable.btn_blue_round_bottom_corners));
                } else if (s.length() == 0) {
                    mNextButton.setBackground(ContextCompat.getDrawable(mContext, R.drawable.btn_white_round_bottom_corners));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        mEdtName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action runs the same name validation as the Next button in step 1.
                // Returning true consumes the action whether or not validation passes.
                if (new Validator().validate(mEdtName, R.string.required,
                        new Validation[]{Validations.NOT_EMPTY}).isValid()) {
                    setCurrentStep(2);
                }
                return true;
            }
        });

        mRecycler = mLayout.findViewById(R.id.rcv_assign_icon);
        // The icons are laid out in a grid of 6 columns.
        mRecycler.setLayoutManager(new GridLayoutManager(mContext, 6));

        // The icon list is requested here, and the grid stays empty until GetIconsCallback
        // receives data.
        mLoadIcons = PlanIcon.getAll();
        mLoadIcons.setCallback(new GetIconsCallback());

        mCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        mBackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // Going back shows the name field again but keeps any icon already selected.
                 setCurrentStep(1);
            }
        });
    }

    private static void setCurrentStep(int step) {
        mCurrentStep = step;
        // Both dots use the default dot's intrinsic width and height. Their bounds must be set
        // explicitly because setCompoundDrawables draws a drawable with the bounds it already has.
        Drawable defaultDot = ContextCompat.getDrawable(mActivity, R.drawable.default_dot);
        int sizedp = defaultDot.getIntrinsicHeight();
        int pixels = defaultDot.getIntrinsicWidth();
        defaultDot.setBounds( 0, 0, pixels, sizedp );

        Drawable selectedDot = ContextCompat.getDrawable(mActivity, R.drawable.selected_dot);
        selectedDot.setBounds( 0, 0, pixels, sizedp );

        switch (step) {
            case 1:
                mNameProgress.setCompoundDrawables( null, null, null, selectedDot);
                mIconProgress.setCompoundDrawables( null, null, null, defaultDot);
                mRecycler.setVisibility(View.GONE);
                mEdtName.setVisibility(View.VISIBLE);
                mTxvInstruction.setText(R.string.enter_plan_name);
                mRequiredField.setVisibility(View.VISIBLE);
                mBackIcon.setVisibility(View.GONE);
                break;
            case 2:
                // The soft keyboard is hidden when the name field is replaced by the icon grid.
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mLayout.getWindowToken(), 0);

                mNameProgress.setCompoundDrawables( null, null, null, defaultDot);
                mIconProgress.setCompoundDrawables( null, null, null, selectedDot);
                mRecycler.setVisibility(View.VISIBLE);
                mEdtName.setVisibility(View.GONE);
                mTxvInstruction.setText(R.string.choose_an_icon);
                mRequiredField.setVisibility(View.GONE);
                mBackIcon.setVisibility(View.VISIBLE);
                break;
            case 3:
                dismissDialog();
                break;
        }
    }

    // ************************************* //
    // *********** CALLBACKS ************* //
    // ************************************* //

    private static class GetIconsCallback implements AsyncCallback<List<PlanIcon>> {

        @Override public void onResult(AsyncResult<List<PlanIcon>> result) {
            // Both lists are recreated for each result. On failure, or when no data comes back, no
            // adapter is attached, so the grid shows nothing.
            iconItems = new ArrayList<>();
            mIcons = new ArrayList<>();

            if (result.isSuccess() && result.hasData()) {

                mIcons.addAll(result.getData());

                for (PlanIcon icon : mIcons) {
                    // Each icon starts unselected and has no header.
                    iconItems.add(new IconItem(null, new Icon(icon, false), mContext));
                }

                // The adapter starts with no items, then all icon items are inserted at position
                // 0, keeping the order in which they were loaded.
                mAdapter = new FlexibleAdapter<>(null);
                mAdapter.addItems(0, iconItems);
                mAdapter.addListener(new AdapterCallbacks());
                mRecycler.setAdapter(mAdapter);
            }
        }
    }

    private static class AdapterCallbacks implements FlexibleAdapter.OnItemClickListener {

        @Override
        public boolean onItemClick(View view, int position) {
            IconItem item = (IconItem) mAdapter.getItem(position);

            // Tapping the icon that is already selected deselects it and clears the current
            // choice, returning false. For example, with C selected, tapping C again leaves no
            // icon selected and the current icon null.
            if (item.getmIcon().ismIsSelected()) {
                item.getmIcon().setmIsSelected(false);
                mCurrentlySelectedIcon = null;
                mAdapter.notifyDataSetChanged();
                return false;
            }

            // Otherwise every icon is cleared and then the tapped one is marked, so at most one
            // icon stays selected. For example, with A selected, tapping C clears A and B, marks
            // C, and records C's PlanIcon. notifyDataSetChanged then redraws every cell.
            for (int i = 0; i < mAdapter.getItemCount(); i++ ) {
                ((IconItem) mAdapter.getItem(i)).getmIcon().setmIsSelected(false);
            }

            mCurrentlySelectedIcon = item.getmIcon().getmPlanIcon();

            item.getmIcon().setmIsSelected(true);
            mAdapter.notifyDataSetChanged();
            return true;
        }
    }
}
