/*
 * Profile screen that edits the signed-in user's first name, last name, email and group
 * membership, and opens the password-change flow. When the view exists and a user is present,
 * loading runs as a chain: all groups are fetched first, then the user's own groups on success,
 * and only then is the tappable group list built, with a check mark on selected entries. The
 * fetched lists and the pending calls are shared fields, and a call's callback is cleared when a
 * new load starts or the view is destroyed. Saving validates the fields, copies them and the
 * selection into the User, saves it and closes the screen.
 */
package com.dravarix.android.ui.profile;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravarix.android.R;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncCallback;
import com.dravarix.android.data.AsyncResult;
import com.dravarix.android.models.User;
import com.dravarix.android.models.UserGroup;
import com.dravarix.android.ui.base.UiUtil;
import com.dravarix.android.ui.base.Validation;
import com.dravarix.android.ui.base.Validations;
import com.dravarix.android.ui.base.Validator;
import com.dravarix.android.ui.navbar.NavBarScreen;

import java.util.ArrayList;
import java.util.List;

public class ProfileScreen extends NavBarScreen<View, User> {
	private LinearLayout mLnlUserGroupContainer;
	private EditText mEdtLastName;
	private EditText mEdtFirstName;
	private EditText mEdtEmail;
	private EditText mEdtGroups;
	private TextView mGroupsError;
	private ProgressBar mPrbGroups;
	/**
	 * Null until the all-groups call succeeds; until then showGroups draws no rows.
	 */
	private List<UserGroup> mAllGroups;
	/**
	 * Filled by UserGroupsCallback, or set to an empty list when that call fails. Row taps edit it
	 * in place and save reads it.
	 */
	private List<UserGroup> mSelectedGroups;
	private AsyncCall<List<UserGroup>> mAllGroupsCall;
	private AsyncCall<List<UserGroup>> mUserGroupsCall;

	public ProfileScreen(Context context) {
		super(context);
	}

	@Override
	protected User onCreateState() {
		return User.getCurrentUser();
	}

	@Override
	protected View onCreateView(Context context, ViewGroup container, User state) {
		return inflateLayout(R.layout.screen_profile);
	}

