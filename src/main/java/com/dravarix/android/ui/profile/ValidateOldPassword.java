/*
 * Dialog that asks for the current password and checks it by logging in again with the signed-in
 * user's name and the typed password. A successful login reports true to the listener given at
 * construction and closes the dialog. A failed login puts a mismatch error on the field and keeps
 * the dialog open, so this code never reports false.
 */
package com.dravarix.android.ui.profile;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.dravarix.android.R;
import com.dravarix.android.data.AsyncCallback;
import com.dravarix.android.data.AsyncResult;
import com.dravarix.android.models.User;
import com.dravarix.android.ui.base.Validation;
import com.dravarix.android.ui.base.Validations;
import com.dravarix.android.ui.base.Validator;

class ValidateOldPassword extends Dialog implements View.OnClickListener {
	private EditText mEdtPassword;
	private PasswordValidationListener mPasswordValidationListener;

	ValidateOldPassword(Context context, PasswordValidationListener passwordValidationListener) {
		super(context);
		mPasswordValidationListener = passwordValidationListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		View view = layoutInflater.inflate(R.layout.view_validate_old_password, null, false);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(view);

		mEdtPassword = findViewById(R.id.edt_old_password);
		findViewById(R.id.btn_validate_old_pass).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// A login request is sent only for a non-empty password with a signed-in user; otherwise
		// no request is made.
		if (new Validator()
				.validate(mEdtPassword, R.string.required, new Validation[]{Validations.NOT_EMPTY})
				.isValid() && User.getCurrentUser() != null) {
			User.login(User.getCurrentUser().getUserName(), mEdtPassword.getText().toString())
					.setCallback(new PasswordValidationCallBack());
		}
	}

	interface PasswordValidationListener {
		void onValidationComplete(boolean status);
	}

	private class PasswordValidationCallBack implements AsyncCallback<User> {
		@Override
		public void onResult(AsyncResult<User> asyncResult) {
			// Only the success flag decides the outcome; the returned user data is not read.
			if (asyncResult.isSuccess()) {
				// The listener may be null, so it is checked before the call; the dialog still
				// closes either way.
				if (mPasswordValidationListener != null) {
					mPasswordValidationListener.onValidationComplete(true);
				}
				dismiss();
			} else {
				mEdtPassword.setError(getContext().getString(R.string.pass_not_match));
			}
		}
	}
}
