/*
 * Tests the requirement page of an audit checklist as a user works it: saving an evaluation,
 * deleting a cleared note, help items, a scanned QR code in the URL list, calendar and mail export
 * of an action, contacts on an action, picked pictures, text loaded from notes, and dictation.
 * Each test begins with openRequirement, which signs up unless signUpOnce was cleared, saves a new
 * audit, launches MainActivity and taps down to requirement 1.1.1, leaving mAudit, mMain and
 * mDialog set. Saves land in the local store later, so results there are read through stored()
 * inside waitFor.
 */
package com.dravarix.android.ui.audit.chapters;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.dravarix.android.App;
import com.dravarix.android.models.Action;
import com.dravarix.android.models.Note;
import com.dravarix.android.models.ReqNote;
import com.dravarix.android.ui.notes.imagelisting.ImagePickActivity;
import com.dravarix.android.ui.scanner.ScannerActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import com.dravarix.android.R;
import com.dravarix.android.models.Audit;
import com.dravarix.android.ui.MainActivity;
import com.dravarix.android.ui.audit.AuditJobs;
import com.dravarix.android.ui.contacts.ContactListDialogTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ReqDetailViewTest extends AuditJobs
{
	private Audit mAudit;
	private MainActivity mMain;
	private Dialog mDialog;
	/**
	 * openRequirement skips its own sign-up when this is false; textIsLoadedFromANote clears it
	 * because it signs up and saves a note before opening the page.
	 */
	private boolean signUpOnce = true;

	/** Opens requirement 1.1.1 from the audit's checklist; returns its page. */
	private ReqDetailView openRequirement() throws Exception
	{
		if (signUpOnce)
		{
			signUp();
		}
		mAudit = newAudit();
		mMain = launch(MainActivity.class);
		openAudit(mMain, mAudit);
		View root = mMain.getWindow().getDecorView();
		// Each click waits until its text is shown, so the chapter, then the sub-chapter, then the
		// requirement row is tapped as soon as it appears.
		click(root, "1.Management");
		click(root, "1.1");
		click(root, "1.1.1");
		// The requirement opens in a dialog whose pager can hold more than one page, so the page
		// is picked by its numbering text, not by index.
		mDialog = ShadowDialog.getLatestDialog();
		waitFor("requirement page", () -> page(mDialog, "1.1.1") != null);
		return page(mDialog, "1.1.1");
	}

	/** Names an action on the page's action tab and takes the date pickers' first offer as both dates. */
	private static void fillAction(ReqDetailView page, String name) throws Exception
	{
		// Switches the page to its action tab by the tab's label.
		click(page, "Action");
		((EditText) page.findViewById(R.id.edt_action)).setText(name);
		// Both date fields open a DatePickerDialog; the positive button's click is posted, so
		// idle() runs it before the next field is tapped.
		for (int id : new int[]{R.id.edt_from_date, R.id.edt_until_date})
		{
			page.findViewById(id).performClick();
			((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		}
	}

	/** Taps the page's add tile and returns a 60x40 picture from the picker; returns the picture tiles once it shows. */
	private ViewGroup pickPicture(ReqDetailView page) throws Exception
	{
		ViewGroup images = page.findViewById(R.id.view_image_handler);
		// Child 0 is the add tile; once the picture is accepted a second tile appears, which is
		// why the wait below checks for two children.
		images.getChildAt(0).performClick();
		// The picker is started for a result, and the shadow then feeds back the picture's file
		// URI in a Parcelable array under TAG_IMAGE_URI.
		ShadowActivity.IntentForResult pick = Shadows.shadowOf(mMain).getNextStartedActivityForResult();
		assertEquals(ImagePickActivity.class.getName(), pick.intent.getComponent().getClassName());
		File picture = new File(mMain.getCacheDir(), "picked.png");
		// A blank 60x40 PNG gives the app a real file to read; its width of 60 is checked again in
		// the compression test.
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", picture);
		Shadows.shadowOf(mMain).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putExtra("TAG_IMAGE_URI", new Parcelable[]{Uri.fromFile(picture)}));
		waitFor("picture", () -> images.getChildCount() == 2);
		return images;
	}

	private static ReqDetailView page(Dialog dialog, String label)
	{
		ViewPagerCustomDuration pager = dialog.findViewById(R.id.req_details_view_pager);
		for (int i = 0; i < pager.getChildCount(); i++)
		{
			// The cast assumes every pager child is a ReqDetailView; page() returns null while no
			// child has the label yet, which is what the waits poll for.
			ReqDetailView page = (ReqDetailView) pager.getChildAt(i);
			if (label.equals(text(page, R.id.txv_req_numbering)))
			{
				return page;
			}
		}
		return null;
	}

	@Test
	public void evaluationIsSavedToTheNoteWithADefaultAction() throws Exception
	{
		ReqDetailView page = openRequirement();
		page.findViewById(R.id.imv_req_bookmark_header).performClick();
		// Tapping the "B" label picks that evaluation.
		click(page, "B");
		((EditText) page.findViewById(R.id.edt_explanation)).setText("Policy is missing");
		((EditText) page.findViewById(R.id.edt_specifications)).setText("Ask the manager");
		page.findViewById(R.id.btn_req_note_finish).performClick();
		waitFor("note", () -> stored(ReqNote.class, mAudit, "r111") != null);
		ReqNote note = stored(ReqNote.class, mAudit, "r111");
		assertEquals("B", note.getEvaluation());
		assertEquals("Policy is missing", note.getExplanation());
		assertEquals("Ask the manager", note.getSpecifications());
		assertTrue(note.isBookmarked() && note.isFinished());
		// The default action is named from the requirement's numbering, e.g. "Action for 1.1.1"
		// for requirement r111.
		assertEquals("Action for 1.1.1", stored(Action.class, mAudit, "r111").getName());

		// The next button moves the same dialog's pager on to requirement 1.1.2.
		mDialog.findViewById(R.id.btn_next_req).performClick();
		waitFor("next requirement", () -> page(mDialog, "1.1.2") != null);
	}

	@Test
	public void clearingASavedNoteDeletesIt() throws Exception
	{
		ReqDetailView page = openRequirement();
		EditText explanation = page.findViewById(R.id.edt_explanation);
		explanation.setText("Draft");
		page.findViewById(R.id.btn_req_note_finish).performClick();
		waitFor("note", () -> stored(ReqNote.class, mAudit, "r111") != null);
		// The explanation was the only filled field, so finishing with it empty deletes the stored
		// note, shown by the toast and by stored() turning null.
		explanation.setText("");
		page.findViewById(R.id.btn_req_note_finish).performClick();
		assertEquals("Note deleted", lastToast());
		waitFor("deleted note", () -> stored(ReqNote.class, mAudit, "r111") == null);
	}

	@Test
	public void helpDialogShowsTheLinkedHelpItems() throws Exception
	{
		ReqDetailView page = openRequirement();
		View info = page.findViewById(R.id.imv_info);
		// The info icon is visible only once the help items have loaded, so the test waits before
		// tapping it.
		waitFor("help items", () -> info.getVisibility() == View.VISIBLE);
		info.performClick();
		View help = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		// Any one of the three help headings counts as the help items being shown.
		waitFor("help item", () -> find(help, "Why") != null || find(help, "What to check") != null || find(help, "How") != null);
	}

	@Test
	public void scannedCodeLandsInTheUrlList() throws Exception
	{
		ReqDetailView page = openRequirement();
		page.findViewById(R.id.qr_icon).performClick();
		// The first tap only asks for the camera permission; the test grants it and replays the
		// permission result by hand, after which the scanner is started.
		assertEquals(Manifest.permission.CAMERA, Shadows.shadowOf(mMain).getLastRequestedPermission().requestedPermissions[0]);
		Shadows.shadowOf(mMain.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		mMain.onRequestPermissionsResult(6784, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
		Intent scan = nextStarted(mMain);
		assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());
		// ScannerActivity is built from the started intent and handed a decoded QR result;
		// handling it finishes the scanner.
		ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan).create().get();
		scanner.handleResult(new Result("https://example.com/doc", null, null, BarcodeFormat.QR_CODE));
		assertTrue(scanner.isFinishing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("https://example.com/doc", nextStarted(mMain).getDataString());
		page.findViewById(R.id.btn_req_note_finish).performClick();
		waitFor("note", () -> stored(ReqNote.class, mAudit, "r111") != null);
		// Once the note is finished, the scanned URL is the first entry of its URL list.
		assertEquals("https://example.com/doc", stored(ReqNote.class, mAudit, "r111").getURLs().get(0));
	}

	@Test
	public void calendarAndMailWithIcs() throws Exception
	{
		ReqDetailView page = openRequirement();
		fillAction(page, "Write policy");
		page.findViewById(R.id.btn_copy_to_calender).performClick();
		Intent calendar = nextStarted(mMain);
		assertEquals(Intent.ACTION_EDIT, calendar.getAction());
		// The calendar entry is an ACTION_EDIT intent whose title is the action name with an "IFS:
		// " prefix.
		assertEquals("IFS: Write policy", calendar.getStringExtra("title"));
		page.findViewById(R.id.btn_send_action).performClick();
		// Sending the action starts a chooser that wraps an ACTION_SEND_MULTIPLE mail; its first
		// stream is an .ics file with the same summary.
		Intent mail = (Intent) nextStarted(mMain).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		Uri ics = (Uri) mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		assertTrue(new String(Files.readAllBytes(new File(ics.getPath()).toPath())).contains("SUMMARY:IFS: Write policy"));
	}

	@Test
	public void contactChosenAloneIsOnTheActionAfterClosing() throws Exception
	{
		// A contacts provider is registered under the contacts authority and read permission is
		// granted before the page opens, so the contact picker has "Carla" to show.
		Robolectric.setupContentProvider(ContactListDialogTest.DeviceContacts.class, ContactsContract.AUTHORITY);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		ReqDetailView page = openRequirement();
		fillAction(page, "Write policy");
		page.findViewById(R.id.btn_req_note_finish).performClick();
		// The action_saved toast shows the action was stored before any contact was chosen.
		assertEquals(mMain.getString(R.string.action_saved), lastToast());
		// Only a contact is chosen on the saved action, then the page is closed.
		page.findViewById(R.id.btn_select_contact).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		click(picker.getWindow().getDecorView(), "Carla");
		picker.findViewById(R.id.dialog_select_contact_save).performClick();
		mDialog.findViewById(R.id.ic_close_req_detail_dialog).performClick();

		// Tapping 1.1.1 again opens a new dialog with a new page, so the contact it shows must
		// have been kept on the stored action.
		click(mMain.getWindow().getDecorView(), "1.1.1");
		Dialog reopened = ShadowDialog.getLatestDialog();
		waitFor("requirement page", () -> page(reopened, "1.1.1") != null);
		click(page(reopened, "1.1.1"), "Action");
		assertEquals("Carla", text(page(reopened, "1.1.1"), R.id.txv_contact_list));
	}

	@Test
	public void savedActionKeepsItsContactWhenRenamed() throws Exception
	{
		Robolectric.setupContentProvider(ContactListDialogTest.DeviceContacts.class, ContactsContract.AUTHORITY);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		ReqDetailView page = openRequirement();
		fillAction(page, "Write policy");
		page.findViewById(R.id.btn_select_contact).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		click(picker.getWindow().getDecorView(), "Carla");
		picker.findViewById(R.id.dialog_select_contact_save).performClick();
		page.findViewById(R.id.btn_req_note_finish).performClick();
		// Here the contact is chosen before the first save, so it is stored together with the
		// action.
		assertEquals(mMain.getString(R.string.action_saved), lastToast());
		mDialog.findViewById(R.id.ic_close_req_detail_dialog).performClick();

		// The saved action is reopened and only its name is changed.
		click(mMain.getWindow().getDecorView(), "1.1.1");
		Dialog second = ShadowDialog.getLatestDialog();
		waitFor("requirement page", () -> page(second, "1.1.1") != null);
		ReqDetailView again = page(second, "1.1.1");
		click(again, "Action");
		((EditText) again.findViewById(R.id.edt_action)).setText("Write the policy");
		again.findViewById(R.id.btn_req_note_finish).performClick();
		assertEquals(mMain.getString(R.string.action_saved), lastToast());
		second.findViewById(R.id.ic_close_req_detail_dialog).performClick();

		// A third opening checks that the rename and the earlier contact are both on the stored
		// action.
		click(mMain.getWindow().getDecorView(), "1.1.1");
		Dialog third = ShadowDialog.getLatestDialog();
		waitFor("requirement page", () -> page(third, "1.1.1") != null);
		click(page(third, "1.1.1"), "Action");
		assertEquals("Write the policy", text(page(third, "1.1.1"), R.id.edt_action));
		assertEquals("Carla", text(page(third, "1.1.1"), R.id.txv_contact_list));
	}

	@Test
	public void picturesArePickedIntoTheNote() throws Exception
	{
		ReqDetailView page = openRequirement();
		ViewGroup images = pickPicture(page);
		// The tile shows the picture, fitted (centre-cropped) to the tile.
		ImageView tile = images.getChildAt(0).findViewById(R.id.imv_image);
		// loadedPicture is expected to give the loaded picture's size as width x height, and it
		// must equal the tile's own size.
		String fitted = loadedPicture(tile);
		assertEquals(tile.getWidth() + "x" + tile.getHeight(), fitted);
		((EditText) page.findViewById(R.id.edt_explanation)).setText("Photo of the board");
		page.findViewById(R.id.btn_req_note_finish).performClick();
		waitFor("note", () -> stored(ReqNote.class, mAudit, "r111") != null);
		// Finishing the note stores exactly the one picked picture with it.
		assertEquals(1, stored(ReqNote.class, mAudit, "r111").getImages().size());
	}

	@Test
	public void pictureIsKeptWhenItsCompressedCopyCannotBeWritten() throws Exception
	{
		ReqDetailView page = openRequirement();
		// Compression is turned on after the page opens and before the picture is picked.
		App.getSettingsStore().setImageCompressionEnabled(true);
		// A file stands where the compressed pictures' folder belongs, so that folder cannot be made.
		new File(Environment.getExternalStorageDirectory(), "ifs").createNewFile();
		pickPicture(page);
		((EditText) page.findViewById(R.id.edt_explanation)).setText("Photo of the board");
		page.findViewById(R.id.btn_req_note_finish).performClick();
		waitFor("note", () -> stored(ReqNote.class, mAudit, "r111") != null && stored(ReqNote.class, mAudit, "r111").getImages().size() == 1);
		// A width of 60 is the picked picture's own width, so the note keeps the original file
		// when the compressed copy cannot be written.
		assertEquals(60, ImageIO.read(stored(ReqNote.class, mAudit, "r111").getImages().get(0).getFile()).getWidth());
	}

	@Test
	public void textIsLoadedFromANote() throws Exception
	{
		// This test signs up itself so that the note below is saved before the page opens;
		// openRequirement must then not sign up again.
		signUpOnce = false;
		signUp();
		Note note = new Note();
		note.setExplanation("Seen at the gate");
		note.save();
		ReqDetailView page = openRequirement();
		View load = page.findViewById(R.id.btn_load_from_notes);
		// The load button becomes enabled only once notes exist and have loaded.
		waitFor("notes", load::isEnabled);
		load.performClick();
		View notes = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		click(notes, "Seen at the gate");
		notes.findViewById(R.id.dialog_choose_note_add).performClick();
		// Appending to an empty explanation leaves only the note's text, give or take whitespace,
		// hence the trim.
		choose("Append");
		assertEquals("Seen at the gate", text(page, R.id.edt_explanation).trim());
	}

	@Test
	public void speechAsksForTheMicrophone() throws Exception
	{
		ReqDetailView page = openRequirement();
		page.findViewById(R.id.imv_speech_to_text_exp).performClick();
		assertEquals(Manifest.permission.RECORD_AUDIO, Shadows.shadowOf(mMain).getLastRequestedPermission().requestedPermissions[0]);
		Shadows.shadowOf(mMain.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// The permission result is replayed by hand, as in the scanner test.
		mMain.onRequestPermissionsResult(1210, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
		// No recognition service here: a tap then starts nothing and the fields stay editable.
		page.findViewById(R.id.imv_speech_to_text_exp).performClick();
		// With the permission granted and no recognizer, the explanation field stays enabled.
		assertTrue(page.findViewById(R.id.edt_explanation).isEnabled());
	}

	@Test
	public void dictationFillsTheExplanationWhereARecognizerExists() throws Exception
	{
		ResolveInfo service = new ResolveInfo();
		service.serviceInfo = new ServiceInfo();
		service.serviceInfo.packageName = "recognizer";
		service.serviceInfo.name = "recognizer.Service";
		// A resolvable recognition service is registered and the microphone is granted up front,
		// so the first tap starts listening at once.
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ReqDetailView page = openRequirement();
		page.findViewById(R.id.imv_speech_to_text_exp).performClick();
		// While listening, the explanation field is disabled.
		assertFalse(page.findViewById(R.id.edt_explanation).isEnabled());
		Bundle partial = new Bundle();
		partial.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("no policy")));
		ShadowSpeechRecognizer recognizer = Shadows.shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		// A partial result of "no policy" is delivered; the second tap stops listening, which
		// leaves that text in the field and enables it again.
		recognizer.triggerOnPartialResults(partial);
		page.findViewById(R.id.imv_speech_to_text_exp).performClick();
		assertEquals("no policy", text(page, R.id.edt_explanation));
		assertTrue(page.findViewById(R.id.edt_explanation).isEnabled());
	}
}
