/*
 * Login screen that validates the email and password, logs in with User.login, and then walks a
 * chain of asynchronous steps before opening MainActivity. A successful login creates a
 * ProductInfoHelper. Its setup listener looks up the premium product, and that listener then looks
 * up the cloud product, each storing a flag in the settings store. Both the success and failure
 * branches of the cloud lookup end in syncData. If the stored subscription flag is on,
 * DataSyncTask runs a full DataSyncer sync off the main thread before MainActivity opens;
 * otherwise MainActivity opens at once. Cancel returns to WelcomeActivity, and the forgot-password
 * link opens ForgotPasswordDialog.
 */
package com.dravarix.android.ui.login;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncCallback;
import com.dravarix.android.data.AsyncResult;
import com.dravarix.android.models.User;
import com.dravarix.android.purchase.IabHelper;
import com.dravarix.android.purchase.IabResult;
import com.dravarix.android.purchase.ProductInfoHelper;
import com.dravarix.android.purchase.SkuDetails;
import com.dravarix.android.synchronisation.datasyncronisation.DataSyncer;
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

public class LoginActivity extends LanguageActivity implements View.OnClickListener, AnchorProvider {
    private EditText mEdtEmail;
    private EditText mEdtPassword;
    private TextView mTxvForgotPass;
    private Button mBtnLogin;
    private Button mBtnCancel;
    /**
     * Holds the pending login, started from either the button or the keyboard action, so onDestroy
     * can clear its callback.
     */
    private AsyncCall<User> mUserLoginCall;
    private String email;
    private String password;
    private LoaderLayout mLoaderLayout;
    /**
     * Created anew for each successful login; both product listeners read it to start the next
     * lookup.
     */
    private ProductInfoHelper mProductInfoHelper;
    private boolean mMonthlySubscriptionPurchased;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mEdtEmail = findViewById(R.id.edt_email);
        mEdtPassword = findViewById(R.id.edt_password);
        mTxvForgotPass = findViewById(R.id.txv_forgot_password);
        mBtnLogin = findViewById(R.id.btn_login);
        mBtnCancel = findViewById(R.id.btn_cancel_login);
        mLoaderLayout = findViewById(R.id.ldl_loader);

        SpannableString content = new SpannableString(getString(R.string.forgot_password));
        // The underline covers the whole string, from index 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        mTxvForgotPass.setText(content);

        mBtnLogin.setOnClickListener(this);
        mBtnCancel.setOnClickListener(this);
        mTxvForgotPass.setOnClickListener(this);

