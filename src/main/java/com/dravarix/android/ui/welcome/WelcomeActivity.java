/*
 * Entry screen that records any incoming data URI as the import file path. It then sends logged-in
 * users to MainActivity and gives other users sign-up, login and pricing-policy actions. onCreate
 * and onNewIntent share the same path-and-routing steps. Only onCreate also starts a sync of
 * classes that need no user.
 */
package com.dravarix.android.ui.welcome;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.data.SettingsStore;
import com.dravarix.android.models.User;
import com.dravarix.android.synchronisation.datasyncronisation.DataSyncer;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.base.IntentUtil;
import com.dravarix.android.ui.base.LanguageActivity;
import com.dravarix.android.ui.login.LoginActivity;
import com.dravarix.android.ui.pricingpolicy.PricingPolicyActivity;
import com.dravarix.android.ui.register.RegisterActivity;

public class WelcomeActivity extends LanguageActivity implements View.OnClickListener {
    @Override
    protected void onCreate(@Nullable Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.activity_welcome);

        Intent intent = getIntent();
        Uri data = intent.getData();
        SettingsStore settingsStore = App.getSettingsStore();
        // Storing null when no URI is present clears a path left over from an earlier launch.
        if (data != null) {
            settingsStore.setImportFilePath(data.toString());
        } else{
            settingsStore.setImportFilePath(null);
        }

        if (User.isUserLoggedIn()) {
            IntentUtil.switchToActivity(this, MainActivity.class);
        } else {
            // These listeners are wired only on the logged-out branch, since logged-in users leave
            // this screen.
            findViewById(R.id.btn_signup).setOnClickListener(this);
            findViewById(R.id.btn_login).setOnClickListener(this);
            findViewById(R.id.txv_pricing_policy).setOnClickListener(this);
        }

        // Runs on both branches, so the sync starts even right after switching to MainActivity.
        DataSyncer dataSyncer =new DataSyncer();
        dataSyncer.syncNoUserClasses();
    }

    /**
     * Covers relaunches of an already running instance, which skip onCreate; unlike onCreate, this
     * path starts no sync.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri data = intent.getData();
        SettingsStore settingsStore = App.getSettingsStore();
        // The import path is refreshed from the new intent, not the one that first created the
        // activity.
        if (data != null) {
            settingsStore.setImportFilePath(data.toString());
        } else{
            settingsStore.setImportFilePath(null);
        }

        if (User.isUserLoggedIn()) {
            IntentUtil.switchToActivity(this, MainActivity.class);
        } else {
            findViewById(R.id.btn_signup).setOnClickListener(this);
            findViewById(R.id.btn_login).setOnClickListener(this);
            findViewById(R.id.txv_pricing_policy).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_signup:
                // Registering needs a connection; when offline, the user sees a message instead.
                if (App.isConnected()) {
                    startActivity(new Intent(this, RegisterActivity.class));
                } else {
                    App.showUIMessage(this, R.string.app_is_offline, null);
                }
                break;
            case R.id.btn_login:
                // Login also needs a connection, but when offline nothing visible happens.
                if (App.isConnected()) {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            case R.id.txv_pricing_policy:
                // The pricing policy opens with or without a connection.
                startActivity(new Intent(this, PricingPolicyActivity.class));
        }
    }
}
