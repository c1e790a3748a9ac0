/*
 * Shows a single modal dialog for writing a note, either a fresh one or an existing one, and keeps
 * every dialog, view and speech-recognition reference in static fields, so only the most recently
 * shown dialog is live. Each showDialog overload sets the activity, screen, state and note, builds
 * the NewNoteCallback it returns, and then calls show(). show() inflates the layout, wires the
 * buttons and calls setup() to prepare speech recognition. Save, add-to-requirement,
 * export-as-task and send-by-mail all require a non-empty explanation, and they save the note and
 * dismiss the dialog before any follow-up dialog or mail intent. Dictation runs as a restart loop
 * in which each partial result overwrites the text written by the one before it.
 */
package com.dravarix.android.ui.notes.newnote;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cleveroad.audiovisualization.DbmHandler;
import com.cleveroad.audiovisualization.GLAudioVisualizationView;
import com.cleveroad.audiovisualization.SpeechRecognizerDbmHandler;
import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.data.SettingsStore;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Note;
import com.dravarix.android.models.Plan;
import com.dravarix.android.ui.audit.AuditSelectionDialog;
import com.dravarix.android.ui.base.IntentUtil;
import com.dravarix.android.ui.base.UIScreen;
import com.dravarix.android.ui.base.Validation;
import com.dravarix.android.ui.base.Validations;
import com.dravarix.android.ui.base.Validator;
import com.dravarix.android.ui.contacts.ContactListDialog;
import com.dravarix.android.ui.notes.NewNoteCallback;
import com.dravarix.android.ui.notes.imagelisting.ImageHandlerState;
import com.dravarix.android.ui.notes.imagelisting.ImageHandlerView;
import com.dravarix.android.ui.notes.notedetail.NoteState;
import com.dravarix.android.ui.notes.notelisting.NoteListState;
import com.dravarix.android.ui.planner.CreateTaskDialog;
import com.dravarix.android.ui.planner.OnSelectAuditListener;
import com.dravarix.android.ui.planner.PlannerSelectionDialog;
import com.dravarix.android.ui.planner.SelectRequirementState;
import com.dravarix.android.ui.requirement.RequirementSelectionDialog;
import com.dravarix.android.ui.speechtotext.OnSpeechToTextDone;
import com.dravarix.android.ui.speechtotext.SpeechToTextState;

import java.util.ArrayList;

import org.joda.time.format.DateTimeFormat;

public class NewNoteDialog {

    /**
     * Request codes for the two permission requests made here. The platform delivers the results
     * to the activity, not to this class.
     */
    private final static int REQ_CODE_EXTERNAL_PERMISSION = 1112;
    private final static int PERMISSIONS_REQUEST_RECORD_AUDIO = 1210;

    /**
     * Because these fields are static, a second showDialog call overwrites the first dialog's
     * references, which is why show() dismisses any previous dialog first.
     */
    private static Activity mActivity;
    private static Dialog mDialog;
    private static View mNewNoteLayout;
    private static View mAddToRequirement;
    private static View mExportAsTask;
    private static View mSendMail;
    private static Note mNote;
    private static EditText mEdtExplanation;
    private static NoteListState mListState;
    private static ImageHandlerView mImageHandlerView;

    private static NewNoteCallback mCallback;
    private static UIScreen mScreen;

    private static NoteState mState;
    private static NoteState getState() {
        return mState;
    }

    // Speech to text
    private static ImageView mSpeechTextIcon;
    /**
     * Refreshed by setup() on every show from the platform's availability check, and read by the
     * speech icon's click handler.
     */
    private static boolean mServiceAvailable;
    private static SpeechRecognizerDbmHandler mVisualizerHandler;
    private static GLAudioVisualizationView mSpeechVisualizer;
    private static Intent mRecognizerIntent;
    private static SpeechRecognizer mRecognizer;
    private static boolean mRecognizeHasError;
    private static SpeechToTextState mSpeechTextState;

    /**
     * For a brand-new note the note is dated and wrapped in a NoteState, so getState() is non-null
     * and the title uses R.string.notes rather than R.string.new_note.
     */
    public static NewNoteCallback showDialog(Activity activity,
                                             UIScreen screen) {
        mActivity = activity;
        mScreen = screen;
        mListState = null;
        mNote = new Note();
        mState = new NoteState(mNote);
        mNote.setDate();

        createCallback();
        show();

        return mCallback;
    }

