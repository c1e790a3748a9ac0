/*
 * Asks for an email address and requests a password reset through User.forgotPassword. Pressing
 * Send validates the field, disables the button and shows a progress overlay before the call
 * starts. The result callback restores the content, shows a message on success or on parse error
 * 101, and then dismisses the dialog whatever the outcome. The pending call is kept in a field so
 * that onStop can call clearCallback on it and drop the reference.
 */
package com.dravarix.android.ui.login;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncCallback;
import com.dravarix.android.data.AsyncResult;
import com.dravarix.android.models.User;
import com.dravarix.android.ui.base.LoaderLayout;
import com.dravarix.android.ui.base.Validation;
import com.dravarix.android.ui.base.Validations;
import com.dravarix.android.ui.base.Validator;

class ForgotPasswordDialog extends Dialog implements View.OnClickListener {
    private TextView mTxvSend;
    private EditText mEdtEmail;
    private AsyncCall<User> mForgotPasswordAsyncCall;
    private LoaderLayout mLoaderLayout;

    ForgotPasswordDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_forgot_password,null,false);

        // Window features must be requested before any content is added, so this has to run before
        // setContentView or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Replaces the default dialog window background with a transparent one, so only what the
        // inflated layout draws is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(dialogView);

        mLoaderLayout = dialogView.findViewById(R.id.ldl_loader);
        mEdtEmail = dialogView.findViewById(R.id.edt_email);
        mTxvSend = dialogView.findViewById(R.id.btn_send);
        mTxvSend.setOnClickListener(this);

        View mTxvCancel = dialogView.findViewById(R.id.btn_cancel);
        mTxvCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_send) {
            String email = mEdtEmail.getText().toString();

            // Both checks run on the same field, each with its own error message string, and the
            // request starts only when the chained isValid() returns true.
            if (new Validator().validate(mEdtEmail, R.string.required, new Validation[]{Validations.NOT_EMPTY})
                    .validate(mEdtEmail,R.string.invalid, new Validation[]{Validations.IS_EMAIL}).isValid()) {
                // Disabling Send blocks a second request while the overlay is shown.
                mTxvSend.setEnabled(false);
                mLoaderLayout.showProgressOverContent();
                // Kept in a field so onStop can detach the callback if the dialog stops before the
                // result comes back.
                mForgotPasswordAsyncCall = User.forgotPassword(email);
                mForgotPasswordAsyncCall.setCallback(new ForgotPasswordCallBack());
            }
        } else if (v.getId() == R.id.btn_cancel) {
            dismiss();
        }
    }

    private class ForgotPasswordCallBack implements AsyncCallback<User> {
        @Override
        public void onResult(AsyncResult<User> result) {
            mTxvSend.setEnabled(false);
            mLoaderLayout.showContents();
            if (result.isSuccess()) {
                App.showUIMessage(getContext(), R.string.email_sent);
            } else if (result.isParseError(101)) {
                App.showUIMessage(getContext(), R.string.err_email_not_exists);
            }
            dismiss();
        }
    }

    @Override
    protected void onStop() {
        // Clear any callbacks
        if (mForgotPasswordAsyncCall != null) {
            // Clearing the callback on stop means a result arriving later does not reach this
            // stopped dialog's views.
            mForgotPasswordAsyncCall.clearCallback();
            mForgotPasswordAsyncCall=null;
        }

        super.onStop();
    }
}
