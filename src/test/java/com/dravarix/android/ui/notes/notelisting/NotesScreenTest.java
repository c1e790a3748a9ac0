/*
 * Drives the notes screen under Robolectric: listing, search, pull to refresh, swipe delete,
 * adding pictures to a new note, editing and mailing it, and appending a note to an audit
 * requirement's note. notesScreenWithTwoNotes signs up and saves two notes through the new-note
 * dialog, one after the other. titles reads the list back as note explanations in adapter order,
 * so list assertions check the order as well as the content. search sets the search view's text
 * and then advances the main looper 300 ms, so delayed work posted by the text change runs before
 * the list is read.
 */
package com.dravarix.android.ui.notes.notelisting;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravarix.android.AppTestCase;
import com.dravarix.android.R;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Note;
import com.dravarix.android.models.Requirement;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.audit.chapters.ParentChapterItem;
import com.dravarix.android.ui.audit.chapters.RequirementItem;
import com.dravarix.android.ui.audit.dashboard.AuditItem;
import com.dravarix.android.ui.base.SearchView;
import com.dravarix.android.ui.imagefullscreen.ImageFullScreenActivity;
import com.dravarix.android.ui.imagefullscreen.TouchImageView;
import com.dravarix.android.ui.notes.imagelisting.ImagePickActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import static com.dravarix.android.ui.base.Steps.items;
import static com.dravarix.android.ui.base.Steps.newAudit;
import static com.dravarix.android.ui.base.Steps.swipeLeft;
import static com.dravarix.android.ui.base.Steps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NotesScreenTest extends AppTestCase
{
	@Test
	public void listsNewestFirstSearchesRefreshesAndDeletesBySwipe() throws Exception
	{
		MainActivity main = notesScreenWithTwoNotes();
		RecyclerView recycler = main.findViewById(R.id.rcv_header_list_screen_recycler);
		// The note saved later comes first: "Clean the floor" was added after "Check the fridge".
		assertEquals("[Clean the floor, Check the fridge]", titles(recycler).toString());

		search(main, "fridge");
		assertEquals("[Check the fridge]", titles(recycler).toString());
		// An empty search text brings both notes back.
		search(main, "");
		assertEquals(2, titles(recycler).size());

		// A note stored without the screen hearing of it shows after a pull to refresh.
		Note quiet = new Note();
		quiet.setExplanation("Order gloves");
		quiet.setDate();
		// The note is pinned directly, without going through the screen, so only the refresh below
		// can make it appear.
		quiet.getDataObject().pin("local");
		pullToRefresh(main);
		waitFor("refreshed", () -> titles(recycler).size() == 3);

		// Swiping adapter position 2 removes "Clean the floor", as the titles left below show.
		// titles only counts NoteItem rows, so adapter positions and title indexes need not match.
		swipeLeft(recycler, 2);
		waitFor("deleted", () -> titles(recycler).size() == 2);
		assertEquals("[Order gloves, Check the fridge]", titles(recycler).toString());
	}

	@Test
	public void pullToRefreshKeepsTheSearchFilter() throws Exception
	{
		MainActivity main = notesScreenWithTwoNotes();
		RecyclerView recycler = main.findViewById(R.id.rcv_header_list_screen_recycler);

		search(main, "fridge");
		// The refresh starts while the "fridge" filter is set, and the filter must still hold
		// after the refresh ends.
		SwipeRefreshLayout refresh = pullToRefresh(main);
		waitFor("refreshed", () -> !refresh.isRefreshing());
		assertEquals("[Check the fridge]", titles(recycler).toString());
	}

	@Test
	public void newNoteWithPictureIsEditedAndSentAsMailAfterStorageGrant() throws Exception
	{
		signUp();
		MainActivity main = launch(MainActivity.class);
		main.findViewById(R.id.ll_dashboard_notes).performClick();
		main.findViewById(R.id.btn_action).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edt_explanation)).setText("Broken tile");
		ViewGroup images = dialog.findViewById(R.id.view_image_handler);
		// The two pictures have different sizes, so each full-screen view can be matched to its
		// own picture.
		int[][] sizes = {{64, 48}, {50, 70}};
		for (int[] size : sizes)
		{
			// Each round clicks the holder's last child to start a pick, and each pick adds one
			// child. After two rounds there are three children.
			images.getChildAt(images.getChildCount() - 1).performClick();
			ShadowActivity.IntentForResult pick = Shadows.shadowOf(main).getNextStartedActivityForResult();
			assertEquals(100, pick.requestCode);

			// The picker copies the chosen picture and answers with its file Uri.
			File picture = new File(main.getCacheDir(), "tile" + size[0] + ".png");
			ImageIO.write(new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB), "png", picture);
			// The picker is built from the intent the dialog sent and set up, so it starts its own
			// activity. That started intent is then answered with the picture's file Uri.
			ActivityController<ImagePickActivity> picker = Robolectric.buildActivity(ImagePickActivity.class, pick.intent).setup();
			Shadows.shadowOf(picker.get()).receiveResult(Shadows.shadowOf(picker.get()).getNextStartedActivity(),
					Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
			// The picker's result intent is passed back to the main activity as the answer to the
			// dialog's pick, under the same intent.
			Shadows.shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Shadows.shadowOf(picker.get()).getResultIntent());
		}
		// Three children: the two added pictures plus the one that starts a pick.
		assertEquals(3, images.getChildCount());
		for (int i = 0; i < sizes.length; i++)
		{
			// Each tile shows its picture, fitted (centre-cropped) to the tile; a tap shows it full screen at its own size.
			ImageView tile = images.getChildAt(i).findViewById(R.id.imv_image);
			String fitted = loadedPicture(tile);
			assertEquals(tile.getWidth() + "x" + tile.getHeight(), fitted);
			images.getChildAt(i).performClick();
			Intent full = nextStarted(main);
			// The tap may start other activities first, so started intents are read in order until
			// the full-screen one is found.
			while (!full.getComponent().getClassName().equals(ImageFullScreenActivity.class.getName()))
			{
				full = nextStarted(main);
			}
			// The full-screen screen is built from the intent the tap started and set up, so its
			// image view has the picture loaded.
			ImageFullScreenActivity shown = Robolectric.buildActivity(ImageFullScreenActivity.class, full).setup().get();
			assertTrue(shown.findViewById(R.id.imv_full_screen_image) instanceof TouchImageView);
			assertEquals(sizes[i][0] + "x" + sizes[i][1], loadedPicture(shown.findViewById(R.id.imv_full_screen_image)));
		}
		dialog.findViewById(R.id.btn_save_notes).performClick();

		RecyclerView recycler = main.findViewById(R.id.rcv_header_list_screen_recycler);
		waitFor("the note", () -> titles(recycler).size() == 1);
		// Tapping the note row opens it again for editing. Its saved text and the same three image
		// children must come back.
		tap(recycler, NoteItem.class);
		Dialog edit = ShadowDialog.getLatestDialog();
		EditText explanation = edit.findViewById(R.id.edt_explanation);
		assertEquals("Broken tile", explanation.getText().toString());
		assertEquals(3, ((ViewGroup) edit.findViewById(R.id.view_image_handler)).getChildCount());
		explanation.setText("Broken tile, hall");
		edit.findViewById(R.id.lnl_send_note_as_mail).performClick();
		// Sending as mail first asks for storage permission with request code 1112. Nothing is
		// sent before the grant below.
		assertEquals(1112, Shadows.shadowOf(main).getLastRequestedPermission().requestCode);

		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
		Shadows.shadowOf(main.getApplication()).grantPermissions(storage);
		// The grant is set on the application and then delivered by hand to the activity's
		// callback with the same code 1112. That callback is what goes on to start the mail.
		main.onRequestPermissionsResult(1112, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		// The started intent carries the mail intent as its EXTRA_INTENT, as a chooser does.
		Intent mail = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Broken tile, hall"));
		// One stream per picture: the two pictures are attached, and the child that starts a pick
		// is not.
		assertEquals(2, mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void noteIsAppendedToTheChosenRequirementsNote() throws Exception
	{
		signUp();
		newAudit("Acme");

		MainActivity main = launch(MainActivity.class);
		main.findViewById(R.id.ll_dashboard_notes).performClick();
		main.findViewById(R.id.btn_action).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edt_explanation)).setText("Door seal torn");
		// Adding to a requirement opens a picker dialog listing the audits, which needs the audit
		// made by newAudit above.
		dialog.findViewById(R.id.lnl_add_to_requirement).performClick();

		RecyclerView audits = ShadowDialog.getLatestDialog().findViewById(R.id.rcv_header_list_screen_recycler);
		waitFor("the audits", () -> !items(audits, AuditItem.class).isEmpty());
		tap(audits, AuditItem.class);
		RecyclerView requirements = ShadowDialog.getLatestDialog().findViewById(R.id.rcv_header_list_screen_recycler);
		((FlexibleAdapter<IFlexible>) requirements.getAdapter()).expand((IFlexible) items(requirements, ParentChapterItem.class).get(0));
		// The first requirement row is kept, so its audit and requirement can be looked up after
		// the tap.
		RequirementItem first = items(requirements, RequirementItem.class).get(0);
		tap(requirements, RequirementItem.class);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// The first entry of the choice dialog is picked, and the note's text must then arrive in
		// that requirement's note.
		Shadows.shadowOf(choice).clickOnItem(0);

		Requirement requirement = first.getReqState().getRequirement();
		Audit chosen = first.getReqState().getAudit();
		// The note is attached asynchronously, so the test waits until the audit has a note for
		// that requirement id.
		waitFor("the requirement's note", () -> chosen.getNote(requirement.getRequirementId()) != null);
		assertEquals("Door seal torn", chosen.getNote(requirement.getRequirementId()).getExplanation());
	}

	private static void search(Activity main, String text)
	{
		((SearchView) main.findViewById(R.id.srv_header_list_screen_search)).setSearchText(text);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** Signs up, opens the notes from the dashboard and adds two notes; returns the activity. */
	private MainActivity notesScreenWithTwoNotes() throws Exception
	{
		signUp();
		MainActivity main = launch(MainActivity.class);
		main.findViewById(R.id.ll_dashboard_notes).performClick();
		addNote(main, "Check the fridge");
		addNote(main, "Clean the floor");
		RecyclerView recycler = main.findViewById(R.id.rcv_header_list_screen_recycler);
		waitFor("two notes", () -> titles(recycler).size() == 2);
		return main;
	}

	/** Pulls the list down, as a user does to reload it; returns the refresh layout. */
	private static SwipeRefreshLayout pullToRefresh(MainActivity main) throws Exception
	{
		SwipeRefreshLayout refresh = main.findViewById(R.id.swipe_refresh_layout);
		// The listener sits in SwipeRefreshLayout's private field "mListener" and is read by
		// reflection. getDeclaredField throws NoSuchFieldException if the library names it
		// differently.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
		return refresh;
	}

	private static void addNote(Activity main, String text) throws Exception
	{
		main.findViewById(R.id.btn_action).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edt_explanation)).setText(text);
		dialog.findViewById(R.id.btn_save_notes).performClick();
		// Waiting for the dialog to close keeps the next addNote from reading this dialog as the
		// latest one.
		waitFor("note saved", () -> !dialog.isShowing());
	}

	/**
	 * Only NoteItem rows are read, in adapter order. Other rows are skipped.
	 */
	private static List<String> titles(RecyclerView recycler)
	{
		List<String> titles = new ArrayList<>();
		for (NoteItem item : items(recycler, NoteItem.class))
		{
			titles.add(item.getNote().getExplanation());
		}
		return titles;
	}
}
