/*
 * Drives a three-step audit creation flow inside one reused Dialog: the user picks a standard from
 * a two-column grid, enters an audit name by typing or by speech, then picks or adds a company,
 * after which the OnCompanySelected listener receives all three choices and the dialog closes. All
 * state lives in static fields, so every step and callback shares one flow, and showDialog must
 * run first to reset it. Each step inflates a new layout into the same dialog and rebinds mLayout,
 * the adapter and the buttons. Standards and companies load through AsyncCall objects whose
 * callbacks are cleared before any new load, so a stale result cannot fill a newer list.
 */
package com.dravarix.android.ui.standard;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cleveroad.audiovisualization.DbmHandler;
import com.cleveroad.audiovisualization.GLAudioVisualizationView;
import com.cleveroad.audiovisualization.SpeechRecognizerDbmHandler;
import com.dravarix.android.R;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncCallback;
import com.dravarix.android.data.AsyncResult;
import com.dravarix.android.data.SettingsStore;
import com.dravarix.android.models.Company;
import com.dravarix.android.models.Standard;
import com.dravarix.android.ui.audit.NewAuditCallBack;
import com.dravarix.android.ui.base.DividerDecoration;
import com.dravarix.android.ui.base.StatusRecyclerView;
import com.dravarix.android.ui.base.UiUtil;
import com.dravarix.android.ui.company.AddCompanyDialog;
import com.dravarix.android.ui.company.CompanyItem;
import com.dravarix.android.ui.company.CompanyListState;
import com.dravarix.android.ui.company.OnCompanySelected;
import com.dravarix.android.ui.speechtotext.OnSpeechToTextDone;
import com.dravarix.android.ui.speechtotext.SpeechToTextState;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.List;

public class CreateAuditDialog{

    /**
     * Rebuilt by createCallback on each showDialog and handed back to the caller, which invokes it
     * once the audio permission has been granted.
     */
    private static NewAuditCallBack mCallBack;

    private static Context mContext;
    /**
     * Holds the full loaded standards list, including those hidden from the grid by isVisible.
     */
    private static StandardListState mState;
    private static CompanyListState mCompanyState;
    /**
     * Pending standards load; kept so cancelStandardsLoad can detach its callback before a reload.
     */
    private static AsyncCall<List> mLoadStandardsCall;
    private static AsyncCall<List<Company>> mLoadCompaniesCall;
    private static OnCompanySelected onCompanySelected;
    private static StatusRecyclerView mRecycler;
    private static SwipeRefreshLayout mRefresh;
    private static EditText mEdtName;
    private static ImageView mBackArrow;
    private static ImageView mBackToName;
    /**
     * Replaced at each step: it holds StandardItem rows during standard selection and CompanyItem
     * rows during company selection, and each adapter gets the matching click listener.
     */
    private static FlexibleAdapter<IFlexible> mAdapter;
    private static Dialog mDialog;
    private static Button mNextButton;
    private static Button mNextToName;
    private static TextView mAuditNameText;
    private static TextView mEmptyCompanyListTxv;
    private static ImageView mEmptyCompanyListImg;
    /**
     * Root of whichever step layout was inflated last; the findViewById lookups for a step depend
     * on it being reassigned first.
     */
    private static View mLayout;
    private static View mActionView;
    /**
     * Survives a return to the standard step, so onStandardsLoaded can mark the same standard
     * again by name.
     */
    private static Standard mCurrentSelectedStandard;
    private static String mAuditName;
    private static ImageView mSpeechToText;
    /**
     * Non-null only while listening; the mic button, updateUI and the dismiss listener use this to
     * tell whether recognition is running.
     */
    private static SpeechRecognizer mRecognizer;
    private static Activity mActivity;
    private static Intent mRecognizerIntent;
    /**
     * Set in setup from SpeechRecognizer.isRecognitionAvailable; when false, the mic button never
     * starts recognition.
     */
    private static boolean mServiceAvailable;
    private static GLAudioVisualizationView mSpeechVisualizer;
    private static SpeechRecognizerDbmHandler mVisualizerHandler;
    private static SpeechToTextState mSpeechTextState;
    private static boolean mRecognizeHasError;

