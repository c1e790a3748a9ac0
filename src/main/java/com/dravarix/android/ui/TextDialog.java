/*
 * Shows one text dialog at a time, with a title, a description and two close controls. The dialog
 * is kept in static fields, so any caller can close it through dismissDialog. Each showText first
 * dismisses any open dialog, and a detach listener clears the static references once the dialog's
 * layout leaves the window.
 */
package com.dravarix.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dravarix.android.R;

public class TextDialog {

    private static String mTitle;
    private static String mDescription;
    private static View mLayout;
    private static Dialog mDialog;
    private static Context mContext;

    public static void showText(Context context, String title, String description) {
        // The context is only kept while the dialog is built.
        mContext = context;
        mTitle = title;
        mDescription = description;
        showTextDialog();
        mContext = null;
    }

    private static void showTextDialog() {
        dismissDialog();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        mLayout = inflater.inflate(R.layout.dialog_text, null);

        mDialog = new Dialog(mContext, R.style.CustomDialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(mLayout);
        mDialog.setCancelable(true);
        // Back closes the dialog; a touch outside it does not.
        mDialog.setCanceledOnTouchOutside(false);

        TextView txv_title = mLayout.findViewById(R.id.txv_title);
        txv_title.setText(mTitle);

        TextView txv_description = mLayout.findViewById(R.id.txv_description);
        txv_description.setText(mDescription);

        View imv_close = mLayout.findViewById(R.id.imv_close);
        imv_close.setOnClickListener(view -> TextDialog.dismissDialog());

        View txv_close = mLayout.findViewById(R.id.txv_close);
        txv_close.setOnClickListener(view -> TextDialog.dismissDialog());

        mLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // The check protects a newer dialog's fields: if an older layout detaches after
                // mLayout already points to its replacement, nothing is cleared.
                if (mLayout == v) {
                    mLayout = null;
                    mDialog = null;
                }
            }
        });

        mDialog.show();
    }

    public static void dismissDialog() {
        // Does nothing when no dialog is open. The fields are reset by the detach listener, not
        // here.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
