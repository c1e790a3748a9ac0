/*
 * Collects a new account's first and last name, email, password and one or more user groups, then
 * signs the user up and opens the main screen. onCreate wires the buttons and starts loading the
 * groups. GroupsCallback hands the list to showGroups, which builds one tappable row per group,
 * and each tap toggles that group in mSelectedGroups. doRegister validates the fields, builds a
 * User and starts sign-up, and RegisterCallBack restores the UI and chooses the message. Each
 * async call is kept in a field, and its callback is cleared before the call is replaced and in
 * onDestroy.
 */
package com.dravarix.android.ui.register;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncCallback;
import com.dravarix.android.data.AsyncResult;
import com.dravarix.android.models.User;
import com.dravarix.android.models.UserGroup;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.base.AnchorProvider;
import com.dravarix.android.ui.base.IntentUtil;
import com.dravarix.android.ui.base.LanguageActivity;
import com.dravarix.android.ui.base.LoaderLayout;
import com.dravarix.android.ui.base.UiUtil;
import com.dravarix.android.ui.base.Validation;
import com.dravarix.android.ui.base.Validations;
import com.dravarix.android.ui.base.Validator;
import com.dravarix.android.ui.welcome.WelcomeActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RegisterActivity extends LanguageActivity implements AnchorProvider {

	private ViewGroup mContent;
	private EditText mEdtLastName;
	private EditText mEdtFirstName;
	private EditText mEdtEmail;
	private EditText mEdtPassword;
	private EditText mEdtConfirmPassword;
	private Button mBtnRegister;
	private Button mBtnCancel;
	private LoaderLayout mLoaderLayout;

	/**
	 * These hold the running sign-up and group-fetch calls, and null means none is held.
	 * doRegister treats a null mGroupsCall together with a null mAllGroups as a failed group load.
	 */
	private AsyncCall<User> mRegisterCall;
	private AsyncCall<List<UserGroup>> mGroupsCall;
	// group views
	private TextView mTxvSelectGroup;
	private ProgressBar mPrbGroups;
	private LinearLayout mLnlUserGroupContainer;
	// vars
	private List<UserGroup> mAllGroups;
	/**
	 * mAllGroups stays null until a load succeeds. mSelectedGroups is replaced with an empty list
	 * at the start of every load, so a reload drops earlier picks.
	 */
	private List<UserGroup> mSelectedGroups;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// Pan mode shifts the window instead of resizing it, so the soft keyboard does not cover
		// the field being typed into.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		mContent = findViewById(R.id.lnl_content);
		mEdtLastName = findViewById(R.id.edt_last_name);
		mEdtFirstName = findViewById(R.id.edt_first_name);
		mEdtEmail = findViewById(R.id.edt_email);
		mEdtPassword = findViewById(R.id.edt_password);
		mEdtConfirmPassword = findViewById(R.id.edt_confirm_password);
		mTxvSelectGroup = findViewById(R.id.txv_select_group);
		mPrbGroups = findViewById(R.id.prb_groups);
		mBtnRegister = findViewById(R.id.btn_register);
		mBtnCancel = findViewById(R.id.btn_cancel_signup);
		mLnlUserGroupContainer = findViewById(R.id.lnl_user_group_container);
		mLoaderLayout = findViewById(R.id.ldl_loader);

		// set listeners

		mBtnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doRegister();
			}
		});

		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling returns to the welcome screen and finishes this activity so it is not
				// left on the back stack.
				IntentUtil.switchToActivity(RegisterActivity.this, WelcomeActivity.class);
				finish();
			}
		});

		// Groups start loading as soon as the screen is created, before the user has touched the
		// form.
		loadGroups();

	}

	@Override
	protected void onDestroy() {
		// Both callbacks are cleared before teardown so that late results are not handed to this
		// activity's views.
		cancelLoadGroups();
		cancelDoRegister();

		super.onDestroy();
	}

	private void loadGroups() {
		// Any earlier load is detached first, so only the newest call's callback stays attached.
		cancelLoadGroups();

		mSelectedGroups = new ArrayList<>();
		mGroupsCall = UserGroup.getAll();
		mGroupsCall.setCallback(new GroupsCallback());
		mPrbGroups.setVisibility(View.VISIBLE);
	}

	private void onGroupsLoaded(List<UserGroup> result) {
		mPrbGroups.setVisibility(View.GONE);
		mAllGroups = result;
		showGroups();

	}

	private void showGroups() {
		mPrbGroups.setVisibility(View.GONE);
		mLnlUserGroupContainer.removeAllViews();

		// With no loaded groups, the container is simply left empty.
		if (mAllGroups == null) { return; }

		LinearLayout.LayoutParams lnlUserGroupParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// setMargins takes pixels, so rows are separated by 4 px rather than 4 dp.
		lnlUserGroupParams.setMargins(0, 0, 0, 4);

		// Divider layout: full width and 1 px tall.
		RelativeLayout.LayoutParams viewDeviderParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
		viewDeviderParams.setMargins(0, 0, 0, 0);

		for (final UserGroup userGroup : mAllGroups) {
			View itemDivider = new View(this);
			itemDivider.setBackgroundColor(UiUtil.getColorCompat(this, R.color.colorGrayDark));
			itemDivider.setLayoutParams(viewDeviderParams);

			final TextView txvUserGroup = new TextView(this);
			txvUserGroup.setText(userGroup.getLocalizedName(getResources(), getPackageName()));
			txvUserGroup.setBackgroundColor(UiUtil.getColorCompat(this, R.color.colorWhite));
			// The 24 and 12 dp paddings are converted to pixels with the display density. At
			// density 2.0, for example, they become 48 and 24 px.
			int padding_24sp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
			int padding_12sp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
			txvUserGroup.setPadding(padding_24sp, padding_12sp, padding_24sp, padding_12sp);
			txvUserGroup.setLayoutParams(lnlUserGroupParams);

			// When the rows are rebuilt, a group that is already selected shows its check mark
			// again.
			if (mSelectedGroups != null && mSelectedGroups.contains(userGroup)) {
				txvUserGroup.setCompoundDrawablesWithIntrinsicBounds(null, null,
						UiUtil.getDrawableCompat(this, R.drawable.ic_purchase_checked), null);
			}
			txvUserGroup.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The selection and the check mark are toggled together, and contains and
					// remove rely on UserGroup equality. Re-running validation after every tap
					// keeps the group check in step with the current selection.
					if (mSelectedGroups.contains(userGroup)) {
						mSelectedGroups.remove(userGroup);
						txvUserGroup.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					} else {
						mSelectedGroups.add(userGroup);
						txvUserGroup.setCompoundDrawablesWithIntrinsicBounds(null, null,
								UiUtil.getDrawableCompat(RegisterActivity.this, R.drawable.ic_purchase_checked), null);
					}
					validateInput();
				}
			});

			// Each group adds two children, a divider and then its row, so the container holds
			// twice as many views as there are groups.
			mLnlUserGroupContainer.addView(itemDivider);
			mLnlUserGroupContainer.addView(txvUserGroup);
		}
	}

	private void cancelLoadGroups() {
		if (mGroupsCall != null) {
			mGroupsCall.clearCallback();
			mGroupsCall = null;
		}
	}

	/**
	 * The checks run in field order, each tied to its view and an error string. The email and
	 * confirmation fields get two checks each, and the second confirmation check compares against
	 * the current password text. The group check reads mSelectedGroups and reports on
	 * mTxvSelectGroup. The method returns the chain's overall isValid result.
	 */
	private boolean validateInput() {
		// validate first name
		return new Validator().validate(mEdtFirstName, R.string.required, new Validation[]{Validations.NOT_EMPTY})
				// validate last name
				.validate(mEdtLastName, R.string.required, new Validation[]{Validations.NOT_EMPTY})
				// validate email
				.validate(mEdtEmail, R.string.required, new Validation[]{Validations.NOT_EMPTY})
				.validate(mEdtEmail, R.string.invalid_email, new Validation[]{Validations.IS_EMAIL})
				// validate password
				.validate(mEdtPassword, R.string.required, new Validation[]{Validations.NOT_EMPTY})
				// validate password confirmation
				.validate(mEdtConfirmPassword, R.string.required, new Validation[]{Validations.NOT_EMPTY})
				.validate(mEdtConfirmPassword, R.string.pass_not_match, new Validation[]{Validations.IS_EQUAL(mEdtPassword)})
				// validate groups
				.validate(mSelectedGroups, mTxvSelectGroup, R.string.required, Validations.HAS_ENTRIES).isValid();
	}

	private void doRegister() {
		// A previous sign-up's callback is detached first, so only the newest attempt's result is
		// handled.
		cancelDoRegister();
		// Groups that failed to load are requested again.
		if (mAllGroups == null && mGroupsCall == null) { loadGroups(); }

		// make sure input is valid
		if (!validateInput()) { return; }

		// read input
		String firstName = mEdtFirstName.getText().toString();
		String lastName = mEdtLastName.getText().toString();
		// Lower-cases independently of the device locale.
		String email = mEdtEmail.getText().toString().toLowerCase(Locale.ROOT);
		String password = mEdtPassword.getText().toString();
		// set user data
		User user = new User();
		user.setFirstName(firstName);
		user.setLastName(lastName);
		user.setEmail(email);
		user.setPassword(password);
		// add groups
		if (mSelectedGroups != null && !mSelectedGroups.isEmpty()) {
			// The selection is copied into an array sized to the list, so three picks give a
			// UserGroup[3].
			user.addToGroup(mSelectedGroups.toArray(new UserGroup[mSelectedGroups.size()]));
		}
		// attempt to register user
		if (App.isConnected()) {
			// Sign-up runs only when App reports a connection; otherwise nothing is sent and the
			// button stays enabled. When sign-up does start, the button stays disabled and the
			// overlay stays up until RegisterCallBack restores both.
			mRegisterCall = user.signUp();
			mRegisterCall.setCallback(new RegisterCallBack());

			// update UI
			mBtnRegister.setEnabled(false);
			mLoaderLayout.showProgressOverContent();
		} else {
			Toast.makeText(this, R.string.app_is_offline, Toast.LENGTH_SHORT).show();
		}
	}

	private void onRegistered() {
		IntentUtil.switchToActivity(this, MainActivity.class);
	}

	private void cancelDoRegister() {
		// Clearing the callback and nulling the field means a sign-up result that arrives later is
		// not handled here.
		if (mRegisterCall != null) {
			mRegisterCall.clearCallback();
			mRegisterCall = null;
		}
	}

	@NonNull
	@Override
	public View getAnchorView() {
		// Returns the content layout as this screen's anchor view.
		return mContent;
	}

	private class GroupsCallback implements AsyncCallback<List<UserGroup>> {
		@Override
		public void onResult(AsyncResult<List<UserGroup>> result) {
			// On failure or missing data the spinner is hidden; pressing register requests the groups again.
			if (result.isSuccess() && result.hasData()) {
				// On success the call field is kept, but mAllGroups is then non-null, so
				// doRegister does not reload the groups.
				onGroupsLoaded(result.getData());
			} else {
				// Nulling the call here lets doRegister's retry condition pass on the next press
				// of register.
				mGroupsCall = null;
				mPrbGroups.setVisibility(View.GONE);
				// The offline toast appears only when there is no connection; other failures just
				// hide the spinner.
				if (!App.isConnected()) {
					Toast.makeText(RegisterActivity.this, R.string.app_is_offline, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	private class RegisterCallBack implements AsyncCallback<User> {

		@Override
		public void onResult(AsyncResult<User> result) {
			// update UI
			mBtnRegister.setEnabled(true);
			// The button and overlay are restored before branching, so the form is usable again
			// whatever the outcome.
			mLoaderLayout.showContents();

			if (result.isSuccess()) {
				// handle result
				onRegistered();
			} else if (result.isParseError(203) || result.isParseError(202)) {
				// email or username already taken
				App.showUIMessage(RegisterActivity.this, R.string.error_email_exists);
			} else {
				// Any other failure gets the generic registration-failed message.
				App.showUIMessage(RegisterActivity.this, R.string.reg_failed);
			}
		}
	}
}
