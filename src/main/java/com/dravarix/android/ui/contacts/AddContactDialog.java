/*
 * Collects a name and an email address in a title-less dialog. On add, a chained Validator checks
 * that the name is non-empty and that the email is non-empty and well formed. If every check
 * passes, it saves a new Contact, passes it to the optional listener and closes; otherwise the
 * dialog stays open. Cancel just closes it.
 */
package com.dravarix.android.ui.contacts;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.dravarix.android.R;
import com.dravarix.android.models.Contact;
import com.dravarix.android.ui.base.Validation;
import com.dravarix.android.ui.base.Validations;
import com.dravarix.android.ui.base.Validator;

class AddContactDialog extends Dialog implements View.OnClickListener {

    private EditText mEdtName;
    private EditText mEdtEmail;
    private OnNewContactAddListener mOnNewContactAddListener;

    AddContactDialog(Context context, OnNewContactAddListener onNewContactAddListener) {
        super(context, R.style.CustomDialogTheme);
        mOnNewContactAddListener = onNewContactAddListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View content = LayoutInflater.from(getContext()).inflate(R.layout.dialog_add_contact, null, false);
        // requestFeature has to come before setContentView, because a window rejects feature
        // requests once its content is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(content);
        // A transparent window background means only the inflated layout draws, without the
        // theme's panel behind it.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mEdtName = content.findViewById(R.id.edt_name);
        mEdtEmail = content.findViewById(R.id.edt_email);

        content.findViewById(R.id.btn_add_contact).setOnClickListener(this);
        content.findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_add_contact) {
            String name = mEdtName.getText().toString();
            String email = mEdtEmail.getText().toString();

            // isValid is true only when every chained rule passed. The email is checked for
            // emptiness before format, and each check reports its own message.
            if (new Validator().validate(mEdtName, R.string.required, new Validation[]{Validations.NOT_EMPTY})
                    .validate(mEdtEmail, R.string.required, new Validation[]{Validations.NOT_EMPTY})
                    .validate(mEdtEmail, R.string.invalid, new Validation[]{Validations.IS_EMAIL}).isValid()) {
                Contact contact = new Contact();
                contact.setName(name);
                contact.setEmail(email);

                // The contact is saved before the listener runs, so the listener gets a contact
                // that is already stored.
                contact.save();

                if (mOnNewContactAddListener != null) {
                    mOnNewContactAddListener.onNewContactAdded(contact);
                }

                dismiss();
            }
        } else if (v.getId() == R.id.btn_cancel) {
            dismiss();
        }
    }

    interface OnNewContactAddListener {
        void onNewContactAdded(Contact contact);
    }

}
