/*
 * Builds the settings screen. It offers navigation to profile, companies, purchases and two web
 * pages, plus a language picker and logout. Switches write image compression, Wi‑Fi-only image
 * sync and the daily alarm straight into SettingsStore. The alarm row shows a tappable time;
 * picking a new time stores it, redraws the row, and reschedules alarms for each action and then
 * each task whose start date is today or later. The cloud sync section is shown only while the
 * subscription flag is set, checked each time the screen is attached, and the screen stays
 * subscribed to EventBus between onViewCreated and onDestroyView.
 */
package com.dravarix.android.ui.settings;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.data.AlarmUtil;
import com.dravarix.android.data.AsyncCallback;
import com.dravarix.android.data.AsyncResult;
import com.dravarix.android.data.Language;
import com.dravarix.android.data.Mapper;
import com.dravarix.android.data.OnTabEvent;
import com.dravarix.android.data.SettingsStore;
import com.dravarix.android.data.TabEvent;
import com.dravarix.android.models.Action;
import com.dravarix.android.models.Task;
import com.dravarix.android.models.User;
import com.dravarix.android.ui.base.IntentUtil;
import com.dravarix.android.ui.base.UiUtil;
import com.dravarix.android.ui.company.CompanyListScreen;
import com.dravarix.android.ui.company.CompanyListState;
import com.dravarix.android.ui.navbar.NavBarScreen;
import com.dravarix.android.ui.profile.ProfileScreen;
import com.dravarix.android.ui.scanner.ScannerScreen;
import com.dravarix.android.ui.welcome.WelcomeActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTimeComparator;
import org.joda.time.format.DateTimeFormat;

public class SettingsScreen extends NavBarScreen<View, Void> implements View.OnClickListener{

