/*
 * Wraps a Parse "Task" object that hangs off either an Action or a Plan, and keeps in-memory lists
 * of its contacts and requirements. When a task is built from an existing ParseObject, the action
 * and plan are resolved first, then the contacts are queried, then the requirements are rebuilt
 * from the stored ids through the linked audit. Contacts are persisted at once through the
 * "contacts" relation. Requirements stay in memory until save() writes them as "requirementIds",
 * together with a "localUUID" assigned on the first save; findTaskById later looks tasks up by
 * that UUID.
 */
package com.dravarix.android.models;

import android.content.Context;

import com.dravarix.android.App;
import com.dravarix.android.data.AlarmUtil;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncExec;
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
import java.util.concurrent.Callable;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import timber.log.Timber;

@SubscriptionBased
@ParseClassName("Task")
public class Task extends Model {
    /**
     * Used only as the Timber log tag when refreshContacts falls back to the network.
     */
    private static final String TAG = Task.class.getSimpleName();
    /**
     * Prints the day, month and four-digit year, separated by dots, for the two formatted-date
     * getters.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("dd.MM.yyyy");
    /**
     * Cached contacts of the "contacts" relation; setContacts, initialize and refreshContacts
     * replace it, and getContacts hands out this same list.
     */
    private List<Contact> mContacts;
    /**
     * Requirements held only in memory; setSelectedRequirements turns them into ids during save().
     */
    private List<Requirement> mRequirements;
    /**
     * Cached wrappers, filled either by the constructors or lazily by getAction and getPlan.
     */
    private Action mAction;
    private Plan mPlan;