    /**
     * Request code passed to ActivityCompat.requestPermissions, so the activity's permission
     * result can be matched to this request.
     */
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1210;

    /**
     * Resets the selection, name and adapter from any earlier flow, shows the standard step, then
     * starts the standards load. show must come before loadStandards because loadStandards drives
     * the swipe-refresh view that show looks up.
     */
    public static NewAuditCallBack showDialog(Context context, OnCompanySelected listener, Activity activity) {
        mActivity = activity;
        mContext = context;
        mState = new StandardListState();
        mCompanyState = new CompanyListState();
        mContext = context;
        onCompanySelected = listener;
        mCurrentSelectedStandard = null;
        mAuditName = null;
        // Detaches any company load from a previous flow so its result cannot land in the new
        // adapter.
        cancelLoadCompanies();
        mAdapter = new FlexibleAdapter<>(null);
        mAdapter.addListener(new AdapterCallbacks());
        createCallback();

        show();
        loadStandards();

        return mCallBack;
    }

    public static void dismissDialog(){
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    ////////////////////////////
    //Select Standard dialog//
    ///////////////////////////

    private static void show() {

        // Closes any dialog still open from an earlier flow before a new one replaces mDialog.
        dismissDialog();

        mLayout = LayoutInflater.from(mContext).inflate(R.layout.dialog_select_standard, null);
        mLayout.findViewById(R.id.dialog_select_standard_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        mRefresh = mLayout.findViewById(R.id.select_standard_swipe_refresh);
        mRefresh.setEnabled(true);
        mDialog = new Dialog(mContext, R.style.CustomDialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(mLayout);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setCancelable(true);
        // Back-key cancel stays allowed, but touches outside the dialog do not close it, so the
        // multi-step flow is not lost by a stray tap.
        mDialog.setCanceledOnTouchOutside(false);
        // Stops speech recognition on every dismissal path (cancel buttons, back key, company
        // chosen) so the recognizer does not keep listening after the dialog is gone.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mRecognizer != null) {
                    stopRecognition();
                }
            }
        });
        mDialog.show();