    private SettingsStore mSettingsStore;
    private TextView mTxvNotificationSetting;
    private Switch mSwitchNotificationSetting;
    private View mCloudSyncSettings;
    /**
     * Writes the new state first, then redraws the label; the setChecked inside setAlarmSwitchView
     * passes the same value, and CompoundButton does not notify listeners when the state is
     * unchanged, so this does not loop.
     */
    private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            App.getSettingsStore().setAlarmEnabled(isChecked);
            setAlarmSwitchView(isChecked);
        }
    };

    public SettingsScreen(Context context) {
        super(context);
        mSettingsStore = SettingsStore.getInstance(context);
    }

    @Override
    protected View onCreateView(Context context, ViewGroup container, Void argument) {
        return inflateLayout(R.layout.screen_settings);
    }

    @Override
    protected void onViewCreated(View view, Void argument) {
        super.onViewCreated(view, argument);

        TextView txvLanguage = view.findViewById(R.id.txv_language);

        view.findViewById(R.id.txv_profile).setOnClickListener(this);
        view.findViewById(R.id.txv_companies).setOnClickListener(this);
        txvLanguage.setOnClickListener(this);
        view.findViewById(R.id.btn_logout).setOnClickListener(this);
        view.findViewById(R.id.txv_imprint).setOnClickListener(this);
        view.findViewById(R.id.txv_data_policy).setOnClickListener(this);

        mCloudSyncSettings = view.findViewById(R.id.ll_cloud_sync_setting);

        txvLanguage.setText(App.getSettingsStore().getLanguage().getNameResId());


        mTxvNotificationSetting = view.findViewById(R.id.txv_alarm_setting);
        mSwitchNotificationSetting = view.findViewById(R.id.switch_alarm);
        // Runs before the listener is attached below, so setting the initial checked state does
        // not write back to the store.
        setAlarmSwitchView(App.getSettingsStore().isAlarmEnabled());
        mSwitchNotificationSetting.setOnCheckedChangeListener(mCheckedChangeListener);

        Switch switchCompressImage = view.findViewById(R.id.switch_compress_image);
        switchCompressImage.setChecked(App.getSettingsStore().isImageCompressionEnabled());
        switchCompressImage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                App.getSettingsStore().setImageCompressionEnabled(isChecked);
            }
        });

        Switch switchSyncOverWifi = view.findViewById(R.id.switch_sync_over_wifi);
        switchSyncOverWifi.setChecked(App.getSettingsStore().isSyncImageOnWifiOnly());
        switchSyncOverWifi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                App.getSettingsStore().setSyncImageOnWifiOnly(isChecked);
            }
        });

        final LinearLayout llDebugContainer = view.findViewById(R.id.debug_container);
        // The debug container is always hidden here, whatever the settings hold.
        llDebugContainer.setVisibility(View.GONE);

        view.findViewById(R.id.txv_purchases).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startScreen(new PurchaseSettingScreen(getContext()));
            }
        });
        // EventBus throws if the same subscriber registers twice, so this must stay paired with
        // the unregister in onDestroyView.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroyView() {
        super.onDestroyView();

        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onAttachedToDisplay() {
        super.onAttachedToDisplay();
        getNavBar().setMenuNavEnabled(false);

        // Re-evaluated on every attach, so the section follows the current subscription flag each
        // time the screen comes back without rebuilding the view.
        if (App.getSettingsStore().isSubscriptionEnabled()) {
            mCloudSyncSettings.setVisibility(View.VISIBLE);
        } else {
            mCloudSyncSettings.setVisibility(View.GONE);
        }
    }

    private void setAlarmSwitchView(boolean alarmEnabled) {
        if (alarmEnabled) {
            SpannableString spannableString = getSpannableStringForAlarm();
            mTxvNotificationSetting.setText(spannableString);
            mTxvNotificationSetting.setMovementMethod(LinkMovementMethod.getInstance());
            // Color 0 is transparent, so tapping the time leaves no highlight box; the
            // LinkMovementMethod set above is what makes the ClickableSpan respond to taps.
            mTxvNotificationSetting.setHighlightColor(0);
        } else {
            mTxvNotificationSetting.setText(R.string.alarm_disabled);
        }

        mSwitchNotificationSetting.setChecked(alarmEnabled);
    }

    @NonNull
    private SpannableString getSpannableStringForAlarm() {
        final String alarmTimeDetailString = getContext().getString(R.string.alarm_time_detail);
        final SettingsStore settingsStore = App.getSettingsStore();

        Calendar calendar = Calendar.getInstance();
        // Calendar starts at the current moment and only hour and minute are replaced; shortTime
        // prints just those, so alarm hour 7 and minute 5 show as a short time such as 7:05 in the
        // default locale.
        calendar.set(Calendar.HOUR_OF_DAY, settingsStore.getAlarmHour());
        calendar.set(Calendar.MINUTE, settingsStore.getAlarmMinute());

        final String parsedTime = DateTimeFormat.shortTime().print(calendar.getTimeInMillis());

        SpannableString spannableString = new SpannableString(alarmTimeDetailString + " " + parsedTime);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                openTimePicker();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // The span starts right after the detail text, so the separating space and the time are
        // clickable: with a 10-character detail text the span covers index 10 to the end.
        spannableString.setSpan(clickableSpan, alarmTimeDetailString.length(), spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    private void openTimePicker() {
        final SettingsStore settingsStore = App.getSettingsStore();
        int hour = settingsStore.getAlarmHour();
        int minute = settingsStore.getAlarmMinute();

        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
                        // Picking the time that is already stored does nothing, so alarms are only
                        // rescheduled on a real change.
                        if (!(hourOfDay == settingsStore.getAlarmHour() && minuteOfHour == settingsStore.getAlarmMinute())) {
                            settingsStore.setAlarmHour(hourOfDay);
                            settingsStore.setAlarmMinute(minuteOfHour);
                            setAlarmSwitchView(settingsStore.isAlarmEnabled());
                            getActionAndUpdateAlarmTime();
                        }
                    }
                }, hour, minute, true);
        timePickerDialog.setTitle("Select Time");
        timePickerDialog.show();
    }

    /**
     * Tasks are fetched only after the action query succeeds; a failed action query leaves both
     * actions and tasks unscheduled.
     */
    private void getActionAndUpdateAlarmTime() {
        Action.findAllActions().setCallback(new AsyncCallback<List<Action>>() {
            @Override
            public void onResult(AsyncResult<List<Action>> result) {
                if (result.isSuccess()) {
                    getTasksAndUpdateAlarmTime();
                    List<Action> actions = result.getData();
                    if (actions != null) {
                        for (Action action : actions) {
                            // The date-only comparator ignores the time of day: an action starting
                            // today at 08:00 is still rescheduled at 15:00, while one that started
                            // yesterday is skipped.
                            if (DateTimeComparator.getDateOnlyInstance().compare(action.getDateStart(), new Date()) >= 0) {
                                AlarmUtil.setAlarmForAction(getContext(), action);
                            }
                        }
                    }
                }
            }
        });
    }

    private void getTasksAndUpdateAlarmTime() {
        Task.findAllTasks().setCallback(new AsyncCallback<List<Task>>() {
            @Override
            public void onResult(AsyncResult<List<Task>> result) {
                if (result.isSuccess()) {
                    List<Task> tasks = result.getData();
                    if (tasks != null) {
                        for (Task task : tasks) {
                            if (DateTimeComparator.getDateOnlyInstance().compare(task.getTaskStartDate(), new Date()) >= 0) {
                                AlarmUtil.setAlarmForTask(getContext(), task);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txv_profile:
                startScreen(new ProfileScreen(getContext()));
                break;

            case R.id.txv_companies:
                startScreen(new CompanyListScreen(getContext(), new CompanyListState()));
                break;

            case R.id.txv_language:
                selectLanguage();
                break;

            case R.id.btn_logout:
                UiUtil.showConfirmationDialog(getContext(),
                        getContext().getString(R.string.logout_alert_title),
                        getContext().getString(R.string.logout_alert_message),
                        getContext().getString(R.string.logout),
                        getContext().getString(R.string.cancel),
                        new UiUtil.ConfirmCallback() {
                            @Override
                            public void onConfirmResult(boolean confirmed) {
                                if (confirmed) {
                                    // Both branches log out and clear settings; with a connection
                                    // the root activity starts after them, without one it starts
                                    // first.
                                    if (App.isConnected()) {
                                        User.logout();
                                        App.getSettingsStore().clearSettings();
                                        IntentUtil.startRootActivity(getContext(), WelcomeActivity.class);
                                    } else {
                                        IntentUtil.startRootActivity(getContext(), WelcomeActivity.class);
                                        User.logout();
                                        App.getSettingsStore().clearSettings();
                                    }
                                }
                            }
                        });
                break;

            case R.id.txv_imprint:
                startScreen(new WebViewScreen(getContext(), "imprint"));
                break;

            case R.id.txv_data_policy:
                startScreen(new WebViewScreen(getContext(), "data-policy"));
                break;
        }
    }

    @Override
    protected boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Camera permission requests made from this screen carry ScannerScreen's request code; its
        // handler returns true for any request code.
        return ScannerScreen.onRequestPermissionsResult(getContext(), requestCode, permissions, grantResults);
    }

    private void selectLanguage() {
        final Language currentLanguage = mSettingsStore.getLanguage();
        Language[] languages = Language.values();

        Mapper<Language, String> languageNameMapper = new Mapper<Language, String>() {
            @Override
            public String map(Language item) {
                return getActivity().getString(item.getNameResId());
            }
        };

        UiUtil.ChoiceCallback<Language> choiceCallback = new UiUtil.ChoiceCallback<Language>() {
            @Override
            public void onChoiceChanged(Language newLanguage) {
                mSettingsStore.setLanguage(newLanguage);
                // The activity restarts so the new language applies to all resources it loads.
                IntentUtil.restartActivity(getActivity());
            }
        };

        UiUtil.showSingleChoiceDialog(getActivity(), languages, null,
                currentLanguage, languageNameMapper, choiceCallback);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTabEvent(TabEvent event) {
        // EventBus delivers TabEvents here on the main thread, and each one is handed to
        // TabEvent.invokeOnDataEvent with this screen as target.
        TabEvent.invokeOnDataEvent(this, event);
    }

    @Override
    protected String getTitle() {
        return getContext().getString(R.string.settings);
    }

    /**
     * Declares interest in switch events carrying an Integer index; the body does nothing with it.
     */
    @OnTabEvent(dataClass = Integer.class, flags = TabEvent.FLAG_SWITCH)
    public void onTabSwitch(Integer index) {
    }
}
