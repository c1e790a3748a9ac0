/*
 * Extends the note with requirement data stored in the same "RequirementNote" class: an audit
 * pointer, requirement ID, evaluation, specification, URLs, bookmark and finished flags, with
 * field names kept in KEY_. The in-memory audit ties the note to that audit's note collection, so
 * save adds and delete removes the note there and saves the audit. Images passed through
 * appendImages are tracked in a separate list that replaceImages deletes.
 */
package com.dravarix.android.models;

import android.net.Uri;

import com.dravarix.android.data.Mapper;
import com.dravarix.android.data.SubscriptionBased;
import com.dravarix.android.ui.notes.imagelisting.NoteImageHandler;
import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SubscriptionBased
@ParseClassName("RequirementNote")
public class ReqNote extends Note implements NoteImageHandler {

  /**
   * Separate from Note's private image cache; holds only files passed to appendImages here.
   */
  private final List<AppFile> mAppFiles = new ArrayList<>();
  private Audit mAudit;

  /**
   * Stores the audit as a pointer and the requirement by its ID, and keeps the audit in memory so
   * save and delete update it.
   */
  public ReqNote(Audit audit, Requirement requirement) {
    getDataObject().put(KEY_.AUDIT, audit.getDataObject());
    getDataObject().put(KEY_.REQUIREMENT_ID, requirement.getRequirementId());

    mAudit = audit;
  }

  public ReqNote(ParseObject object) {
    super(object);
  }

  void setAudit(Audit audit) {
    mAudit = audit;
  }

  /**
   * Uses the in-memory audit when set, otherwise wraps the stored pointer; null when neither
   * exists.
   */
  private String getAuditId() {
    if (mAudit != null) {
      return mAudit.getId();
    } else {
      ParseObject parseObject = getDataObject().getParseObject(KEY_.AUDIT);
      return parseObject != null ? new Audit(parseObject).getId() : null;
    }
  }

  /**
   * Used to group notes by audit ID, so notes without an audit map to null.
   */
  static Mapper<ReqNote, String> getAuditIdMapper() {
    return new Mapper<ReqNote, String>() {
      @Override
      public String map(ReqNote obj) {
        return obj.getAuditId();
      }
    };
  }

  public String getEvaluation() {
    return getDataObject().getString(KEY_.EVALUATED);
  }

  public void setEvaluation(String evaluated) {
    getDataObject().put(KEY_.EVALUATED, evaluated);
  }

  /**
   * Returns a fresh empty list when "urls" is absent; adding to that list changes nothing stored.
   */
  public List<String> getURLs() {
    return getDataObject().getList("urls") == null ? new ArrayList<String>() :
      getDataObject().<String>getList("urls");
  }

  public void setURLs(List<String> urlsList) {
    getDataObject().put("urls", urlsList);
  }

  @Override
  public String getExplanation() {
    return getDataObject().getString(KEY_.EXPLANATION);
  }

  @Override
  public void setExplanation(String explanation) {
    getDataObject().put(KEY_.EXPLANATION, explanation);
  }

  public void setBookmark(boolean namedReq) {
    getDataObject().put(KEY_.ISBOOKMARKED, namedReq);
  }

  public boolean isBookmarked() {
    return getDataObject().getBoolean(KEY_.ISBOOKMARKED);
  }

  public String getRequirementId() {
    return getDataObject().getString(KEY_.REQUIREMENT_ID);
  }

  public void setSpecification(String specification) {
    getDataObject().put(KEY_.SPECIFICATION, specification);
  }

  public String getSpecifications() {
    return getDataObject().getString(KEY_.SPECIFICATION);
  }

  public boolean isFinished() {
    return getDataObject().getBoolean("isFinished");
  }

  public void setFinished(boolean finished) {
    getDataObject().put("isFinished", finished);
  }

  /**
   * Creates new AppFile records through Note.addImages and also tracks the passed objects, which
   * replaceImages later deletes.
   */
  @Override
  public void appendImages(List<AppFile> appFiles) {
    List<Uri> toBeAdded = new ArrayList<>();
    for (AppFile appFile : appFiles) {
      toBeAdded.add(Uri.parse(appFile.getFile().getAbsolutePath()));
    }

    addImages(toBeAdded);
    mAppFiles.addAll(appFiles);
  }

  /**
   * Deletes only files tracked by appendImages; iterator.remove drops each entry while looping
   * without a ConcurrentModificationException.
   */
  public void replaceImages(List<AppFile> appFiles) {
    Iterator<AppFile> iterator = mAppFiles.iterator();
    while (iterator.hasNext()) {
      AppFile appFile = iterator.next();
      appFile.delete();
      iterator.remove();
    }

    appendImages(appFiles);
  }

  /**
   * Saves the note first, then adds it to the in-memory audit and saves that; a note built from a
   * ParseObject has no audit until setAudit is called, so only the note is saved.
   */
  @Override
  public void save() {
    super.save();

    if (mAudit != null) {
      mAudit.addNote(this);
      mAudit.save();
    }
  }

  /**
   * Removes the note from its audit and saves the audit before Note.delete removes the images and
   * the note.
   */
  @Override
  public void delete() {
    if (mAudit != null) {
      mAudit.deleteNote(this);
      mAudit.save();
    }

    super.delete();
  }

  private static final class KEY_ {
    private static final String EVALUATED = "evaluated";
    private static final String EXPLANATION = "explanation";
    private static final String ISBOOKMARKED = "isBookmark";
    private static final String REQUIREMENT_ID = "requirementId";
    private static final String SPECIFICATION = "specification";
    private static final String AUDIT = "audit";
  }
}
