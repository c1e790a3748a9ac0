/*
 * Builds the detail screen for one requirement in an audit, with an evaluation tab that edits the
 * requirement's ReqNote (evaluation choice, explanation, specification, bookmark, images and
 * scanned URLs) and an action tab that edits its Action (name, description, date range, contacts).
 * setData must run after construction and before any user interaction, because the tab, submit and
 * close handlers read mState, mActivity and editActionState, which it fills. Edits only set the
 * dirty flags mIsReqNoteChanged and misActionChanged and call updateButtonLabel, which derives the
 * finish button's text, color and enabled state from those flags and the field contents. Records
 * are written in onSubmit, when a tab is left, or in onSwipeorClose, and a tab whose fields are
 * all empty deletes its record instead of saving it. Four microphone icons share one
 * SpeechRecognizer, and the inner SpeechListener splices its partial results into the field chosen
 * by mCurrentRecordingField.
 */
package com.dravarix.android.ui.audit.chapters;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cleveroad.audiovisualization.DbmHandler;
import com.cleveroad.audiovisualization.GLAudioVisualizationView;
import com.cleveroad.audiovisualization.SpeechRecognizerDbmHandler;
import com.google.android.material.tabs.TabLayout;
import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncCallback;
import com.dravarix.android.data.AsyncResult;
import com.dravarix.android.data.DataEvent;
import com.dravarix.android.data.IdentityMapper;
import com.dravarix.android.data.SettingsStore;
import com.dravarix.android.models.Action;
import com.dravarix.android.models.Contact;
import com.dravarix.android.models.HelpItem;
import com.dravarix.android.models.Note;
import com.dravarix.android.models.ReqNote;
import com.dravarix.android.models.Requirement;
import com.dravarix.android.ui.action.EditActionState;
import com.dravarix.android.ui.base.ButtonChoiceView;
import com.dravarix.android.ui.base.IntentUtil;
import com.dravarix.android.ui.base.UiUtil;
import com.dravarix.android.ui.base.Validation;
import com.dravarix.android.ui.base.Validations;
import com.dravarix.android.ui.base.Validator;
import com.dravarix.android.ui.contacts.ContactListDialog;
import com.dravarix.android.ui.contacts.ContactListState;
import com.dravarix.android.ui.contacts.OnContactsSelectListener;
import com.dravarix.android.ui.helpservices.HelpServiceDialog;
import com.dravarix.android.ui.helpservices.HelpServicesState;
import com.dravarix.android.ui.notes.NoteSelectionDialog;
import com.dravarix.android.ui.notes.imagelisting.ImageHandlerState;
import com.dravarix.android.ui.notes.imagelisting.ImageHandlerView;
import com.dravarix.android.ui.notes.notelisting.NoteListState;
import com.dravarix.android.ui.notes.notelisting.NoteSelectListener;
import com.dravarix.android.ui.notes.notelisting.NoteSelectionState;
import com.dravarix.android.ui.requirement.ReqDetailState;
import com.dravarix.android.ui.scanner.ScannerScreen;
import com.dravarix.android.ui.speechtotext.OnSpeechToTextDone;
import com.dravarix.android.ui.speechtotext.SpeechToTextState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTimeComparator;

/**
 * Implements ConfirmCallback so that addQRResult can pass this view as the callback of its
 * confirmation dialog; onConfirmResult then opens the most recently added URL.
 */
public class ReqDetailView extends LinearLayout implements UiUtil.ConfirmCallback {

    /**
     * Evaluation choices offered for the current requirement; setData refills it from the
     * requirement and hands it to the choice button view.
     */
    private final List<String> mEvaluations = new ArrayList<String>();
    /**
     * Dirty flag for the evaluation tab. It is set by the explanation and specification watchers,
     * evaluation choices, bookmark toggles, picked images, URL additions and removals and loading
     * from a note, and cleared when the note is saved or deleted.
     */
    private boolean mIsReqNoteChanged = false;
    /**
     * Dirty flag for the action tab. It is set by the action text watchers, date picks, contact
     * selection and updateLabel, and cleared after a save or delete and by showActionTabOnLoad.
     */
    private boolean misActionChanged = false;
    /**
     * Currently chosen evaluation, where empty means none. setData overwrites it with the note's
     * stored value, so the checks use TextUtils.isEmpty, and onSubmit turns a null into an empty
     * string before calling equalsIgnoreCase.
     */
    private String mSelectedEvaluation = "";
    private TextView mContactText;
    /**
     * Local copy of the action's finished flag; onSubmit toggles it on an unchanged action tab and
     * writes it back to the action.
     */
    private boolean mActionFinished = false;
    /**
     * Tells the shared date picker which field to fill: 0 for the from date and 1 for the until
     * date. Each date field's click listener sets it before showing the dialog.
     */
    private int fromOrUntil;
    private ImageView mBookmark;
    private ButtonChoiceView mBtnEvalChoice;
    private ReqDetailState mState;
    private TextView mTxvReqNumbering;
    private TextView mTxvReqDesc;
    private EditText mEdtSpecification;
    private EditText mEdtExplanation;
    private ImageHandlerView mImageHandlerView;
    private EditText mEdtAction;
    private EditText mEdtActionDesc;
    private ImageView mQRCodeIcon;
    private EditText mFromDate;
    private EditText mUntilDate;
    private Button mBtnAddToCalendar;
    private ImageView mImvInfo;
    private Button mBtnFinish;
    private Dialog mDialog;
    private EditActionState editActionState;
    private ProgressBar mReqHelpProgress;
    private AsyncCall<List<Note>> mCheckNotesCall;
    private ImageView mImvReqState;
    private LinearLayout EvaluationTab;
    private LinearLayout ActionTab;
    private TabLayout mTabLayout;
    private Context mContext;
    private Button mBtnSendEmail;
    private Activity mActivity;
    private ArrayList<String> mURLList;
    private DatePickerDialog mDatePicker;
    private Date mStartDate;
    private LinearLayout mLlReqNumber;
    /**
     * Whether the requirement description shows all lines (99) or is collapsed to 3; both header
     * click listeners flip it.
     */
    private boolean mReqDescExpanded;
    private Button mBtnSelectContact;
    private List<Contact> mContactList = new ArrayList<>();
    /**
     * Mirrors the note's finished flag. It is loaded in setData, recomputed from evaluationIsValid
     * on save and toggled by onSubmit on an unchanged, valid note.
     */
    private boolean mEvaluationFinished;
    private ImageView mIcExpand;
    private Date mEndDate;
    private LinearLayout mQRLinksContainer;
    private boolean mBookmarked;
    private boolean hasNotes = false;
    private Button mLoadFromNotes;
    private ImageView speechExplanation;
    private ImageView speechSpecification;
    private ImageView speechAction;
    private ImageView speechActionDescription;
    /**
     * Null until the help lookup in loadHelpItem calls back, so the info icon does nothing before
     * then.
     */
    private List<HelpItem> mHelpItems;
    private SpeechToTextState mSpeechTextSpecState;
    private SpeechToTextState mSpeechTextExpState;
    private SpeechToTextState mSpeechTextActState;
    /**
     * Non-null only while recording. The microphone handlers test it to choose between starting
     * and stopping, and updateUI uses it to start or stop the visualizer.
     */
    private SpeechRecognizer mRecognizer;
    /**
     * Field that speech is written into: 0 explanation, 1 specification, 2 action name, 3 action
     * description. startRecognition sets it and SpeechListener reads it.
     */
    private int mCurrentRecordingField;
    /**
     * Built once in setup and left null when no recognition service is available.
     */
    private Intent mRecognizerIntent;
    private final int REQUEST_READ_CONTACTS = 1111;
    /**
     * Request code sent with the RECORD_AUDIO permission request; the result goes to the
     * activity's onRequestPermissionsResult, not to this view.
     */
    private final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1210;
    private GLAudioVisualizationView mSpeechVisualizer;
    private SpeechRecognizerDbmHandler mVisualizerHandler;
    /**
     * Set in setup from SpeechRecognizer.isRecognitionAvailable. When it is false, a microphone
     * tap with permission granted only runs stopRecognition.
     */
    private boolean mServiceAvailable = false;
    private boolean mRecognizeHasError = false;

    /**
     * All three constructors funnel into initView, so the view behaves the same whether it is
     * created in code or inflated from XML.
     */
    public ReqDetailView(Context context) {
        super(context);
        initView(context);
    }