    /**
     * A null state yields a fresh dated note, but mState stays null, so the title reads new_note
     * and requirement selection later receives a null state.
     */
    public static NewNoteCallback showDialog(Activity activity,
                                             UIScreen screen,
                                             NoteState state,
                                             NoteListState listState) {
        mActivity = activity;
        mScreen = screen;
        mState = state;
        mListState = listState;

        if (getState() != null) {
            mNote = getState().getNote();
        } else {
            mNote = new Note();
            mNote.setDate();
        }

        createCallback();
        show();

        return mCallback;
    }

    /**
     * A new callback is built on every show, and its methods read the static fields at call time,
     * so they act on whichever dialog was shown last.
     */
    private static void createCallback() {
        mCallback = new NewNoteCallback() {
            @Override
            public void onReadContactsPermissionGranted() {
                ContactListDialog.OnReadContactPermissionGranted();
            }

            @Override
            public void onImagesPicked(Parcelable[] pickedImages) {
                mImageHandlerView.onNewImagesPicked(pickedImages);
            }

            @Override
            public void onAudioPermissionGranted() {
                // Only swaps the icon to the ready drawable; dictation does not start until the
                // user taps again.
                mSpeechTextIcon.setImageDrawable(ContextCompat.getDrawable(mScreen.getContext(), R.drawable.ic_speech_to_text));
                CreateTaskDialog.AudioPermissionGranted();
            }

            @Override
            public void onWriteExternalPermissionGranted() {
                // Repeats the send that sendNoteAsMail skipped while it asked for storage
                // permission.
                sendNoteAsMail(mNote);
            }

        };
    }

    private static void show() {
        // Dismissing first stops any running recognizer and closes the previous dialog before the
        // static fields are reassigned.
        dismissDialog();

        mNewNoteLayout = LayoutInflater.from(mActivity).inflate(R.layout.dialog_new_note, null);

        TextView txvTitle = mNewNoteLayout.findViewById(R.id.txv_title);
        txvTitle.setText(getState() == null ? R.string.new_note : R.string.notes);

        mEdtExplanation = mNewNoteLayout.findViewById(R.id.edt_explanation);
        mEdtExplanation.setText(mNote.getExplanation());

        TextView txvUpdateTime = mNewNoteLayout.findViewById(R.id.txv_update_time);
        // The label shows the current clock time, for example 14:05, not the note's stored date.
        String time = DateTimeFormat
                .forPattern("HH:mm")
                .print(System.currentTimeMillis());
        txvUpdateTime.setText(mActivity.getString(R.string.today_time, time));

        mNewNoteLayout.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        mNewNoteLayout.findViewById(R.id.btn_cancel_notes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        mNewNoteLayout.findViewById(R.id.btn_save_notes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNote();
            }
        });

        // Must run after mNewNoteLayout and mEdtExplanation are set, because setup() looks up the
        // visualizer in the layout and its speech callback writes into the text field.
        setup();