        // The keyboard's Go action submits the form the same way the login button does, but it
        // skips the connectivity check.
        mEdtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    if (!ensureValidInput()) {
                        // Returning false leaves the Go action unhandled when validation fails;
                        // every other action id reaches the final return true and is consumed.
                        return false;
                    }
                    email = mEdtEmail.getText().toString();
                    password = mEdtPassword.getText().toString();
                    mUserLoginCall = User.login(email, password);
                    mUserLoginCall.setCallback(new LoginUserCallback());
                    mBtnLogin.setEnabled(false);
                    mLoaderLayout.showProgressOverContent();
                }
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (mUserLoginCall != null) {
            mUserLoginCall.clearCallback();
            mUserLoginCall = null;
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The keyboard is hidden on every click, including Cancel and the forgot-password link.
        UiUtil.hideKeyboard(this);
        if (mBtnLogin == v) {
            // Connectivity is checked before validation, so offline users see the offline message
            // rather than field errors.
            if (!App.isConnected()) {
                App.showUIMessage(LoginActivity.this, R.string.app_is_offline, null);
                return;
            }

            if (!ensureValidInput()) {
                return;
            }

            mUserLoginCall = User.login(mEdtEmail.getText().toString(), mEdtPassword.getText().toString());
            mUserLoginCall.setCallback(new LoginUserCallback());
            // The button stays disabled until LoginUserCallback runs, which prevents a second
            // login while one is pending.
            mBtnLogin.setEnabled(false);
            mLoaderLayout.showProgressOverContent();
        } else if (mBtnCancel == v) {
            IntentUtil.switchToActivity(LoginActivity.this, WelcomeActivity.class);
        } else if (mTxvForgotPass == v) {
            ForgotPasswordDialog dialog = new ForgotPasswordDialog(this);
            dialog.show();
        }
    }

    private class LoginUserCallback implements AsyncCallback<User> {
        @Override
        public void onResult(AsyncResult<User> result) {
            // The button and content are restored whatever the outcome; only a successful login
            // moves on, and a failure leaves the form as it is with no message from here.
            mBtnLogin.setEnabled(true);
            mLoaderLayout.showContents();
            if (result.isSuccess()) {
                checkForInAppPurchase();
            }
        }
    }

    private boolean ensureValidInput() {
        // Email must be non-empty and a valid address, and password must be non-empty; each check
        // carries its own message string.
        return new Validator().validate(mEdtEmail, R.string.required, new Validation[]{Validations.NOT_EMPTY})
                .validate(mEdtEmail, R.string.invalid, new Validation[]{Validations.IS_EMAIL})
                .validate(mEdtPassword, R.string.required, new Validation[]{Validations.NOT_EMPTY}).isValid();
    }

    @NonNull
    @Override
    public View getAnchorView() {
        return findViewById(R.id.lnl_content);
    }

    private class GetCloudInfoListenerMonthly implements ProductInfoHelper.GetProductInfoListener {
        @Override
        public void onGetInfoSuccess(SkuDetails skuDetails, boolean isPurchased) {
            // The flag is on if either the store reports a purchase or the account has cloud
            // features. For example, isPurchased false and an account with cloud features gives
            // true. The non-short-circuit | evaluates both operands.
            App.getSettingsStore().setSubscriptionEnabled(isPurchased | User.getCurrentUser().isCloudFeaturesAvailable());
            mMonthlySubscriptionPurchased = isPurchased;
            syncData();
        }

        @Override
        public void onGetInfoFailed() {
            // When the lookup fails, the account's cloud-features flag alone decides.
            App.getSettingsStore().setSubscriptionEnabled(User.getCurrentUser().isCloudFeaturesAvailable());
            syncData();
        }
    }

    private class GetPremiumInfoListener implements ProductInfoHelper.GetProductInfoListener {
        @Override
        public void onGetInfoSuccess(SkuDetails skuDetails, boolean isPurchased) {
            App.getSettingsStore().setPremiumEnabled(isPurchased | User.getCurrentUser().isProFeaturesAvailable());
            // The cloud lookup follows the premium one whether or not the premium lookup
            // succeeded, so both flags are set in order.
            mProductInfoHelper.getProductInfo("ifs_auditmanager_cloud", true, new GetCloudInfoListenerMonthly());
        }

        @Override
        public void onGetInfoFailed() {
            // When the lookup fails, the account's pro-features flag alone sets the premium flag.
            App.getSettingsStore().setPremiumEnabled(User.getCurrentUser().isProFeaturesAvailable());
            mProductInfoHelper.getProductInfo("ifs_auditmanager_cloud", true, new GetCloudInfoListenerMonthly());
        }
    }

    private void checkForInAppPurchase() {
        mProductInfoHelper = new ProductInfoHelper(this);
        IabHelper.OnIabSetupFinishedListener iabSetupFinishedListener;

        iabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // If billing setup fails, neither flag is rewritten, so syncData acts on whatever
                // subscription flag is already stored.
                if (result.isSuccess()) {
                    mProductInfoHelper.getProductInfo("ifs_auditmanager_pro", false, new GetPremiumInfoListener());
                } else {
                    syncData();
                }
            }
        };

        // The purchase chain continues only from this listener's onIabSetupFinished.
        mProductInfoHelper.setListener(iabSetupFinishedListener);
    }

    private void syncData() {
        UiUtil.hideKeyboard(this);
        // Reads the flag stored by the cloud lookup, or the earlier stored value when setup
        // failed.
        if (App.getSettingsStore().isSubscriptionEnabled()) {
            App.showUIMessage(this, R.string.initial_sync_started);
            // The string argument is ignored by doInBackground.
            new DataSyncTask().execute("");
        } else {
            startMainActivity();
        }
    }

    private class DataSyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            // onPreExecute and onPostExecute run on the UI thread, around the background sync.
            mLoaderLayout.showProgressOverContent();
        }

        @Override
        protected String doInBackground(String... params) {
            DataSyncer dataSyncer = new DataSyncer();
            // Runs on a background thread, so the sync does not block the UI; the overlay stays up
            // until it returns.
            dataSyncer.syncData();
            return "";
        }

        @Override
        protected void onPostExecute(String message) {
            mLoaderLayout.showContents();
            // MainActivity opens only after the sync has finished.
            startMainActivity();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    private void startMainActivity() {
        IntentUtil.switchToActivity(LoginActivity.this, MainActivity.class);
    }
}
