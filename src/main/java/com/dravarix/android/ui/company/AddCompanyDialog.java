/*
 * Shows one modal dialog for adding a new company or editing an existing one, keeping every view,
 * the context and the edit state in static fields, so only one such dialog exists at a time. Each
 * public entry point sets the activity, context, listener, edit state and new-or-edit flag, then
 * calls initViews and show. initViews inflates one of two layouts, fills the fields from the
 * company and starts an async country lookup. show replaces any open dialog. On save, the input is
 * validated, the trimmed text is copied back into the same Company object, save() is called on it
 * and the listener is told before the dialog closes. Dismissing the dialog releases the view,
 * context and listener references.
 */
package com.dravarix.android.ui.company;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravarix.android.R;
import com.dravarix.android.data.AsyncCallback;
import com.dravarix.android.data.AsyncResult;
import com.dravarix.android.data.IOUtil;
import com.dravarix.android.models.Company;
import com.dravarix.android.models.Country;
import com.dravarix.android.ui.TextDialog;
import com.dravarix.android.ui.base.Validation;
import com.dravarix.android.ui.base.Validations;
import com.dravarix.android.ui.base.Validator;

import java.util.ArrayList;
import java.util.List;

public class AddCompanyDialog {

    /**
     * Cleared for each dialog. It is set by the country lookup or an item click and read on save.
     */
    private static Country mSelectedCountry;
    /**
     * Holds the result of the last successful country load. setCountryOnView and the item click
     * listener use it to map a displayed name back to a Country. releaseReferences does not clear
     * it, so it stays set until a later load replaces it.
     */
    private static List<Country> mCountries;
    private static Dialog mDialog;
    private static View mLayout;
    private static TextView mCompanyDetailsTitle;

    private static TextView mAuditNameText;
    private static TextView mNewCompanyText;
    private static ImageView mBackButton;
    private static ImageView mCloseButton;
    private static ImageView mInfoCoId;
    private static ImageView mInfoGlobalLocNo;
    private static EditText mEdtName;
    private static EditText mEdtLegalForm;
    private static EditText mEdtAddress;
    private static EditText mEdtTown;
    private static EditText mEdtZipCode;
    private static EditText mEdtGlobalLocNo;
    private static EditText mEdtCoId;
    private static EditText mEdtComments;
    private static AutoCompleteTextView mActCountry;
    private static Context mContext;
    private static Activity mActivity;
    /**
     * The company inside this state is changed in place by onSave, so the caller's
     * CompanyEditState sees the saved values.
     */
    private static CompanyEditState mState;
    /**
     * Picks the button label (add or save), the title in the header-less layout, and which
     * listener method onSave calls.
     */
    private static Boolean mIsNewCompany;
    /**
     * Despite its name, this flag only chooses the layout. True inflates dialog_add_company, which
     * has the header. False inflates edit_company_details, whose title depends on mIsNewCompany.
     */
    private static boolean mProgressBarIsVisible;
    private static OnNewCompanyAddListener mOnNewCompanyAddListener;

    /**
     * Opens an empty new Company in the layout with the header.
     */
    public static void showDialog(Activity activity, Context context, OnNewCompanyAddListener onNewCompanyAddListener) {
        mActivity = activity;
        mContext = context;
        mOnNewCompanyAddListener = onNewCompanyAddListener;
        mState = new CompanyEditState(new Company());
        mIsNewCompany = true;
        mProgressBarIsVisible = true;
        initViews();
        show();
    }


    /**
     * Edits the company in the given state using the header-less layout. The layout flag is
     * assigned twice and ends up false.
     */
    public static void showDialogWithoutHeader(Activity activity, Context context, CompanyEditState state, OnNewCompanyAddListener onNewCompanyAddListener) {
        mActivity = activity;
        mContext = context;
        mProgressBarIsVisible = true;
        mOnNewCompanyAddListener = onNewCompanyAddListener;
        mState = state;
        mIsNewCompany = false;
        mProgressBarIsVisible = false;
        initViews();
        show();
    }

    /**
     * Opens an empty new Company in the header-less layout. The layout flag ends up false.
     */
    public static void showDialogWithoutHeader(Activity activity, Context context, OnNewCompanyAddListener onNewCompanyAddListener) {
        mActivity = activity;
        mContext = context;
        mProgressBarIsVisible = true;
        mOnNewCompanyAddListener = onNewCompanyAddListener;
        mIsNewCompany = true;
        mState = new CompanyEditState(new Company());
        mProgressBarIsVisible = false;
        initViews();
        show();
    }

    /**
     * Edits the company in the given state using the layout with the header.
     */
    public static void showDialog(Activity activity, Context context, CompanyEditState state, OnNewCompanyAddListener onNewCompanyAddListener) {
        mActivity = activity;
        mContext = context;
        mProgressBarIsVisible = true;
        mOnNewCompanyAddListener = onNewCompanyAddListener;
        mState = state;
        mIsNewCompany = false;
        initViews();
        show();
    }

