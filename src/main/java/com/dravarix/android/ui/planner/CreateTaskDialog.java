/*
 * Builds and runs a three-step modal dialog that creates a task: a required name, a required date
 * range, then optional contacts. The new task is added to its plan, or added as a subtask when an
 * action was given. All state lives in static fields, so at most one dialog is active at a time.
 * Each showDialog overload fills the context fields, init inflates and wires the views, show
 * replaces any open dialog, and dismissal clears the fields through releaseState. Speech
 * recognition can dictate the name: setup prepares the intent and visualizer, startRecognition and
 * stopRecognition create and destroy the recognizer, and SpeechListener splices partial results
 * into the field.
 */
package com.dravarix.android.ui.planner;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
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
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cleveroad.audiovisualization.DbmHandler;
import com.cleveroad.audiovisualization.GLAudioVisualizationView;
import com.cleveroad.audiovisualization.SpeechRecognizerDbmHandler;
import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.data.SettingsStore;
import com.dravarix.android.models.Action;
import com.dravarix.android.models.Contact;
import com.dravarix.android.models.Note;
import com.dravarix.android.models.Plan;
import com.dravarix.android.models.Requirement;
import com.dravarix.android.models.Task;
import com.dravarix.android.ui.action.EditActionState;
import com.dravarix.android.ui.base.Validation;
import com.dravarix.android.ui.base.Validations;
import com.dravarix.android.ui.base.Validator;
import com.dravarix.android.ui.contacts.ContactListDialog;
import com.dravarix.android.ui.contacts.ContactListState;
import com.dravarix.android.ui.contacts.OnContactsSelectListener;
import com.dravarix.android.ui.speechtotext.OnSpeechToTextDone;
import com.dravarix.android.ui.speechtotext.SpeechToTextState;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Static-only helper: callers use showDialog and dismissDialog, and every handler reads the shared
 * static fields set by the most recent showDialog.
 */
public class CreateTaskDialog {

    /**
     * Task being built; each showDialog creates it, the date listener sets its dates, and saveTask
     * sets its name and contacts.
     */
    private static Task mTask;
    private static Activity mActivity;
    /**
     * Parent action when creating a subtask, null for a plan-level task; it decides the picker's
     * date limits and where saveTask adds the task.
     */
    private static Action mAction;
    /**
     * When non-null, its explanation prefills the name field in setupInitialValues.
     */
    private static Note mNote;
    private static TextView mTxvHeader;
    private static TextView mNameProgress;
    private static TextView mDateProgress;
    private static TextView mContactProgress;
    private static Button mBtnNext;
    private static TextView mTxvRequiredFields;
    private static ImageView mCloseIcon;
    private static TextView mTxvEnterName;
    private static EditText mEdtTaskName;
    private static ImageView mSpeechtoTextIcon;
    private static TextView mTxvEnterDate;
    private static EditText mEdtFromDate;
    private static EditText mEdtToDate;
    private static ImageView mBackIcon;
    private static TextView mTxvChooseContacts;
    private static TextView mTxvSelectRequirement;
    private static LinearLayout mLlSelectedReqList;
    private static TextView mTxvContacts;
    private static Button mBtnSelectContact;
    private static Context mContext;
    // State of views
    private static int mCurrentStep = 1;
    private static List<Requirement> mRequirements = new ArrayList<>();
    /**
     * Working contact selection: it starts as the task's own list, is replaced by the contact
     * picker, and is written back to the task only in saveTask.
     */
    private static List<Contact> mContacts;
    /**
     * One picker serves both date fields; fromOrUntil says which field the next pick goes to.
     */
    private static DatePickerDialog mDatePicker;
    /**
     * 0 routes a picked date to the start field, 1 to the end field; the date fields' click
     * handlers set it just before showing the picker.
     */
    private static int fromOrUntil;
    /**
     * Dialog currently shown; the dismiss listener compares against it so that an older dialog's
     * dismissal does not clear a newer one's state.
     */
    private static Dialog mDialog;
    /**
     * Null for the note overload, in which case saveTask notifies no one.
     */
    private static OnTaskCreatedListener mListener;
    private static boolean mIsTaskDeleted = false;
    private static EditActionState editActionState;
    /**
     * Inflated root of the dialog; its window token is used to hide the soft keyboard.
     */
    private static View mLayout;
    private static final int REQUEST_READ_CONTACTS = 1111;
    /**
     * Request code (1110 + 100 = 1210) sent with the RECORD_AUDIO permission request; the result
     * comes back to the activity's permission callback under this code.
     */
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1110 + 100;

