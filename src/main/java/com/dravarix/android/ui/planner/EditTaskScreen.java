/*
 * Shows one Task for editing: its name, description, start and end dates, attached contacts and
 * finished state, and saves changes back through the Task model. onViewCreated finds the views,
 * fills them from the Task in setupInitialValues, and then attaches listeners. Each text edit,
 * date pick or contact change sets isTaskChanged and turns the finish button into a red Save
 * button. Pressing it either saves those edits or, if nothing changed, saves and flips the
 * finished flag; showStatus then restores the button. Both date fields share one DatePickerDialog
 * and use the fromOrUntil flag to say which date it writes, while contact picking first needs
 * READ_CONTACTS, and a granted request resumes in onPermissionResult.
 */
package com.dravarix.android.ui.planner;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.models.Action;
import com.dravarix.android.models.Contact;
import com.dravarix.android.models.Note;
import com.dravarix.android.models.Requirement;
import com.dravarix.android.models.Task;
import com.dravarix.android.ui.base.IntentUtil;
import com.dravarix.android.ui.base.UiUtil;
import com.dravarix.android.ui.base.Validation;
import com.dravarix.android.ui.base.Validations;
import com.dravarix.android.ui.base.Validator;
import com.dravarix.android.ui.contacts.ContactListDialog;
import com.dravarix.android.ui.contacts.ContactListState;
import com.dravarix.android.ui.contacts.OnContactsSelectListener;
import com.dravarix.android.ui.navbar.NavBarScreen;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class EditTaskScreen extends NavBarScreen<View, Task> {
    /**
     * Request codes matched in onPermissionResult: a grant for 1111 runs sendMail, a grant for
     * 1112 reopens the contact dialog, and a grant for 1210 is only acknowledged.
     */
    private final int REQ_CODE_EXTERNAL_PERMISSION = 1111;
    private final int REQ_CODE_READ_CONTACTS = 1112;
    private final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1210;
    /**
     * Set to 0 by the start-date click and to 1 by the end-date click before the shared dialog
     * opens; the shared OnDateSetListener reads it to pick which field and which Task date to
     * update, and any other value updates neither.
     */
    private int fromOrUntil;

    /**
     * Parent Action, given only through the second constructor; for a subtask its start and end
     * dates bound the date pickers, and while it is null the pickers fall back to the today-onward
     * limit.
     */
    private Action mAction;
    private Note mNote;

    /**
     * Working contact list shown on screen: the dialog selection replaces it, tapping a row
     * removes from it, and saveTask writes it into the Task.
     */
    private List<Contact> mContacts;
    /**
     * Overwritten in onViewCreated with the task's own requirements; saveTask passes the same list
     * back to the Task.
     */
    private List<Requirement> mRequirements = new ArrayList<Requirement>();

    private Button mBtnFinish;
    private EditText mEdtTaskName;
    private EditText mEdtTaskDescription;
    private EditText mEdtFromDate;
    private EditText mEdtToDate;
    private TextView mTxvChooseContacts;
    private TextView mTxvContacts;
    private TextView mTxvFromDate;
    private TextView mTxvToDate;
    private Button mBtnSelectContact;
    private DatePickerDialog mDatePicker;
    private LinearLayout mLlContactContainer;
    /**
     * True once any field has been edited since the last save; the finish button reads it to
     * choose between saving edits and toggling the finished state.
     */
    private boolean isTaskChanged;
    private LinearLayout mLlSelectedReqList;
    private TextView mTxvSelectRequirement;
    private TextView mTxvCurrentStatus;
    private boolean mIsTaskDeleted = false;

    public EditTaskScreen(Context context, Task task) {
        super(context, task);
    }

    /**
     * Used when the task belongs to an Action, so that the date pickers can be limited to that
     * Action's dates.
     */
    public EditTaskScreen(Context context, Task task, Action action) {
        super(context, task);
        this.mAction = action;
    }

    public EditTaskScreen(Context context, Task task, Note note) {
        super(context, task);
        this.mNote = note;
    }

    @Override
    protected View onCreateView(Context context, ViewGroup parent, Task state) {
        return inflateLayout(R.layout.screen_task_detail);
    }

    @Override
    protected String getTitle() {
        // A task with no name yet gets the generic a_task string as its title.
        return (getState().getName() != null) ? getState().getName() : getContext().getResources().getString(R.string.a_task);
    }

    @Override
    protected void onViewCreated(View view, Task task) {
        super.onViewCreated(view, task);

        mBtnFinish = view.findViewById(R.id.btn_finish_task);

        mEdtTaskName = view.findViewById(R.id.edt_task_name);
        mEdtTaskDescription = view.findViewById(R.id.edt_task_description);
        mEdtFromDate = view.findViewById(R.id.edt_task_from);
        mEdtToDate = view.findViewById(R.id.edt_task_to);
        mTxvChooseContacts = view.findViewById(R.id.txv_choose_contacts_for_task);
        mTxvContacts = view.findViewById(R.id.txv_contact_list);
        mBtnSelectContact = view.findViewById(R.id.btn_select_contact);
        mLlContactContainer = view.findViewById(R.id.ll_contacts_container);
        mTxvCurrentStatus = view.findViewById(R.id.txv_task_status);
        // Starts false so the finish button opens in toggle mode until the user edits something.
        isTaskChanged = false;

        mContacts = getState().getContacts();
        mRequirements = getState().getRequirements();

        mContacts = getState().getContacts();
        mRequirements = task.getRequirements();

        // Runs before the TextWatchers below are attached, so setting the stored name and
        // description into the fields does not count as an edit.
        setupInitialValues();

        // The subtitle shows the stored date range; saveTask refreshes it after each save because
        // date picks can change it.
        getNavBar().setSubitle(getState().getFormattedStartDate() + " - " + getState().getFormattedEndDate());
        getNavBar().setSubtitleEnabled(true);

        getNavBar().setMenuNavEnabled(false);

        // TASK NAME DYNAMIC TEXT LISTENER
        mEdtTaskName.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
                // Any edit switches the button to Save; red is also the colour of the not-finished
                // state, so only the text tells the two modes apart.
                isTaskChanged = true;
                mBtnFinish.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primaryRed));
                mBtnFinish.setText(R.string.save);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // TASK DESCRIPTION DYNAMIC TEXT LISTENER
        mEdtTaskDescription.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
                isTaskChanged = true;
                mBtnFinish.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primaryRed));
                mBtnFinish.setText(R.string.save);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        // One Calendar is shared by every date pick. Only year, month and day are changed, so
        // every stored date keeps the time of day at which the screen was built. For example,
        // picking the same day for both fields gives two equal instants, which
        // validateSelectedDate rejects.
        final Calendar myCalendar = Calendar.getInstance();
        //initial DatePickerDialog Setup
        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // fromOrUntil was set by whichever field opened the dialog, so one listener serves
                // both dates.
                if (fromOrUntil == 0) {
                    updateLabel(mEdtFromDate, myCalendar);
                    getState().setStartDate(myCalendar.getTime());
                } else if (fromOrUntil == 1) {
                    updateLabel(mEdtToDate, myCalendar);
                    getState().setEndDate(myCalendar.getTime());
                }
            }
        };
        // Default dialog opens on today; the minimum of now minus one second keeps today itself
        // selectable while blocking past days.
        mDatePicker = new DatePickerDialog(getContext(), date, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH));
        mDatePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);


        // START DATE PICKER
        mEdtFromDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fromOrUntil = 0;
                Calendar cal;
                // For a subtask with a parent Action, the picker opens on the task's current date
                // and is limited to whichever of the Action's dates are set.
                if ((getState().isSubtask()) && (null != mAction)) {
                    if (null != mAction.getDateStart()) {
                        cal = Calendar.getInstance();
                        if (getState().getTaskStartDate() != null) {
                            // With no start date on the task, the calendar stays at today and the
                            // dialog opens there.
                            cal.setTime(getState().getTaskStartDate());
                        }
                        mDatePicker = new DatePickerDialog(getContext(), date,
                                cal.get(Calendar.YEAR),
                                cal.get(Calendar.MONTH),
                                cal.get(Calendar.DAY_OF_MONTH));
                        mDatePicker.getDatePicker().setMinDate(mAction.getDateStart().getTime());
                        if (mAction.getDateEnd() != null) {
                            Calendar maxDate = Calendar.getInstance();
                            maxDate.setTime(mAction.getDateEnd());
                            // The maximum is pushed to 23:59:59 on the Action's end day, so the
                            // whole of that day can be picked whatever time of day the end date
                            // holds.
                            maxDate.set(Calendar.HOUR_OF_DAY, 23);
                            maxDate.set(Calendar.MINUTE, 59);
                            maxDate.set(Calendar.SECOND, 59);
                            mDatePicker.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
                        }
                    }
                } else {
                    // For a top-level task, the dialog reopens on the stored start date only when
                    // that date is in the future; a past or missing date keeps the previous
                    // dialog, and the minimum stays at now.
                    if (getState().getTaskStartDate() != null) {
                        if (getState().getTaskStartDate().after(Calendar.getInstance().getTime())) {
                            cal = Calendar.getInstance();
                            cal.setTime(getState().getTaskStartDate());
                            mDatePicker = new DatePickerDialog(getContext(), date, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                                                               cal.get(Calendar.DAY_OF_MONTH));
                            mDatePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                        }
                    }
                }
                // mDatePicker is a shared field, so this shows whichever dialog was built last,
                // possibly by the other date field's click.
                mDatePicker.show();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                                                                                                     .INPUT_METHOD_SERVICE);
                // Clicking the EditText can focus it and raise the keyboard, which is hidden again
                // here using the root view's window token.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });

        // END DATE PICKER
        mEdtToDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mirrors the start-date logic, except that the Action's end date is what allows a
                // rebuild, and the minimum is set only when the Action also has a start date.
                fromOrUntil = 1;
                Calendar cal;
                if ((getState().isSubtask()) && (null != mAction)) {
                    if (null != mAction.getDateEnd()) {
                        cal = Calendar.getInstance();
                        if (getState().getTaskEndDate() != null) {
                            // With no end date on the task, the dialog opens on today.
                            cal.setTime(getState().getTaskEndDate());
                        }
                        mDatePicker = new DatePickerDialog(getContext(), date, cal.get(Calendar.YEAR),
                                                           cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                        if (mAction.getDateStart() != null) {
                            mDatePicker.getDatePicker().setMinDate(mAction.getDateStart().getTime());
                        }
                        Calendar maxDate = Calendar.getInstance();
                        maxDate.setTime(mAction.getDateEnd());
                        maxDate.set(Calendar.HOUR_OF_DAY, 23);
                        maxDate.set(Calendar.MINUTE, 59);
                        maxDate.set(Calendar.SECOND, 59);
                        // Same end-of-day maximum as for the start date, so both dates stay within
                        // the Action's last day.
                        mDatePicker.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
                    }
                } else {
                    if (getState().getTaskEndDate() != null) {
                        if (getState().getTaskEndDate().after(Calendar.getInstance().getTime())) {
                            cal = Calendar.getInstance();
                            cal.setTime(getState().getTaskEndDate());
                            mDatePicker = new DatePickerDialog(getContext(), date, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                                                               cal.get(Calendar.DAY_OF_MONTH));
                            mDatePicker.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
                        }
                    }
                }
                mDatePicker.show();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
                                                                                                     .INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });

        // SELECT CONTACT BUTTON CLICK
        mBtnSelectContact.setOnClickListener(new ShowContactList());

        // TASK SAVE AND FINISH
        mBtnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Edited branch: saves the fields and then lets showStatus reset the button; the
                // finished flag is left unchanged.
                if (isTaskChanged) { // task changed
                    isTaskChanged = false;
                    if (saveTask()) {
                        App.showUIMessage(getContext(), R.string.task_saved);
                        showStatus();
                    }
                } else { // task not changed: toggle finished state
                    // Unchanged branch: saveTask still validates and writes the fields; only on
                    // success is finished flipped and the task saved again, and the message shows
                    // the new state.
                    if (saveTask()) {
                        getState().setFinished(!getState().isFinished());
                        getState().save();
                        App.showUIMessage(getContext(), getState().isFinished() ? R.string.finished : R.string.unfinish);
                        showStatus();
                    }
                }
            }
        });
    }

    /**
     * Builds the subject from the task name and the body from the name of the plan's audit
     * company, so the task needs a plan with an audit and a company. The current contacts become
     * recipients, and the task dates are passed along. It runs only after the external-storage
     * permission is granted.
     */
    private void sendMail() {
        Task task = getState();
        String subject = "IFS: " + task.getName();
        String message = "IFS task: " + task.getPlan().getAudit().getCompany().getName();
        IntentUtil.sendMail(getContext(), mContacts, subject, task.getName(), message, task.getTaskStartDate(), task.getTaskEndDate());
    }

    // TASK SAVE
    private boolean saveTask() {
        Task task = getState();
        Validator validator = new Validator();
        // Checks stop at the first failure: the name must not be empty, then the date rules are
        // checked; each failure shows its own message and nothing is written.
        if (!validator.validate(mEdtTaskName, R.string.required, new Validation[]{Validations.NOT_EMPTY}).isValid()
                || !validateSelectedDate(task)) {
            return false;
        }
        else {
            // save task to database
            task.setName(mEdtTaskName.getText().toString());
            task.setExplanation(mEdtTaskDescription.getText().toString());
            // The fields are copied into the Task here, then the working contact and requirement
            // lists.
            task.refreshContacts();
            task.setContacts(mContacts);
            task.setRequirements(mRequirements);

            // Only top-level tasks update the plan: the task is added, the plan is told about the
            // update and the plan is saved, all before the task itself is saved; subtasks skip
            // this.
            if (!task.isSubtask()) {
                if ((task.getPlan() != null)) {
                    task.getPlan().addTask(task, getContext());
                    task.getPlan().onTaskUpdate(task);
                    task.getPlan().save();
                }
            }

            task.save();
            // Refreshed after saving because date picks may have changed the range shown at
            // creation.
            getNavBar().setSubitle(task.getFormattedStartDate() + " - " + task.getFormattedEndDate());
            return true;
        }
    }

    private void setupInitialValues() {
        mEdtTaskName.setText(getState().getName());
        mEdtTaskDescription.setText(getState().getExplanation());
        // When a date is missing, the field shows the from or to placeholder string instead.
        mEdtFromDate.setText((getState().getFormattedStartDate() == null) ? getContext().getString(R.string.from) : getState().getFormattedStartDate());
        mEdtToDate.setText((getState().getFormattedEndDate() == null) ? getContext().getString(R.string.to) : getState().getFormattedEndDate());
        showContactsOnView(mContacts);
        showStatus();
    }

    private boolean validateSelectedDate(Task task) {

        // Three rules in order: a start date must exist, an end date must exist, and the start
        // must be strictly earlier, so equal instants fail with the from_should_be_less_than_to
        // message.
        if (task.getTaskStartDate() == null) {
            App.showUIMessage(getContext(), R.string.select_from_date);
            return false;
        }
        if (task.getTaskEndDate() == null) {
            App.showUIMessage(getContext(), R.string.select_to_date);
            return false;
        }
        if (!(task.getTaskStartDate()).before((task.getTaskEndDate()))) {
            App.showUIMessage(getContext(), R.string.from_should_be_less_than_to);
            return false;
        }
        return true;
    }

    private void showContactsOnView(List<Contact> contactList) {
        // The container is rebuilt from scratch on each call, so earlier rows and lines never pile
        // up.
        mLlContactContainer.removeAllViews();
        mLlContactContainer.setVisibility(View.VISIBLE);

        // The container is visible only for a non-empty list and hidden for a null or empty one.
        if ((contactList != null) && (contactList.isEmpty() == false)) {
            for (int i = 0; i < contactList.size(); i++) {
                if ((i == 0) && (contactList.size() == 1)) {
                    continue;
                } else if (i == 0) {
                    continue;
                } else {
                }
            }
            mLlContactContainer.setVisibility(View.VISIBLE);
        } else {
            mLlContactContainer.setVisibility(View.GONE);
        }

        // Each contact adds a one-pixel grey separator and then a row, so rows alternate with
        // lines. contactList must not be null here.
        for (int index = 0; index < contactList.size(); index++) {
            final Contact currentContact = contactList.get(index);

            LinearLayout.LayoutParams rlParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                               ViewGroup.LayoutParams.WRAP_CONTENT);
            rlParams.setMargins(0, 0, 0, 0);

            RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            lineParams.setMargins(0, 0, 0, 0);
            final View line = new View(getContext());
            line.setBackgroundColor(UiUtil.getColorCompat(getContext(), R.color.grayLight));
            line.setLayoutParams(lineParams);


            final TextView txvContactItem = new TextView(getContext());
            txvContactItem.setText(currentContact.getName());
            txvContactItem.setBackgroundColor(UiUtil.getColorCompat(getContext(), R.color.colorWhite));
            // 24dp and 12dp are converted to pixels for the current screen; at a density of 2.0
            // they become 48 and 24 pixels.
            int leftRightPad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getContext().getResources()
                                                                                                             .getDisplayMetrics());
            int topBottomPad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources()
                                                                                                             .getDisplayMetrics());
            txvContactItem.setPadding(leftRightPad, topBottomPad, leftRightPad, topBottomPad);
            txvContactItem.setLayoutParams(rlParams);
            Drawable emptyDrawable = null;
            Drawable removeDrawable = UiUtil.getDrawableCompat(getContext(), R.drawable.ic_remove_item);
            // Only the end (right) drawable is set: the remove icon shows that tapping the row
            // deletes it.
            txvContactItem.setCompoundDrawablesWithIntrinsicBounds(emptyDrawable, emptyDrawable, removeDrawable, emptyDrawable);
            txvContactItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap removes this contact from the current mContacts and drops both its row
                    // and separator. Because contact selection assigns the selected list to
                    // mContacts, this may be the same list object that was displayed.
                    if (mContacts != null) {
                        if (mContacts.contains(currentContact)) {
                            mContacts.remove(currentContact);
                            mLlContactContainer.removeView(txvContactItem);
                            mLlContactContainer.removeView(line);

                            // A removal counts as an edit, so the button switches to Save.
                            isTaskChanged = true;
                            mBtnFinish.setText(R.string.save);
                            mBtnFinish.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primaryRed));

                            // When the last contact is removed, the empty container is hidden.
                            if (mContacts.size() < 1) {
                                mLlContactContainer.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            });
            mLlContactContainer.addView(line);
            mLlContactContainer.addView(txvContactItem);
        }
    }

    @Override
    protected boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each known code acts and returns true only if the first result is granted; a cancelled
        // request gives an empty array, and a denial falls through to the superclass result.
        switch (requestCode) {
            case REQ_CODE_EXTERNAL_PERMISSION:
                // If request is cancelled, the result may be empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    sendMail();
                    return true;
                }
                break;
            case REQ_CODE_READ_CONTACTS:
                // If request is cancelled, the result may be empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Resumes the contact dialog that ShowContactList could not open without the
                    // permission.
                    ContactListDialog.OnReadContactPermissionGranted();
                    return true;
                }
                break;
            case PERMISSIONS_REQUEST_RECORD_AUDIO:
                // If request is cancelled, the result may be empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    return true;
                }
                break;
            default:
                return super.onPermissionResult(requestCode, permissions, grantResults);
        }
        return super.onPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDetachedFromDisplay() {
        super.onDetachedFromDisplay();
    }

    /**
     * Formats the picked date as two-digit day and month and a four-digit year, separated by dots,
     * in the default locale. Because a picked date is an edit, the button also switches to Save.
     */
    private void updateLabel(EditText edt, Calendar myCalendar) {

        String myFormat = "dd.MM.yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.getDefault());

        edt.setText(sdf.format(myCalendar.getTime()));
        isTaskChanged = true;
        mBtnFinish.setText(R.string.save);
        mBtnFinish.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primaryRed));
    }

    private void showContactListDialog() {
        // The dialog receives the current contacts and a listener that replaces them with the
        // selection.
        ContactListDialog.showDialog(getContext(), getActivity(), new ContactListState(mContacts,
                                                                                       new OnContactsSelectListener() {
                                                                                           @Override
                                                                                           public void onContactsSelected(List<Contact> contacts) {

                                                                                               // The view is rebuilt before mContacts is replaced,
                                                                                               // so the first log line still reports the previous
                                                                                               // list's size.
                                                                                               showContactsOnView(contacts);
                                                                                               Log.v("Contact List", "contacts selected: " +
                                                                                                       contacts.size() + " mContacts before selection:" + mContacts.size());
                                                                                               // This is a reference comparison: any returned list
                                                                                               // object other than the current one counts as a
                                                                                               // change, even if it holds the same contacts.
                                                                                               if (contacts != mContacts) {
                                                                                                   isTaskChanged = true;
                                                                                                   mBtnFinish.setText(R.string.save);
                                                                                                   mBtnFinish.setBackgroundColor(
                                                                                                           ContextCompat.getColor(getContext(),
                                                                                                                                  R.color.primaryRed));
                                                                                               }
                                                                                               mContacts = contacts;
                                                                                               Log.v("Contact List", " mContacts after selection:" +
                                                                                                       mContacts.size());
                                                                                           }
                                                                                       }));
    }

    /**
     * The button offers the action opposite to the current state: blue "mark as unfinished" when
     * the task is finished, red "mark as finished" when it is not. This also clears the Save look
     * after a save.
     */
    private void showStatus() {
        if (getState().isFinished()) {
            mTxvCurrentStatus.setText(R.string.task_is_finished);
            mBtnFinish.setText(R.string.mark_task_as_unfinished);
            mBtnFinish.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primaryBlue));
        } else {
            mTxvCurrentStatus.setText(R.string.task_is_not_finished);
            mBtnFinish.setText(R.string.mark_task_as_finished);
            mBtnFinish.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primaryRed));
        }
    }

    /**
     * Opens the contact dialog directly when READ_CONTACTS is granted; otherwise it requests the
     * permission, and onPermissionResult opens the dialog once the request is granted.
     */
    class ShowContactList implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS},
                                                  REQ_CODE_READ_CONTACTS);
            } else {
                showContactListDialog();
            }
        }
    }
}