    /**
     * Must run after the entry point has set mProgressBarIsVisible, mIsNewCompany, mState and
     * mContext, because it reads all of them. Each call inflates a fresh layout, so no view from
     * an earlier dialog is reused.
     */
    private static void initViews() {
        if (mProgressBarIsVisible) {
            mLayout = LayoutInflater.from(mContext).inflate(R.layout.dialog_add_company, null);
            mAuditNameText = mLayout.findViewById(R.id.txv_header_name_audit);
            mAuditNameText.setText(mContext.getString(R.string.companies));
            mNewCompanyText = mLayout.findViewById(R.id.txv_add_new_audit_header);
            mNewCompanyText.setText(mContext.getString(R.string.new_company));
            mBackButton = mLayout.findViewById(R.id.imv_new_audit_back_to_name);
            // The header's back and close icons are hidden, so the cancel button is the only close
            // control in this layout besides the back key.
            mBackButton.setVisibility(View.GONE);
            mCloseButton = mLayout.findViewById(R.id.dialog_new_audit_company_cancel);
            mCloseButton.setVisibility(View.GONE);
        } else {
            mLayout = LayoutInflater.from(mContext).inflate(R.layout.edit_company_details, null);
            mCompanyDetailsTitle = mLayout.findViewById(R.id.txv_edit_company_details);
            if (mIsNewCompany) {
                mCompanyDetailsTitle.setText(mContext.getString(R.string.new_company));
            } else {
                mCompanyDetailsTitle.setText(mContext.getString(R.string.edit_company));
            }

        }
        mLayout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        ((TextView) mLayout.findViewById(R.id.btn_add_company)).setText(mIsNewCompany
                ? mContext.getString(R.string.add) : mContext.getString(R.string.save));
        mLayout.findViewById(R.id.btn_add_company).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSave();
            }
        });
        mInfoCoId = mLayout.findViewById(R.id.info_co_id);
        mInfoCoId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextDialog.showText(mContext, mContext.getResources().getString(R.string.co_id),mContext.getResources().getString(R.string.co_id_info));
            }
        });
        mInfoGlobalLocNo = mLayout.findViewById(R.id.info_global_loc_no);
        mInfoGlobalLocNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextDialog.showText(mContext, mContext.getResources().getString(R.string.global_loc_no), mContext.getResources().getString(R.string.global_loc_no_info));
            }
        });
        mEdtName = mLayout.findViewById(R.id.edt_name);
        mEdtLegalForm = mLayout.findViewById(R.id.edt_legal_form);
        mEdtAddress = mLayout.findViewById(R.id.edt_address);
        mEdtTown = mLayout.findViewById(R.id.edt_town);
        mEdtZipCode= mLayout.findViewById(R.id.edt_zip_code);
        mEdtGlobalLocNo = mLayout.findViewById(R.id.edt_global_loc_no);
        mEdtCoId = mLayout.findViewById(R.id.edt_co_id);
        mEdtComments = mLayout.findViewById(R.id.edt_comments);

        mActCountry = mLayout.findViewById(R.id.act_country);
        // Reset for each dialog. Without this, a country picked in an earlier dialog could be
        // written to this company on save.
        mSelectedCountry = null;
        Company c = mState.getCompany();
        mEdtName.setText(c.getName());
        mEdtLegalForm.setText(c.getLegalForm());
        mEdtAddress.setText(c.getAddress());
        mEdtTown.setText(c.getTown());
        mEdtZipCode.setText(c.getZipCode());
        mEdtGlobalLocNo.setText(c.getGlobalLocationNumber());
        mEdtCoId.setText(c.getCoId());
        mEdtComments.setText(c.getComments());
        // The result may arrive after the dialog is gone. releaseReferences nulls mActCountry, so
        // the null check skips filling views that were released.
        Country.getCountryList(mActivity).setCallback(new AsyncCallback<List<Country>>() {
            @Override
            public void onResult(AsyncResult<List<Country>> result) {
                if (result.isSuccess() && mActCountry != null) {
                    mCountries = result.getData();
                    setCountryOnView();
                }
            }
        });

        // Maps the clicked text back to a Country by exact name, taking the first match. If no
        // name matches, mSelectedCountry keeps its earlier value. Typing a name without picking
        // from the list does not change the selection.
        mActCountry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                String selected=((TextView) view).getText().toString();
                for (Country country : mCountries) {
                    if (country.getName().equals(selected)) {
                        mSelectedCountry = country;
                        break;
                    }
                }
            }
        });

    }

    private static void show() {
        // The dismiss callback of the old dialog is delivered later through the main-thread
        // message queue. By then mDialog already points to the new dialog, so the identity check
        // in onDismiss keeps the old dialog from releasing the new one's references.
        dismissDialog();
        mDialog = new Dialog(mContext, R.style.CustomDialog);
        mDialog.setContentView(mLayout);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The back key closes the dialog, but a touch outside it does not.
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dialog == mDialog) {
                    releaseReferences();
                }
            }
        });
        mDialog.show();
    }

    /**
     * Drops the views, context, activity and listener so that the static fields stop holding the
     * closed dialog and its activity. mState, mCountries and the two flags are left as they are.
     */
    private static void releaseReferences() {
        mDialog = null;
        mLayout = null;
        mCompanyDetailsTitle = null;
        mAuditNameText = null;
        mNewCompanyText = null;
        mBackButton = null;
        mCloseButton = null;
        mInfoCoId = null;
        mInfoGlobalLocNo = null;
        mEdtName = null;
        mEdtLegalForm = null;
        mEdtAddress = null;
        mEdtTown = null;
        mEdtZipCode = null;
        mEdtGlobalLocNo = null;
        mEdtCoId = null;
        mEdtComments = null;
        mActCountry = null;
        mContext = null;
        mActivity = null;
        mOnNewCompanyAddListener = null;
        mSelectedCountry = null;
    }

    /**
     * Does nothing when no dialog is open.
     */
    public static void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Builds the suggestion list in the loaded order. When the company has a country code, the
     * entry with the same code becomes the selection and its name is put in the box. If several
     * entries share that code, the last one wins. A threshold of 1 shows suggestions after the
     * first typed character.
     */
    private static void setCountryOnView() {

        List<String> countryNames = new ArrayList<>();
        final Company c = mState.getCompany();
        for (Country country : mCountries) {
            countryNames.add(country.getName());
            if (!TextUtils.isEmpty(c.getCountryCode())
                    && country.getCode().equals(c.getCountryCode())) {
                mSelectedCountry = country;
                mActCountry.setText(mSelectedCountry.getName());
            }
        }
        ArrayAdapter<String> nameAdapter = new ArrayAdapter<String>(mActivity,
                android.R.layout.select_dialog_item, countryNames);
        mActCountry.setThreshold(1);
        mActCountry.setAdapter(nameAdapter);
    }

    /**
     * If validation fails, this returns before any field of the company is touched, so a cancelled
     * edit leaves the company unchanged.
     */
    private static void onSave() {
        if (!validateInput()) {
            return;
        }

        String name = IOUtil.trimSafe(mEdtName.getText().toString());
        String legalForm = IOUtil.trimSafe(mEdtLegalForm.getText().toString());
        String address = IOUtil.trimSafe(mEdtAddress.getText().toString());
        String town = IOUtil.trimSafe(mEdtTown.getText().toString());
        String zipCode = IOUtil.trimSafe(mEdtZipCode.getText().toString());
        String globalLocNo = IOUtil.trimSafe(mEdtGlobalLocNo.getText().toString());
        String coId = IOUtil.trimSafe(mEdtCoId.getText().toString());
        String comments = IOUtil.trimSafe(mEdtComments.getText().toString());

        Company c = mState.getCompany();
        c.setName(name);
        c.setLegalForm(legalForm);
        c.setAddress(address);
        c.setTown(town);
        c.setZipCode(zipCode);
        c.setGlobalLocationNumber(globalLocNo);
        c.setCoId(coId);
        c.setComments(comments);

        // If no country was resolved, for example when the typed text matches no list entry, the
        // company keeps its previous country code.
        if (mSelectedCountry != null) {
            c.setCountryCode(mSelectedCountry.getCode());
        }

        c.save();
        if(mIsNewCompany){
            // The listener is called before dismissDialog, because releaseReferences clears
            // mOnNewCompanyAddListener once the dismiss callback runs.
            mOnNewCompanyAddListener.onNewCompanyAdded(c);
        }else{
            mOnNewCompanyAddListener.onCompanyEdited(c);
        }
        dismissDialog();

    }

    /**
     * The && means the global location number is checked only after name, address, town and the
     * country text have all passed the required check.
     */
    private static boolean validateInput() {
        return new Validator()
                .validate(mEdtName, R.string.required, new Validation[]{Validations.NOT_EMPTY})
                .validate(mEdtAddress, R.string.required, new Validation[]{Validations.NOT_EMPTY})
                .validate(mEdtTown, R.string.required, new Validation[]{Validations.NOT_EMPTY})
                .validate(mActCountry, R.string.required, new Validation[]{Validations.NOT_EMPTY})
                .isValid() && validateGlobalLocNo();
    }

    /**
     * Empty input passes. Otherwise the untrimmed text must be exactly 13 characters, of any kind.
     * For example, "12345" (5 characters) shows the error, and so does a 13-digit number with a
     * leading space (14 characters).
     */
    private static boolean validateGlobalLocNo() {
        final String globalLocNo = mEdtGlobalLocNo.getText().toString();

        if (TextUtils.isEmpty(globalLocNo)) {
            return true;
        }
        if (globalLocNo.length() == 13) {
            return true;
        }
        mEdtGlobalLocNo.setError(mContext.getString(R.string.err_global_loc_no));
        return false;
    }

    /**
     * For each successful save, onSave calls exactly one of these methods, chosen by
     * mIsNewCompany.
     */
    public interface OnNewCompanyAddListener{
        void onCompanyEdited(Company company);
        void onNewCompanyAdded(Company company);
    }
}
