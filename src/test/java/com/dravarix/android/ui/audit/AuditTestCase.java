package com.dravarix.android.ui.audit;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dravarix.android.AppTestCase;
import com.dravarix.android.R;
import com.dravarix.android.ui.AuditTab;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.audit.detail.AuditDetailScreen;
import com.dravarix.android.ui.base.Steps;
import com.dravarix.android.ui.base.UIScreen;
import com.dravarix.android.ui.base.UIScreenStack;
import com.dravarix.android.ui.navbar.NavBar;
import com.dravarix.android.ui.navbar.NavBarScreen;



import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Stack;

/** Steps the audit tests share: a new user opens the audit list from the dashboard and creates audits there. */
public abstract class AuditTestCase extends AppTestCase
{
	protected MainActivity mMain;

	private ActivityController<MainActivity> mController;

	@After
	public void destroyMain()
	{
		// As on Android, destroying the activity closes the dialogs it left open (they live in static fields).
		if (mController != null)
		{
			mController.pause().stop().destroy();
		}
	}

	/** Signs a new user up, starts MainActivity and taps the dashboard's audit tile. */
	protected UIScreen openAudits() throws Exception
	{
		signUp();
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mMain = mController.get();
		mMain.findViewById(R.id.ll_dashboard_audit).performClick();
		return active();
	}

	/** The top screen of MainActivity's stack. */
	protected UIScreen active() throws Exception
	{
		return (UIScreen) ((Stack<?>) field(field(mMain, MainActivity.class, "stack"), UIScreenStack.class, "mStack")).peek();
	}

	/** The top screen of one tab of the audit detail. */
	protected static UIScreen tab(AuditDetailScreen detail, AuditTab tab) throws Exception
	{
		UIScreenStack stack = ((Map<?, UIScreenStack>) field(detail, AuditDetailScreen.class, "mTabStackMap")).get(tab);
		return (UIScreen) ((Stack<?>) field(stack, UIScreenStack.class, "mStack")).peek();
	}

	protected static NavBar navBar(UIScreen screen) throws Exception
	{
		return (NavBar) field(screen, NavBarScreen.class, "mNavBar");
	}

	protected static Object field(Object owner, Class<?> type, String name) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Creates an audit of the sample standard for a new company through the list's button; returns its detail screen. */
	protected AuditDetailScreen createAudit(String name, String company, String town) throws Exception
	{
		mMain.findViewById(R.id.btn_action).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		RecyclerView standards = dialog.findViewById(R.id.rcv_standard_selection);
		waitFor("standards", () -> standards.getAdapter() != null && standards.getAdapter().getItemCount() > 0);
		click(standards, 0);
		dialog.findViewById(R.id.btn_next_to_name_audit).performClick();
		((EditText) dialog.findViewById(R.id.edit_new_audit_name)).setText(name);
		dialog.findViewById(R.id.btn_next_audit_creation).performClick();
		dialog.findViewById(R.id.btn_new_company).performClick();
		Dialog add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.edt_name)).setText(company);
		((EditText) add.findViewById(R.id.edt_address)).setText("Main Street 1");
		((EditText) add.findViewById(R.id.edt_town)).setText(town);
		((EditText) add.findViewById(R.id.act_country)).setText("Germany");
		add.findViewById(R.id.btn_add_company).performClick();
		click((RecyclerView) dialog.findViewById(R.id.rcv_header_list_screen_recycler), 0);
		return (AuditDetailScreen) active();
	}

	protected static void click(RecyclerView list, int position)
	{
		Steps.tap(list, position);
	}

	protected static void layout(View list)
	{
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
	}
}