    /**
     * A null action leaves the task without an "action" key. mAction is set only after the fetched
     * action object has been stored. A ParseException is printed and the task then has no action.
     */
    public Task(Action action) {
        mContacts = new ArrayList<>();
        mRequirements = new ArrayList<>();
        if (action != null) {
            try {
                if(action.getDataObject().fetchIfNeeded() != null) {
                    getDataObject().fetchIfNeeded().put("action", action.getDataObject().fetchIfNeeded());
                    this.mAction = action;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If fetching the plan throws, neither the "plan" key nor mPlan is set, and the exception is
     * only printed.
     */
    public Task(Plan mPlan) {
        mContacts = new ArrayList<>();
        mRequirements = new ArrayList<>();
        try {
            getDataObject().put("plan", mPlan.getDataObject().fetchIfNeeded());
            this.mPlan = mPlan;
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * The order matters: loadRequirements reads the audit through mAction or mPlan, so both must
     * be resolved before it runs. refreshContacts runs a findSync query here, so building a task
     * already queries the contacts.
     */
    public Task(ParseObject dataObject) {
        super(dataObject);

        mContacts = new ArrayList<>();
        mRequirements = new ArrayList<>();

        mAction = getAction();
        mPlan = getPlan();
        refreshContacts();
        loadRequirements();
    }

    /**
     * Reads "requirementIds" back as requirements of the task's audit (through its action, else
     * its plan), so that the next save keeps them.
     */
    private void loadRequirements() {
        Audit audit = mAction != null ? mAction.getAudit() : mPlan != null ? mPlan.getAudit() : null;
        if (audit == null) {
            return;
        }
        for (String requirementId : getRequirementIds()) {
            Requirement requirement = audit.getRequirement(requirementId);
            if (requirement != null) {
                mRequirements.add(requirement);
            }
        }
    }

    /**
     * Builds the Plan lazily from the "plan" pointer, fetching it when needed. On failure it
     * prints the exception and returns null, and because mPlan stays null the next call tries
     * again.
     */
    public Plan getPlan() {
        if(mPlan == null) {
            try {
                if (getDataObject().fetchIfNeeded().has("plan")) {
                    if (getDataObject().getParseObject("plan").fetchIfNeeded() != null) {
                        try {
                            mPlan = new Plan(getDataObject().fetchIfNeeded().getParseObject("plan").fetchIfNeeded());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return mPlan;
    }

    /**
     * Unlike getPlan, this checks "action" on the unfetched object before fetching, so a key that
     * exists only on the server is not seen here.
     */
    public Action getAction() {
        if (mAction == null && getDataObject().has("action")) {
            try {
                mAction = new Action(getDataObject().fetchIfNeeded().getParseObject("action").fetchIfNeeded());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return mAction;
    }

    /**
     * Returns null, not an empty string, when "dateStart" is unset; getFormattedEndDate does the
     * same for "dateEnd".
     */
    public String getFormattedStartDate() {
        Date taskDate = getTaskStartDate();
        if (taskDate != null) {
            return DATE_FORMAT.print(taskDate.getTime());
        }
        return null;
    }

    public String getFormattedEndDate() {
        Date taskDate = getTaskEndDate();
        if (taskDate != null) {
            return DATE_FORMAT.print(taskDate.getTime());
        }
        return null;
    }

    public Date getTaskStartDate() {
        return getDataObject().getDate("dateStart");
    }

    public Date getTaskEndDate() {
        return getDataObject().getDate("dateEnd");
    }

    public String getName() {
        return getDataObject().getString("name");
    }

    public String getExplanation() {
        // Never returns null: a missing, null or empty "explanation" all yield "".
        return getDataObject().has("explanation") && getDataObject().getString("explanation") != null && !getDataObject().getString("explanation").isEmpty() ?  getDataObject().getString("explanation") : "";
    }

    public void setExplanation(String explanation) {
        getDataObject().put("explanation", explanation);
    }

    /**
     * Parse's getBoolean yields false when "finished" is unset, so new tasks read as unfinished;
     * isSubtask behaves the same way.
     */
    public boolean isFinished() {
        return getDataObject().getBoolean("finished");
    }

    public void setName(String name) {
        getDataObject().put("name", name);
    }

    public void setStartDate(Date startDate) {
        getDataObject().put("dateStart", startDate);
    }

    public void setEndDate(Date endDate) {
        getDataObject().put("dateEnd", endDate);
    }

    public void setFinished(boolean finished) {
        getDataObject().put("finished", finished);
    }

    public void markAsSubTask(boolean isSubtask){
        getDataObject().put("isSubtask", isSubtask);
    }

    public boolean isSubtask() {
        return getDataObject().getBoolean("isSubtask");
    }

    /**
     * The mapper keys each task by getPlanId, and returns null for tasks with no plan.
     */
    static Mapper<Task, String> getPlanIdMapper() {
        return new Mapper<Task, String>() {
            @Override
            public String map(Task task) {
                return task.getPlanId();
            }
        };
    }

    /**
     * Prefers the cached plan. Otherwise it wraps the raw "plan" pointer through Plan.create
     * without fetching it, and returns null when there is no pointer.
     */
    private String getPlanId() {
        if(mPlan != null) {
            return mPlan.getId();
        }
        ParseObject plan = getDataObject().getParseObject("plan");
        if(plan != null) {
            return Plan.create(plan).getId();
        }
        return null;
    }


    public List<Contact> getContacts() {
        return mContacts;
    }

    /**
     * Every contact in the old cache is removed from the relation, then each new contact is saved
     * and added, and only the task object is saved in the background. A null or empty list leaves
     * the relation and the cache empty. A failed fetch skips that relation change, but the contact
     * is still added to the cache.
     */
    public void setContacts(List<Contact> contacts) {
        ParseRelation<ParseObject> relationContacts = getDataObject().getRelation("contacts");
        for (Contact contact : mContacts) {
            try {
                relationContacts.remove(contact.getDataObject().fetchIfNeeded());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        mContacts = new ArrayList<>();
        if (contacts != null && contacts.size() > 0) {
            for (Contact contact : contacts) {
                contact.save();
                try {
                    relationContacts.add(contact.getDataObject().fetchIfNeeded());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                mContacts.add(contact);
            }
        }
        getDataObject().saveInBackground();
    }

    public List<Requirement> getRequirements() {
        return mRequirements;
    }

    /**
     * The list is kept as given and only written out as ids on the next save().
     */
    public void setRequirements(List<Requirement> mRequirements) {
        this.mRequirements = mRequirements;
    }

    /**
     * Loads the contacts of this task.
     *
     * @param plan parent plan for task
     */
    public boolean initialize(Plan plan) {
        // The local pin "local" is used whenever canSyncModel(Contact.class) is false. On a query
        // error it returns false and leaves mContacts untouched; a null result clears the cache
        // and still returns true.
        mPlan = plan;
        ParseQuery<ParseObject> queryContacts = getDataObject().getRelation("contacts").getQuery();
        List<Contact> contacts;
        if(!canSyncModel(Contact.class)) {
            queryContacts.fromPin("local");
        }
        try {
            contacts = Contact.findSync(Contact.class, queryContacts);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
        if (contacts != null) {
            mContacts = contacts;
        }else{
            mContacts.clear();
        }
        return true;
    }

    public void refreshContacts() {
        ParseRelation<ParseObject> relation = getDataObject().getRelation("contacts");
        List<Contact> contacts = new ArrayList<>();
        ParseQuery<ParseObject> query = relation.getQuery();
        boolean networkError = false;
        // This checks Task.class, not Contact.class as initialize does, to decide whether to read
        // from the local pin.
        if(!canSyncModel(Task.class)) {
            query.fromPin("local");
        }
        try {
            contacts = Contact.findSync(Contact.class, query);
        } catch (ParseException e) {
            networkError = true;
            e.printStackTrace();
        }

        // The network is tried only once, and only after the first query threw, subscriptions are
        // enabled and the device is connected. If both queries throw, contacts keeps the empty
        // list created above, so the cache ends up empty.
        if (networkError && App.getSettingsStore().isSubscriptionEnabled() && App.isConnected()) {
            Timber.tag(TAG).d("Local query failed. Try query from Network");
            query = relation.getQuery();
            query.fromNetwork();
            try {
                contacts = Contact.findSync(Contact.class, query);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (contacts != null) {
            mContacts = contacts;
        } else {
            mContacts.clear();
        }
    }

    /**
     * Returns a fresh empty list when the key is missing; otherwise it returns the list Parse
     * holds.
     */
    public List<String> getRequirementIds() {
        List<String> ids = getDataObject().getList("requirementIds");
        return ids == null ? new ArrayList<String>() : ids;
    }

    @Override
    public void save() {
        // The UUID is assigned only once; later saves keep it, so findTaskById can keep finding
        // the task.
        if (getUUId() == null) {
            getDataObject().put("localUUID", UUID.randomUUID().toString());
        }
        // The ids are written before super.save() so that they are stored by the same save.
        setSelectedRequirements();
        super.save();
    }

    @Override
    public void delete() {
        super.delete();
    }

    /**
     * Deletes the task and cancels its alarm.
     *
     * @param context {@link Context}
     */
    void deleteAndRemoveAlarm(Context context) {
        AlarmUtil.cancelAlarmForTask(context, this);
        delete();
    }

    public void saveAndSetAlarm(Context context) {
        save();
        // The alarm is set after save(), so by then the task always carries a localUUID.
        AlarmUtil.setAlarmForTask(context, this);
    }

    /**
     * Overwrites "requirementIds" with the ids in list order; an empty list stores an empty array
     * rather than removing the key.
     */
    private void setSelectedRequirements() {
        List<String> ids = new ArrayList<>();
        for (Requirement requirement : mRequirements) {
            ids.add(requirement.getRequirementId());
        }
        getDataObject().put("requirementIds", ids);
    }

    /**
     * Runs on AsyncExec. include("plan") brings back the plan data with the task, and initialize
     * then loads the contacts; the boolean that initialize returns is ignored here.
     */
    public static AsyncCall<Task> findTaskById(final String localUUID) {
        return AsyncExec.exec(new Callable<Task>() {
            @Override
            public Task call() throws Exception {
                ParseQuery<ParseObject> query = query(Task.class);
                query.whereEqualTo("localUUID", localUUID);
                query.include("plan");
                Task task = findOneSync(Task.class, query);
                task.initialize(task.getPlan());
                return task;
            }
        });
    }


    public String getUUId() {
        return getDataObject().getString("localUUID");
    }

    public static AsyncCall<List<Task>> findAllTasks() {
        // The query has no constraints, so it returns every Task that Model.find can reach.
        return Model.find(Task.class, query(Task.class));
    }
}
