/*
 * Static helpers that build Android intents for these tasks: opening files and links, switching or
 * restarting activities, prefilling a calendar event, and sending mail or a file through a
 * chooser. sendMail relies on createIcsFile, which builds an iCalendar invite with ical4j and
 * writes it to a fixed file in external storage. sendNoteAsMail relies on addAttachment and
 * copyFile, which copy each note image into the external cache before it is attached. No state is
 * held in fields; only the files written to storage outlive a call.
 */
package com.dravarix.android.ui.base;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import com.dravarix.android.R;
import com.dravarix.android.models.AppFile;
import com.dravarix.android.models.Contact;
import com.dravarix.android.models.Note;
import com.dravarix.android.models.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.model.ValidationException;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.parameter.Rsvp;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;

public class IntentUtil {

    public static void openFile(Context context, File file) {
        if (file != null && file.exists()) {
            String fileUrl = "*/*";
            int index = file.getName().lastIndexOf(".");
            if (index > -1) {
                String extension =
                        file.getName().substring(index + 1);
                if (!TextUtils.isEmpty(extension)) {
                    fileUrl = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                            extension);
                }
            }

            Intent myIntent = new Intent(Intent.ACTION_VIEW);
            myIntent.setDataAndType(Uri.fromFile(file), fileUrl);
            // The chooser, titled with the localized "open" string, makes the user pick a viewer
            // each time instead of going to a remembered default.
            context.startActivity(Intent.createChooser(myIntent, context.getString(R.string.open)));
        }
    }

    /**
     * Opens the url in the app that handles it. A device with no such app ignores the link.
     */
    public static void openUrl(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // No app can handle this link; ignore it.
        }
    }

    public static void switchToActivity(Activity fromActivity, Class<? extends Activity> activityClass) {
        // finish() only marks this activity to close, so its intent can still be read below and
        // startActivity still runs from it.
        fromActivity.finish();
        Long millis = Calendar.getInstance().getTimeInMillis();
        Intent intent = new Intent(fromActivity, activityClass);
        // CLEAR_TASK together with NEW_TASK empties the current task, so the target becomes its
        // only activity and Back does not return to fromActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Incoming extras are passed on so the target gets the same arguments; with none, the new
        // intent carries no extras.
        if (fromActivity.getIntent().getExtras() != null) {
            intent.putExtras(fromActivity.getIntent().getExtras());
        }
        // Logs the milliseconds spent since millis was read at the top of this method.
        Log.v("switchToActivity", "before startACtivity loaddebug" + (Calendar.getInstance().getTimeInMillis() - millis));
        fromActivity.startActivity(intent);
    }

    /**
     * Resets the task the same way as switchToActivity, but nothing is finished and no extras are
     * copied; NEW_TASK also lets a non-Activity context start an activity.
     */
    public static void startRootActivity(Context context, Class<? extends Activity> activityClass) {
        Intent intent = new Intent(context, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void restartActivity(Activity activity) {
        // getIntent returns the intent this activity was started with, so the state bundle is
        // merged into that same object. The relaunched instance gets the original extras plus the
        // saved state; an activity that is not a StateBundleProvider restarts with the original
        // extras only.
        Intent intent = activity.getIntent();
        if (activity instanceof StateBundleProvider){
            intent.putExtras(((StateBundleProvider)activity).getStateBundle());
        }
        activity.finish();
        activity.startActivity(intent);
    }


    public static void saveToCalendar(@NonNull Context context, String title, String description, Date startDate, Date endDate, String location) {
        // ACTION_EDIT with the calendar event item type asks a calendar app to open its event
        // editor prefilled, and the user still saves the event there. Times are sent as epoch
        // milliseconds and the event is flagged all-day.
        Intent intent = new Intent(Intent.ACTION_EDIT);

        intent.putExtra("description", description);
        intent.setType("vnd.android.cursor.item/event");
        intent.putExtra("allDay", true);

        intent.putExtra("beginTime", startDate.getTime());
        intent.putExtra("endTime", endDate.getTime());
        // Fixed prefixes are put in front of the location and title shown in the editor.
        intent.putExtra("eventLocation", "IFS task: " + location);
        intent.putExtra("title", "IFS: " + title);

        context.startActivity(intent);
    }

    public static void sendMail(@NonNull Context context, @NonNull List<Contact> contacts, String title, String description, String location, Date startDate, Date endDate) {
        Intent i = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

        // One address per contact, kept in the order of contacts and taken as getEmail returns it.
        String[] emails = new String[contacts.size()];
        for (int ii = 0; ii < contacts.size(); ii++) {
            String email = contacts.get(ii).getEmail();
            emails[ii] = email;
        }

        i.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, title);

        // The invite is attached only when createIcsFile returned a file; otherwise EXTRA_STREAM
        // carries an empty list and the mail has no attachment.
        File calendarFile = IntentUtil.createIcsFile(title, description, location, startDate, endDate, contacts);
        List<Uri> uris = new ArrayList<>();
        if (calendarFile != null) {
            uris.add(Uri.fromFile(calendarFile));
        }

        // The cast holds because uris was created as an ArrayList.
        i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<? extends Parcelable>) uris);

        context.startActivity(Intent.createChooser(i, "Send mail"));
    }

    public static void sendNoteAsMail(@NonNull Context context, Note note) {
        Intent i = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.note_mail_subject));
        // The body is a string resource with the note's explanation put into its format
        // placeholder.
        i.putExtra(Intent.EXTRA_TEXT, String.format(context.getString(R.string.note_mail_body), note.getExplanation()));

        ArrayList<Uri> uris = new ArrayList<Uri>();

        // Each image is copied to the external cache first; an image whose copy fails is left out,
        // and the mail still opens with the rest.
        for (AppFile file : note.getImages()) {
            addAttachment(context, uris, file);
        }

        i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        context.startActivity(Intent.createChooser(i, "Send mail"));
    }

    private static void addAttachment(Context context, List<Uri> uris, AppFile appFile) {
        try {
            // The copy keeps the original file name, so two images with the same name write to the
            // same cache file.
            File newFile = new File(context.getExternalCacheDir(), appFile.getName());
            copyFile(appFile.getFile(), newFile);
            Uri uri = Uri.fromFile(newFile);
            // The uri is added only after the copy succeeds. deleteOnExit marks the copy for
            // removal when the VM exits normally, not when the mail is sent.
            uris.add(uri);
            newFile.deleteOnExit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void copyFile(File sourceFile, File destFile) throws IOException {
        @SuppressWarnings("resource")
        FileInputStream fis = new FileInputStream(sourceFile);
        // The nested try/finally blocks close the output stream and then the input stream, even
        // when opening the output or the transfer throws.
        try {
            @SuppressWarnings("resource")
            FileOutputStream fos = new FileOutputStream(destFile);
            try {
                FileChannel source = fis.getChannel();
                FileChannel destination = fos.getChannel();

                // Asks for the whole source, from position 0 through its size, to be copied in one
                // transfer.
                source.transferTo(0, source.size(), destination);
            } finally {
                fos.close();
            }
        } finally {
            fis.close();
        }
    }

    /**
     * Builds a single-event iCalendar invite and writes it to ifsInvite.ics in the external
     * storage root, overwriting any earlier invite of that name. Returns null when that file
     * cannot be opened for writing.
     */
    public static File createIcsFile(String title, String description, String location, Date startDate, Date endDate, @NonNull List<Contact> contacts) {
        // Add one day to the end date
        Calendar gendar = Calendar.getInstance();
        gendar.setTime(endDate);
        // For a date-only event iCalendar treats the end as exclusive, so one day is added: an
        // event ending on day 10 gets DTEND on day 11 and still covers day 10.
        gendar.add(Calendar.DATE, 1);


        // The ical4j Date values hold only a day, so the time of day in startDate and endDate is
        // not kept.
        VEvent event = new VEvent(new net.fortuna.ical4j.model.Date(startDate.getTime()),
                new net.fortuna.ical4j.model.Date(gendar.getTime().getTime()), title);
        // A new random UID on each call makes every generated invite a separate event in the
        // receiving calendar.
        Uid uid = new Uid(UUID.randomUUID().toString());
        event.getProperties().add(uid);
        Description eventDescription = new Description(description);
        event.getProperties().add(eventDescription);
        Location eventLocation = new Location(location);
        event.getProperties().add(eventLocation);

        // Create the organizer and add it to vEvent
        Organizer organizer = new
                Organizer(java.net.URI.create("mailto:" + User.getCurrentUser().getEmail()));
        // The organizer is the user returned by User.getCurrentUser, with their email as the
        // mailto address and their full name as CN.
        organizer.getParameters().add(new Cn(User.getCurrentUser().getFullName()));
        event.getProperties().add(organizer);

        // Each contact becomes a required attendee marked needs-action with an RSVP request, so
        // calendar clients ask every one of them to reply.
        for (Contact contact : contacts) {
            Attendee dev1 = new Attendee(java.net.URI
                    .create("mailto:" + contact.getEmail()));
            dev1.getParameters().add(Role.REQ_PARTICIPANT);
            dev1.getParameters().add(new Cn(contact.getName()));
            dev1.getParameters().add(PartStat.NEEDS_ACTION);
            dev1.getParameters().add(Rsvp.TRUE);
            event.getProperties().add(dev1);
        }

        net.fortuna.ical4j.model.Calendar icsCalendar =
                new net.fortuna.ical4j.model.Calendar();
        // PRODID and VERSION are properties every iCalendar object must carry; the Gregorian scale
        // is stated explicitly.
        icsCalendar.getProperties().add(new ProdId("-//Events Calendar//iCal4j 1.0//EN"));
        icsCalendar.getProperties().add(CalScale.GREGORIAN);
        icsCalendar.getProperties().add(Version.VERSION_2_0);
        icsCalendar.getComponents().add(event);

        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "ifsInvite.ics");

        FileOutputStream fout = null;

        // When the file cannot be opened, the error is logged and null is returned, which sendMail
        // treats as no attachment.
        try {
            fout = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        CalendarOutputter outputter = new CalendarOutputter();
        // Output and validation errors are only logged, and the file is still returned afterwards.
        try {
            outputter.output(icsCalendar, fout);
        } catch (IOException | ValidationException e) {
            e.printStackTrace();
        }

        return file;
    }

    public static void shareFile(@NonNull Context context, @NonNull File file) {
        Intent i = new Intent(android.content.Intent.ACTION_SEND);

        // A single file is shared through a chooser under a text/plain type, whatever the file
        // holds.
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        context.startActivity(Intent.createChooser(i, "Send mail"));
    }
}
