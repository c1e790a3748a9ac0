package com.dravarix.android.ui.audit;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravarix.android.AppTestCase;
import com.dravarix.android.R;
import com.dravarix.android.data.AsyncResult;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Company;
import com.dravarix.android.models.Model;
import com.dravarix.android.models.Standard;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.audit.chapters.ReqDetailDialogPager;
import com.dravarix.android.ui.helpservices.HelpServiceDialog;
import com.dravarix.android.ui.notes.NoteSelectionDialog;
import com.dravarix.android.ui.login.LoginActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.function.Predicate;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Steps shared by the audit tests: an audit as the audit screen saves it, opened from the drawer's audit list. */
public abstract class AuditJobs extends AppTestCase
{
	/** Closes the dialogs the app keeps in static fields, while this test's windows still exist. */
	@After
	public void dismissDialogs()
	{
		ReqDetailDialogPager.dismissDialog();
		NoteSelectionDialog.dismissDialog();
		HelpServiceDialog.dismissDialog();
	}

	/** Signs up, then logs in through LoginActivity after the billing stand-in owns the given SKUs; returns MainActivity. */
	protected static MainActivity logIn(String... skus) throws Exception
	{
		return Robolectric.buildActivity(MainActivity.class, logInThroughLoginActivity(skus)).setup().get();
	}

	/** A new audit of the sample standard, saved as AuditDashScreen.saveNewAudit does. */
	protected static Audit newAudit() throws Exception
	{
		AtomicReference<AsyncResult<List>> standards = new AtomicReference<>();
		Standard.loadAll().setCallback(standards::set);
		waitFor("standards", () -> standards.get() != null);
		Company company = new Company();
		company.setName("Acme");
		company.setTown("Berlin");
		company.save();
		Audit audit = new Audit();
		audit.setName("Audit " + System.nanoTime());
		audit.setStandard((Standard) standards.get().getData().get(0));
		audit.setCompany(company);
		audit.setDate();
		audit.getStandard().useLangCode("en");
		audit.setSelectedLocale("en");
		audit.save();
		return audit;
	}

	/** What the local store holds for the audit's requirement (the app's screens keep their own Audit objects), or null. */
	protected static <O extends Model> O stored(Class<O> type, Audit audit, String requirementId) throws Exception
	{
		ParseQuery<ParseObject> query = Model.query(type);
		for (O model : Model.findSync(type, query.whereEqualTo("audit", audit.getDataObject()).whereNotEqualTo("deleted", true)))
		{
			if (requirementId.equals(model.getDataObject().getString("requirementId")))
			{
				return model;
			}
		}
		return null;
	}

	/** Opens the audit from the drawer's audit list, as a user does. */
	protected static void openAudit(MainActivity main, Audit audit) throws Exception
	{
		NavigationView nav = main.findViewById(R.id.nav_view);
		main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_audits));
		click(main.getWindow().getDecorView(), audit.getName());
		waitFor("audit detail", () -> find(main.getWindow().getDecorView(), "Checklist") != null);
	}

	/** Clicks the list row (or view) that shows the text, once it is shown. */
	protected static void click(View root, String text) throws Exception
	{
		waitFor(text, () -> find(root, text) != null);
		View view = find(root, text);
		while (view.getParent() instanceof View && !(view.getParent() instanceof RecyclerView) && !view.hasOnClickListeners()
			&& !(view instanceof TabLayout.TabView))
		{
			view = (View) view.getParent();
		}
		view.performClick();
	}

	/** Waits for the exported file with the extension and taps Share on its message; returns the file. */
	protected static File exported(MainActivity main, String extension) throws Exception
	{
		File dir = new File(main.getExternalFilesDir(null), "IFSAudits");
		waitFor(extension + " file", () -> dir.list() != null && String.join(",", dir.list()).contains("." + extension));
		click(main.getWindow().getDecorView(), "Share");
		Intent share = nextStarted(main);
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File file = new File(((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(file.getName().endsWith("." + extension) && file.length() > 0);
		return file;
	}

	/** Runs what the main looper holds (dialog buttons post their clicks). */
	protected static void idle()
	{
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the item with the text in the list of the dialog shown last. */
	protected static void choose(String item)
	{
		ListView list = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof ListView);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			if (item.equals(list.getAdapter().getItem(i).toString()))
			{
				list.performItemClick(null, i, i);
			}
		}
	}

	/** The shown view whose text is the given text, or null. */
	protected static View find(View view, String text)
	{
		return find(view, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
	}

	/** The first shown view that matches, or null. */
	protected static View find(View view, Predicate<View> match)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return null;
		}
		if (match.test(view))
		{
			return view;
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = find(((ViewGroup) view).getChildAt(i), match);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}
}
