package com.dravarix.android.ui.planner;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravarix.android.AppTestCase;
import com.dravarix.android.R;
import com.dravarix.android.models.Action;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Plan;
import com.dravarix.android.models.Standard;
import com.dravarix.android.models.Task;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.base.Steps;
import com.dravarix.android.ui.login.LoginActivity;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

/**
 * Planner tests: a new user owns pro in the billing stand-in, logs in through LoginActivity (which stores the flag)
 * and opens the planner from the dashboard.
 */
public abstract class PlannerTestCase extends AppTestCase
{
	private static ActivityController<MainActivity> sMain;

	@After
	public void destroyMain()
	{
		if (sMain != null)
		{
			sMain.pause().stop().destroy();
			sMain = null;
		}
	}

	protected static MainActivity logInWithPro() throws Exception
	{
		sMain = Robolectric.buildActivity(MainActivity.class, logInThroughLoginActivity("ifs_auditmanager_pro")).setup();
		return sMain.get();
	}

	protected static MainActivity openPlanner() throws Exception
	{
		MainActivity main = logInWithPro();
		main.findViewById(R.id.ll_dashboard_planner).performClick();
		waitFor("plans", () -> main.findViewById(R.id.swipe_refresh_layout) != null && !refreshing(main));
		return main;
	}

	protected static boolean refreshing(Activity activity)
	{
		return ((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout)).isRefreshing();
	}

	@SuppressWarnings("unchecked")
	protected static FlexibleAdapter<IFlexible> adapter(View root, int recyclerId)
	{
		return (FlexibleAdapter<IFlexible>) ((RecyclerView) root.findViewById(recyclerId)).getAdapter();
	}

	protected static FlexibleAdapter<IFlexible> list(Activity activity)
	{
		return adapter(activity.getWindow().getDecorView(), R.id.rcv_header_list_screen_recycler);
	}

	/** Swipes the row at the given position of the top list to the left. */
	protected static void swipe(Activity activity, int position) throws Exception
	{
		RecyclerView recycler = activity.findViewById(R.id.rcv_header_list_screen_recycler);
		layOut(recycler, position);
		Steps.swipeLeft(recycler, position);
	}

	private static void layOut(RecyclerView recycler, int position) throws Exception
	{
		waitFor("row " + position, () -> {
			recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
			recycler.layout(0, 0, 1080, 4000);
			return recycler.findViewHolderForAdapterPosition(position) != null;
		});
	}

	/** Taps the row at the given position of the recycler, as a user would. */
	protected static void tap(View root, int recyclerId, int position) throws Exception
	{
		RecyclerView recycler = root.findViewById(recyclerId);
		layOut(recycler, position);
		Steps.tap(recycler, position);
	}

	/** Creates a plan through CreatePlanDialog (name, then the icon at iconPosition or none if -1). */
	protected static void createPlan(MainActivity main, String name, int iconPosition) throws Exception
	{
		int count = list(main).getItemCount();
		main.findViewById(R.id.btn_action).performClick();
		Dialog dialog = dialog();
		((EditText) dialog.findViewById(R.id.edt_plan_name)).setText(name);
		dialog.findViewById(R.id.btn_new_plan).performClick();
		if (iconPosition >= 0)
		{
			View root = dialog.getWindow().getDecorView();
			waitFor("icons", () -> adapter(root, R.id.rcv_assign_icon) != null);
			tap(root, R.id.rcv_assign_icon, iconPosition);
		}
		dialog.findViewById(R.id.btn_new_plan).performClick();
		waitFor("plan row", () -> list(main).getItemCount() > count);
	}

	/** A saved audit of the sample standard with one action on r111 and its alarm, as ReqDetailView makes it. */
	protected static Action newAction(String name, int startDay, int endDay) throws Exception
	{
		Standard standard = Standard.findByTemplateId("sample-standard");
		Standard.initialize(standard);
		standard.useLangCode("en");
		Audit audit = new Audit();
		audit.setName("Audit of " + name);
		audit.setStandard(standard);
		audit.setSelectedLocale("en");
		audit.save();
		Action action = new Action(audit, audit.getRequirement("r111"));
		action.setName(name);
		action.setDateStart(day(startDay));
		action.setDateEnd(day(endDay));
		action.saveAndSetAlarm(RuntimeEnvironment.getApplication());
		waitFor("saved", () -> !action.isNew() && !audit.isNew());
		return action;
	}

	/** Taps the plan row at the given position and returns its plan, now shown in PlanDetailScreen. */
	protected static Plan openPlan(MainActivity main, int position) throws Exception
	{
		Plan plan = ((PlanItem) list(main).getItem(position)).getPlan();
		tap(main.getWindow().getDecorView(), R.id.rcv_header_list_screen_recycler, position);
		return plan;
	}

	/** A top-level task of the plan, saved the way CreateTaskDialog saves it. */
	protected static Task addTask(Plan plan, String name, int startDay, int endDay) throws Exception
	{
		Task task = new Task(plan);
		task.setName(name);
		task.setStartDate(day(startDay));
		task.setEndDate(day(endDay));
		task.setContacts(null);
		task.markAsSubTask(false);
		plan.addTask(task, RuntimeEnvironment.getApplication());
		waitFor("task saved", () -> !task.isNew());
		return task;
	}

	/** The alarms set for the receiver, in the order they were set. */
	protected static List<ShadowAlarmManager.ScheduledAlarm> alarms(Context context, Class<?> receiver)
	{
		List<ShadowAlarmManager.ScheduledAlarm> alarms = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
		{
			if (Shadows.shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
			{
				alarms.add(alarm);
			}
		}
		return alarms;
	}

	/** Fires the alarm through the receiver and returns the notification that it posts. */
	protected static Notification postedNotification(Context context, BroadcastReceiver receiver, ShadowAlarmManager.ScheduledAlarm alarm)
	{
		Intent intent = Shadows.shadowOf(alarm.operation).getSavedIntent();
		receiver.onReceive(context, intent);
		return Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(intent.getIntExtra("alarmUniqueId", 0));
	}

	/** Picks the day in the date picker the last tap opened. */
	protected static void pickDate(int fromToday)
	{
		DatePickerDialog picker = (DatePickerDialog) dialog();
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, fromToday);
		picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Date day(int fromToday)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, fromToday);
		return calendar.getTime();
	}

	/** Pulls the list of the top screen down. */
	protected static void refresh(Activity activity) throws Exception
	{
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_refresh_layout))).onRefresh();
		waitFor("reload", () -> !refreshing(activity));
	}

	protected static Dialog dialog()
	{
		return ShadowDialog.getLatestDialog();
	}
}
