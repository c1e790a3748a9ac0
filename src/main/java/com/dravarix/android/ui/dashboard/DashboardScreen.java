/*
 * Builds the app's home dashboard: it inflates the layout, sends six tiles and an upgrade banner
 * to one click handler, and fills the banner from the subscription and premium flags in the
 * settings store. Clicks either push an in-app screen through startScreen or launch a separate
 * activity (guide or pricing). The planner tile is gated on the same flags as the banner. After
 * each layout pass the grid and header paddings are recomputed from the header image's measured
 * height. The nav bar shows only the menu button, whose tap is forwarded to MainActivity.
 */
package com.dravarix.android.ui.dashboard;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.audit.dashboard.AuditDashScreen;
import com.dravarix.android.ui.base.UIScreen;
import com.dravarix.android.ui.base.UiUtil;
import com.dravarix.android.ui.documents.DocumentsDashboard;
import com.dravarix.android.ui.guide.GuideActivity;
import com.dravarix.android.ui.navbar.NavBar;
import com.dravarix.android.ui.navbar.NavBarListener;
import com.dravarix.android.ui.notes.notelisting.NotesScreen;
import com.dravarix.android.ui.planner.PlannerScreen;
import com.dravarix.android.ui.pricingpolicy.PricingPolicyActivity;
import com.dravarix.android.ui.settings.SettingsScreen;

import org.apache.commons.lang.ObjectUtils;

/**
 * ObjectUtils.Null is the state type, so savedState carries nothing and the screen rebuilds
 * everything from settings on each creation.
 */
public class DashboardScreen extends UIScreen<View, ObjectUtils.Null> implements View.OnClickListener, NavBarListener {

    /**
     * Kept so the nav bar's listener can be set to this screen; back and close are disabled, so
     * only onNavMenu matters.
     */
    private NavBar mNavBar;

    public DashboardScreen(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(Context context, ViewGroup container, ObjectUtils.Null savedState) {
        return inflateLayout(R.layout.screen_dashboard);
    }

    @Override
    protected void onViewCreated(final View view, ObjectUtils.Null savedState) {
        super.onViewCreated(view, savedState);
        // All six tiles share this screen as listener; onClick tells them apart by view id.
        view.findViewById(R.id.ll_dashboard_audit).setOnClickListener(this);
        view.findViewById(R.id.ll_dashboard_planner).setOnClickListener(this);
        view.findViewById(R.id.ll_dashboard_notes).setOnClickListener(this);
        view.findViewById(R.id.ll_dashboard_documents).setOnClickListener(this);
        view.findViewById(R.id.ll_dashboard_guide).setOnClickListener(this);
        view.findViewById(R.id.ll_dashboard_settings).setOnClickListener(this);

        ImageView upgradeIcon = view.findViewById(R.id.ic_version_upgrade);
        TextView upgradeTitle = view.findViewById(R.id.txv_version_title);
        TextView ProUpgrade = view.findViewById(R.id.txv_planner_upgrade_to_pro);
        TextView upgradeTeaser = view.findViewById(R.id.txv_version_teaser);
        LinearLayout upgradeLayout = view.findViewById(R.id.ll_dashboard_version_upgrade);
        // The banner goes through the same onClick, under the ll_dashboard_version_upgrade case.
        upgradeLayout.setOnClickListener(this);

        // Three banner modes are checked in order: with a subscription the banner and the pro
        // label are hidden; with premium the banner offers the cloud version; otherwise it offers
        // pro and shows the pro label.
        if (App.getSettingsStore().isSubscriptionEnabled()) {
            upgradeLayout.setVisibility(View.GONE);
            ProUpgrade.setVisibility(View.GONE);
        } else if (App.getSettingsStore().isPremiumEnabled()) {
            upgradeIcon.setImageResource(R.drawable.ic_cloud_version);
            upgradeTitle.setText(getContext().getString(R.string.banner_cloud_version));
            ProUpgrade.setVisibility(View.GONE);
            upgradeTeaser.setText(getContext().getString(R.string.banner_cloud_version_teaser));
        } else if (!App.getSettingsStore().isPremiumEnabled()) {
            upgradeIcon.setImageResource(R.drawable.ic_pro_version);
            ProUpgrade.setVisibility(View.VISIBLE);
            upgradeTitle.setText(getContext().getString(R.string.pro));
            upgradeTeaser.setText(getContext().getString(R.string.banner_pro_version_teaser));
        }

        // Dynamic header padding for the dashboard
        final ImageView headerImage = view.findViewById(R.id.dashboard_header);
        final ViewGroup grid = view.findViewById(R.id.ll_dashboard_grid);
        // The listener is never removed, so it runs on every global layout pass and keeps the
        // padding in step with the header's current height.
        view.findViewById(R.id.dashboard_header).getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int imageViewHeight = headerImage.getMeasuredHeight();
                        // Integer math; a header of height 300 gives 300 - 100 = 200 as the grid's
                        // top padding.
                        int paddingTop = imageViewHeight - (imageViewHeight / 3);
                        grid.setPadding(0, paddingTop, 0, 0);
                        // Negative top padding lifts the header image content; for paddingTop 200
                        // it becomes -(200 / 3) = -66.
                        headerImage.setPadding(0, -(paddingTop / 3), 0, 0);
                    }
                });

        mNavBar = view.findViewById(R.id.dashboard_navbar);
        // Only the menu button is enabled, which matches the empty onNavBack below.
        mNavBar.setCloseNavEnabled(false);
        mNavBar.setMenuNavEnabled(true);
        mNavBar.setBackNavEnabled(false);
        mNavBar.setDividerEnabled(false);
        mNavBar.setListener(this);

        // The cast requires the host activity to be an AppCompatActivity.
        UiUtil.hideKeyboard((AppCompatActivity) getActivity());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_dashboard_audit:
                startScreen(new AuditDashScreen(getContext()));
                break;
            case R.id.ll_dashboard_planner:
                // The planner opens only with a subscription or premium; otherwise the pricing
                // activity is started with argument 1.
                if (App.getSettingsStore().isSubscriptionEnabled() || App.getSettingsStore().isPremiumEnabled()) {
                    startScreen(new PlannerScreen(getContext()));
                } else {
                    Intent pricingIntent = PricingPolicyActivity.createIntent(getContext(), 1);
                    getContext().startActivity(pricingIntent);
                }

                break;
            case R.id.ll_dashboard_notes:
                startScreen(new NotesScreen(getContext()));
                break;
            case R.id.ll_dashboard_documents:
                startScreen(new DocumentsDashboard(getContext()));
                break;
            case R.id.ll_dashboard_guide:
                // The guide runs as its own activity, not as a pushed screen.
                Intent guideIntent = GuideActivity.createIntent(getContext(), 0);
                getContext().startActivity(guideIntent);
                break;
            case R.id.ll_dashboard_settings:
                startScreen(new SettingsScreen(getContext()));
                break;
            case R.id.ll_dashboard_version_upgrade:
                // The banner is hidden under a subscription, so this case runs only for premium
                // users (argument 2) or free users (argument 1).
                Intent upgradeIntent = PricingPolicyActivity.createIntent(getContext(),
                        App.getSettingsStore().isPremiumEnabled() ? 2 : 1);
                getContext().startActivity(upgradeIntent);
                break;
        }
    }

    @Override
    public void onNavMenu() {
        ((MainActivity) getActivity()).openNavMenu();
    }

    @Override
    public void onNavBack() {

    }
}