        // Speech 2 text icon
        mSpeechTextIcon = mNewNoteLayout.findViewById(R.id.imv_speech_to_text);
        if (hasRecordingPermissions()) {
            mSpeechTextIcon.setImageDrawable(ContextCompat.getDrawable(mScreen.getContext(), R.drawable.ic_speech_to_text));
        } else { //no permission
            mSpeechTextIcon.setImageDrawable(ContextCompat.getDrawable(mScreen.getContext(), R.drawable.ic_speech_text_no_permission));
        }
        mSpeechTextIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasRecordingPermissions()) {
                    // The tap toggles dictation: it starts when no recognizer exists and the
                    // service is available, and otherwise stops. Without the service, every tap
                    // just resets the icon and re-enables the text field.
                    if (mRecognizer == null && mServiceAvailable) {
                        startRecognition();
                    } else {
                        stopRecognition();
                    }
                 } else {
                    askRecordingPermissions();
                }
            }
        });

        mImageHandlerView = mNewNoteLayout.findViewById(R.id.view_image_handler);
        mImageHandlerView.setData(new ImageHandlerState(mNote, true, mActivity));

        mAddToRequirement = mNewNoteLayout.findViewById(R.id.lnl_add_to_requirement);

        mExportAsTask = mNewNoteLayout.findViewById(R.id.lnl_export_as_task);

        mSendMail = mNewNoteLayout.findViewById(R.id.lnl_send_note_as_mail);
        mAddToRequirement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validExplanation only checks the field. saveNote checks again, saves and
                // dismisses this dialog before the audit picker opens.
                if (validExplanation()) {
                    saveNote();
                    openAuditSelection();
                }
            }
        });

        // Only premium or subscription users get a wired export button; otherwise its visibility
        // stays as the layout defines it.
        if (App.getSettingsStore().isPremiumEnabled()
                || App.getSettingsStore().isSubscriptionEnabled()) {
            mExportAsTask.setVisibility(View.VISIBLE);
            mExportAsTask.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(validExplanation()){
                        saveNote();
                        // The plan picker receives the saved note, and the chosen plan opens task
                        // creation for that same note.
                        PlannerSelectionDialog.showPlannerSelection(mActivity, mNote, new PlannerSelectionDialog.OnPlanSelected() {
                            @Override
                            public void onPlanSelected(Plan plan) {
                                CreateTaskDialog.showDialog(mActivity, mNote, plan);
                            }
                        });
                    }
                }
            });
        }

        mSendMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(validExplanation()){
                    saveNote();
                    sendNoteAsMail(mNote);
                }

            }
        });

        mDialog = new Dialog(mActivity, R.style.CustomDialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(mNewNoteLayout);
        mDialog.setCancelable(true);
        // The back key can cancel the dialog but a touch outside cannot. Either way, the dismiss
        // listener stops a running recognizer so the microphone is released.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mRecognizer != null) {
                    stopRecognition();
                }
            }
        });
        mDialog.show();

    }

    /**
     * Does nothing when no dialog has been shown. Recognition is stopped here before dismiss, so
     * the dismiss listener then finds mRecognizer already null.
     */
    public static void dismissDialog() {
        if (mDialog != null) {
            if (mRecognizer != null) {
                stopRecognition();
            }
            mDialog.dismiss();
        }
    }

    private static void openAuditSelection() {
        AuditSelectionDialog.showAuditSelection(mActivity, new OnSelectAuditListener() {
            @Override
            public void onAuditSelected(Audit audit) {
                openRequirementSelection(audit);
            }
        });
    }

    private static void openRequirementSelection(Audit audit) {
        // Requirement selection starts with an empty list of chosen requirements. The audit picker
        // is closed only after the requirement dialog has been requested.
        SelectRequirementState state = new SelectRequirementState(audit, new ArrayList<>());
        RequirementSelectionDialog.showRequirementSelectionDialog(
                mActivity,
                mActivity, state,
                getState(),
                mScreen);

        AuditSelectionDialog.dismissDialog();
    }

    /**
     * Returns whether the explanation passes the NOT_EMPTY check, the same check that guards
     * saveNote.
     */
    private static boolean validExplanation(){
        if (!new Validator().validate(mEdtExplanation, R.string.required, new Validation[]{Validations.NOT_EMPTY})
                .isValid()) {
            return false;
        }
        return true;
    }

    private static void sendNoteAsMail(Note note) {
        // Without write permission, both storage permissions are requested and nothing is sent.
        // The mail is then sent only through onWriteExternalPermissionGranted.
        if (ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity,
                    new String[]
                            {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQ_CODE_EXTERNAL_PERMISSION);
        } else {
            IntentUtil.sendNoteAsMail(mActivity, note);
        }
    }

    private static boolean hasRecordingPermissions() {
        return ContextCompat.checkSelfPermission(mActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private static void askRecordingPermissions() {
        ActivityCompat.requestPermissions(mActivity,
                new String[]{ Manifest.permission.RECORD_AUDIO },
                PERMISSIONS_REQUEST_RECORD_AUDIO);
    }

    /**
     * With an empty explanation nothing is saved and the dialog stays open. On success the note is
     * saved and the dialog is dismissed, which also stops dictation.
     */
    private static void saveNote() {
        if (new Validator().validate(mEdtExplanation, R.string.required, new Validation[]{Validations.NOT_EMPTY})
                .isValid()) {
            mNote.setExplanation(mEdtExplanation.getText().toString());
            mNote.save();
            dismissDialog();
        }
    }

    private static void setup() {
        // When no recognition service exists, the visualizer, intent and handler are not set up,
        // and updateUI returns early while mSpeechVisualizer is null.
        mServiceAvailable = SpeechRecognizer.isRecognitionAvailable(mScreen.getContext());

        if (!mServiceAvailable) {
            updateUI();
            return;
        }

        mSpeechVisualizer = mNewNoteLayout.findViewById(R.id.audit_name_speech_visualizer);
        final SettingsStore store = SettingsStore.getInstance(mScreen.getContext());

        mRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Dictation uses the language code of the locale chosen in app settings.
        mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, store.getLanguage().getLocale().getLanguage());
        // Partial results are required because SpeechListener writes text only in
        // onPartialResults; its onResults does nothing.
        mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        mRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
        // The handler is registered as the recognizer's listener and is given the SpeechListener
        // as its inner listener, which lets it drive the visualizer's levels.
        mVisualizerHandler = DbmHandler.Factory.newSpeechRecognizerHandler(mScreen.getContext());
        mSpeechVisualizer.linkTo(mVisualizerHandler);

        mSpeechTextState = new SpeechToTextState("", new OnSpeechToTextDone() {
            @Override
            public void onDone(String text) {
                mEdtExplanation.setText(text);
            }
        });
        updateUI();
    }

    private static void startRecognition() {
        // Stopping first means a restart from onEndOfSpeech destroys the finished recognizer
        // before it creates the next one. The text field is disabled during dictation so typing
        // cannot shift the span being replaced.
        stopRecognition();
        mSpeechTextIcon.setImageDrawable(ContextCompat.getDrawable(mScreen.getContext(), R.drawable.ic_speech_text_rec));
        mRecognizeHasError = false;
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(mScreen.getContext());
        mRecognizer.setRecognitionListener(mVisualizerHandler);
        mVisualizerHandler.innerRecognitionListener(new SpeechListener());
        mEdtExplanation.setEnabled(false);
        updateUI();
        mRecognizer.startListening(mRecognizerIntent);
    }

    private static void stopRecognition() {
        if (mRecognizer != null) {
            // The listener is detached before stop and destroy so that callbacks from the
            // recognizer being torn down do not reach the SpeechListener.
            mRecognizer.setRecognitionListener(null);
            mRecognizer.stopListening();
            mRecognizer.destroy();
            mRecognizer = null;
        }
        mEdtExplanation.setEnabled(true);
        mSpeechTextIcon.setImageDrawable(ContextCompat.getDrawable(mScreen.getContext(), R.drawable.ic_speech_to_text));
        updateUI();
    }

    /**
     * Rendering follows mRecognizer: the visualizer animates only while a recognizer exists.
     */
    private static void updateUI() {
        // The visualizer is only set up when a recognition service is available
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
     * Each instance remembers where dictation is inserted and the exact text it last wrote, so
     * successive partial results replace the earlier text instead of piling up.
     */
    private static class SpeechListener implements RecognitionListener {

        private final int mInsertPosition;
        private final Editable mLastReplacement = Editable.Factory.getInstance().newEditable("");

        SpeechListener() {
            // Captured when the listener is created, which happens on every start or restart of
            // recognition.
            mInsertPosition = mEdtExplanation.getSelectionStart();
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
            // Restarting after each utterance keeps dictation going across pauses until the user
            // taps the icon or an error occurs. The new listener starts with an empty last
            // replacement.
            startRecognition();
        }

        @Override
        public void onError(int error) {
            // Any error ends dictation rather than restarting it.
            mRecognizeHasError = true;
            stopRecognition();
        }

        @Override
        public void onResults(Bundle results) {
        }

        @Override
        public void onPartialResults(Bundle results) {
            // Only the top hypothesis is used, even though up to three results are requested.
            final ArrayList<String> res = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            final StringBuilder replacement = new StringBuilder();
            if (res != null && !res.isEmpty()) {
                replacement.append(res.get(0));
            }

            if (TextUtils.isEmpty(replacement)) return;

            //Calculate position
            int start = mInsertPosition;
            // An insert position outside the text, such as -1, falls back to the end of the text.
            if (start < 0 || start > mEdtExplanation.length()) {
                start = mEdtExplanation.length();
            }
            // The end covers the text written by the previous partial result and is clamped to the
            // text length.
            int end = start + mLastReplacement.length();
            if (end >= mEdtExplanation.length()) {
                end = mEdtExplanation.length();
            }

            // Example: with text "Hello", insert position 5 and no previous result, a partial
            // "world" becomes " world" and the text "Hello world". A later "world peace" gives end
            // 5+6=11, replacing range 5..11 with " world peace".
            if (start > 0) {
                replacement.insert(0, " ");
            }
            // A trailing space is added only when existing text follows the replaced span.
            if (end < mEdtExplanation.length()) {
                replacement.append(" ");
            }
            mEdtExplanation.getText().replace(start, end, replacement);

            // The padded text is stored exactly as inserted so that the next end calculation
            // covers the added spaces too.
            mLastReplacement.clear();
            mLastReplacement.append(replacement);
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
