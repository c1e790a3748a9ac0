package com.dravarix.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.dravarix.android.AppTestCase;
import com.dravarix.android.R;
import com.dravarix.android.ui.base.UIScreen;
import com.dravarix.android.ui.welcome.WelcomeActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Base of the tests of the main screen: reaches MainActivity the way a user does (the launcher forwards a logged-in
 * user there; a login reads the store's purchases first), reads MainActivity's screen stack, and destroys the
 * activities after each test (MainActivity stops its sync timer there).
 */
public abstract class MainTestCase extends AppTestCase
{
	private final List<ActivityController<?>> mControllers = new ArrayList<>();

	@After
	public void destroyActivities()
	{
		for (ActivityController<?> controller : mControllers)
		{
			controller.pause().stop().destroy();
		}
	}

	/** A new user opens the app: the launcher activity forwards to MainActivity. */
	protected MainActivity openMain() throws Exception
	{
		signUp();
		return start(MainActivity.class, nextStarted(start(WelcomeActivity.class, null)));
	}

	/** A new user logs in while the store holds the given products (none: unpaid). */
	protected MainActivity logIn(String... skus) throws Exception
	{
		return start(MainActivity.class, logInThroughLoginActivity(skus));
	}

	protected <T extends Activity> T start(Class<T> type, Intent intent)
	{
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		mControllers.add(controller);
		return controller.setup().get();
	}

	/** The screen on top of MainActivity's stack. */
	protected static UIScreen top(MainActivity main) throws Exception
	{
		return screens(main).peek();
	}

	protected static int depth(MainActivity main) throws Exception
	{
		return screens(main).size();
	}

	@SuppressWarnings("unchecked")
	private static Stack<UIScreen> screens(MainActivity main) throws Exception
	{
		Field field = MainActivity.class.getDeclaredField("stack");
		field.setAccessible(true);
		Object stack = field.get(main);
		Field screens = stack.getClass().getDeclaredField("mStack");
		screens.setAccessible(true);
		return (Stack<UIScreen>) screens.get(stack);
	}

	/** Picks an item of the drawer menu. */
	protected static void drawer(MainActivity main, int itemId)
	{
		NavigationView nav = main.findViewById(R.id.nav_view);
		nav.getMenu().performIdentifierAction(itemId, 0);
	}

	protected static void confirm()
	{
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Waits until the app starts the given activity (started intents are taken newest first); returns the intent. */
	protected static Intent waitStarted(Activity from, Class<?> type) throws Exception
	{
		Intent[] found = new Intent[1];
		waitFor(type.getSimpleName(), () -> {
			Intent next = nextStarted(from);
			while (next != null && !next.getComponent().getClassName().equals(type.getName()))
			{
				next = nextStarted(from);
			}
			found[0] = next;
			return next != null;
		});
		return found[0];
	}
}