	@Override
	protected void onViewCreated(View view, User state) {
		super.onViewCreated(view, state);
		mEdtLastName = view.findViewById(R.id.edt_last_name);
		mEdtFirstName = view.findViewById(R.id.edt_first_name);
		mEdtEmail = view.findViewById(R.id.edt_email);
		mPrbGroups = view.findViewById(R.id.prb_groups);
		mEdtGroups = view.findViewById(R.id.txv_groups);
		mGroupsError = view.findViewById(R.id.error_user_group);
		mLnlUserGroupContainer = view.findViewById(R.id.lnl_user_group_container);

		view.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateProfile();
			}
		});


		// The state can be null; then the fields stay blank and no groups are loaded.
		if(state != null) {
			mEdtFirstName.setText(state.getFirstName());
			mEdtLastName.setText(state.getLastName());
			mEdtEmail.setText(state.getEmail());

			loadAllGroups();
		}

		view.findViewById(R.id.txv_change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				// Changing the password takes two dialogs: the new-password dialog opens only
				// after the old-password dialog reports a successful check.
				new ValidateOldPassword(getContext(), new ValidateOldPassword.PasswordValidationListener() {
					@Override
					public void onValidationComplete(boolean status) {
						if (status) {
							showNewPasswordInputBox();
						}
					}
				}).show();
            }
        });
	}

	private void showNewPasswordInputBox() {
		new ChangePassword(getContext())
				.show();
	}

	@Override
	protected String getTitle() {
		return getContext().getString(R.string.my_profile);
	}

	@Override
	protected void onDestroyView() {
		// Clearing both callbacks keeps late results from touching views that are being torn down.
		cancelLoadAllGroups();
		cancelLoadUserGroups();
		super.onDestroyView();
	}

	private void loadAllGroups() {
		// The previous callback is dropped first, so only the newest call's result is acted on.
		cancelLoadAllGroups();
		mAllGroupsCall = UserGroup.getAll();
		mAllGroupsCall.setCallback(new AllGroupsCallback());
		mPrbGroups.setVisibility(View.VISIBLE);
	}

	private void showGroups() {
		mPrbGroups.setVisibility(View.GONE);
        mLnlUserGroupContainer.removeAllViews();
		// Reached with null when the first all-groups call failed; the spinner is hidden and the
		// list stays empty.
		if(mAllGroups == null) {
			return;
		}

        LinearLayout.LayoutParams txvTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        txvTextParams.setMargins(0, 0, 0, 0);
        RelativeLayout.LayoutParams viewSeperatorParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                1);
        viewSeperatorParams.setMargins(0, 0, 0, 0);

        // Each group adds two children, a 1-pixel separator and then its row, so three groups give
        // six children.
        for (final UserGroup userGroup : mAllGroups) {
            View viewSeperator = new View(getContext());
            viewSeperator.setBackgroundColor(UiUtil.getColorCompat(getContext(), R.color.colorGrayLight));
            viewSeperator.setLayoutParams(viewSeperatorParams);

            final TextView txvUserGroup = new TextView(getContext());
			txvUserGroup.setText(userGroup.getLocalizedName(getContext().getResources(), getActivity().getPackageName()));

            txvUserGroup.setBackgroundColor(UiUtil.getColorCompat(getContext(), R.color.colorWhite));
            txvUserGroup.setTextColor(UiUtil.getColorCompat(getContext(), R.color.colorBlack));

            // The 24 and 12 dp values are converted to pixels by screen density and truncated. At
            // density 2.0 that gives 48 px on the sides and 24 px top and bottom.
            int padding24x = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getContext().getResources().getDisplayMetrics());
            int padding12y = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics());
            txvUserGroup.setPadding(padding24x, padding12y, padding24x, padding12y);
            txvUserGroup.setLayoutParams(txvTextParams);
            if (mSelectedGroups != null && mSelectedGroups.contains(userGroup)) {
                txvUserGroup.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        UiUtil.getDrawableCompat(getContext(), R.drawable.ic_purchase_checked), null);
            }
            txvUserGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deselecting also removes the group from the user state at once. Selecting
                    // only updates the list; save later adds the whole selection.
                    if (mSelectedGroups.contains(userGroup)) {
                        mSelectedGroups.remove(userGroup);
                        getState().removeGroup(userGroup);
                        txvUserGroup.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    } else {
                        mSelectedGroups.add(userGroup);
                        txvUserGroup.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                UiUtil.getDrawableCompat(getContext(), R.drawable.ic_purchase_checked), null);
                    }

                    // Re-validates so the group error appears or clears as the selection changes;
                    // the returned result is not used here.
                    validateInput();
                }
            });

            mLnlUserGroupContainer.addView(viewSeperator);
            mLnlUserGroupContainer.addView(txvUserGroup);
        }
	}

	private void cancelLoadAllGroups() {
		if (mAllGroupsCall != null) {
			mAllGroupsCall.clearCallback();
			mAllGroupsCall = null;
		}
	}

	private void cancelLoadUserGroups() {
		if (mUserGroupsCall != null) {
			mUserGroupsCall.clearCallback();
			mUserGroupsCall = null;
		}
	}

	private boolean validateInput() {
		// Checks that the names and email are filled, that the email passes IS_EMAIL, and that
		// mSelectedGroups passes HAS_ENTRIES. The group rule shows its message in mGroupsError,
		// not on an input field.
		return new Validator()
				.validate(mEdtFirstName, R.string.required, new Validation[]{Validations.NOT_EMPTY})
				.validate(mEdtLastName, R.string.required, new Validation[]{Validations.NOT_EMPTY})
				.validate(mEdtEmail, R.string.required, new Validation[]{Validations.NOT_EMPTY})
				.validate(mEdtEmail, R.string.invalid, new Validation[]{Validations.IS_EMAIL})
				.validate(mSelectedGroups, mGroupsError, R.string.required, Validations.HAS_ENTRIES)
				.isValid();
	}

	private void updateProfile() {
		if (!validateInput()) { return; }

		final String firstName = mEdtFirstName.getText().toString();
		final String lastName = mEdtLastName.getText().toString();
		final String email = mEdtEmail.getText().toString();
		User profile = getState();
		profile.setFirstName(firstName);
		profile.setLastName(lastName);
		profile.setEmail(email);
		// Groups are only added here; removals already reached the state through the row listener.
		if(mSelectedGroups != null && !mSelectedGroups.isEmpty()) {
			// Passing a correctly sized array lets toArray fill it directly; two selected groups
			// give a UserGroup[2].
			profile.addToGroup(mSelectedGroups.toArray(new UserGroup[mSelectedGroups.size()]));
		}
		profile.updateProfile();
		// finish follows updateProfile with no check of any result.
		finish();
	}

	private void loadUserGroups() {
		cancelLoadUserGroups();
		mUserGroupsCall = getState().getUserGroup();
		mUserGroupsCall.setCallback(new UserGroupsCallback());
	}

	private class AllGroupsCallback implements AsyncCallback<List<UserGroup>> {
		@Override
		public void onResult(AsyncResult<List<UserGroup>> asyncResult) {
			// Only success with data goes on to load the user's groups. Otherwise the list is
			// drawn straight away from whatever mAllGroups holds.
			if (asyncResult.isSuccess() && asyncResult.hasData()) {
				mAllGroups = asyncResult.getData();
				loadUserGroups();
			} else {
				showGroups();
			}
		}
	}

	private class UserGroupsCallback implements AsyncCallback<List<UserGroup>> {
		@Override
		public void onResult(AsyncResult<List<UserGroup>> asyncResult) {
			if (asyncResult.isSuccess() && asyncResult.hasData()) {
				mSelectedGroups = asyncResult.getData();
			} else {
				// A failed or empty result becomes an empty selection, so the row listeners and
				// validation get a list instead of null.
				mSelectedGroups = new ArrayList<>();
			}

			showGroups();
		}
	}

}