    public ReqDetailView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ReqDetailView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Inflates the layout, finds the child views and wires the listeners that need no bound data,
     * then prepares speech recognition and starts the asynchronous note check. Several listeners
     * wired here touch mActivity, mState or editActionState and so only work once setData has run.
     */
    private void initView(Context context) {


        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the layout's children become direct children of this
        // LinearLayout and findViewById on this view can reach them.
        inflater.inflate(R.layout.req_detail_view, this, true);

        // setup and the permission checks below read mContext, so it must be assigned before them.
        mContext = context;

        mLlReqNumber = findViewById(R.id.ll_req_number);
        mIcExpand = findViewById(R.id.ic_expand_text);

        mTabLayout = findViewById(R.id.tbl_requirement);
        EvaluationTab = findViewById(R.id.ll_evaluation_tab);
        ActionTab = findViewById(R.id.ll_action_tab);
        // Tab position 0 is the evaluation tab and 1 the action tab; the selection, unselection,
        // submit, close and button-label code all branch on these positions.
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.evaluation).setText(R.string.evaluation));
        mTabLayout.addTab(mTabLayout.newTab().setText(R.string.action).setTag(R.string.action));

        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Hides the soft keyboard on every tab switch; it needs mActivity, which is only
                // set in setData.
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);

                if (tab.getPosition() == 0) {
                    EvaluationTab.setVisibility(View.VISIBLE);
                    ActionTab.setVisibility(View.GONE);
                } else {
                    EvaluationTab.setVisibility(View.GONE);
                    ActionTab.setVisibility(View.VISIBLE);
                }
                // updateButtonLabel reads the selected tab position, so it runs after the
                // visibility switch to show the new tab's button state.
                updateButtonLabel();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Leaving a tab saves it automatically. The evaluation branch runs only if the
                // note was edited, and the action branch saves only when the dates validate and
                // the action name is not empty.
                if (tab.getPosition() == 0) {
                    if (mIsReqNoteChanged) {
                        mIsReqNoteChanged = false;
                        ReqNote reqNote = mState.getReqNote();
                        // A note with no bookmark, no evaluation, empty explanation and
                        // specification and no URLs is deleted rather than saved; attached images
                        // play no part in this test.
                        if (!mBookmarked && TextUtils.isEmpty(mSelectedEvaluation) && TextUtils.isEmpty(mEdtExplanation.getText().toString()) && TextUtils.isEmpty(mEdtSpecification.getText().toString()) && (mURLList == null || mURLList.isEmpty())) {
                            reqNote.delete();
                            App.showUIMessage(mContext, R.string.note_deleted);
                        } else {
                            // With no evaluation chosen the note is saved as unfinished and its
                            // stored evaluation is not written. The return also skips
                            // updateReqState at the end of this method.
                            if (TextUtils.isEmpty(mSelectedEvaluation)) {
                                mEvaluationFinished = false;
                                reqNote.setBookmark(mBookmarked);
                                reqNote.setFinished(mEvaluationFinished);
                                reqNote.setExplanation(mEdtExplanation.getText().toString());
                                reqNote.setSpecification(mEdtSpecification.getText().toString());
                                reqNote.setURLs(mURLList);
                                reqNote.save();
                                return;
                            } else {
                                // With an evaluation chosen, the evaluation and field contents are
                                // written but the note's finished flag is not changed here.
                                reqNote.setEvaluation(mSelectedEvaluation);
                                reqNote.setBookmark(mBookmarked);
                                reqNote.setExplanation(mEdtExplanation.getText().toString());
                                reqNote.setSpecification(mEdtSpecification.getText().toString());
                                reqNote.setURLs(mURLList);
                                reqNote.save();
                            }
                        }
                    }
                } else if (tab.getPosition() == 1) {
                    // An edited action whose name, description, both dates and contact list are
                    // all empty is deleted, with a message shown.
                    if (misActionChanged && TextUtils.isEmpty(mEdtAction.getText().toString()) && TextUtils.isEmpty(mEdtActionDesc.getText().toString()) && TextUtils.isEmpty(mFromDate.getText().toString()) && TextUtils.isEmpty(mUntilDate.getText().toString()) && mContactList.size() == 0) {
                        editActionState.getAction().delete();
                        App.showUIMessage(mContext, R.string.action_deleted);

                        misActionChanged = false;
                        return;
                    }
                    // The dates are checked without messages and the name must be non-empty before
                    // saveAction runs, so an incomplete action is left unsaved and
                    // misActionChanged stays set.
                    if (misActionChanged & validateSelectedDate(false)) {
                        if (!TextUtils.isEmpty(mEdtAction.getText().toString())) {
                            App.showUIMessage(mContext, R.string.action_saved);
                            misActionChanged = false;
                            saveAction();
                        }
                    }
                }
                // Refreshes the state icon from the live field contents after any save or delete
                // on this path.
                updateReqState();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        mReqHelpProgress = findViewById(R.id.pbr_req_help_progress);
        mTxvReqNumbering = findViewById(R.id.txv_req_numbering);
        mTxvReqDesc = this.findViewById(R.id.txv_req_desc);
        mBookmark = this.findViewById(R.id.imv_req_bookmark_header);
        mImvReqState = this.findViewById(R.id.imv_req_state);
        mImvInfo = this.findViewById(R.id.imv_info);

        mBtnEvalChoice = this.findViewById(R.id.btn_evaluation);
        mQRLinksContainer = this.findViewById(R.id.ll_qr_urls_container);
        mBookmark.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onToggleBookmark();
            }
        });

        mImvInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The help dialog opens only after loadHelpItem has produced at least one item.
                if (mHelpItems != null && !mHelpItems.isEmpty()) {
                    HelpServicesState state = new HelpServicesState(mHelpItems);
                    HelpServiceDialog.showDialog(mContext, state);
                }
            }
        });

        mBtnFinish = findViewById(R.id.btn_req_note_finish);
        mBtnFinish.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubmit();
            }
        });

        this.mEdtExplanation = this.findViewById(R.id.edt_explanation);
        this.mEdtSpecification = this.findViewById(R.id.edt_specifications);
        this.mEdtAction = this.findViewById(R.id.edt_action);
        this.mEdtActionDesc = this.findViewById(R.id.edt_action_description);
        this.speechExplanation = findViewById(R.id.imv_speech_to_text_exp);
        this.speechSpecification = findViewById(R.id.imv_speech_to_text_spec);
        this.speechAction = findViewById(R.id.imv_speech_to_text_action);
        this.speechActionDescription = findViewById(R.id.imv_speech_to_text_action_description);
        this.mFromDate = findViewById(R.id.edt_from_date);
        this.mUntilDate = findViewById(R.id.edt_until_date);
        this.mContactText = findViewById(R.id.txv_contact_list);
        this.mBtnAddToCalendar = findViewById(R.id.btn_copy_to_calender);
        this.mLoadFromNotes = findViewById(R.id.btn_load_from_notes);
        this.mBtnSendEmail = findViewById(R.id.btn_send_action);
        this.mImvInfo = findViewById(R.id.imv_info);
        this.mReqHelpProgress = findViewById(R.id.pbr_req_help_progress);
        this.mImageHandlerView = this.findViewById(R.id.view_image_handler);
        mQRCodeIcon = findViewById(R.id.qr_icon);


        // The description starts collapsed to 3 lines; the click listeners below toggle it.
        mReqDescExpanded = false;

        mLlReqNumber.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the number row or the description flips the expanded state. The arrow
                // rotates to -90 degrees when expanded and back to 0 when collapsed, and maxLines
                // switches between 99 and 3.
                mReqDescExpanded = !mReqDescExpanded;

                if (mIcExpand != null) {
                    // The rotation is posted to the icon's message queue, so it starts on a later
                    // UI frame rather than inside the click callback.
                    mIcExpand.post(new Runnable() {
                        @Override
                        public void run() {
                            mIcExpand.animate().rotation(mReqDescExpanded ? -90 : 0);
                        }
                    });
                }

               mTxvReqDesc.setMaxLines(mReqDescExpanded ? 99 : 3);

            }
        });

        mTxvReqDesc.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mReqDescExpanded = !mReqDescExpanded;

                if (mIcExpand != null) {
                    mIcExpand.post(new Runnable() {
                        @Override
                        public void run() {
                            mIcExpand.animate().rotation(mReqDescExpanded ? -90 : 0);
                        }
                    });
                }

                mTxvReqDesc.setMaxLines(mReqDescExpanded ? 99 : 3);

            }
        });
        // setup runs before the permission check, so the recognizer intent and visualizer handler
        // exist before any microphone tap can call startRecognition.
        setup();

        // check if the audio permission is given
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            speechSpecification.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_speech_to_text));
            speechExplanation.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_speech_to_text));
            speechAction.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_speech_to_text));
            speechActionDescription.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_speech_to_text));
        } else {
            // this way the user can see that speech to text is not possible
            speechSpecification.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_speech_text_no_permission));
            speechExplanation.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_speech_text_no_permission));
            speechAction.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_speech_text_no_permission));
            speechActionDescription.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_speech_text_no_permission));
        }

        // Each microphone icon toggles recording for its own field index. With permission, a tap
        // starts recording only when nothing is recording and the service exists; otherwise it
        // stops, so a tap on any microphone ends the current recording. Without permission the tap
        // requests RECORD_AUDIO from the activity.
        speechExplanation.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    if (mRecognizer == null && mServiceAvailable) {
                        startRecognition(0);
                    } else {
                        stopRecognition();
                    }
                } else {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.RECORD_AUDIO},
                            PERMISSIONS_REQUEST_RECORD_AUDIO);
                }
            }
        });

        speechSpecification.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    if (mRecognizer == null && mServiceAvailable) {
                        startRecognition(1);
                    } else {
                        stopRecognition();
                    }
                } else {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.RECORD_AUDIO},
                            PERMISSIONS_REQUEST_RECORD_AUDIO);
                }
            }
        });

        speechAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    if (mRecognizer == null && mServiceAvailable) {
                        startRecognition(2);
                    } else {
                        stopRecognition();
                    }
                } else {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.RECORD_AUDIO},
                            PERMISSIONS_REQUEST_RECORD_AUDIO);
                }
            }
        });

        speechActionDescription.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    if (mRecognizer == null && mServiceAvailable) {
                        startRecognition(3);
                    } else {
                        stopRecognition();
                    }
                } else {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.RECORD_AUDIO},
                            PERMISSIONS_REQUEST_RECORD_AUDIO);
                }
            }
        });

        mLoadFromNotes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoadFromNote();
            }
        });

        // Enables or greys out the load-from-notes button once the asynchronous note lookup
        // returns.
        checkNotes();

        // One Calendar is shared by the date listener and the initial dialog. Only year, month and
        // day are overwritten on a pick, so mStartDate and mEndDate keep the time of day at which
        // this view was created.
        final Calendar myCalendar = Calendar.getInstance();

        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                if (myCalendar == null) {
                    return;
                }
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // fromOrUntil decides which field and which date field receive the pick; any other
                // value updates neither but still marks the action as changed.
                if (fromOrUntil == 0) {
                    updateLabel(mFromDate, myCalendar);
                    mStartDate = myCalendar.getTime();
                } else if (fromOrUntil == 1) {
                    updateLabel(mUntilDate, myCalendar);
                    mEndDate = myCalendar.getTime();
                }
                misActionChanged = true;
            }
        };

        // Initial picker opened on today's date; the from and until listeners replace it when they
        // have a future date to show.
        mDatePicker = new DatePickerDialog(mContext, date, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH));
        // Days before today cannot be picked. The minimum is one second before the current time,
        // so today remains selectable.
        mDatePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);


        mFromDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fromOrUntil = 0;
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
                // A start date in the future rebuilds mDatePicker on that day. Otherwise the
                // existing dialog is reused with whatever date it was last built or left on; for
                // example, a past start date shows the last picker state instead of that date.
                if (mStartDate != null && mStartDate.after(Calendar.getInstance().getTime())) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(mStartDate);
                    mDatePicker = new DatePickerDialog(getContext(), date, c
                            .get(Calendar.YEAR), c.get(Calendar.MONTH),
                            c.get(Calendar.DAY_OF_MONTH));
                    mDatePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                }

                mDatePicker.show();

            }
        });

        mUntilDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fromOrUntil = 1;
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
                // Same rule for the until date: only a future end date causes the picker to be
                // rebuilt on that day.
                if (mEndDate != null && mEndDate.after(Calendar.getInstance().getTime())) {
                    Calendar d = Calendar.getInstance();
                    d.setTime(mEndDate);
                    mDatePicker = new DatePickerDialog(getContext(), date, d
                            .get(Calendar.YEAR), d.get(Calendar.MONTH),
                            d.get(Calendar.DAY_OF_MONTH));
                    mDatePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                }

                mDatePicker.show();

            }
        });

        mBtnAddToCalendar = findViewById(R.id.btn_copy_to_calender);
        mBtnAddToCalendar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action is saved and validated first, then read back from the audit by
                // requirement id, so the calendar entry uses the stored name and dates.
                if (saveAction()) {
                    Action req = mState.getAudit().getAction(mState.getRequirement().getRequirementId());
                    req.getDateStart();
                    req.getDateEnd();
                    IntentUtil.saveToCalendar(mContext, req.getName(), req.getName(), req.getDateStart(), req.getDateEnd(), req.getAudit().getCompany().getName());
                }
            }
        });

        mBtnSendEmail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mail is sent only after a successful save, because sendMail reads the action
                // back from the audit.
                if (saveAction()) {
                    sendMail();
                }
            }
        });

        mBtnSelectContact = findViewById(R.id.btn_select_contact);

        mBtnSelectContact.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips the contact dialog while the activity is finishing, so no dialog is shown
                // on a closing window.
                if (!mActivity.isFinishing()) {

                    // The dialog starts from the current mContactList. Its callback replaces the
                    // list wholesale, shows the names and marks the action as changed.
                    ContactListState listState = new ContactListState(mContactList, new OnContactsSelectListener() {
                        @Override
                        public void onContactsSelected(List<Contact> contacts) {
                            showContactsOnView(contacts);
                            mContactList = contacts;
                            misActionChanged = true;
                            updateButtonLabel();
                        }
                    });

                    ContactListDialog.showDialog(mContext, mActivity, listState);
                }
            }
        });

    }

    /**
     * Shows contact names one per line with no trailing newline, so contacts named X and Y give
     * "X\nY". The send-mail button is enabled only when at least one contact exists; a null or
     * empty list hides the text and disables the button.
     */
    private void showContactsOnView(List<Contact> contacts) {
        if (contacts == null || contacts.isEmpty()) {
            mContactText.setVisibility(GONE);
            mBtnSendEmail.setEnabled(false);
        } else {
            String text = "";
            for (int i = 0; i < contacts.size(); i++) {
                text += contacts.get(i).getName();
                if (i != contacts.size() - 1) {
                    text += "\n";
                }
            }
            mContactText.setVisibility(VISIBLE);
            mContactText.setText(text);
            mBtnSendEmail.setEnabled(true);
        }
    }

    /**
     * Writes the picked date as day, month and four-digit year separated by dots, with day and
     * month zero-padded to two digits, in the default locale. It also marks the action as changed
     * and refreshes the button.
     */
    private void updateLabel(EditText edt, Calendar myCalendar) {
        if (myCalendar == null) {
            return;
        }
        String myFormat = "dd.MM.yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.getDefault());
        edt.setText(sdf.format(myCalendar.getTime()));
        misActionChanged = true;
        updateButtonLabel();
    }

    /**
     * Same formatting for a stored Date, used by setData. Because it also sets misActionChanged,
     * setData clears that flag again after loading the action.
     */
    private void updateLabel(EditText edt, Date dateObj) {
        String myFormat = "dd.MM.yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.getDefault());
        edt.setText(sdf.format(dateObj));
        misActionChanged = true;
        updateButtonLabel();
    }


    /**
     * Binds the view to one requirement's note and action and to the hosting activity, fills every
     * field from stored data and only then attaches the text watchers. It must be called before
     * the user can interact with the view.
     */
    public void setData(ReqDetailState state, Activity activity) {
        mState = state;

        mEvaluationFinished = mState.getReqNote().isFinished();
        mActivity = activity;

        // Copies the note's URLs into a fresh list, so additions and removals in the view change
        // only this copy until a save hands it back through setURLs.
        mURLList = new ArrayList<String>();
        mURLList.addAll(mState.getReqNote().getURLs());
        if (mURLList.size() > 0) {
            showURLs(mURLList);
        }

        // editActionState wraps the audit's existing action for this requirement when there is
        // one, and a new one otherwise; the action tab's save and delete work on its action.
        if (state.getAudit().hasAction(mState.getRequirement().getRequirementId()))
            editActionState = new EditActionState(state.getAudit(), mState.getRequirement(), state.getAudit().getAction(mState.getRequirement().getRequirementId()), false);
        else {
            editActionState = new EditActionState(state.getAudit(), mState.getRequirement(), false);
        }
        mBookmarked = state.getReqNote().isBookmarked();
        ReqNote reqNote = mState.getReqNote();

        Requirement requirement = mState.getRequirement();

        mTxvReqNumbering.setText(requirement.getLabel());
        mTxvReqDesc.setText(requirement.getDescription());

        // On every layout pass the expand arrow is shown if the last visible line is ellipsized or
        // the text has more than 3 lines, and hidden otherwise. The listener is never removed, so
        // it keeps re-evaluating as the layout changes.
        mTxvReqDesc.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mTxvReqDesc != null && mTxvReqDesc.getLayout() != null) {

                    mIcExpand.setVisibility(mTxvReqDesc.getLayout().getEllipsisCount(mTxvReqDesc.getLineCount() - 1) > 0 || mTxvReqDesc.getLineCount() > 3 ? VISIBLE : GONE);
                }
            }
        });

        mEdtSpecification.setText(mState.getReqNote().getSpecifications());
        mEdtExplanation.setText(mState.getReqNote().getExplanation());

        ((ImageView) mBookmark.findViewById(R.id.imv_req_bookmark_header)).setImageResource(mBookmarked ? R.drawable.ic_req_bookmark :
                R.drawable.ic_req_bookmark_empty);

        mImageHandlerView.setData(new ImageHandlerState(reqNote, true, this.mActivity));

        // Rebuilds the evaluation choices and preselects the stored evaluation before the choice
        // callback can mark the note as changed.
        mEvaluations.clear();
        mEvaluations.addAll(mState.getRequirement().getEvaluationList());
        mSelectedEvaluation = mState.getReqNote().getEvaluation();
        addEvaluationButtons(mEvaluations, mSelectedEvaluation);

        // Loads the stored action into the action tab. The updateLabel calls set misActionChanged,
        // so it is reset at the end to show the loaded action as unchanged.
        if (mState.getAudit().hasAction(mState.getRequirement().getRequirementId())) {
            Action ac = mState.getAudit().getAction(mState.getRequirement().getRequirementId());
            mEdtAction.setText(ac.getName());
            mEdtActionDesc.setText(ac.getExplanation());
            mStartDate = ac.getDateStart();
            mEndDate = ac.getDateEnd();
            updateLabel(mFromDate, ac.getDateStart());
            updateLabel(mUntilDate, ac.getDateEnd());
            mActionFinished = ac.isFinished();
            mContactList = ac.getContacts();
            showContactsOnView(mContactList);
            misActionChanged = false;
        }

        // Help items load asynchronously; the info icon appears and the progress bar hides when
        // they arrive.
        loadHelpItem();
        updateButtonLabel();
        // Sets the state icon from the stored note, before any live edits are considered.
        setReqState();

        mQRCodeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ScannerScreen.startScannerScreen(getContext(), mActivity);
            }
        });

        // The watchers are attached after the initial setText calls above, so loading stored
        // values does not mark the note or the action as changed.
        mEdtSpecification.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mIsReqNoteChanged = true;
                updateButtonLabel();
            }
        });

        mEdtExplanation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mIsReqNoteChanged = true;
                updateButtonLabel();
            }
        });

        // Typing in the action name or description marks the action as changed; programmatic
        // setText calls, such as speech results or default names, also fire these watchers.
        mEdtAction.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                misActionChanged = true;
                updateButtonLabel();
            }
        });

        mEdtActionDesc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                misActionChanged = true;
                updateButtonLabel();
            }
        });
    }

    /**
     * Handles the finish button, whose meaning depends on the tab and the dirty flags. On the
     * evaluation tab it deletes an all-empty note, saves a changed note, saves an unchanged
     * invalid note as unfinished, or toggles finished on an unchanged valid one. On the action tab
     * it saves or deletes a changed action, or toggles finished on an unchanged valid one.
     */
    private void onSubmit() {
        if (mTabLayout.getSelectedTabPosition() == 0) {
            ReqNote reqNote = mState.getReqNote();
            if (!mBookmarked && TextUtils.isEmpty(mSelectedEvaluation) && TextUtils.isEmpty(mEdtExplanation.getText().toString()) && TextUtils.isEmpty(mEdtSpecification.getText().toString()) && (mURLList == null || mURLList.isEmpty())) {
                // An all-empty note that was never edited is left as it is, with no delete and no
                // message.
                if (!mIsReqNoteChanged) return;
                reqNote.delete();
                App.showUIMessage(mContext, R.string.note_deleted);
                mBtnFinish.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.blueMedium));
                return;
            }

            if (mSelectedEvaluation == null) mSelectedEvaluation = "";

            // the evaluation is changed
            if (mIsReqNoteChanged) {
                mIsReqNoteChanged = false;
                // The note is finished exactly when evaluationIsValid holds; for example, "A" with
                // an empty explanation counts as finished, while another evaluation with an empty
                // explanation does not.
                mEvaluationFinished = evaluationIsValid();
                reqNote.setEvaluation(mSelectedEvaluation);
                reqNote.setBookmark(mBookmarked);
                reqNote.setFinished(mEvaluationFinished);
                reqNote.setExplanation(mEdtExplanation.getText().toString());
                reqNote.setSpecification(mEdtSpecification.getText().toString());
                reqNote.setURLs(mURLList);
                reqNote.save();

                App.showUIMessage(mContext, R.string.saved);
                updateButtonLabel();

                // An evaluation of "A" or "N/A" (any case), or an action already marked as
                // user-edited, leaves the action as it is. Any other evaluation creates a default
                // action or completes the one being edited.
                if((mSelectedEvaluation.equalsIgnoreCase("A") || mSelectedEvaluation.equalsIgnoreCase("N/A")) || editActionState.getAction().isEdited()) {


                }else {
                    //there is no action yet.
                    if(!misActionChanged) {
                        // Default action named from the action_for template and the requirement
                        // label, with start and end set to now, no user-edit mark and unfinished.
                        // Setting mEdtAction's text fires its watcher, which sets
                        // misActionChanged, so the flag is cleared again right after.
                        Action ac = new Action(editActionState.getAudit(), editActionState.getRequirement());
                        ac.setDateStart(Calendar.getInstance().getTime());
                        ac.setDateEnd(Calendar.getInstance().getTime());
                        mEdtAction.setText(mContext.getString(R.string.action_for, mTxvReqNumbering.getText().toString()));
                        misActionChanged = false;

                        ac.setName(mContext.getString(R.string.action_for, mTxvReqNumbering.getText().toString()));
                        ac.setActionContacts(mContactList);
                        ac.markAsUserEdited(false);
                        ac.setFinished(false);
                        ac.save();

                    }else{ // there's an action edited.
                        // Completes the edited action: missing start or end dates default to now,
                        // and an empty name is replaced by the template name in both the field and
                        // the action.
                        Action act = editActionState.getAction();

                        if (mStartDate != null) {
                            act.setDateStart(mStartDate);
                        } else {
                            act.setDateStart(Calendar.getInstance().getTime());
                        }
                        if (mEndDate != null) {
                            act.setDateEnd(mEndDate);
                        } else {
                            act.setDateEnd(Calendar.getInstance().getTime());
                        }

                        if (!TextUtils.isEmpty(mEdtAction.getText().toString()))
                            act.setName(mEdtAction.getText().toString());
                        else {
                            mEdtAction.setText(mContext.getString(R.string.action_for, mTxvReqNumbering.getText().toString()));
                            act.setName(mContext.getString(R.string.action_for, mTxvReqNumbering.getText().toString()));
                        }

                        // Description and contacts overwrite the stored values only when they are
                        // non-empty, so clearing them in the view does not clear them here.
                        if (!TextUtils.isEmpty(mEdtActionDesc.getText().toString()))
                            act.setExplanation(mEdtActionDesc.getText().toString());

                        if (!(mContactList == null || mContactList.isEmpty())) {
                            act.setActionContacts(mContactList);
                        }

                        act.markAsUserEdited(true);
                        act.setFinished(false);

                        act.save();
                        misActionChanged = false;
                    }
                }
                updateButtonLabel();
            } else if (!evaluationIsValid()) {
                mIsReqNoteChanged = false;
                mEvaluationFinished = false;
                reqNote.setEvaluation(mSelectedEvaluation);
                reqNote.setBookmark(mBookmarked);
                reqNote.setFinished(mEvaluationFinished);
                reqNote.setExplanation(mEdtExplanation.getText().toString());
                reqNote.setSpecification(mEdtSpecification.getText().toString());
                reqNote.setURLs(mURLList);
                reqNote.save();
                updateButtonLabel();
            } else if (!mIsReqNoteChanged && evaluationIsValid()) {
                mEvaluationFinished = !mEvaluationFinished;
                updateButtonLabel();
                reqNote.setFinished(mEvaluationFinished);
                reqNote.save();

                App.showUIMessage(mContext, mEvaluationFinished ? R.string.finished : R.string.unfinish);

            }
        } else if (mTabLayout.getSelectedTabPosition() == 1) {

            if (misActionChanged) {
                misActionChanged = false;

                // A changed action with every field empty and no contacts is deleted instead of
                // saved.
                if (TextUtils.isEmpty(mEdtAction.getText().toString()) && TextUtils.isEmpty(mEdtActionDesc.getText().toString()) && TextUtils.isEmpty(mFromDate.getText().toString()) && TextUtils.isEmpty(mUntilDate.getText().toString()) && mContactList.size() == 0) {
                    editActionState.getAction().delete();
                    App.showUIMessage(mContext, R.string.action_deleted);
                    mBtnFinish.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.blueMedium));
                    return;
                }
                // After a successful save the current finished flag is written back, so editing
                // does not change whether the action counts as finished.
                if (saveAction()) {
                    editActionState.getAction().setFinished(mActionFinished);
                    editActionState.getAction().save();
                    updateButtonLabel();
                    App.showUIMessage(mContext, R.string.action_saved);
                }
            } else {

                // An unchanged action is revalidated by saveAction; only a successful save toggles
                // the finished flag. A failed save leaves the flag alone, resets the button color
                // and refreshes the label if the audit already holds an action.
                if (saveAction()) {
                    mActionFinished = !mActionFinished;
                    updateButtonLabel();
                    editActionState.getAction().setFinished(mActionFinished);
                    editActionState.getAction().save();
                    App.showUIMessage(mContext, mActionFinished ? R.string.action_finished : R.string.unfinish);
                } else {
                    mBtnFinish.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.blueMedium));
                    if (mState.getAudit().hasAction(mState.getRequirement().getRequirementId()))
                        updateButtonLabel();
                }
            }
        }
    }


    /**
     * Saves the visible tab when the page is swiped away or closed, using the given context for
     * messages. Unlike onTabUnselected, a save with an evaluation also stores the finished flag
     * computed by evaluationIsValid, and the action branch resets the button color.
     */
    public void onSwipeorClose(Context c) {
        mContext = c;
        if(mTabLayout.getSelectedTabPosition() == 0){
            if (mIsReqNoteChanged) {
                mIsReqNoteChanged = false;
                mBtnFinish.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.blueMedium));

                ReqNote reqNote = mState.getReqNote();
                if (!mBookmarked && TextUtils.isEmpty(mSelectedEvaluation) && TextUtils.isEmpty(mEdtExplanation.getText().toString()) && TextUtils.isEmpty(mEdtSpecification.getText().toString()) && (mURLList == null || mURLList.isEmpty())) {
                    reqNote.delete();
                    App.showUIMessage(mContext, R.string.note_deleted);
                }else{

                    if (TextUtils.isEmpty(mSelectedEvaluation)) {
                        mEvaluationFinished = false;
                        reqNote.setBookmark(mBookmarked);
                        reqNote.setFinished(mEvaluationFinished);
                        reqNote.setExplanation(mEdtExplanation.getText().toString());
                        reqNote.setSpecification(mEdtSpecification.getText().toString());
                        reqNote.setURLs(mURLList);
                        reqNote.save();
                        // A note saved without an evaluation returns before updateReqState, the
                        // same as on tab unselect.
                        return;
                    } else {
                        mEvaluationFinished = evaluationIsValid();
                        reqNote.setFinished(mEvaluationFinished);
                        reqNote.setEvaluation(mSelectedEvaluation);
                        reqNote.setBookmark(mBookmarked);
                        reqNote.setExplanation(mEdtExplanation.getText().toString());
                        reqNote.setSpecification(mEdtSpecification.getText().toString());
                        reqNote.setURLs(mURLList);
                        reqNote.save();
                    }
                }
                updateReqState();
            }
        }else if (mTabLayout.getSelectedTabPosition() == 1) {
            // Same all-empty delete rule for the action as onSubmit and onTabUnselected, applied
            // only when the action was edited.
            if(misActionChanged && TextUtils.isEmpty(mEdtAction.getText().toString()) && TextUtils.isEmpty(mEdtActionDesc.getText().toString()) && TextUtils.isEmpty(mFromDate.getText().toString()) && TextUtils.isEmpty(mUntilDate.getText().toString()) && mContactList.size() == 0) {
                editActionState.getAction().delete();
                App.showUIMessage(mContext, R.string.action_deleted);
                mBtnFinish.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.blueMedium));
                misActionChanged = false;
            }else if(misActionChanged && validateSelectedDate(false) && !TextUtils.isEmpty(mEdtAction.getText().toString())) {
                mBtnFinish.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.blueMedium));
                App.showUIMessage(mContext, R.string.action_saved);
                misActionChanged = false;
                saveAction();
            }
        }
    }

    /**
     * Builds the help list when the glossary lookup returns. The requirement's questions, when
     * present, come first, followed by any glossary items. The info icon is only ever made visible
     * here, never hidden, and the progress bar is hidden whatever the result.
     */
    private void loadHelpItem() {
        HelpItem.getGlossaryForRequirement(
                mState.getRequirement().getRequirementId(),
                mState.getAudit().getSelectedLocale()
        ).setCallback(new AsyncCallback<List<HelpItem>>() {
            @Override
            public void onResult(AsyncResult<List<HelpItem>> result) {
                mHelpItems = new ArrayList<>();

                if (!TextUtils.isEmpty(mState.getRequirement().getQuestions())) {
                    mHelpItems.add(new HelpItem(mContext.getString(R.string.questions), mState.getRequirement().getQuestions(),"A"));
                }
                if (result.hasData())
                    mHelpItems.addAll(result.getData());

                if (!mHelpItems.isEmpty()) {
                    mImvInfo.setVisibility(VISIBLE);
                }
                loadDocs();
            }
        });
    }

    /**
     * Only hides the help progress bar; it runs at the end of the help callback.
     */
    private void loadDocs() {
        mReqHelpProgress.setVisibility(GONE);
    }

    /**
     * Bookmarking is written to the note at once, separately from the finish button. It also marks
     * the note as changed, so the next submit or tab switch saves the other fields too.
     */
    private void onToggleBookmark() {
        mBookmarked = !mBookmarked;
        ((ImageView) mBookmark.findViewById(R.id.imv_req_bookmark_header)).setImageResource(mBookmarked ? R.drawable.ic_req_bookmark :
                R.drawable.ic_req_bookmark_empty);

        App.showUIMessage(mContext, mBookmarked ? R.string.added_to_bookmarks : R.string.rem_from_bookmarks);

        mIsReqNoteChanged = true;

        ReqNote reqNote = mState.getReqNote();

        reqNote.setBookmark(mBookmarked);
        reqNote.save();
    }

    /**
     * Empty choices from the choice view are ignored, so a selection can be changed here but not
     * cleared. A real choice marks the note as changed and turns the finish button red.
     */
    private void addEvaluationButtons(List<String> evaluations, String selected) {
        mBtnEvalChoice.setEvaluationChoices(evaluations, selected, new IdentityMapper<String>(), new UiUtil.ChoiceCallback<String>() {
            @Override
            public void onChoiceChanged(String choice) {
                if (!TextUtils.isEmpty(choice)) {
                    mSelectedEvaluation = choice;
                    mBtnFinish.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.primaryRed));
                    mIsReqNoteChanged = true;
                    updateButtonLabel();
                }
            }
        });
    }

    /**
     * Prepares speech recognition once. When the service is unavailable it returns early and
     * leaves the visualizer, intent and handler null; updateUI then does nothing because
     * mSpeechVisualizer is null.
     */
    private void setup() {
        mServiceAvailable = SpeechRecognizer.isRecognitionAvailable(mContext);
        if (!mServiceAvailable) {
            updateUI();
            return;
        }

        mSpeechVisualizer = this.findViewById(R.id.req_details_speech_visualizer);


        SettingsStore settings = SettingsStore.getInstance(mContext);

        // The recognition language comes from the app language in SettingsStore, passed as a
        // language code taken from its Locale.
        mRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                settings.getLanguage().getLocale().getLanguage());

        // Partial results are required because SpeechListener writes text only in
        // onPartialResults; its onResults does nothing. At most three alternatives are requested,
        // and only the first is used.
        mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);

        // The dbm handler becomes the recognizer's listener in startRecognition. It feeds sound
        // levels to the linked GL visualizer and forwards recognition callbacks to the inner
        // listener set there.
        mVisualizerHandler = DbmHandler.Factory.newSpeechRecognizerHandler(mContext);
        mSpeechVisualizer.linkTo(mVisualizerHandler);

        mSpeechTextExpState = new SpeechToTextState("", new OnSpeechToTextDone() {
            @Override
            public void onDone(String text) {
                mEdtExplanation.setText(text);
            }
        });

        mSpeechTextSpecState = new SpeechToTextState("", new OnSpeechToTextDone() {
            @Override
            public void onDone(String text) {
                mEdtSpecification.setText(text);
            }
        });
        updateUI();
    }

    /**
     * Starts a fresh recording for one field index: 0, 1 and 3 have their own branches and any
     * other value, including 2, falls to the action name branch. Every branch disables all four
     * text fields and shows the recording icon on the chosen microphone.
     */
    private void startRecognition(int value) {
        mCurrentRecordingField = value;
        // stopRecognition destroys any running recognizer and resets all icons and fields, so the
        // branches below must come after it to override that reset.
        stopRecognition();

        if (value == 0) {
            ImageView imv_micro = this.findViewById(R.id.imv_speech_to_text_exp);
            mEdtAction.setEnabled(false);
            mEdtActionDesc.setEnabled(false);
            mEdtExplanation.setEnabled(false);
            mEdtSpecification.setEnabled(false);
            imv_micro.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_speech_text_rec));
        } else if (value == 1) {
            ImageView imv_micro = this.findViewById(R.id.imv_speech_to_text_spec);
            mEdtAction.setEnabled(false);
            mEdtActionDesc.setEnabled(false);
            mEdtSpecification.setEnabled(false);
            mEdtExplanation.setEnabled(false);
            imv_micro.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_speech_text_rec));

        } else if (value == 3) {
            ImageView imv_micro = this.findViewById(R.id.imv_speech_to_text_action_description);
            mEdtAction.setEnabled(false);
            mEdtActionDesc.setEnabled(false);
            mEdtSpecification.setEnabled(false);
            mEdtExplanation.setEnabled(false);
            imv_micro.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_speech_text_rec));
        } else {
            ImageView imv_micro = this.findViewById(R.id.imv_speech_to_text_action);
            mEdtActionDesc.setEnabled(false);
            mEdtAction.setEnabled(false);
            mEdtSpecification.setEnabled(false);
            mEdtExplanation.setEnabled(false);
            imv_micro.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_speech_text_rec));
        }
        mRecognizeHasError = false;
        // A new recognizer is created for every start, because stopRecognition destroys and nulls
        // the previous one.
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
        mRecognizer.setRecognitionListener(mVisualizerHandler);

        // A new SpeechListener is made on each start, so it captures the current cursor positions
        // and an empty replacement buffer. Since onEndOfSpeech calls startRecognition again, each
        // utterance gets fresh positions.
        mVisualizerHandler.innerRecognitionListener(new SpeechListener());


        // mRecognizer is already set, so this starts the visualizer rendering before listening
        // begins.
        updateUI();

        mRecognizer.startListening(mRecognizerIntent);
    }

    /**
     * Safe to call when nothing is recording; then it only resets the fields and icons. Otherwise
     * the listener is detached before the recognizer is stopped, destroyed and nulled, and that
     * null is what the microphone handlers and updateUI read as not recording.
     */
    private void stopRecognition() {
        if (mRecognizer != null) {
            mRecognizer.setRecognitionListener(null);
            mRecognizer.stopListening();
            mRecognizer.destroy();
            mRecognizer = null;
        }
        mEdtSpecification.setEnabled(true);
        mEdtExplanation.setEnabled(true);
        mEdtAction.setEnabled(true);
        mEdtActionDesc.setEnabled(true);
        speechExplanation.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_speech_to_text));
        speechSpecification.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_speech_to_text));
        speechAction.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_speech_to_text));
        speechActionDescription.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_speech_to_text));

        updateUI();
    }

    /**
     * Keeps the visualizer's rendering tied to whether a recognizer exists; it is a no-op when
     * setup found no recognition service.
     */
    private void updateUI() {
        if (mSpeechVisualizer == null) return;

        if (mRecognizer == null) {
            mSpeechVisualizer.stopRendering();
        } else {
            mSpeechVisualizer.startRendering();
        }
    }

    /**
     * The typed explanation is put into the note object, without saving, before the selection
     * dialog opens, so the dialog's copy of the note carries the current text. A chosen note comes
     * back through LoadFromNoteCallback.
     */
    private void onLoadFromNote() {
        mState.getReqNote().setExplanation(mEdtExplanation.getText().toString());
        NoteSelectionState noteSelState = new NoteSelectionState(new LoadFromNoteCallback(), true, mState.getReqNote());

        NoteListState noteState = new NoteListState();
        noteState.setNoteSelectionState(noteSelState);

        NoteSelectionDialog.showDialog(mContext, null, noteState, noteSelState);
    }

    /**
     * Called by the dialog from addQRResult. On yes it opens the last entry of mURLList, which is
     * the code just scanned, but only if the list is not empty and the entry is a valid URL.
     */
    @Override
    public void onConfirmResult(boolean yesNo) {
        if (!yesNo) {

        } else {
            if (!mURLList.isEmpty()) {
                String url = mURLList.get(mURLList.size() - 1);

                if (URLUtil.isValidUrl(url)) {
                    IntentUtil.openUrl(getContext(), url);
                }
            }
        }
    }

    /**
     * The view receives DataEvents only while attached to a window.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    /**
     * Detaching also ends any recording, so no recognizer outlives the view.
     */
    @Override
    protected void onDetachedFromWindow() {
        stopRecognition();
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * Delivered on the main thread; the event is handed to DataEvent.invokeOnDataEvent together
     * with the hosting activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataEvent(DataEvent event) {
        DataEvent.invokeOnDataEvent(mActivity, event);
    }
    /**
     * Replaces the no-permission microphone icons with the normal ones once the hosting code
     * reports that audio permission was granted.
     */
    public void AudioPermissionGranted() {
        speechExplanation.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_speech_to_text));
        speechSpecification.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_speech_to_text));
        speechAction.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_speech_to_text));
        speechActionDescription.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_speech_to_text));
    }

    public void onCameraPermissionGranted() {
        ScannerScreen.startScannerScreen(getContext(), mActivity);
    }

    /**
     * Marks the note as changed and colors the button red, but does not call updateButtonLabel, so
     * the button text is refreshed only by the next update.
     */
    public void onImagesPicked(Parcelable[] multipleImageUris) {
        mImageHandlerView.onNewImagesPicked(multipleImageUris);
        mIsReqNoteChanged = true;
        mBtnFinish.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.primaryRed));
    }

    /**
     * Writes the action only when the name passes the NOT_EMPTY validation and
     * validateSelectedDate(true) succeeds, which shows a message for a missing or inverted date.
     * On success it copies dates, name, description and contacts, saves through saveAndSetAlarm,
     * clears misActionChanged and returns true. On failure nothing is written and it returns
     * false.
     */
    private boolean saveAction() {
        Action act = editActionState.getAction();
        if (new Validator()
                .validate(mEdtAction, R.string.required, new Validation[]{Validations.NOT_EMPTY})
                .isValid() && (validateSelectedDate(true))) {


            act.setDateStart(mStartDate);
            act.setDateEnd(mEndDate);

            act.setName(mEdtAction.getText().toString());
            act.setExplanation(mEdtActionDesc.getText().toString());
            act.setActionContacts(mContactList);

            act.saveAndSetAlarm(mContext);
            act.markAsUserEdited(true);
            misActionChanged = false;
            updateButtonLabel();
            return true;
        }
        return false;
    }

    /**
     * Checks in order: from date set, until date set, and from not after until. The comparison
     * ignores the time of day through Joda's date-only comparator, so both dates on the same day
     * pass, while a start on the 10th and an end on the 9th compare above zero and fail. Messages
     * appear only when showMessage is true.
     */
    private boolean validateSelectedDate(boolean showMessage) {
        if (mStartDate == null) {
            if (showMessage)
                App.showUIMessage(mContext, R.string.select_from_date);
            return false;
        } else if (mEndDate == null) {
            if (showMessage)
                App.showUIMessage(mContext, R.string.select_to_date);
            return false;
        } else if (DateTimeComparator.getDateOnlyInstance().compare(mStartDate, mEndDate) > 0) {
            if (showMessage)
                App.showUIMessage(mContext, R.string.from_should_be_less_than_to);
            return false;
        }
        return true;
    }

    /**
     * Reads the saved action back from the audit, so it must follow a successful saveAction. The
     * subject and company lines are built from fixed prefixes, and the mail is addressed to
     * mContactList.
     */
    private void sendMail() {
        Action req = mState.getAudit().getAction(mState.getRequirement().getRequirementId());
        String subject = "IFS: " + req.getName();
        String company = "IFS task: " + req.getAudit().getCompany().getName();
        IntentUtil.sendMail(mContext, mContactList, subject, req.getName(), company, req.getDateStart(), req.getDateEnd());
    }

    /**
     * Clears the action dirty flag before switching to the action tab. The switch runs
     * onTabUnselected for the evaluation tab, which may save the note.
     */
    public void showActionTabOnLoad() {
        misActionChanged = false;
        mTabLayout.getTabAt(1).select();
    }

    public void dismissContactDialog() {
        ContactListDialog.dismissDialog();
    }

    /**
     * Icon from the stored note: no note shows new, an unfinished note shows in progress, and a
     * finished note shows done.
     */
    private void setReqState() {
        Requirement requirement = mState.getRequirement();
        ReqNote note = mState.getAudit().getNote(requirement.getRequirementId());
        if (note == null) {
            mImvReqState.setImageResource(R.drawable.ic_req_new);
        } else if (!note.isFinished()) {
            mImvReqState.setImageResource(R.drawable.ic_req_progress);
        } else {
            mImvReqState.setImageResource(R.drawable.ic_req_done);
        }
    }

    /**
     * Icon from the live fields instead of the stored note. It defaults to in progress, becomes
     * done when evaluationIsValid holds, and new when evaluation, texts and URLs are all empty;
     * the bookmark is not considered. For example, a non-A evaluation with no explanation stays in
     * progress.
     */
    private void updateReqState() {
        mImvReqState.setImageResource(R.drawable.ic_req_progress);

        if (evaluationIsValid()) {
            mImvReqState.setImageResource(R.drawable.ic_req_done);
        } else if (TextUtils.isEmpty(mSelectedEvaluation) && TextUtils.isEmpty(mEdtExplanation.getText().toString()) && TextUtils.isEmpty(mEdtSpecification.getText().toString()) && (mURLList == null || mURLList.isEmpty()))
            mImvReqState.setImageResource(R.drawable.ic_req_new);
    }

    /**
     * Derives the finish button from the tab, the dirty flags and the field contents; almost every
     * change in the view ends here. It first refreshes the state icon when the note is dirty.
     */
    private void updateButtonLabel() {

        if (mIsReqNoteChanged) {
            updateReqState();
        }
        if (mTabLayout.getSelectedTabPosition() == 0) {
            // The evaluation tab has content when anything is set: bookmark, evaluation,
            // explanation, specification or a URL. A dirty note shows a red save button, and a
            // clean note shows a disabled blue button labelled complete or incomplete by
            // evaluationIsValid.
            if (mBookmarked || !TextUtils.isEmpty(mSelectedEvaluation) || !TextUtils.isEmpty(mEdtExplanation.getText().toString()) || !TextUtils.isEmpty(mEdtSpecification.getText().toString()) || (mURLList != null && !mURLList.isEmpty())) {
                mBtnFinish.setEnabled(true);

                if (mIsReqNoteChanged) {
                    mBtnFinish.setText(R.string.save);
                    mBtnFinish.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primaryRed));

                } else {
                    if (evaluationIsValid()) {
                        mBtnFinish.setEnabled(false);
                        mBtnFinish.setText(R.string.saved_as_complete);
                        mBtnFinish.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blueMedium));
                    }else if (!evaluationIsValid()) {
                        mBtnFinish.setEnabled(false);
                        mBtnFinish.setText(R.string.saved_as_incomplete);
                        mBtnFinish.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blueMedium));
                    }  else {
                        mBtnFinish.setText(R.string.save);
                        mBtnFinish.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primaryRed));
                    }
                }
            } else {
                // With nothing entered, the button is disabled with the fill-in prompt.
                mBtnFinish.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.blueMedium));
                mBtnFinish.setEnabled(false);
                mBtnFinish.setText(R.string.fill_in_requirement);
            }
        } else if (mTabLayout.getSelectedTabPosition() == 1) {
            // On the action tab a clean, incomplete action disables the button and keeps its text.
            // A dirty action offers save-action in red. A clean, complete action offers to mark it
            // unfinished or finished, depending on mActionFinished.
            if (!misActionChanged && !actionIsValid()) {
                mBtnFinish.setEnabled(false);
                mBtnFinish.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.blueMedium));
            } else if (misActionChanged) {
                mBtnFinish.setEnabled(true);
                mBtnFinish.setText(R.string.save_action);

                mBtnFinish.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primaryRed));
            } else if (mActionFinished && actionIsValid()) {
                mBtnFinish.setEnabled(true);
                mBtnFinish.setText(R.string.mark_as_unfinished);
                mBtnFinish.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primaryBlue));
            } else if (!mActionFinished && actionIsValid()) {
                mBtnFinish.setEnabled(true);
                mBtnFinish.setText(R.string.mark_as_finished);
                mBtnFinish.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primaryRed));
            }
        }
    }


    /**
     * Before a new lookup the previous call's callback is cleared, so an older pending result
     * cannot change the button. The button is enabled on white when the lookup succeeds with data,
     * and greyed out and disabled otherwise.
     */
    private void checkNotes() {
        if (mCheckNotesCall != null) {
            mCheckNotesCall.clearCallback();
        }
        mCheckNotesCall = Note.findAll();
        mCheckNotesCall.setCallback(new AsyncCallback<List<Note>>() {
            @Override
            public void onResult(AsyncResult<List<Note>> result) {
                if (result.isSuccess() && result.hasData()) {
                    mLoadFromNotes.setEnabled(true);
                    mLoadFromNotes.setBackgroundColor(Color.WHITE);
                } else {
                    mLoadFromNotes.setEnabled(false);
                    mLoadFromNotes.setBackgroundColor(Color.LTGRAY);
                }
            }
        });
    }

    /**
     * Rebuilds the URL rows from scratch on each call: every URL adds a one-pixel divider and then
     * a padded text row with a delete icon on its right. The container is hidden when the list is
     * empty.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showURLs(List<String> urlList) { // View URLs after each other
        mQRLinksContainer.removeAllViews();
        mQRLinksContainer.setVisibility(VISIBLE);

        if (urlList != null && !urlList.isEmpty()) {
            for (int i = 0; i < urlList.size(); i++) {
                urlList.size();
            }
            mQRLinksContainer.setVisibility(VISIBLE);
        } else {
            mQRLinksContainer.setVisibility(GONE);
        }

        // One layout params object is shared by all rows and another by all dividers; the divider
        // params are full width and 1 pixel high.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 0);
        RelativeLayout.LayoutParams lpDivider = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        lpDivider.setMargins(0, 0, 0, 0);


        for (int i = 0; i < urlList.size(); i++) {
            final String currenturl = urlList.get(i);

            // Divider
            final View divider = new View(getContext());
            divider.setBackgroundColor(UiUtil.getColorCompat(getContext(), R.color.grayLight));
            divider.setLayoutParams(lpDivider);

            // TextView for the URL in a white line
            final TextView txvUrlItem = new TextView(getContext());
            txvUrlItem.setText(currenturl);
            txvUrlItem.setTextColor(getContext().getResources().getColor(R.color.colorBlack));
            txvUrlItem.setBackgroundColor(UiUtil.getColorCompat(getContext(), R.color.colorWhite));
            // 24 dp horizontal and 12 dp vertical padding converted to pixels; at a density of 2.0
            // that is 48 and 24 pixels.
            int paddingLeftRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getContext().getResources().getDisplayMetrics());
            int paddingTopBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics());
            txvUrlItem.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
            txvUrlItem.setLayoutParams(lp);
            txvUrlItem.setCompoundDrawablesWithIntrinsicBounds(null, null, UiUtil.getDrawableCompat(getContext(), R.drawable.ic_delete_file), null);
            txvUrlItem.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Only presses are handled. A press whose x falls within the right-hand band,
                    // the row's total right padding plus paddingSmall wide, removes the URL; any
                    // other press on a valid URL offers to open it in the browser.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        // a touch on the delete icon at the right removes the URL
                        if (motionEvent.getX() >= (txvUrlItem.getRight() - ((txvUrlItem.getTotalPaddingRight() + getContext().getResources().getDimension(R.dimen.paddingSmall))))) {
                            // Removes the first equal entry from mURLList together with this row
                            // and its divider, marks the note as changed and hides the container
                            // once the list is empty. Returning true consumes the press.
                            if (mURLList != null && mURLList.contains(currenturl)) {
                                mURLList.remove(currenturl);
                                mQRLinksContainer.removeView(txvUrlItem);
                                mQRLinksContainer.removeView(divider);
                                mIsReqNoteChanged = true;
                                updateButtonLabel();
                                if (mURLList.size() < 1) {
                                    mQRLinksContainer.setVisibility(GONE);
                                }

                            }
                            return true;
                        }
                        if (!URLUtil.isValidUrl(currenturl)) {

                        } else {
                            UiUtil.showConfirmationDialog(getContext(),
                                    getContext().getResources().getString(R.string.qr_code),
                                    currenturl,
                                    getContext().getResources().getString(R.string.open_in_browser),
                                    getContext().getString(R.string.close),
                                    new UiUtil.ConfirmCallback() {
                                        @Override
                                        public void onConfirmResult(boolean yesNo) {
                                            if (yesNo) {
                                                IntentUtil.openUrl(getContext(), currenturl);
                                            }
                                        }
                                    }
                            );
                        }
                    }
                    return false;
                }
            });

            mQRLinksContainer.addView(divider);
            mQRLinksContainer.addView(txvUrlItem);
        }

    }

    /**
     * Appends the scanned text, rebuilds the rows and marks the note as changed. A valid URL gets
     * a confirmation dialog that reports back to onConfirmResult, and any other text is shown in a
     * simple dialog.
     */
    public void addQRResult(String qrResult) {
        mURLList.add(qrResult);
        showURLs(mURLList);
        mIsReqNoteChanged = true;
        updateButtonLabel();

        if (qrResult != null) {
            if (URLUtil.isValidUrl(qrResult)) {
                UiUtil.showConfirmationDialog(getContext(),
                        getContext().getResources().getString(R.string.code_scanned),
                        qrResult,
                        getContext().getResources().getString(R.string.open_in_browser),
                        getContext().getString(R.string.close),
                        this
                );
            } else {
                UiUtil.showSimpleDialog(getContext(),
                        qrResult,
                        getContext().getResources().getString(R.string.code_scanned),
                        null,
                        getContext().getString(R.string.close));
            }
        }
    }

    /**
     * Valid means an evaluation is chosen and it is either "A" or "N/A", in any case, or the
     * explanation is not empty. For example, "n/a" with no explanation is valid, while another
     * evaluation with no explanation is not. On success it also clears any error shown on the
     * explanation field.
     */
    private boolean evaluationIsValid() {
        if((mSelectedEvaluation != null) && !TextUtils.isEmpty(mSelectedEvaluation)) {
            // evaluations other than A or N/A require an explanation
            if ((mSelectedEvaluation.equalsIgnoreCase("A") || mSelectedEvaluation.equalsIgnoreCase("N/A")) || !TextUtils.isEmpty(mEdtExplanation.getText().toString())) {
                mEdtExplanation.setError(null);
                return true;
            } else {
                return false;
            }
        }else{
            return false;
        }
    }

    private void showIncompleteError() {
        String message;
        String title;

        // this is when you have not made an evaluation at all
        if (TextUtils.isEmpty(mSelectedEvaluation)) {
            message = this.mContext.getString(R.string.requirement_valid_alert_message);
            title = this.mContext.getString(R.string.requirement_valid_alert_titel);
            UiUtil.showAlertDialog(mContext, message, title, null);
        }else{
            new Validator()
                    .validate(mEdtExplanation, R.string.required, new Validation[]{Validations.NOT_EMPTY})
                    .isValid();
        }
    }

    /**
     * Complete means the action name and both date fields contain text; the dates are not compared
     * here.
     */
    private boolean actionIsValid() {
        return !TextUtils.isEmpty(mEdtAction.getText().toString()) && !TextUtils.isEmpty(mUntilDate.getText().toString()) && !TextUtils.isEmpty(mFromDate.getText().toString());
    }
    /**
     * Receives the selection from the note dialog. Only the ReqNote overload acts: it replaces the
     * explanation and, if the chosen note has images, rebinds the image view to that note. It then
     * marks the note as changed and turns the button red.
     */
    public class LoadFromNoteCallback implements NoteSelectListener {

        @Override
        public void onNoteSelected(Note note) {

        }

        @Override
        public void onNoteSelected(ReqNote note) {
            mEdtExplanation.setText(note.getExplanation());
            if (note.hasImages()) {
                mImageHandlerView.setData(new ImageHandlerState(note, false, mActivity));
            }
            mIsReqNoteChanged = true;
            mBtnFinish.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.primaryRed));
        }
    }

    /**
     * Receives recognition callbacks through the dbm handler and writes partial results into the
     * field chosen by mCurrentRecordingField. It fixes the insert position of each field at
     * construction time.
     */
    private class SpeechListener implements RecognitionListener {
        private final int mInsertExpPosition;
        private final int mInsertSpecPosition;
        private final int mInsertActPosition;
        private final int mInsertActDescriptionPosition;

        /**
         * Text inserted by the previous partial result, so that each new partial result replaces
         * it instead of adding to it.
         */
        private final Editable mLastReplacement =
                Editable.Factory.getInstance().newEditable("");

        /**
         * Cursor positions are read when the listener is created at the start of a recording;
         * getSelectionStart returns -1 when a field has no selection, which onPartialResults
         * clamps.
         */
        private SpeechListener() {
            this.mInsertExpPosition = mEdtExplanation.getSelectionStart();
            this.mInsertSpecPosition = mEdtSpecification.getSelectionStart();
            this.mInsertActPosition = mEdtAction.getSelectionStart();
            this.mInsertActDescriptionPosition = mEdtActionDesc.getSelectionStart();
        }

        @Override
        public void onReadyForSpeech(Bundle bundle) {

        }

        @Override
        public void onBeginningOfSpeech() {

        }

        @Override
        public void onRmsChanged(float v) {

        }

        @Override
        public void onBufferReceived(byte[] bytes) {

        }

        @Override
        public void onEndOfSpeech() {
            // The end of an utterance immediately starts a new recording for the same field, so
            // recording continues until a microphone tap, an error or detachment stops it.
            startRecognition(mCurrentRecordingField);
        }

        @Override
        public void onError(int errorCode) {
            // Any recognition error ends recording and resets the fields and icons.
            mRecognizeHasError = true;
            stopRecognition();
        }

        @Override
        public void onResults(Bundle bundle) {

        }

        /**
         * Replaces the previous partial text with the newest first match and adds spaces where
         * needed. Example: field "abc def" with the cursor at 3, first partial "hello": the range
         * 3..3 becomes " hello ", giving "abc hello  def", and the buffer now holds 7 characters.
         * The next partial "hello world" then replaces 3..10 with " hello world ".
         */
        @Override
        public void onPartialResults(Bundle bundle) {
            int insertPosition;
            EditText mEdt;
            if (mCurrentRecordingField == 0) {
                insertPosition = mInsertExpPosition;
                mEdt = mEdtExplanation;
            } else if (mCurrentRecordingField == 1) {
                insertPosition = mInsertSpecPosition;
                mEdt = mEdtSpecification;
            } else if (mCurrentRecordingField == 2) {
                insertPosition = mInsertActPosition;
                mEdt = mEdtAction;
            } else {
                insertPosition = mInsertActDescriptionPosition;
                mEdt = mEdtActionDesc;
            }
            ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            StringBuilder results = new StringBuilder();
            if (matches != null && !matches.isEmpty())
                results.append(matches.get(0));
            // An empty or missing result leaves the field and the buffer unchanged.
            if (TextUtils.isEmpty(results)) return;

            // An insert position outside the current text, including -1, falls back to the end of
            // the field.
            if (insertPosition < 0 || insertPosition > mEdt.length())
                insertPosition = mEdt.length();

            // The end of the range covers the previously inserted text and is clamped to the field
            // length in case the text got shorter.
            int end = insertPosition + mLastReplacement.length();

            if (end >= mEdt.length()) {
                end = mEdt.length();
            }

            // A leading space is added when the insert is not at the start, and a trailing space
            // when text follows it, so the words do not run together with their neighbours.
            if (insertPosition > 0) {
                results.insert(0, " ");
            }
            if (end < mEdt.length()) {
                results.append(" ");
            }

            // Replacing the Editable in place fires the field's text watcher, so speech input
            // marks the note or the action as changed.
            mEdt.getText().replace(insertPosition, end, results);
            mLastReplacement.clear();
            mLastReplacement.append(results);

        }

        @Override
        public void onEvent(int i, Bundle bundle) {

        }
    }
}
