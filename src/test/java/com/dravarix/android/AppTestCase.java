package com.dravarix.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.PaidStore;
import com.dravarix.android.data.FileStore;
import com.dravarix.android.data.SettingsStore;
import com.dravarix.android.ui.login.LoginActivity;
import com.parse.Parse;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;

/**
 * Base of the app's tests: Robolectric creates App from the manifest for each test, and the real Parse SDK talks
 * to the Parse Server stand-in (stubs/parse-server). After each test the process-wide state that App.onCreate
 * builds once (Parse, the stores; TestApp clears EventBus) and the billing stand-in are reset, so the next test
 * starts afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase
{
	protected static final String PASSWORD = "secret-1";

	@After
	public void resetProcessState() throws Exception
	{
		PaidStore.reset();
		Method destroy = Parse.class.getDeclaredMethod("destroy");
		destroy.setAccessible(true);
		destroy.invoke(null);
		clearStatic(SettingsStore.class, "sInstance");
		clearStatic(FileStore.class, "sInstance");
	}

	static void clearStatic(Class<?> type, String name) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Idles the main looper until the condition holds, for at most 30 s (Parse answers on other threads). */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while (true)
		{
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call()))
			{
				return;
			}
			if (System.currentTimeMillis() > end)
			{
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Moves the clock on (Robolectric draws a frame, so views get laid out for Picasso's fit(), and Picasso's dispatcher
	 * sends its batch) until the view shows a picture Picasso loaded, not its placeholder; returns its bitmap's size.
	 */
	protected static String loadedPicture(ImageView view) throws Exception
	{
		waitFor("a loaded picture", () ->
		{
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return view.getDrawable() != null && view.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
		});
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		return bitmap.getWidth() + "x" + bitmap.getHeight();
	}

	protected static String newEmail()
	{
		return "user-" + UUID.randomUUID().toString().substring(0, 12) + "@example.com";
	}

	/** Signs a new user up on the server; the user stays logged in. */
	protected static ParseUser signUp() throws Exception
	{
		ParseUser user = new ParseUser();
		String email = newEmail();
		user.setUsername(email);
		user.setEmail(email);
		user.setPassword(PASSWORD);
		user.put("firstName", "Test");
		user.put("lastName", "User");
		user.signUp();
		return user;
	}

	/**
	 * A new user logs in through LoginActivity while the billing stand-in owns the given SKUs (none: unpaid); the
	 * log-in reads the store and stores the flags. Returns the intent LoginActivity starts MainActivity with.
	 */
	protected static Intent logInThroughLoginActivity(String... skus) throws Exception
	{
		String email = signUp().getUsername();
		ParseUser.logOut();
		PaidStore.own(skus);
		Activity login = launch(LoginActivity.class);
		((EditText) login.findViewById(R.id.edt_email)).setText(email);
		((EditText) login.findViewById(R.id.edt_password)).setText(PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		Intent[] main = new Intent[1];
		waitFor("MainActivity", () -> (main[0] = nextStarted(login)) != null);
		return main[0];
	}

	protected static <T extends Activity> T launch(Class<T> type)
	{
		return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	/** The activity started last by the given one, or null. */
	protected static Intent nextStarted(Activity activity)
	{
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	protected static String text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String lastToast()
	{
		return ShadowToast.getTextOfLatestToast();
	}
}
