/*
 * Wraps a Parse "RequirementNote" object as a note with a completion flag, an explanation, a
 * formatted creation time and attached image files. Images are AppFile records that point back to
 * the note; they are read from the local pin named "local" and cached in mAppFiles, which
 * addImages and deleteImage keep in step and which delete empties before the note itself is
 * removed. findAll asynchronously lists notes with no audit, newest first.
 */
package com.dravarix.android.models;

import android.content.Context;
import android.net.Uri;

import com.dravarix.android.R;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.ParseDataUtil;
import com.dravarix.android.data.SubscriptionBased;
import com.dravarix.android.ui.notes.imagelisting.NoteImageHandler;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@SubscriptionBased
@ParseClassName("RequirementNote")
public class Note extends Model implements NoteImageHandler {

  /**
   * Prints day, month and four-digit year separated by dots; TIME_FORMAT prints 24-hour hours and
   * minutes.
   */
  private final static DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("dd.MM.yyyy");
  private final static DateTimeFormatter TIME_FORMAT = DateTimeFormat.forPattern("HH:mm");

  /**
   * Cache of this note's image records; empty means not yet loaded, so hasImages is false until
   * getImages or addImages fills it.
   */
  private List<AppFile> mAppFiles = new ArrayList<>();

  public Note() {
  }

  public Note(ParseObject object) {
    super(object);
  }

  public boolean isCompleted() {
    return getDataObject().getBoolean("completed");
  }

  public String getExplanation() {
    return ParseDataUtil.optString(getDataObject(), "explanation");
  }

  public void setExplanation(String explanation) {
    getDataObject().put("explanation", explanation);
  }

  /**
   * Prefers the stored "localCreatedAt" over the server creation time and returns an empty string
   * when neither is set; otherwise the date and time texts fill the two arguments of
   * R.string.date_at_time.
   */
  public String getCreationTime(Context context) {
    Date date = ParseDataUtil.optDate(getDataObject(), "localCreatedAt");
    if (date == null) {
      date = getDataObject().getCreatedAt();
    }

    if (date == null) {
      return "";
    } else {
      return String.format(context.getString(R.string.date_at_time),
        DATE_FORMAT.print(date.getTime()), TIME_FORMAT.print(date.getTime()));
    }

  }

  private List<AppFile> getPhotos() {
    ParseQuery<ParseObject> query = query(AppFile.class);
    query.whereEqualTo("note", getDataObject());
    query.fromPin("local");

    List<AppFile> result;
    try {
      result = findSync(AppFile.class, query);
    } catch (ParseException e) {
      e.printStackTrace();
      return null;
    }

    mAppFiles = result;

    return result;
  }

  @Override
  public void deleteImage(AppFile appFile) {
    if (appFile != null) {
      appFile.delete();
      mAppFiles.remove(appFile);
    }
  }

  public boolean hasImages() {
    return !mAppFiles.isEmpty();
  }

  @Override
  public List<AppFile> getImages() {
    // An empty cache triggers a local-pin query on each call; when that query throws, getPhotos
    // returns null, so callers can get null here.
    if (mAppFiles.isEmpty()) {
      return getPhotos();
    }

    return mAppFiles;
  }

  @Override
  public List<AppFile> addImages(List<Uri> fileUris) {
    List<AppFile> result = new ArrayList<>();
    for (Uri imageUri : fileUris) {
      File imgFile = new File(imageUri.getPath());
      if (imgFile.exists()) {
        AppFile appFile = new AppFile(imgFile);
        appFile.setNote(this);
        appFile.save();
        result.add(appFile);
      }
    }

    mAppFiles.addAll(result);
    return result;
  }

  /**
   * Creates new AppFile records from the given files' absolute paths rather than reusing the
   * passed objects.
   */
  public void appendImages(List<AppFile> appFiles) {
    List<Uri> toBeAdded = new ArrayList<>();
    for (AppFile appFile : appFiles) {
      toBeAdded.add(Uri.parse(appFile.getFile().getAbsolutePath()));
    }

    addImages(toBeAdded);

  }

  @Override
  public void delete() {
    // The cache is filled if needed and its images are deleted here, before the note itself.
    getImages();
    for (AppFile appFile : mAppFiles) {
      appFile.delete();
    }
    mAppFiles.clear();

    super.delete();
  }

  public static AsyncCall<List<Note>> findAll() {
    ParseQuery<ParseObject> query = query(Note.class);
    query.whereEqualTo("audit", null);
    query.addDescendingOrder("localCreatedAt");

    return find(Note.class, query);
  }
}
