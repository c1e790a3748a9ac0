/*
 * Runs cloud sync end to end. Each test logs a new or known user in through LoginActivity with the
 * cloud product owned, saves models locally, starts DataSyncService by broadcasting a connectivity
 * change, and compares the server's rows with the "local" pin. Tests run in name order, so a_ and
 * b_ come first, and b_ logs in as the user a_ created through the static sEmail. mMain holds the
 * MainActivity that opens after login. closeMain destroys it and waits for the AsyncTask pool to
 * go idle, so no sync carries into the next test.
 */
package com.dravarix.android.synchronisation.datasyncronisation;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.android.vending.billing.PaidStore;
import com.dravarix.android.AppTestCase;
import com.dravarix.android.R;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.models.Action;
import com.dravarix.android.models.AppFile;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Company;
import com.dravarix.android.models.Contact;
import com.dravarix.android.models.Note;
import com.dravarix.android.models.Plan;
import com.dravarix.android.models.ReqNote;
import com.dravarix.android.models.Standard;
import com.dravarix.android.models.Task;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.login.LoginActivity;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cloud sync against the Parse Server stand-in, with the subscription bought through the billing stand-in. The first
 * two tests are one user's two installs: what the first uploads, the second (a fresh local store) gets.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CloudSyncTest extends AppTestCase
{
	/**
	 * Written into every test picture; b_ compares the downloaded file with these bytes, so it
	 * checks the file's content and not only its pointer.
	 */
	private static final byte[] PICTURE = "picture-bytes".getBytes();
	/**
	 * Static because JUnit builds a new instance for each test; only a static field carries a_'s
	 * user over to b_.
	 */
	private static String sEmail;
	/**
	 * Set by logIn, which every test reaches directly or through logInSubscribed, so closeMain has
	 * an activity to destroy.
	 */
	private ActivityController<MainActivity> mMain;

	@After
	public void closeMain() throws Exception
	{
		mMain.pause().stop().destroy(); // stops its sync timer; a sync it started runs to its end
		// The executor's active count reaching zero lets a sync still running on the AsyncTask
		// pool end before the next test starts.
		waitForBackgroundSyncs();
	}

	@Test
	public void a_firstInstallUploadsEverySyncedClass() throws Exception
	{
		// The e-mail is kept for b_, which logs in as this same user.
		sEmail = logInSubscribed();
		List<Standard> standards = await(Standard.loadAll());
		Standard standard = null;
		// Keeps the last standard named "Sample Standard"; if none has that name, standard stays
		// null and the next line throws.
		for (Standard s : standards)
		{
			standard = "Sample Standard".equals(s.getName()) ? s : standard;
		}
		assertEquals(2, standard.getChildren().size()); // chapters c1, c2
		assertNotNull(standard.getRequirement("r111"));

		Company company = new Company();
		company.setName("Acme");
		company.save();
		// Saved so that it can be deleted after its first upload; the second sync must then send
		// the deletion for a row the server already has.
		Company gone = new Company();
		gone.setName("Gone Ltd");
		gone.save();
		Contact contact = new Contact();
		contact.setName("Ann");
		contact.save();
		Audit audit = new Audit();
		audit.setName("Audit 1");
		audit.setStandard(standard);
		audit.setCompany(company);
		audit.setSelectedLocale("en");
		audit.save();
		ReqNote note = new ReqNote(audit, standard.getRequirement("r111"));
		note.setEvaluation("B");
		note.setExplanation("Door open");
		note.save();
		// Attaching the picture creates an UploadedNoteFile row, which is what the wait below
		// counts.
		note.addImages(Collections.singletonList(picture()));
		Plan plan = new Plan(audit);
		plan.setPlanName("Plan 1");
		plan.save();
		Action action = new Action(audit, standard.getRequirement("r112"));
		action.setName("Close door");
		action.save();
		Task task = new Task(plan);
		task.setName("Buy lock");
		task.save();
		// Saves reach the "local" pin in the background, so the test polls for the task and the
		// picture's file row before any sync.
		waitFor("local saves", () -> pinned("Task") == 1 && pinned("UploadedNoteFile") == 1);

		// Wi-Fi, because picture files go up only on Wi-Fi by default.
		setNetwork(ConnectivityManager.TYPE_WIFI);
		syncThroughService();
		gone.delete();
		syncThroughService(); // the picture's file pointer and the deletion go up in the next sync

		for (String className : new String[]{"Audit", "RequirementNote", "Contact", "Plan", "Action", "Task"})
		{
			assertEquals(className, 1, onServer(className).size());
		}
		// Two companies: the deleted one keeps its server row, as the deletion test shows it
		// flagged deleted.
		assertEquals(2, onServer("Company").size());
		assertNotNull(onServer("UploadedNoteFile").get(0).getParseFile("file"));
		// Unlike pinned(), this query does not skip rows flagged deleted, so zero means no local
		// row of the company is left at all.
		assertEquals(0, ParseQuery.getQuery("Company").fromPin("local").whereEqualTo("name", "Gone Ltd").count());
	}

	@Test
	public void b_secondInstallGetsEverythingPicturesIncluded() throws Exception
	{
		// Same user as a_ on a fresh local store, so everything below must have come down in the
		// first sync that logIn waits for.
		logIn(sEmail);

		List<Audit> audits = await(Audit.loadAll());
		assertEquals(1, audits.size());
		Audit audit = audits.get(0);
		assertEquals("Acme", audit.getCompany().getName());
		assertEquals("Sample Standard", audit.getStandard().getName());
		ReqNote note = audit.getNote("r111");
		assertEquals("Door open", note.getExplanation());
		File picture = note.getImages().get(0).getFile();
		assertTrue(Files.exists(picture.toPath()));
		assertEquals(new String(PICTURE), new String(Files.readAllBytes(picture.toPath())));
		// Only Acme: the deleted company's server row is not loaded back.
		assertEquals(1, await(Company.loadAll()).size());
		assertEquals(0, ParseQuery.getQuery("Company").fromPin("local").whereEqualTo("name", "Gone Ltd").count());
		for (String className : new String[]{"Contact", "Plan", "Action", "Task"})
		{
			assertEquals(className, 1, pinned(className));
		}
	}

	@Test
	public void deletionMadeBeforeAFailedSyncReachesTheServerWithTheNextSync() throws Exception
	{
		logInSubscribed();
		Company company = new Company();
		company.setName("Gone Ltd");
		company.save();
		waitFor("the local save", () -> pinned("Company") == 1);
		syncThroughService();
		// The first sync puts the company on the server, so the later deletion has to update an
		// existing row.
		assertEquals(1, onServer("Company").size());

		company.delete();
		// pinned() skips rows flagged deleted, so this passes once the local row is flagged or
		// gone.
		waitFor("the local deletion", () -> pinned("Company") == 0);
		// Kept so that the second restart can point the app at the real server again.
		String server = System.getProperty("parse.server");
		restartApp("http://127.0.0.1:1/parse/"); // the server cannot be reached
		// This sync cannot reach any server; the deletion must outlive it in the local store.
		syncThroughService();
		// The restart keeps the local store, so the sync after it still has the deletion to send.
		restartApp(server);
		syncThroughService();

		// The server keeps the row and marks it deleted rather than dropping it.
		assertTrue(onServer("Company").get(0).getBoolean("deleted"));
		assertEquals(0, await(Company.loadAll()).size());
	}

	@Test
	public void picturesGoUpOnlyOnWifiWhenConnectivityComesBack() throws Exception
	{
		logInSubscribed();
		Note note = new Note();
		note.setExplanation("Free note");
		note.save();
		// addImages returns the AppFile; its data object's "file" field shows whether the
		// picture's bytes were uploaded.
		AppFile appFile = note.addImages(Collections.singletonList(picture())).get(0);
		waitFor("local saves", () -> pinned("UploadedNoteFile") == 1);

		setNetwork(ConnectivityManager.TYPE_MOBILE); // "sync images on Wi-Fi only" is on by default
		syncThroughService();
		// On mobile data the file row itself syncs, but without its file.
		assertEquals(1, onServer("UploadedNoteFile").size());
		assertNull(appFile.getDataObject().getParseFile("file"));

		setNetwork(ConnectivityManager.TYPE_WIFI);
		syncThroughService();
		// A URL on the ParseFile means the file itself was uploaded.
		assertNotNull(appFile.getDataObject().getParseFile("file").getUrl());
	}

	@Test
	public void mainActivitySyncsEveryMinuteAndFinishesAnsweredNotes() throws Exception
	{
		logInSubscribed();
		// The sample standard is initialized before use so that its requirements, such as r111,
		// can be looked up.
		Standard standard = Standard.findByTemplateId("sample-standard");
		Standard.initialize(standard);
		Audit audit = new Audit();
		audit.setStandard(standard);
		audit.save();
		ReqNote note = new ReqNote(audit, standard.getRequirement("r111"));
		note.setEvaluation("A");
		note.save();
		waitFor("local saves", () -> pinned("RequirementNote") == 1);
		syncThroughService(); // the audit is not on the server yet when the note is checked
		// Because the audit was not on the server at check time, this first sync leaves the note
		// unfinished.
		assertFalse(onServer("RequirementNote").get(0).getBoolean("isFinished"));

		// A 90-second limit covers more than one period of MainActivity's one-minute sync. Each
		// round idles the main looper so the timer's callbacks run, then waits one second before
		// reading the server again.
		long end = System.currentTimeMillis() + 90000;
		while (!onServer("RequirementNote").get(0).getBoolean("isFinished"))
		{
			assertTrue("no sync within 90 s", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(1000);
		}
		// the sync that finished it pins it clean only after its save
		waitForBackgroundSyncs();
		ParseObject pinnedNote = ParseQuery.getQuery("RequirementNote").fromPin("local").getFirst();
		assertTrue(pinnedNote.getBoolean("isFinished"));
		// syncDirty false means the local copy no longer waits for an upload.
		assertFalse(pinnedNote.getBoolean("syncDirty"));
	}

	// - Helpers -----

	private static void waitForBackgroundSyncs() throws Exception
	{
		// THREAD_POOL_EXECUTOR is a ThreadPoolExecutor; getActiveCount counts tasks being run, not
		// queued ones.
		waitFor("background syncs", () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
	}

	/** Signs a new user up, buys the cloud subscription and logs in; returns the e-mail. */
	private String logInSubscribed() throws Exception
	{
		String email = signUp().getEmail();
		logIn(email);
		return email;
	}

	/** Logs in through LoginActivity with the cloud subscription owned; after the first sync MainActivity opens. */
	private void logIn(String email) throws Exception
	{
		// Owned before LoginActivity starts, since the login reads the store's purchases.
		PaidStore.own("ifs_auditmanager_cloud");
		LoginActivity login = launch(LoginActivity.class);
		((EditText) login.findViewById(R.id.edt_email)).setText(email);
		((EditText) login.findViewById(R.id.edt_password)).setText(PASSWORD);
		login.findViewById(R.id.btn_login).performClick();
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda hand the started intent out of the wait.
		waitFor("MainActivity after the first sync", () -> (next[0] = nextStarted(login)) != null);
		assertEquals(login.getString(R.string.initial_sync_started), lastToast());
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		// Kept in mMain so closeMain can destroy this activity after the test.
		mMain = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
	}

	/** The app's process starts again (its local store stays) with its Parse Server setting pointing at the given server. */
	private void restartApp(String server) throws Exception
	{
		// setProperty returns the previous value, which the finally block puts back even if the
		// restart throws.
		String setting = System.setProperty("parse.server", server);
		try
		{
			resetProcessState();
			// onCreate runs the app's start-up again, which now reads the changed parse.server
			// property.
			RuntimeEnvironment.getApplication().onCreate();
		}
		finally
		{
			System.setProperty("parse.server", setting);
		}
	}

	/** The connection comes back: MainActivity's NetworkConnectivityEventReceiver starts DataSyncService, run here. */
	private static void syncThroughService() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Idling the main looper delivers the broadcast, and the receiver asks for the service.
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric records the service start instead of running it, so the test takes the
		// intent and runs DataSyncService itself.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(DataSyncService.class.getName(), intent.getComponent().getClassName());
		DataSyncService service = Robolectric.buildService(DataSyncService.class, intent).create().startCommand(0, 1).get();
		// The service stops itself when its sync is done, which marks the end of the sync.
		waitFor("the sync", () -> shadowOf(service).isStoppedBySelf());
	}

	private static void setNetwork(int type)
	{
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Application.CONNECTIVITY_SERVICE);
		// Makes a connected network of the given type the active one, with subtype 0.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static Uri picture() throws Exception
	{
		// Every call writes the same cache file, overwriting the one before.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
		Files.write(file.toPath(), PICTURE);
		return Uri.fromFile(file);
	}

	private static int pinned(String className) throws Exception
	{
		return ParseQuery.getQuery(className).fromPin("local").whereNotEqualTo("deleted", true).count();
	}

	private static List<ParseObject> onServer(String className) throws Exception
	{
		// Filtering on createdBy leaves out rows that other tests' users put on the server.
		return ParseQuery.getQuery(className).whereEqualTo("createdBy", ParseUser.getCurrentUser()).find();
	}

	private static <R> R await(AsyncCall<R> call) throws Exception
	{
		Object[] result = new Object[1];
		// The callback stores the result's data; a load whose data is null never satisfies the
		// wait below.
		call.setCallback(r -> result[0] = r.getData());
		waitFor("the load", () -> result[0] != null);
		return (R) result[0];
	}
}