    /**
     * references to our views
     */

    private static GLAudioVisualizationView mSpeechVisualizer;
    /**
     * Set by setup; while false, tapping the microphone never starts a recognizer and the
     * visualizer is never looked up.
     */
    private static boolean mServiceAvailable = false;
    /**
     * Set by SpeechListener.onError and cleared each time startRecognition begins a new session.
     */
    private static boolean mRecognizeHasError = false;
    private static SpeechToTextState mSpeechTextActState;
    private static SpeechToTextState mSpeechTextSpecState;

    /**
     * recognizer
     */
    private static SpeechRecognizer mRecognizer;
    /**
     * Built once in setup and reused for every startListening call, including restarts after end
     * of speech.
     */
    private static Intent mRecognizerIntent;
    /**
     * Registered as the recognizer's listener so it can drive the visualizer; a fresh
     * SpeechListener is attached to it as its inner listener at each start.
     */
    private static SpeechRecognizerDbmHandler mVisualizerHandler;


    /**
     * state
     */
    private static SpeechToTextState mSpeechtTextState;
    /**
     * Called with the task after it has been added to its plan or action, just before the dialog
     * is dismissed.
     */
    interface OnTaskCreatedListener {
        void OnTaskCreated(Task task);
    }

    /**
     * Plan-level task: no action, so the picker blocks past days and saveTask adds the task to the
     * plan.
     */
    public static void showDialog(Activity activity, Plan plan,OnTaskCreatedListener listener) {
        mActivity = activity;
        mContext = mActivity;
        mTask = new Task(plan);
        mAction = null;
        mNote = null;
        mListener = listener;

        init();
        show();
    }

    /**
     * Subtask of the given action: the picker is limited to the action's dates and saveTask adds
     * the task to the action.
     */
    public static void showDialog(Activity activity, Action action, OnTaskCreatedListener listener) {
        mActivity = activity;
        mContext = mActivity;
        mAction = action;
        mTask = new Task(action);
        mNote = null;
        mListener = listener;

        init();
        show();
    }

