/*
 * Dialog that lets the signed-in user set a new password. It shows a title-less layout with two
 * password fields and a button. On click it checks that both fields are filled and equal, writes
 * the new password to the current User, saves the profile, shows a confirmation and closes.
 */
package com.dravarix.android.ui.profile;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.models.User;
import com.dravarix.android.ui.base.Validation;
import com.dravarix.android.ui.base.Validations;
import com.dravarix.android.ui.base.Validator;

class ChangePassword extends Dialog implements View.OnClickListener {
	private EditText mEdtNewPassword;
	private EditText mEdtConfirmPassword;

	ChangePassword(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		View view = layoutInflater.inflate(R.layout.view_change_password, null, false);
		// requestFeature has to run before setContentView, because the window rejects feature
		// requests once content is set.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(view);

		mEdtNewPassword = findViewById(R.id.edt_new_password);
		mEdtConfirmPassword = findViewById(R.id.edt_new_confirm_password);
		findViewById(R.id.btn_set_new_pass).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		User user = User.getCurrentUser();
		// Validation runs before the user check, so the fields are checked even when nobody is
		// signed in. Either failure leaves the dialog open with nothing saved.
		if (!isInputValid() || user == null) {
			return;
		}

		user.setPassword(mEdtNewPassword.getText().toString());
		user.updateProfile();
		App.showUIMessage(getContext(), getContext().getString(R.string.success_password_set));
		dismiss();
	}

	private boolean isInputValid() {
		return new Validator()
				.validate(mEdtNewPassword, R.string.required, new Validation[]{Validations.NOT_EMPTY})
				.validate(mEdtConfirmPassword, R.string.required, new Validation[]{Validations.NOT_EMPTY})
				.validate(mEdtConfirmPassword, R.string.pass_not_match,
						new Validation[]{Validations.IS_EQUAL(mEdtNewPassword)})
				.isValid();
	}
}
