/*
 * Wraps a Parse "Action" record that belongs to an audit and names its requirement by id, and
 * keeps the audit, contacts and subtasks in memory beside it. Saving gives the record a local UUID
 * the first time, saves it, and then registers it with the cached audit and saves that audit.
 * Deleting works in the reverse order. The alarm variants wrap save and delete with AlarmUtil.
 * After loading an action from a relation query, call initialize so the audit is cached and the
 * contacts are loaded; actions sort by start date with undated ones last.
 */
package com.dravarix.android.models;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dravarix.android.data.AlarmUtil;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.Mapper;
import com.dravarix.android.data.SubscriptionBased;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@SubscriptionBased
@ParseClassName("Action")
public class Action extends Model implements Comparable<Action>{

    /**
     * Filled only by initialize or setActionContacts; it starts empty for an action built from a
     * ParseObject.
     */
    private List<Contact> mContacts = new ArrayList<>();
    /**
     * Held in memory only; addSubtask and deleteSubtask change it, and nothing here reads subtasks
     * back from the data object.
     */
    private List<Task> mSubtasks = new ArrayList<>();
    /**
     * Set by the first constructor, setAudit or initialize; while it is null, save and delete
     * leave the audit untouched and the getters fetch the audit pointer instead.
     */
    private Audit mAudit;
    /**
     * This and isSelected are UI state only and are never written to the data object.
     */
    private boolean hideStatusIcon;
    private boolean isSelected;

    /**
     * Prints two-digit day and month separated by dots, then the year.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("dd.MM.YYYY");


    //********** Construction ************//

    public Action(Audit audit, Requirement requirement) {
        // Stores a pointer to the audit's data object, but only the requirement's id string, which
        // getRequirement later resolves through the audit.
        this.getDataObject().put("audit", audit.getDataObject());
        this.getDataObject().put("requirementId", requirement.getRequirementId());
        this.mAudit = audit;
    }

    public Action(ParseObject dataObject){
        super(dataObject);
    }

    // **********API for client use *********//
    // Set the audit object. Should be set when initialising this action from a relation query.
    public void setAudit(Audit audit) {
        mAudit = audit;
    }

