/*
 * Application entry point that, at process start, sets up shared services and the Parse backend
 * client. It is also the API error listener, turning backend error codes into user messages and a
 * forced logout. onCreate must finish first: the static getters and isConnected read fields it
 * sets, and the UI message helpers need its current-activity reference. Static showUIMessage
 * overloads reach the instance through the application context. They then show a centred toast or,
 * when an action is given, a Snackbar on the foreground activity. A single static dialog carries
 * the progress indicator from showUIProgress to hideUIProgress.
 */
package com.dravarix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.multidex.MultiDexApplication;

import com.google.android.material.snackbar.Snackbar;
import com.dravarix.android.data.APIErrorListener;
import com.dravarix.android.data.FileStore;
import com.dravarix.android.data.SettingsStore;
import com.dravarix.android.http.APIErrorInterceptor;
import com.dravarix.android.http.SessionTokenHeader;
import com.dravarix.android.models.User;
import com.dravarix.android.ui.base.AnchorProvider;
import com.dravarix.android.ui.base.CurrentActivityRef;
import com.dravarix.android.ui.base.IntentUtil;
import com.dravarix.android.ui.base.UiMessageAction;
import com.dravarix.android.ui.base.UiUtil;
import com.dravarix.android.ui.welcome.WelcomeActivity;
import com.example.myapp.MyEventBusIndex;
import com.parse.Parse;
import com.parse.ParseInstallation;