    /**
     * Plan-level task whose name is prefilled from the note; no listener is notified on save.
     */
    public static void showDialog(Activity activity, Note note, Plan plan) {
        mActivity = activity;
        mContext = mActivity;
        mNote = note;
        mTask = new Task(plan);
        mAction = null;
        mListener = null;

        init();
        show();
    }
    /**
     * Resets to step 1 so the next dialog starts at the name; the dismiss listener then stops
     * recognition and may release state.
     */
    public static void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mCurrentStep = 1;
        }
    }

    /**
     * Closes any previous dialog first; the back key can cancel this one but a touch outside
     * cannot.
     */
    private static void show() {
        dismissDialog();

        mDialog = new Dialog(mContext, R.style.CustomDialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(mLayout);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Stops and destroys a running recognizer so it does not keep listening after the
                // dialog is gone.
                if (mRecognizer != null) {
                    stopRecognition();
                }
                // When show replaces a dialog, the old dialog's dismiss callback can arrive after
                // mDialog already holds the new one; this check keeps that callback from nulling
                // the new dialog's fields.
                if (dialog == mDialog) {
                    releaseState();
                }
            }
        });
        mDialog.show();

    }

    /**
     * Drops the references to the activity, its views and the task so the static fields do not
     * keep the dismissed dialog alive.
     */
    private static void releaseState() {
        mTask = null;
        mActivity = null;
        mAction = null;
        mNote = null;
        mTxvHeader = null;
        mNameProgress = null;
        mDateProgress = null;
        mContactProgress = null;
        mBtnNext = null;
        mTxvRequiredFields = null;
        mCloseIcon = null;
        mTxvEnterName = null;
        mEdtTaskName = null;
        mSpeechtoTextIcon = null;
        mTxvEnterDate = null;
        mEdtFromDate = null;
        mEdtToDate = null;
        mBackIcon = null;
        mTxvChooseContacts = null;
        mTxvContacts = null;
        mBtnSelectContact = null;
        mContext = null;
        mRequirements = null;
        mContacts = null;
        mDatePicker = null;
        mDialog = null;
        mListener = null;
        mLayout = null;
        mSpeechVisualizer = null;
        mRecognizerIntent = null;
        mVisualizerHandler = null;
        mSpeechtTextState = null;
    }

    /**
     * Requires mContext, mActivity and mTask to be set already; the views must be looked up before
     * setupInitialValues and setup use them.
     */
    private static void init() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        mLayout = inflater.inflate(R.layout.dialog_new_task, null);

        mTxvHeader = mLayout.findViewById(R.id.txv_header_new_task);
        mNameProgress = mLayout.findViewById(R.id.txv_name_progress_bar);
        mDateProgress = mLayout.findViewById(R.id.txv_date_progress_bar);
        mContactProgress = mLayout.findViewById(R.id.txv_contact_progress_bar);
        mBtnNext = mLayout.findViewById(R.id.btn_new_task);
        mTxvRequiredFields = mLayout.findViewById(R.id.txv_obligatory_or_optional);
        mCloseIcon = mLayout.findViewById(R.id.cancel_new_task_dialog);
        mBackIcon = mLayout.findViewById(R.id.ic_back_arrow_new_task);
        mTxvEnterName = mLayout.findViewById(R.id.txv_enter_task_name);
        mEdtTaskName = mLayout.findViewById(R.id.edt_task_name);
        mSpeechtoTextIcon = mLayout.findViewById(R.id.imv_speech_to_text);
        mTxvEnterDate = mLayout.findViewById(R.id.txv_enter_dates);
        mEdtFromDate = mLayout.findViewById(R.id.edt_task_from);
        mEdtToDate = mLayout.findViewById(R.id.edt_task_to);
        mTxvChooseContacts = mLayout.findViewById(R.id.txv_choose_contacts_for_task);
        mTxvContacts = mLayout.findViewById(R.id.txv_contact_list);
        mBtnSelectContact = mLayout.findViewById(R.id.btn_select_contact);

        // Both lists are the task's own references, so edits to them act on the task directly.
        mContacts = mTask.getContacts();
        mRequirements = mTask.getRequirements();
        setupInitialValues();

        // Advances only when the current step validates; the third press saves and closes.
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mCurrentStep) {
                    case 1:
                         // Step 1 needs a non-empty name; Validator shows the required message on
                         // the field otherwise.
                         if(new Validator().validate(mEdtTaskName,R.string.required,new Validation[]{Validations.NOT_EMPTY}).isValid()){
                             setCurrentStep(2);
                         }
                        break;
                    case 2:
                        if (validateSelectedDate(mTask)) {
                            setCurrentStep(3);
                        }
                        break;
                    case 3:
                        // saveTask validates name and dates again before adding anything.
                        saveTask();
                        break;
                    default:
                        break;
                }
            }
        });

        // enlarge the hit area of the back icon
        final View parent = (View) mBackIcon.getParent();
        final ImageView backIcon = mBackIcon;
        // The hit rect is only known after layout, so the change is posted to run after the parent
        // has been laid out.
        parent.post( new Runnable() {
            public void run() {
                final Rect rect = new Rect();
                backIcon.getHitRect(rect);
                // Example: a 48×48 icon at (0,0) gets a touch area of (-60,-60) to (108,96).
                rect.top -= 60;    // increase top hit area
                rect.left -= 60;   // increase left hit area
                rect.bottom += 48; // increase bottom hit area
                rect.right += 60;  // increase right hit area
                parent.setTouchDelegate( new TouchDelegate( rect , backIcon));
            }
        });

        mBackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Step 1 has no back target, and setCurrentStep hides the icon there.
                switch (mCurrentStep) {
                    case 2:
                        setCurrentStep(1);
                        break;
                    case 3:
                        setCurrentStep(2);
                        break;
                    default:
                        break;
                }
            }
        });

        mCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        // Any editor action (such as Done) validates the name and moves to step 2; returning true
        // consumes the event even when the name is empty.
        mEdtTaskName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(new Validator().validate(mEdtTaskName,R.string.required,new Validation[]{Validations.NOT_EMPTY}).isValid()){
                    setCurrentStep(2);
                }
                return true;
            }
        });


        // Must run before the microphone listener is used, because it sets mServiceAvailable, the
        // intent and the visualizer handler.
        setup(); //Speech helper setup
        // The icon shows whether the microphone permission is already granted;
        // AudioPermissionGranted switches it once permission arrives.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            mSpeechtoTextIcon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_speech_to_text));
        } else {
            mSpeechtoTextIcon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_speech_text_no_permission));
        }
        mSpeechtoTextIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    // Acts as a toggle: it starts only when nothing is running and a service
                    // exists, otherwise it stops, which also resets the icon and field.
                    if ((mRecognizer == null) && mServiceAvailable) {
                        startRecognition();
                    } else {
                        stopRecognition();
                    }
                } else {
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST_RECORD_AUDIO);
                }
            }
        });

        // One calendar is shared by both fields; a pick overwrites only the date parts and the
        // hour (and minute for the end), so other fields keep earlier values.
        final Calendar myCalendar = Calendar.getInstance();
        DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // The start is set to hour 0 and the end to 23:57, so picking the same day for
                // both still passes validateSelectedDate, e.g. 00:xx before 23:57.
                if (fromOrUntil == 0) {
                    myCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    updateLabel(mEdtFromDate, myCalendar);
                    mTask.setStartDate(myCalendar.getTime());
                } else if (fromOrUntil == 1) {
                    myCalendar.set(Calendar.HOUR_OF_DAY, 23);
                    myCalendar.set(Calendar.MINUTE, 57);
                    updateLabel(mEdtToDate, myCalendar);
                    mTask.setEndDate(myCalendar.getTime());
                }
            }
        };

        // The picker opens on the current day.
        mDatePicker = new DatePickerDialog(mContext, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));

        // A subtask's dates are limited to its action's range, on whichever side the action has
        // a date. The maximum is pushed to 23:59:59 of the action's last day so that day stays
        // selectable. The limits apply to both the start and the end field.
        if (mAction != null) {
            if (mAction.getDateStart() != null) {
                mDatePicker.getDatePicker().setMinDate(mAction.getDateStart().getTime());
            }
            if (mAction.getDateEnd() != null) {
                Calendar maxDate = Calendar.getInstance();
                maxDate.setTime(mAction.getDateEnd());
                maxDate.set(Calendar.HOUR_OF_DAY, 23);
                maxDate.set(Calendar.MINUTE, 59);
                maxDate.set(Calendar.SECOND, 59);
                mDatePicker.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
            }
        } else {
            // With no parent action, days before today cannot be picked.
            mDatePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        }

        mEdtFromDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard so it does not stay over the date picker.
                InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(mLayout.getWindowToken(), 0);
                fromOrUntil = 0;
                mDatePicker.show();
            }
        });

        mEdtToDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(mLayout.getWindowToken(), 0);
                fromOrUntil = 1;
                mDatePicker.show();
            }
        });

        mBtnSelectContact.setOnClickListener(new ShowContactList());
        /**
         * Show enabled/disabled effect when user enters text
         */
        mEdtTaskName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    mBtnNext.setBackground(ContextCompat.getDrawable(mContext, R.drawable.btn_blue_round_bottom_corners));
                } else if (s.length() == 0) {
                    mBtnNext.setBackground(ContextCompat.getDrawable(mContext, R.drawable.btn_white_round_bottom_corners));

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Returns true only when both checks pass and the task was handed off; a plan-level task is
     * added through its plan with the context, a subtask through the parent action.
     */
    private static boolean saveTask() {
        Task task = mTask;
        if (new Validator().validate(mEdtTaskName, R.string.required, new Validation[]{Validations.NOT_EMPTY}).isValid() && validateSelectedDate(task)) {
            task.setName(mEdtTaskName.getText().toString());
            task.setContacts(mContacts);

            if (mAction == null) {
                task.markAsSubTask(false);
                task.getPlan().addTask(task, mContext);
            } else {
                task.markAsSubTask(true);
                mAction.addSubtask(task);
            }
            if (mListener != null) {
                mListener.OnTaskCreated(task);
            }
            dismissDialog();
            return true;
        }
        return false;
    }

    private static void setupInitialValues() {
        // Without a note the field is cleared, so the name starts empty.
        mEdtTaskName.setText((mNote != null) ? mNote.getExplanation() : "");
        showContactsOnView(mContacts);
    }

        /**
         * Shows a message for the first failing check: missing start, missing end, or a start that
         * is not strictly before the end; equal instants fail.
         */
        private static boolean validateSelectedDate(Task task){
        if(task.getTaskStartDate() == null){
            App.showUIMessage(mContext, R.string.select_from_date);
            return false;
        }
        else if(task.getTaskEndDate() == null){
            App.showUIMessage(mContext, R.string.select_to_date);
            return false;
        }
        else if(!task.getTaskStartDate().before(task.getTaskEndDate())) {
            App.showUIMessage(mContext, R.string.from_should_be_less_than_to);
            return false;
        }
        else
          {
            return true;
        }
    }

    /**
     * Joins names with ", ", e.g. names X and Y give "X, Y"; a null or empty list clears and hides
     * the label.
     */
    private static void showContactsOnView(List<Contact> contactList) {
        if(contactList != null && !contactList.isEmpty()) {
            String contacts = "";

            for (int i = 0; i < contactList.size(); i++) {
                contacts += contactList.get(i).getName();
                if (i != contactList.size() - 1)
                    contacts += ", ";
            }

            mTxvContacts.setText(contacts);
            mTxvContacts.setVisibility(View.VISIBLE);
        }else {
            mTxvContacts.setText("");
            mTxvContacts.setVisibility(View.GONE);
        }
    }

    private static void showContactListDialog() {
        // The picker opens with the current selection; the callback replaces mContacts and
        // refreshes the label, and the task only sees the change on save.
        ContactListDialog.showDialog(mContext, mActivity, new ContactListState(mContacts, new OnContactsSelectListener() {
            @Override
            public void onContactsSelected(List<Contact> contactList) {
            showContactsOnView(contactList);
            mContacts = contactList;
            }
        }));
    }

    /**
     * Shows day and month as two digits with a four-digit year, so day 5 of month 3 reads "05.03."
     * followed by the year.
     */
    private static void updateLabel(EditText edt_date, Calendar myCalendar) {
        String dateFormatForDisplaying = "dd.MM.yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormatForDisplaying, Locale.getDefault());
        edt_date.setText(sdf.format(myCalendar.getTime()));
    }

    /**
     * Steps are only reached in order (1 to 2 to 3 and back one at a time), so each case hides
     * only what the neighbouring step showed; for example, step 3 relies on step 2 having hidden
     * the name views.
     */
    private static void setCurrentStep(int step) {
        mCurrentStep = step;
        InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(mLayout.getWindowToken(), 0);
        // Both dots get the default dot's intrinsic size, because setCompoundDrawables needs
        // bounds set.
        Drawable default_dot = ContextCompat.getDrawable(mActivity, R.drawable.default_dot);
        int h = default_dot.getIntrinsicHeight();
        int w = default_dot.getIntrinsicWidth();
        default_dot.setBounds(0, 0, w, h);

        Drawable selected_dot = ContextCompat.getDrawable(mActivity, R.drawable.selected_dot);
        selected_dot.setBounds(0, 0, w, h);
        switch (step) {
            case 1:
                mNameProgress.setCompoundDrawables(null, null, null, selected_dot);
                mDateProgress.setCompoundDrawables(null, null, null, default_dot);
                mContactProgress.setCompoundDrawables(null, null, null, default_dot);

                mTxvEnterName.setVisibility(View.VISIBLE);
                mEdtTaskName.setVisibility(View.VISIBLE);
                mSpeechtoTextIcon.setVisibility(View.VISIBLE);

                mTxvEnterDate.setVisibility(View.GONE);
                mEdtFromDate.setVisibility(View.GONE);
                mEdtToDate.setVisibility(View.GONE);
                mBackIcon.setVisibility(View.GONE);
                break;
            case 2:
                mNameProgress.setCompoundDrawables(null, null, null, default_dot);
                mDateProgress.setCompoundDrawables(null, null, null, selected_dot);
                mContactProgress.setCompoundDrawables(null, null, null, default_dot);

                mTxvEnterName.setVisibility(View.GONE);
                mEdtTaskName.setVisibility(View.GONE);
                mSpeechtoTextIcon.setVisibility(View.GONE);
                mBtnSelectContact.setVisibility(View.GONE);
                mTxvChooseContacts.setVisibility(View.GONE);
                mTxvContacts.setVisibility(View.GONE);

                mTxvEnterDate.setVisibility(View.VISIBLE);
                mEdtFromDate.setVisibility(View.VISIBLE);
                mEdtToDate.setVisibility(View.VISIBLE);
                mBackIcon.setVisibility(View.VISIBLE);
                mTxvRequiredFields.setText(R.string.required);
                // The header takes the entered name once the name step is passed.
                mTxvHeader.setText(mEdtTaskName.getText());
                break;
            case 3:
                mNameProgress.setCompoundDrawables(null, null, null, default_dot);
                mDateProgress.setCompoundDrawables(null, null, null, default_dot);
                mContactProgress.setCompoundDrawables(null, null, null, selected_dot);

                mTxvEnterDate.setVisibility(View.GONE);
                mEdtFromDate.setVisibility(View.GONE);
                mEdtToDate.setVisibility(View.GONE);

                mTxvChooseContacts.setVisibility(View.VISIBLE);

                showContactsOnView(mContacts);


                // The back icon stays visible from step 2, so step 3 can return to the dates.
                mBtnSelectContact.setVisibility(View.VISIBLE);
                mTxvRequiredFields.setText(R.string.optional);
                break;
        }
    }
    /**
     * Opens the contact picker; it holds no state of its own and reads the static fields.
     */
    static class ShowContactList implements View.OnClickListener

    {
        @Override
        public void onClick(View view) {
            showContactListDialog();
         }

    }
    /**
     * Switches the icon to its granted state; it does nothing before any dialog has been built or
     * once the dialog has been dismissed.
     */
    public static void AudioPermissionGranted() {
        if (mSpeechtoTextIcon != null) {
            mSpeechtoTextIcon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_speech_to_text));
        }
    }


     //setup for speech helper
    private static void setup() {
        // check for speech recognition service
        mServiceAvailable = SpeechRecognizer.isRecognitionAvailable(mContext);
        // With no service, the method returns before the visualizer is assigned, so updateUI never
        // touches it.
        if (!mServiceAvailable) {
            updateUI();
            return;
        }

        mSpeechVisualizer = mLayout.findViewById(R.id.create_task_speech_visualizer);
        SettingsStore settings = SettingsStore.getInstance(mContext);
        mRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Recognition language comes from the app settings' language code, not the device locale.
        mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, settings.getLanguage().getLocale().getLanguage());
        // Partial results are required: SpeechListener writes text only from onPartialResults and
        // ignores onResults.
        mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);

        mVisualizerHandler = DbmHandler.Factory.newSpeechRecognizerHandler(mContext);
        mSpeechVisualizer.linkTo(mVisualizerHandler);

        // Its done callback replaces the whole task name with the result.
        mSpeechtTextState = new SpeechToTextState("", new OnSpeechToTextDone() {
            @Override
            public void onDone(String result) {
                        mEdtTaskName.setText(result);
            }
        });
        updateUI();
    }

    //Start speech recognition
    private static void startRecognition() {
        // Tears down any earlier recognizer first, so at most one exists; this also makes the
        // restart from onEndOfSpeech work.
        stopRecognition();
         InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(mLayout.getWindowToken(), 0);

        // The field stays read-only while dictating; stopRecognition enables it again.
        mEdtTaskName.setEnabled(false);
        mSpeechtoTextIcon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_speech_text_rec));
        mRecognizeHasError = false;
            mRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
            mRecognizer.setRecognitionListener(mVisualizerHandler);
            // A new SpeechListener is created on every start, so each session captures the cursor
            // position at that moment.
            mVisualizerHandler.innerRecognitionListener(new CreateTaskDialog.SpeechListener());
        // The recognizer is now non-null, so the visualizer starts rendering.
        updateUI();
        mRecognizer.startListening(mRecognizerIntent);
    }

    /**
     * Clears the listener before stopping so no callbacks from the old instance arrive afterwards;
     * the field and icon are reset even when nothing was running.
     */
    private static void stopRecognition() { // stop and make it null
        if (mRecognizer != null) {
            mRecognizer.setRecognitionListener(null);
            mRecognizer.stopListening();
            mRecognizer.destroy();
            mRecognizer = null;
        }

        mEdtTaskName.setEnabled(true);
        mSpeechtoTextIcon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_speech_to_text));
        updateUI();
    }

    /**
     * Renders the visualizer only while a recognizer exists.
     */
    private static void updateUI() {
        // the visualizer is only set up when a recognition service exists
        if (mSpeechVisualizer == null) {
            return;
        }
        if (mRecognizer == null) {
            mSpeechVisualizer.stopRendering();
        } else {
            mSpeechVisualizer.startRendering();
        }
    }
    /**
     * Inserts dictated text at the cursor position captured at creation; mLastReplacement
     * remembers what was last inserted, so each newer partial result replaces it instead of adding
     * to it.
     */
    private static class SpeechListener implements RecognitionListener {
        private final Editable mLastReplacement;
        private final int mInsertPosition;

        public SpeechListener() {
            mLastReplacement = Editable.Factory.getInstance().newEditable("");
            // -1 when the field has no selection; onPartialResults then falls back to the end of
            // the text.
            mInsertPosition = mEdtTaskName.getSelectionStart();
        }

        @Override
        public void onReadyForSpeech(final Bundle bundle) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(final float v) {
        }

        @Override
        public void onBufferReceived(final byte[] bytes) {
        }

        @Override
        public void onEndOfSpeech() {
            // Restarts listening right away, so dictation continues until the user taps the icon
            // or an error occurs.
            CreateTaskDialog.startRecognition();
        }

        @Override
        public void onError(final int error) {
            mRecognizeHasError = true;
            // Any recognizer error ends dictation and restores the field and icon.
            CreateTaskDialog.stopRecognition();
        }

        /**
         * Ignored because the partial results have already placed the text.
         */
        @Override
        public void onResults(final Bundle bundle) {
        }

        /**
         * Example: in "buy milk" (length 8), cursor at 8, a partial result "eggs" becomes " eggs"
         * and gives "buy milk eggs"; a later "eggs and" replaces 8..13 and gives "buy milk eggs
         * and".
         */
        @Override
        public void onPartialResults(final Bundle results) {
            final EditText edit = mEdtTaskName;
            final ArrayList<String> strlist = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            final StringBuilder sb = new StringBuilder();
            if (strlist != null && !strlist.isEmpty()) {
                sb.append(strlist.get(0));
            }

            // Empty or missing results leave the field and mLastReplacement unchanged.
            if (TextUtils.isEmpty(sb)) {
                return;
            }

            int start = mInsertPosition;

            // A cursor outside the text, including -1, appends at the end.
            if (start < 0 || start > edit.length()) {
                start = edit.length();
            }

            int end = start + mLastReplacement.length();
            // Keeps the replaced range inside the text.
            if (end >= edit.length()) {
                end = edit.length();
            }

            // A leading space separates the insertion from preceding text; at position 0 none is
            // added.
            if (start > 0) {
                sb.insert(0, " ");
            }

            // A trailing space is added only when text follows, e.g. "buy" inserted at 0 in "milk"
            // gives "buy milk".
            if (end < edit.length()) {
                sb.append(" ");
            }
            edit.getText().replace(start, end, sb);
            mLastReplacement.clear();
            mLastReplacement.append(sb);
        }

        @Override
        public void onEvent(final int i, final Bundle bundle) {
        }
    }
}