    /**
     * Prefers the cached audit. Otherwise it fetches the audit pointer synchronously and returns
     * null if there is no pointer or the fetch fails.
     */
    private String getAuditId() {
        if (mAudit != null) return mAudit.getId();

        ParseObject object = null;
        try {
            final ParseObject audit = getDataObject().getParseObject("audit");
            // fetchIfNeeded goes to the network only when the pointed-to audit has no data yet; a
            // ParseException is printed and leads to a null result.
            object = audit == null ? null : audit.fetchIfNeeded();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (object != null) {
            Audit a = new Audit(object);
            return a.getId();
        }

        return null;
    }

    public Audit getAudit() {
        if (mAudit != null) return mAudit;

        ParseObject object = null;
        try {
            // Both this action and its audit pointer are fetched synchronously, so this can block;
            // a missing "audit" key yields null.
            if (getDataObject().fetchIfNeeded() != null && getDataObject().fetchIfNeeded().has("audit")) {
                object = getDataObject().fetchIfNeeded().getParseObject("audit").fetchIfNeeded();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (object != null) {
            return new Audit(object);
        }

        return null;
    }

    /**
     * Maps an action to its audit id, which may trigger a synchronous fetch for each action
     * mapped.
     */
    static Mapper<Action, String> getAuditIdMapper() {
        return new Mapper<Action, String>() {
            @Override
            public String map(Action arg) {
                return arg.getAuditId();
            }
        };
    }

    public String getRequirementId() {
        try {
            return getDataObject().fetchIfNeeded().getString("requirementId");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A failed fetch gives an empty id, so getRequirement then asks the audit for "".
        return "";
    }

    public Requirement getRequirement() {
        // Without a cached audit, each getAudit call can fetch synchronously again.
        if (getAudit() == null) return null;
        return getAudit().getRequirement(getRequirementId());
    }

    @Override
    public void save() {
        // The localUUID is assigned only once, before the first save, so findActionById and the
        // alarms can identify the action.
        if (getUUId() == null) {
            this.getDataObject().put("localUUID", UUID.randomUUID().toString());
        }
        super.save();
        // The audit is updated only after this action is saved, so it records a persisted object.
        if (mAudit != null) {
            mAudit.addAction(this);
            mAudit.save();
        }
    }

    /**
     * set alarm
     *
     * @param context context object from activity
     */
    public void saveAndSetAlarm(Context context) {
        save();
        // Saving first guarantees the UUID exists before the alarm is scheduled.
        AlarmUtil.setAlarmForAction(context, this);
    }

    @Override
    public void delete() {
        // The action is detached from the audit and the audit is saved before the action itself is
        // deleted.
        if (mAudit != null) {
            mAudit.deleteAction(this);
            mAudit.save();
        }
        super.delete();
    }

    public void deleteAndRemoveAlarm(Context context) {
        // The alarm is cancelled while the action's data is still present.
        AlarmUtil.cancelAlarmForAction(context, this);
        delete();
    }

    public String getName() {
        // A non-empty "action" value wins over "name", which is the field setName writes; if both
        // are missing or empty, the result is "".
        if (getDataObject().has("action") && getDataObject().getString("action") != null &&
                !getDataObject().getString("action").isEmpty()) {
            return getDataObject().getString("action");
        }

        if (getDataObject().has("name") && getDataObject().getString("name") != null &&
                !getDataObject().getString("name").isEmpty()) {
            return getDataObject().getString("name");
        }

        return "";
    }

    public String getExplanation() {
        if (getDataObject().has("explanation") && getDataObject().getString("explanation") != null &&
                !getDataObject().getString("explanation").isEmpty()) {
            return getDataObject().getString("explanation");
        }

        return "";
    }

    public String getFormattedDateStart() {
        Date d = getDateStart();
        // Returns null, not an empty string, when no start date is set.
        return d != null ? DATE_FORMAT.print(d.getTime()) : null;
    }

    public String getFormattedDateEnd() {
        Date d = getDateEnd();
        return d != null ? DATE_FORMAT.print(d.getTime()) : null;
    }

    public Date getDateStart() {
        return getDataObject().getDate("dateStart");
    }

    public Date getDateEnd() {
        return getDataObject().getDate("dateEnd");
    }

    public List<Contact> getContacts() {
        return mContacts;
    }

    public List<Task>getSubtasks() {
        return mSubtasks;
    }

    public void setName(String name) {
        getDataObject().put("name", name);
    }

    public void setExplanation(String explanation) {
        getDataObject().put("explanation", explanation);
    }

    public void setDateStart(Date dateStart) {
        getDataObject().put("dateStart", dateStart);
    }

    public void setDateEnd(Date dateEnd) {
        getDataObject().put("dateEnd", dateEnd);
    }

    public void setActionContacts(List<Contact> contacts) {
        // Only the contacts held in mContacts are removed from the relation, so relation entries
        // never loaded into memory stay in place.
        ParseRelation<ParseObject> relation = getDataObject().getRelation("contacts");
        for (Contact c : mContacts) {
            relation.remove(c.getDataObject());
        }
        mContacts = new ArrayList<>();
        if (contacts != null) {
            for (Contact c : contacts) {
                // Each contact is saved before being related so the relation points at a stored
                // object; the action is then saved in the background, so the method returns before
                // that save ends.
                c.save();
                relation.add(c.getDataObject());
                mContacts.add(c);
            }
        }
        getDataObject().saveInBackground();
    }

    //adds subtasks to the client model and saves them to cloud
    public void addSubtask(Task subtask) {
        // Only tasks flagged as subtasks and not already listed are added, but the task and this
        // action are saved in every case.
        if (subtask.isSubtask() && !mSubtasks.contains(subtask)) {
            mSubtasks.add(subtask);
        }
        subtask.save();
        save();
    }

    //deletes subtask from the client model & the tasks in the client list and saves to cloud
    public void deleteSubtask(Task subtask, Context context) {
        // A null subtask does nothing; a non-null one is deleted and its alarm cancelled even when
        // it is not in the list.
        if (subtask != null) {
            if (mSubtasks.contains(subtask)) {
                mSubtasks.remove(subtask);
            }
            subtask.deleteAndRemoveAlarm(context);
            save();
        }
    }

    // sets the audit and loads the contact list from the relation
    public boolean initialize(Audit forAudit) {
        setAudit(forAudit);

        ParseQuery<ParseObject> query = getDataObject().getRelation("contacts").getQuery();
        // When Contact syncing is not allowed, the query reads the "local" pin instead of the
        // server.
        if (!canSyncModel(Contact.class)) {
            query.fromPin("local");
        }

        // An action not yet saved has no objectId, so its contacts are left as they were and the
        // result is still true; only a query failure returns false.
        if (this.getDataObject().getObjectId() != null) {
            try {
                mContacts = Contact.findSync(Contact.class, query);
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @Override
    public int compareTo(@NonNull Action another) {
        // Undated actions sort after dated ones and compare equal to each other; for example, a
        // dated action versus an undated one returns -1.
        if (getDateStart() != null && another.getDateStart() != null) {
            return getDateStart().compareTo(another.getDateStart());
        }
        if (getDateStart() == null && another.getDateStart() == null) return 0;
        return getDateStart() == null ? 1 : -1;
    }

    //****** Action static methods **********/
    public static AsyncCall<Action> findActionById(String Id){
        // Matches on the localUUID field, not the Parse objectId.
        final ParseQuery query = query(Action.class);
        query.whereEqualTo("localUUID", Id);
        return findOne(Action.class, query);
    }

    public String getUUId(){
        return getDataObject().getString("localUUID");
    }

    public static AsyncCall<List<Action>> findAllActions(){
        ParseQuery query = query(Action.class);
        return find(Action.class, query);
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean statusIsHidden() {
        return hideStatusIcon;
    }

    public void hideStatus(boolean hide) {
        hideStatusIcon = hide;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public boolean isFinished() {
        // A missing flag reads as false.
        return getDataObject().getBoolean("finished");
    }

    public void setFinished(boolean finished) {
        getDataObject().put("finished", finished);
    }

    public void markAsUserEdited(boolean userEdited) {
        getDataObject().put("edited", userEdited);
    }

    public boolean isEdited() {
        return getDataObject().getBoolean("edited");
    }
}
