/*
 * Hosts the main screen: a tab row whose tabs are tagged with MainTab values, a screen container
 * holding a UIScreenStack, and a navigation drawer whose items push screens onto that stack. Only
 * the DASHBOARD tab is given a stack in mTabStackMap, so back presses, activity results and
 * permission results reach a stack only while that tab is selected; otherwise they fall through to
 * the default activity handling. The selected tab is written into a state Bundle on save and read
 * back from saved state or intent extras, which needs initUI to have built the tabs first. When
 * subscription is enabled, a timer starts a background data sync every minute until the activity
 * is destroyed.
 */
package com.dravarix.android.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.models.User;
import com.dravarix.android.synchronisation.datasyncronisation.DataSyncer;
import com.dravarix.android.synchronisation.datasyncronisation.NetworkConnectivityEventReceiver;
import com.dravarix.android.ui.audit.chapters.ReqDetailDialogPager;
import com.dravarix.android.ui.audit.dashboard.AuditDashScreen;
import com.dravarix.android.ui.auditxpress.AuditXpressActivity;
import com.dravarix.android.ui.base.AnchorProvider;
import com.dravarix.android.ui.base.IntentUtil;
import com.dravarix.android.ui.base.LanguageActivity;
import com.dravarix.android.ui.base.MainTabsHolder;
import com.dravarix.android.ui.base.StateBundleProvider;
import com.dravarix.android.ui.base.TabUtil;
import com.dravarix.android.ui.base.TabViewSwitcher;
import com.dravarix.android.ui.base.UIScreen;
import com.dravarix.android.ui.base.UIScreenStack;
import com.dravarix.android.ui.base.UiUtil;
import com.dravarix.android.ui.contacts.ContactListDialog;
import com.dravarix.android.ui.dashboard.DashboardScreen;
import com.dravarix.android.ui.documents.DocumentsDashboard;
import com.dravarix.android.ui.guide.GuideActivity;
import com.dravarix.android.ui.notes.NoteSelectionDialog;
import com.dravarix.android.ui.notes.newnote.NewNoteDialog;
import com.dravarix.android.ui.notes.notelisting.NotesScreen;
import com.dravarix.android.ui.planner.CreateTaskDialog;
import com.dravarix.android.ui.planner.PlannerScreen;
import com.dravarix.android.ui.planner.SelectActionDialog;
import com.dravarix.android.ui.pricingpolicy.PricingPolicyActivity;
import com.dravarix.android.ui.settings.PurchaseSettingScreen;
import com.dravarix.android.ui.settings.SettingsScreen;
import com.dravarix.android.ui.settings.WebViewScreen;
import com.dravarix.android.ui.standard.CreateAuditDialog;
import com.dravarix.android.ui.welcome.WelcomeActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends LanguageActivity
        implements MainTabsHolder, AnchorProvider, StateBundleProvider, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Bundle key for the selected MainTab, stored as a Serializable by getStateBundle and read by
     * setStateBundle, so intent extras carrying it can choose the tab to show.
     */
    public static final String KEY_CURRENT_TAB = "current_tab";
    /**
     * Sync interval in milliseconds: 60 * 1000 = 60000 ms. It is used as both the first delay and
     * the period, so the first sync runs one minute after onCreate.
     */
    private static final int DATA_SYNC_PERIOD = 60 * 1000;

    private TabLayout mTabLayout;
    private TabViewSwitcher mScreenContainer;
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private Map<MainTab, UIScreenStack> mTabStackMap;
    private NetworkConnectivityEventReceiver mNetworkConnectivityEventReceiver;
    /**
     * Last sync task started by the timer, kept so that a later tick can see whether it is still
     * running. It is read and replaced on the timer's thread.
     */
    private AsyncTask<String, Void, String> mDataSyncTask;
    /**
     * Created only when subscription is enabled, so otherwise it stays null; cancelDataSyncTimer
     * checks for that.
     */
    private Timer syncTimer;

    /**
     * Stack mapped to DASHBOARD. Drawer items always push onto this stack, whichever tab is
     * selected.
     */
    private UIScreenStack stack;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The tabs must exist before setStateBundle runs below, since it selects among them.
        initUI();

        if (App.getSettingsStore().isSubscriptionEnabled()) {
            startDataSyncTimer();
        }

        // Saved state wins over the launch intent, so after recreation the tab that was open is
        // restored rather than the one the intent asked for.
        if (savedInstanceState != null) {
            setStateBundle(savedInstanceState);
        } else {
            setStateBundle(getIntent().getExtras());
        }

        // Listens for connectivity changes for the activity's whole life; it is unregistered in
        // onDestroy.
        mNetworkConnectivityEventReceiver = new NetworkConnectivityEventReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkConnectivityEventReceiver, filter);

        // While an import path is stored, each creation of this activity opens AuditXpressActivity
        // on top of it.
        if (App.getSettingsStore().getImportFilePath() != null) {
            Intent intent = new Intent(this, AuditXpressActivity.class);
            startActivity(intent);
        }

        // From API 26 on, notifications must name a channel, so the channel is created here;
        // creating it again with the same id does not add a second channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = "ifs_channel_id";
            String channelName = "IFS Channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationManager mNotificationManager =(NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
    }

    private void startDataSyncTimer(){
        syncTimer = new Timer();
        // Timer runs this task on its own background thread, not on the UI thread.
        syncTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // At most one sync runs at a time. A tick that finds the last task RUNNING does
                // nothing, and a PENDING or FINISHED task is cancelled and replaced. Example: if a
                // sync started at 60 s takes 90 s, the tick at 120 s is skipped and the next sync
                // starts at 180 s.
                if (mDataSyncTask == null) {
                    mDataSyncTask = new DataSyncTask().execute("");
                } else if(mDataSyncTask.getStatus() != AsyncTask.Status.RUNNING) {
                    mDataSyncTask.cancel(true);

                    mDataSyncTask = new DataSyncTask().execute("");
                }
            }
        }, DATA_SYNC_PERIOD, DATA_SYNC_PERIOD);
    }

    /**
     * Stops future ticks only; a sync already started keeps running.
     */
    private void cancelDataSyncTimer(){
        if(syncTimer!=null){
            syncTimer.cancel();
        }
    }

    private void initUI() {
        setContentView(R.layout.activity_home);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mNavigationView = findViewById(R.id.nav_view);
        // A null tint list lets the drawer icons keep their own colours instead of the default
        // tint.
        mNavigationView.setItemIconTintList(null);
        MenuItem itemUpgrade = mNavigationView.getMenu().findItem(R.id.nav_app_upgrade);
        // Applies BlueNavigationDrawerItem to the whole upgrade title, from index 0 to its length.
        SpannableString spanString = new SpannableString(itemUpgrade.getTitle());
        spanString.setSpan(new TextAppearanceSpan(this, R.style.BlueNavigationDrawerItem), 0, spanString.length(), 0);
        itemUpgrade.setTitle(spanString);
        mNavigationView.setNavigationItemSelectedListener(this);

        mScreenContainer = findViewById(R.id.tvs_container);
        // The stack's container view is the only child added to the screen container, and the
        // stack opens on DashboardScreen.
        stack = new UIScreenStack(this, this);
        mScreenContainer.addView(stack.getContainerView());
        stack.startScreen(new DashboardScreen(this), false);

        mTabLayout = findViewById(R.id.tbl_tabs);
        mTabStackMap = new HashMap<>();
        // Only DASHBOARD gets a stack. Lookups for any other tab return null, and the callers
        // below check for that.
        mTabStackMap.put(MainTab.DASHBOARD, stack);

        {
            // Tabs are added in enum declaration order, each with its MainTab as tag. The rest of
            // this class matches on the tag, not the position, because leaving out PLANNER shifts
            // the positions.
            MainTab[] tabs = MainTab.values();
            for (MainTab tab : tabs) {
                // Display planner tab only if enabled
                if (tab == MainTab.PLANNER && !App.getSettingsStore().isPremiumEnabled()) {
                    continue;
                }
                TabLayout.Tab tabItem = mTabLayout.newTab().setTag(tab);
                mTabLayout.addTab(tabItem);
            }
        }

        TabUtil.fixTabIcons(mTabLayout);

        mScreenContainer.attachTo(mTabLayout);
        TabUtil.setupContentHighlight(mTabLayout,
                UiUtil.getColorCompat(this, R.color.colorWhite),
                UiUtil.getColorCompat(this, R.color.colorGrayMedium));
    }

    private UIScreenStack getCurrentUIStack() {
        // Returns null for any selected tab other than DASHBOARD.
        MainTab tab = (MainTab) mTabLayout.getTabAt(mTabLayout.getSelectedTabPosition()).getTag();
        return mTabStackMap.get(tab);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setStateBundle(intent.getExtras());
    }

    @Override
    public void onBackPressed() {
        UIScreenStack stack = getCurrentUIStack();
        // The current screen stack handles back first. The activity's default back handling runs
        // only when the selected tab has no stack or the stack declines.
        if (stack != null && stack.onConsumeBackNav()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the timer first means no new sync is started once the activity is destroyed.
        cancelDataSyncTimer();

        if (mTabStackMap != null) {
            for (UIScreenStack stack : mTabStackMap.values()) {
                stack.clear();
            }
            unregisterReceiver(mNetworkConnectivityEventReceiver);
        }
        // Each dialog helper is asked to close its dialog. TextDialog, for one, keeps its dialog
        // in a static field that outlives this activity.
        ContactListDialog.dismissDialog();
        ReqDetailDialogPager.dismissDialog();
        NewNoteDialog.dismissDialog();
        CreateAuditDialog.dismissDialog();
        CreateTaskDialog.dismissDialog();
        NoteSelectionDialog.dismissDialog();
        SelectActionDialog.dismissDialog();
        TextDialog.dismissDialog();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void setTabsVisible(boolean visible) {
        mTabLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void switchToTab(MainTab tab) {
        // Selects the tab whose tag equals the given value. A tab that was never added, such as
        // PLANNER without premium, leaves the selection unchanged. The argument must not be null.
        int tabCount = mTabLayout.getTabCount();
        for (int i = 0; i < tabCount; i++) {
            TabLayout.Tab tabAt = mTabLayout.getTabAt(i);
            if (tabAt != null && tab.equals(tabAt.getTag())) {
                tabAt.select();
            }
        }
    }

    @Override
    public void startScreenOnTab(MainTab tab, UIScreen screen) {
        // For any tab other than DASHBOARD there is no stack, so the screen is dropped and only
        // the tab is selected.
        UIScreenStack stack = mTabStackMap.get(tab);
        if (stack != null) {
            stack.startScreen(screen, false);
        }
        switchToTab(tab);
    }

    @NonNull
    @Override
    public View getAnchorView() {
        return mScreenContainer;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Adds the intent extras and the selected tab to the saved state before the framework
        // saves its own, so onCreate can restore the tab.
        outState.putAll(getStateBundle());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        outState.putAll(getStateBundle());
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public Bundle getStateBundle() {
        // Starts from the launch intent's extras, or an empty Bundle when there are none, then
        // sets KEY_CURRENT_TAB to the selected tab's tag, replacing any earlier value.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }

        TabLayout.Tab tabAt = mTabLayout.getTabAt(mTabLayout.getSelectedTabPosition());
        bundle.putSerializable(KEY_CURRENT_TAB, (MainTab) tabAt.getTag());
        return bundle;
    }

    @Override
    public void setStateBundle(Bundle bundle) {
        // A null bundle keeps the current selection. A bundle without KEY_CURRENT_TAB gives null,
        // which matches no tag because every tag is set to a MainTab, so nothing changes either.
        if (bundle == null) return;

        MainTab mainTab = (MainTab) bundle.getSerializable(KEY_CURRENT_TAB);
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tabAt = mTabLayout.getTabAt(i);
            if (tabAt != null && tabAt.getTag() == mainTab) {
                tabAt.select();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The current stack gets the result first. Super sees it only when the selected tab has no
        // stack or the stack returns false.
        UIScreenStack currentStack = getCurrentUIStack();
        if (currentStack == null || !currentStack.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        UIScreenStack currentStack = getCurrentUIStack();
        // Permission results are routed the same way as activity results.
        if (currentStack == null || !currentStack.onPermissionResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        openScreen(item.getItemId());
        // Returning false tells NavigationView not to show the tapped item as selected.
        return false;
    }

    private void openScreen(int navId) {
        switch (navId) {
            case R.id.nav_audits:
                openScreen(new AuditDashScreen(this));
                break;
            case R.id.nav_documents:
                openScreen(new DocumentsDashboard(this));
                break;
            case R.id.nav_notes:
                openScreen(new NotesScreen(this));
                break;
            case R.id.nav_planner:
                // Planner opens with either subscription or premium enabled; otherwise the pricing
                // screen is started with the value 1.
                if (App.getSettingsStore().isSubscriptionEnabled() || App.getSettingsStore().isPremiumEnabled()) {
                    openScreen(new PlannerScreen(this));
                } else {
                    startActivity(PricingPolicyActivity.createIntent(this, 1));
                }
                break;
            case R.id.nav_settings:
                openScreen(new SettingsScreen(this));
                break;
            case R.id.nav_app_upgrade:
                openScreen(new PurchaseSettingScreen(this));
                break;
            case R.id.nav_data_policy:
                // Both web items use WebViewScreen and differ only in the page key they pass.
                openScreen(new WebViewScreen(this, "data-policy"));
                break;
            case R.id.nav_imprint:
                openScreen(new WebViewScreen(this, "imprint"));
                break;
            case R.id.nav_guide:
                Intent intent = GuideActivity.createIntent(this, 0);
                startActivity(intent);
                break;
            case R.id.nav_logout:
                logout();
                break;
        }
    }

    private void logout() {
        UiUtil.showConfirmationDialog(this,
                getString(R.string.logout_alert_title),
                getString(R.string.logout_alert_message),
                getString(R.string.logout),
                getString(R.string.cancel),
                new UiUtil.ConfirmCallback() {
                    @Override
                    public void onConfirmResult(boolean isPositive) {
                        // Only a positive answer logs out: the user is logged out, all settings
                        // are cleared and WelcomeActivity is started through
                        // IntentUtil.startRootActivity. Cancelling does nothing.
                        if (isPositive) {
                            User.logout();
                            App.getSettingsStore().clearSettings();
                            IntentUtil.startRootActivity(MainActivity.this, WelcomeActivity.class);
                        }
                    }
                });

    }

    private void openScreen(UIScreen screen) {
        // Gives the dashboard stack one back step before pushing, then pushes onto that same stack
        // whatever tab is selected, and closes the drawer.
        stack.onConsumeBackNav();
        stack.startScreen(screen, false);
        mDrawerLayout.closeDrawers();
    }

    public void openNavMenu() {
        // The drawer opens from the END edge of the layout.
        mDrawerLayout.openDrawer(GravityCompat.END);
    }

    public void setNavMenuMode(int lockMode) {
        // The DrawerLayout lock mode given here applies to all of its drawers.
        mDrawerLayout.setDrawerLockMode(lockMode);
    }

    /**
     * Runs one DataSyncer.syncData call on the AsyncTask background thread. Its String parameter
     * and result are not used, and the UI-thread callbacks do nothing.
     */
    private class DataSyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            DataSyncer dataSyncer = new DataSyncer();
            dataSyncer.syncData();
            return "";
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String message) {
        }
    }
}