        mNextToName = mLayout.findViewById(R.id.btn_next_to_name_audit);
        mNextToName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNameDialog();
            }
        });
    }

    /** Used to Refresh Standards information. */
    private static void loadStandards() {
        // Drops the callback of any load still running so only the newest load updates the grid.
        cancelStandardsLoad();
        mLoadStandardsCall = Standard.loadAll();
        mRefresh.setEnabled(true);
        // The spinner shows while loading and is switched off and disabled again in
        // onStandardsLoaded.
        mRefresh.setRefreshing(true);
        mLoadStandardsCall.setCallback(new StandardsLoadCallback());
    }

    /** Used after loading or refreshing Standards information. */
    private static void onStandardsLoaded(List<Standard> standards) {
        // After a return from the name step, this re-flags the previously chosen standard by
        // matching names and enables the Next button, since the new layout's button starts unbound
        // to any selection.
        if(mCurrentSelectedStandard != null) {
            for (Standard standard : standards) {
                if (standard.getName().equals(mCurrentSelectedStandard.getName())) {
                    standard.setSelectedIcon(true);
                    mNextToName.setEnabled(true);
                    mNextToName.setTextColor(ContextCompat.getColor(mActivity, R.color.colorWhite));
                    mNextToName.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.btn_blue_round_bottom_corners));
                } else {
                    standard.setSelectedIcon(false);
                }
            }
        }
        mRefresh.setRefreshing(false);
        mRefresh.setEnabled(false);

        mRecycler = mLayout.findViewById(R.id.rcv_standard_selection);
        mRecycler.setLayoutManager(new GridLayoutManager(mContext, 2));

        // Clears any rows already in the adapter before the fresh list is added.
        mAdapter.removeRange(0, mAdapter.getItemCount());

        List<IFlexible> items = new ArrayList<>();

        for (Standard std : standards) {
            // Only visible standards become grid items; mState keeps them all.
            if (std.isVisible()) {
                items.add(new StandardItem(std));
            }
        }

        mAdapter.addItems(0, items);
        mRecycler.setAdapter(mAdapter);

        // Adds vertical and horizontal dividers so the two-column grid gets lines between both
        // rows and columns.
        mAdapter.setStickyHeaders(true, (ViewGroup) mLayout.findViewById(R.id.frl_header_list_screen_sticky_header));
        DividerItemDecoration verticalDecoration = new DividerItemDecoration(mContext,
                DividerItemDecoration.VERTICAL);
        verticalDecoration.setDrawable(mContext.getResources().getDrawable(R.drawable.divider));
        mRecycler.addItemDecoration(verticalDecoration);
        DividerItemDecoration horizontalDecoration = new DividerItemDecoration(mContext,
                DividerItemDecoration.HORIZONTAL);
        horizontalDecoration.setDrawable(mContext.getResources().getDrawable(R.drawable.divider));
        mRecycler.addItemDecoration(horizontalDecoration);
    }

    /** Used to clear a pending List<Standard> loading request. */
    private static void cancelStandardsLoad() {
        if (mLoadStandardsCall != null) {
            mLoadStandardsCall.clearCallback();
            mLoadStandardsCall = null;
        }
    }

    ///////////////////////////
    //New Audit Name dialog//
    //////////////////////////

    private static void showNameDialog() {
        // Swaps the dialog content to the name step; it is reached from the standard step and
        // again from the company step's back arrow.
        mLayout = LayoutInflater.from(mContext).inflate(R.layout.dialog_name_new_audit, null);
        mLayout.findViewById(R.id.dialog_audit_name_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        mAuditNameText = mLayout.findViewById(R.id.txv_header_name_audit);
        mAuditNameText.setText(mContext.getString(R.string.name_audit));

        mEdtName = mLayout.findViewById(R.id.edit_new_audit_name);
        mSpeechToText = mLayout.findViewById(R.id.img_speech_to_text_audit_name);

        // The mic icon shows whether the audio permission is already held; the returned
        // NewAuditCallBack swaps it to the normal icon once the permission is granted later.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            mSpeechToText.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_speech_to_text));
        } else {
            mSpeechToText.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_speech_text_no_permission));
        }

        // setup runs after mLayout is the name layout, because it looks up the speech visualizer
        // there.
        setup();
        mSpeechToText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    // A tap starts listening only when idle and the service exists; any other tap
                    // stops, which also resets the icon and re-enables the text field.
                    if (mRecognizer == null && mServiceAvailable) {
                        startRecognition();
                    } else {
                        stopRecognition();
                    }
                } else {
                    ActivityCompat.requestPermissions(mActivity,
                            new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST_RECORD_AUDIO);
                }
            }
        });

        mNextButton = mLayout.findViewById(R.id.btn_next_audit_creation);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the name as typed; the button itself is enabled only while the field holds
                // text, per the watcher below.
                mAuditName = mEdtName.getText().toString();
                showCompanySelection();
            }
        });

        mEdtName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard action ignores an empty field, but always returns true so the
                // action counts as handled.
                if (!mEdtName.getText().toString().isEmpty()) {
                    mAuditName = mEdtName.getText().toString();
                    showCompanySelection();
                }
                return true;
            }
        });

        mEdtName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enables Next on the first character and disables it again when the field becomes
                // empty; lengths in between leave it unchanged.
                if (!mNextButton.isEnabled() && s.length() > 0) {
                    mNextButton.setEnabled(true);
                    mNextButton.setTextColor(ContextCompat.getColor(mActivity, R.color.colorWhite));
                    mNextButton.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.btn_blue_round_bottom_corners));
                } else if (s.length() == 0) {
                    mNextButton.setEnabled(false);
                    mNextButton.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.btn_white_round_bottom_corners));

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mBackArrow = mLayout.findViewById(R.id.imv_new_audit_back);

        // Posted so the hit rect is read after layout has given the arrow its size.
        final View parent = (View) mBackArrow.getParent();  // parent delegates the enlarged hit area to the arrow
        parent.post(new Runnable() {
            public void run() {
                final Rect rect = new Rect();
                mBackArrow.getHitRect(rect);
                // Grows the touch area around the arrow: a 40×40 arrow at (0,0)-(40,40) gets the
                // hit rect (-60,-60)-(100,88).
                rect.top -= 60;    // increase top hit area
                rect.left -= 60;   // increase left hit area
                rect.bottom += 48; // increase bottom hit area
                rect.right += 60;  // increase right hit area
                parent.setTouchDelegate( new TouchDelegate( rect , mBackArrow));
            }
        });

        mBackArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Rebuilds the standard step in place instead of calling show, so the same dialog
                // stays open; mCurrentSelectedStandard is left alone so the reload can mark it
                // again.
                mLayout = LayoutInflater.from(mContext).inflate(R.layout.dialog_select_standard, null);
                mLayout.findViewById(R.id.dialog_select_standard_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog();
                    }
                });

                mRefresh = mLayout.findViewById(R.id.select_standard_swipe_refresh);
                mRefresh.setEnabled(true);

                mDialog.setContentView(mLayout);
                mDialog.show();

                cancelLoadCompanies();
                // A fresh adapter with the standard click listener replaces the name step's state
                // before the grid is reloaded.
                mAdapter = new FlexibleAdapter<>(null);
                mAdapter.addListener(new AdapterCallbacks());

                mNextToName = mLayout.findViewById(R.id.btn_next_to_name_audit);
                mNextToName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showNameDialog();
                    }
                });

                loadStandards();
            }
        });

        mDialog.setContentView(mLayout);
        mDialog.show();
    }

    ///////////////////////////
    //Select Company dialog//
    //////////////////////////

    private static void showCompanySelection() {
        // Stops listening before leaving the name step so the recognizer does not keep writing
        // into the old text field.
        if (mRecognizer != null) {
            stopRecognition();
        }

        mLayout = LayoutInflater.from(CreateAuditDialog.mContext).inflate(R.layout.dialog_select_company, null);
        mLayout.findViewById(R.id.dialog_new_audit_company_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        mEmptyCompanyListTxv = mLayout.findViewById(R.id.txv_empty_company_message);
        mEmptyCompanyListImg = mLayout.findViewById(R.id.imv_company_list_empty_state);

        // Both the empty-state image and the New Company button open AddCompanyDialog; a new
        // company goes to the top of the list and hides the empty state.
        mEmptyCompanyListImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddCompanyDialog.showDialog(mActivity, mContext, new AddCompanyDialog.OnNewCompanyAddListener() {
                    @Override
                    public void onNewCompanyAdded(Company company) {
                        onCompanyAdded(company);
                        CompanyListEmpty(false);
                    }
                    @Override
                    public void onCompanyEdited(Company company) {
                    }
                });
            }
        });

        mLayout.findViewById(R.id.btn_new_company).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddCompanyDialog.showDialog(mActivity, mContext, new AddCompanyDialog.OnNewCompanyAddListener() {
                    @Override
                    public void onNewCompanyAdded(Company company) {
                        onCompanyAdded(company);
                        CompanyListEmpty(false);
                    }
                    @Override
                    public void onCompanyEdited(Company company) {
                    }
                });
            }
        });

        mRefresh = mLayout.findViewById(R.id.swipe_refresh_layout);
        mRefresh.setEnabled(false);
        mDialog.setContentView(mLayout);
        mDialog.show();

        // New adapter for companies with a listener that handles CompanyItem clicks instead of
        // StandardItem ones.
        mAdapter = new FlexibleAdapter<>(null);
        mAdapter.addListener(new AdapterCallback());

        mRecycler = mLayout.findViewById(R.id.rcv_header_list_screen_recycler);
        mRecycler.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        DividerDecoration divider = new DividerDecoration(mContext, UiUtil.getColorCompat(mContext, R.color.colorGrayMedium), -1);
        divider.setDrawFrame(true);
        mRecycler.addItemDecoration(divider);
        mRecycler.setAdapter(mAdapter);

        mAdapter.setStickyHeaders(true, (ViewGroup) mLayout.findViewById(R.id.frl_header_list_screen_sticky_header));

        mAuditNameText = mLayout.findViewById(R.id.txv_header_name_audit);
        mAuditNameText.setText(mAuditName);

        mBackToName = mLayout.findViewById(R.id.imv_new_audit_back_to_name);

        // Same enlarged touch area as the name step's back arrow, here for the arrow back to the
        // name step.
        final View parent = (View) mBackToName.getParent();  // parent delegates the enlarged hit area to the arrow
        parent.post(new Runnable() {
            public void run() {
                final Rect rect = new Rect();
                mBackToName.getHitRect(rect);
                rect.top -= 60;    // increase top hit area
                rect.left -= 60;   // increase left hit area
                rect.bottom += 48; // increase bottom hit area
                rect.right += 60;  // increase right hit area
                parent.setTouchDelegate( new TouchDelegate( rect , mBackToName));
            }
        });

        mBackToName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNameDialog();
            }
        });

        mLayout.findViewById(R.id.dialog_new_audit_company_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        mActionView = mLayout.findViewById(R.id.line_above_action);
        mActionView.setVisibility(View.GONE);

        // Each entry to this step makes a fresh adapter and loads once, so addItems in
        // onCompaniesLoaded does not duplicate rows.
        loadCompanies();
    }

    private static void loadCompanies() {
        // Detaches any earlier company load so only this call fills the new adapter.
        cancelLoadCompanies();
        mLoadCompaniesCall = Company.loadAll();
        mLoadCompaniesCall.setCallback(new CompaniesCallback());
    }

    /** Used after loading or refreshing Company information. */
    private static void onCompaniesLoaded(List<Company> companies) {
        // Inserts all companies at position 0 in load order; nothing is cleared first, which
        // relies on the adapter being new for this step.
        List<IFlexible> items = new ArrayList<>();
        for (Company company : companies)
        {
            items.add(new CompanyItem(company));
        }
        mAdapter.addItems(0, items);
        mAdapter.notifyDataSetChanged();
    }

    private static void cancelLoadCompanies() {
        if (mLoadCompaniesCall != null) {
            mLoadCompaniesCall.clearCallback();
            mLoadCompaniesCall = null;
        }
    }

    /** Call listener. */
    private static void onCompanySelected(Standard selStandard, Company selCompany, String audit){
        if (onCompanySelected != null)
            onCompanySelected.onSelected(selStandard, selCompany, audit);

        dismissDialog();
    }

    /**
     * Guarded by the empty-state text view because that view exists only after the company step
     * has been inflated; the list and the empty-state views are always shown opposite to each
     * other.
     */
    private static void CompanyListEmpty(boolean isEmpty)
    {
        if (mEmptyCompanyListTxv != null)
        {
            mEmptyCompanyListTxv.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            mEmptyCompanyListImg.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            mRecycler.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * New companies go to the top and the list scrolls there so the user sees the added row.
     */
    private static void onCompanyAdded(Company company) {
        IFlexible item = new CompanyItem(company);
        mAdapter.addItem(0,item);
        mAdapter.notifyDataSetChanged();
        if (mAdapter.getRecyclerView() != null) {
            mAdapter.getRecyclerView().smoothScrollToPosition(0);
        }
    }

    /**
     * The callback reads mSpeechToText when it runs, so it updates whichever mic icon the current
     * name step shows.
     */
    private static void createCallback(){
        mCallBack = new NewAuditCallBack() {
            @Override
            public void onAudioPermissionGranted() {
                mSpeechToText.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_speech_to_text));
            }
        };

    }

    /**
     * Builds the recognizer intent and the visualizer link once per name step; without the
     * recognition service it only refreshes the visualizer state and leaves speech input off.
     */
    private static void setup (){
        mServiceAvailable = SpeechRecognizer.isRecognitionAvailable(mContext);

        if (!mServiceAvailable) {
            updateUI();
            return;
        }

        mSpeechVisualizer = mLayout.findViewById(R.id.audit_name_speech_visualizer);
        SettingsStore settings = SettingsStore.getInstance(mContext);
        mRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Uses the language code from the app's language setting, asks for partial results, and
        // allows up to 3 results, of which SpeechListener uses only the first.
        mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, settings.getLanguage().getLocale().getLanguage());
        mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);

        mVisualizerHandler = DbmHandler.Factory.newSpeechRecognizerHandler(mContext);
        mSpeechVisualizer.linkTo(mVisualizerHandler);

        mSpeechTextState = new SpeechToTextState("", new OnSpeechToTextDone() {
            @Override
            public void onDone(String result) {
                mEdtName.setText(result);
            }
        });

        updateUI();
    }


    /**
     * Any earlier recognizer is destroyed first, so only one runs. onEndOfSpeech calls this again,
     * which keeps listening across pauses until the user taps again or an error occurs.
     */
    private static void startRecognition() {
        stopRecognition();
        mSpeechToText.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_speech_text_rec));

        mRecognizeHasError = false;
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
        // The dbm handler is the recognizer's listener so it can feed levels to the visualizer,
        // and it passes recognition events on to a new SpeechListener, which captures the current
        // cursor position.
        mRecognizer.setRecognitionListener(mVisualizerHandler);
        mVisualizerHandler.innerRecognitionListener(new SpeechListener());

        // Typing is blocked while listening so user edits cannot shift the range that partial
        // results replace.
        mEdtName.setEnabled(false);

        updateUI();
        mRecognizer.startListening(mRecognizerIntent);
    }

    /**
     * Detaches the listener before stopping so no late callback reaches SpeechListener, then
     * restores the text field, the icon and the visualizer.
     */
    private static void stopRecognition() {
        if (mRecognizer != null) {
            mRecognizer.setRecognitionListener(null);
            mRecognizer.stopListening();
            mRecognizer.destroy();
            mRecognizer = null;
        }
        mEdtName.setEnabled(true);
        mSpeechToText.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_speech_to_text));
        updateUI();
    }

    /**
     * The visualizer renders only while a recognizer exists; if setup never linked one, this does
     * nothing.
     */
    private static void updateUI() {
        if (mSpeechVisualizer == null)
            return;
        if (mRecognizer == null) {
            mSpeechVisualizer.stopRendering();
        } else {
            mSpeechVisualizer.startRendering();
        }
    }

    /**
     * Single-choice selection over the standard grid: tapping the flagged standard clears it and
     * disables Next; tapping another clears every flag, flags the new one and enables Next.
     */
    private static class AdapterCallbacks implements FlexibleAdapter.OnItemClickListener {

        @Override
        public boolean onItemClick(View view, int position) {

            StandardItem item = (StandardItem) mAdapter.getItem(position);

            if (item.getStandard().isPreviouslySelected()) {
                item.getStandard().setSelectedIcon(false);
                mAdapter.notifyDataSetChanged();

                mNextToName.setEnabled(false);
                mNextToName.setTextColor(ContextCompat.getColor(mActivity, R.color.colorWhite));
                mNextToName.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.btn_white_round_bottom_corners));

                return false;
            }
            else {
                // Clears every item's flag first so at most one standard shows as selected.
                for(int i = 0; i<mAdapter.getItemCount(); i++) {
                    StandardItem restartItem = (StandardItem) mAdapter.getItem(i);
                    restartItem.getStandard().setSelectedIcon(false);
                }

                mCurrentSelectedStandard = item.getStandard();
                item.getStandard().setSelectedIcon(true);
                mAdapter.notifyDataSetChanged();

                mNextToName.setEnabled(true);
                mNextToName.setTextColor(ContextCompat.getColor(mActivity, R.color.colorWhite));
                mNextToName.setBackground(ContextCompat.getDrawable(mActivity, R.drawable.btn_blue_round_bottom_corners));

                return true;
            }
        }
    }

    /**
     * Only a successful load with data replaces mState and refreshes the grid; otherwise the grid
     * is left as it was.
     */
    private static class StandardsLoadCallback implements AsyncCallback<List> {
        @Override
        public void onResult(AsyncResult<List> result) {
            if (result.isSuccess() && result.hasData()) {
                mState.getStandards().clear();
                mState.getStandards().addAll(result.getData());
                onStandardsLoaded(result.getData());
            }
        }
    }

    private static class CompaniesCallback implements AsyncCallback<List<Company>> {
        @Override
        public void onResult(AsyncResult<List<Company>> result) {
            // The empty state follows hasData alone, before success is checked, so a load that
            // returns no data also shows the empty state.
            CompanyListEmpty(!result.hasData());

            if (result.isSuccess() && result.hasData()) {
                mCompanyState.setCompanies(result.getData());
                onCompaniesLoaded(result.getData());
            }
        }
    }

    /**
     * A click on a company row ends the flow with the stored standard and name; clicks on any
     * other item type are not handled.
     */
    private static class AdapterCallback implements FlexibleAdapter.OnItemClickListener {
        @Override
        public boolean onItemClick(View view, int position) {
            IFlexible item = mAdapter.getItem(position);

            if (item instanceof CompanyItem) {
                Company company = ((CompanyItem) item).getCompany();
                onCompanySelected(mCurrentSelectedStandard, company, mAuditName);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Writes partial recognition results into the name field, replacing its own previous insertion
     * each time, so the field always shows the latest guess once instead of piling up guesses.
     */
    private static class SpeechListener implements RecognitionListener {
        /**
         * Text inserted by the previous partial result; its length gives the span to replace next
         * time.
         */
        private final Editable mLastReplacement = Editable.Factory.getInstance().newEditable("");

        private final int mInsertPosition;

        SpeechListener() {
            // The cursor position when this listener was created; each restart builds a new
            // listener, so a new session inserts at the cursor as it stands then.
            mInsertPosition = mEdtName.getSelectionStart();

        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
            // Restarts listening at once, so dictation goes on across pauses; the new session
            // starts with an empty mLastReplacement and does not overwrite earlier text.
            startRecognition();
        }

        @Override
        public void onError(int error) {
            // Any recognizer error ends the session and restores the text field and icon.
            mRecognizeHasError = true;
            stopRecognition();
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onResults(Bundle resultBundle) {

        }

        @Override
        public void onPartialResults(Bundle partialResultsBundle) {
            // Only the top hypothesis is used; an empty or missing one leaves the field unchanged.
            ArrayList<String> topResults = partialResultsBundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            StringBuilder buffer = new StringBuilder();
            if (topResults != null && !topResults.isEmpty()) {
                buffer.append(topResults.get(0));
            }

            if (TextUtils.isEmpty(buffer)) {
                return;
            }

            int start = mInsertPosition;
            // Falls back to the end of the text when the stored cursor is out of range, for
            // example -1 when there is no selection.
            if (start < 0 || start > mEdtName.length()) {
                start = mEdtName.length();
            }

            // Example: the field holds "Site A", the cursor is 6 and nothing was inserted yet, so
            // start = end = 6; the result "north" becomes " north", giving "Site A north". The
            // next result "north wing" replaces 6..12 with " north wing".
            int end = start + mLastReplacement.length();
            if (end >= mEdtName.length()) {
                end = mEdtName.length();
            }

            // A leading space separates the dictated text from text before it, and a trailing
            // space is added only when text follows the replaced range.
            if (start > 0) {
                buffer.insert(0, " ");
            }

            if (end < mEdtName.length()) {
                buffer.append(" ");
            }


            Editable editable = mEdtName.getText();
            editable.replace(start, end, buffer);

            // Remembers exactly what was inserted, spaces included, so the next partial result
            // replaces the same span.
            mLastReplacement.clear();
            mLastReplacement.append(buffer);
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }
    }


}