import net.danlew.android.joda.JodaTimeAndroid;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class App extends MultiDexApplication implements APIErrorListener
{
	// - Private Static Fields -------------------------------------------------------------------
	private static Dialog mProgressDialog;

	/**
	 * Set in onCreate and null before it, so getSettingsStore, isConnected and isOnWifi must not
	 * be used until onCreate has run.
	 */
	private static SettingsStore sSettingsStore;
	private static ConnectivityManager sConnectivityManager;

	// - Private Fields --------------------------------------------------------------------------
	private APIErrorInterceptor mErrorInterceptor;
	/**
	 * Supplies the foreground activity for UI messages; it is null until onCreate runs, which
	 * showShortUIMessage checks for.
	 */
	private CurrentActivityRef mActivityRef;


	// - Override Methods ------------------------------------------------------------------------
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Installs a VM policy built with no detections enabled, replacing whatever VM policy was
		// in effect.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

		// Instantiate all required services
		sConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// Must exist before initParseSDK, which adds it to the HTTP client; it is built with this
		// App as its APIErrorListener.
		mErrorInterceptor = new APIErrorInterceptor(this);
		mActivityRef = new CurrentActivityRef(this);

		FileStore.initInstance(this);
		sSettingsStore = SettingsStore.getInstance(this);

		initLogs();
		initParseSDK();
		initJodaTime(this);

		// Must run before any EventBus.getDefault() call, because installDefaultEventBus throws
		// once a default bus already exists.
		initEventBus();
	}

	// - APIErrorListener Methods ----------------------------------------------------------------
	@Override
	public void onRequestError(int code, String message, Request req)
	{
		// Codes not listed fall through with no effect. Example: code 209 logs the user out, shows
		// err_msg_session as a long toast and restarts the app at WelcomeActivity as the root
		// activity.
		switch (code)
		{
			// -1 and 100 both give the same short network error toast.
			case -1:
			case 100:
				showShortUIMessage(getString(R.string.err_msg_network), null);
				break;

			case 206:
			case 209:
			case 251:
				// Log the current user out
				User.logout();

				showUIMessage(R.string.err_msg_session);
				IntentUtil.startRootActivity(this, WelcomeActivity.class);
				break;

			case 101:
				// Only a failed login is shown to the user; every message is logged
				if (message.contains("Invalid username/password"))
				{
					showShortUIMessage(message, null);
				}

				Timber.e(message);
				break;

			case 202:
			case 203:
				showUIMessage(R.string.error_email_exists);
				break;

			case 119:
				showUIMessage(R.string.err_msg_forbidden);
				break;
		}
	}

	private void initEventBus()
	{
		// Registers the generated subscriber index so handler lookup for the indexed classes skips
		// reflection, then makes this configured bus the one EventBus.getDefault() returns.
		EventBus.builder()
			.addIndex(new MyEventBusIndex())
			.installDefaultEventBus();
	}

	private void initLogs()
	{
	}

	private void initParseSDK()
	{
		Parse.Configuration.Builder parseConfig = new Parse.Configuration.Builder(this);
		// maxRetries(0) here and retryOnConnectionFailure(false) below make a failed request fail
		// at once instead of being retried by either layer.
		parseConfig.applicationId(BuildConfig.config_parse_app_id)
			// The system property "parse.server" points a run at another server (the local stand-in).
			.server(System.getProperty("parse.server", BuildConfig.config_parse_server_url))
			.enableLocalDataStore()
			.maxRetries(0);

		OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
		// Added before SessionTokenHeader, so this interceptor sees each request before that one
		// runs and each response after it returns.
		clientBuilder.addInterceptor(mErrorInterceptor);
		clientBuilder.addInterceptor(new SessionTokenHeader());
		clientBuilder.retryOnConnectionFailure(false);
		parseConfig.clientBuilder(clientBuilder);

		// Initialize Parse SDK
		Parse.initialize(parseConfig.build());

		// Update current Parse installation
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		// Adds one to the installation's "uses" counter on every process start; saveEventually
		// stores it once the server can be reached, so an offline launch still counts.
		installation.increment("uses");
		installation.saveEventually();
	}

	private void initJodaTime(Context context)
	{
		JodaTimeAndroid.init(context);
	}

	// - UI Messages -----------------------------------------------------------------------------
	private void showUIMessage(String message, @Nullable UiMessageAction action)
	{
		// When no activity is current, nothing is shown and the message is only logged.
		Activity currentActivity = mActivityRef.getCurrentActivity();

		if (currentActivity != null)
		{
			if (action == null)
			{
				// Without an action: a long toast centred on screen.
				Toast toast = Toast.makeText(currentActivity, message, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			else
			{
				View anchorView;

				// Activities implementing AnchorProvider choose the view the Snackbar attaches to;
				// others use the window's decor view.
				if (currentActivity instanceof AnchorProvider)
				{
					anchorView = ((AnchorProvider) currentActivity).getAnchorView();
				}
				else
				{
					anchorView = currentActivity.getWindow().getDecorView();
				}

				Snackbar snackbar = Snackbar.make(anchorView, message, Snackbar.LENGTH_LONG);
				// The click calls back with the activity captured when the message was shown.
				snackbar.setAction(action.getActionName(currentActivity), new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						action.onActionClick(currentActivity);
					}
				});
				snackbar.setActionTextColor(UiUtil.getColorCompat(currentActivity, R.color.primaryGreen));
				snackbar.show();
			}
		}
		else
		{
			Timber.e("No current UI Activity present. Cannot show UI message.");
		}
	}

	/**
	 * Works like the private showUIMessage but with short durations, and returns silently if
	 * called before onCreate has created mActivityRef.
	 */
	public void showShortUIMessage(String message, @Nullable UiMessageAction action)
	{
		if (mActivityRef == null)
		{
			return;
		}
		Activity currentActivity = mActivityRef.getCurrentActivity();

		if (currentActivity != null)
		{
			if (action == null)
			{
				Toast toast = Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			else
			{
				View anchorView;

				if (currentActivity instanceof AnchorProvider)
				{
					anchorView = ((AnchorProvider) currentActivity).getAnchorView();
				}
				else
				{
					anchorView = currentActivity.getWindow().getDecorView();
				}

				Snackbar snackbar = Snackbar.make(anchorView, message, Snackbar.LENGTH_SHORT);
				snackbar.setAction(action.getActionName(currentActivity), new View.OnClickListener() {
					@Override
					public void onClick(View v)
					{
						action.onActionClick(currentActivity);
					}
				});
				snackbar.setActionTextColor(UiUtil.getColorCompat(currentActivity, R.color.primaryGreen));
				snackbar.show();
			}
		}
		else
		{
			Timber.e("No current UI Activity present. Cannot show UI message.");
		}
	}

	private void showUIMessage(@StringRes int resId)
	{
		showUIMessage(getString(resId));
	}

	private void showUIMessage(String message)
	{
		showUIMessage(message, null);
	}

	// - Public Static Methods -------------------------------------------------------------------
	public static boolean isConnected()
	{
		// Returns false when there is no active network.
		NetworkInfo netInfo = sConnectivityManager.getActiveNetworkInfo();

		return (netInfo != null) && netInfo.isConnected();
	}

	public static boolean isOnWifi()
	{
		NetworkInfo netInfo = sConnectivityManager.getActiveNetworkInfo();

		return isConnected() && netInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static SettingsStore getSettingsStore()
	{
		return sSettingsStore;
	}

	public static void showUIMessage(Context context, @StringRes int resId)
	{
		showUIMessage(context, context.getString(resId));
	}

	public static void showUIMessage(Context context, String message)
	{
		showUIMessage(context, message, null);
	}

	public static void showUIMessage(Context context, @StringRes int resId, @Nullable UiMessageAction action)
	{
		showUIMessage(context, context.getString(resId), action);
	}

	/**
	 * Routes through the application context, so any Context works; the message goes to whichever
	 * activity is current, not necessarily the one passed in.
	 */
	public static void showUIMessage(Context context, String message, @Nullable UiMessageAction action)
	{
		Context appContext = context.getApplicationContext();

		if (appContext instanceof App)
		{
			((App) appContext).showUIMessage(message, action);
		}
		else
		{
			Timber.e("Application context is not App class instance.");
		}
	}

	/**
	 * Builds a horizontal row of an indeterminate spinner and black 20sp text with 30 px padding,
	 * inside a dialog the user can cancel.
	 */
	public static void showUIProgress(Context context,String message){

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setPadding(30,30,30,30);
		layout.setGravity(Gravity.CENTER);

		//for progress bar
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		layout.setLayoutParams(params);

		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		// The 30 px right padding separates the spinner from the text.
		progressBar.setPadding(0,0,30,0);
		progressBar.setLayoutParams(params);

		//for text view
		LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tvParams.gravity = Gravity.CENTER;

		final TextView tvText = new TextView(context);
		tvText.setText(message);
		tvText.setTextColor(Color.parseColor("#000000"));
		tvText.setTextSize(20.0f);
		tvText.setLayoutParams(tvParams);

		layout.addView(progressBar);
		layout.addView(tvText);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		builder.setView(layout);

		mProgressDialog = builder.create();
		mProgressDialog.show();

		// Shrinks the shown dialog's window to wrap the row instead of using the default dialog
		// width.
		if (mProgressDialog.getWindow() != null) {
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			layoutParams.copyFrom(mProgressDialog.getWindow().getAttributes());
			layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			mProgressDialog.getWindow().setAttributes(layoutParams);
		}

	}

	public static void hideUIProgress(){
		// Does nothing when no dialog has been shown; the reference is cleared after dismissing.
		if (mProgressDialog != null){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
}
