/*
 * Models a plan stored as a Parse "Plan" object holding a name, an optional icon, an optional
 * audit and an "actionsArray" of action objects, while its tasks are gathered from the Task query
 * and matched by plan ID. Start date, end date and the contact set are derived from the in-memory
 * tasks and actions, so each mutator changes a list, calls updateStartTime and updateEndTime (task
 * changes also call updateContacts) and then saves. loadAll and loadPlansWithActions run on
 * AsyncExec: they fetch plans with fallbacks, fetch all tasks once, attach actions and subtasks
 * through loadActionsAndSubtasks, then attach top-level tasks. The create factories build a plan
 * and call setDate on it.
 */
package com.dravarix.android.models;

import android.content.Context;

import com.dravarix.android.App;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncExec;
import com.dravarix.android.data.DataEvent;
import com.dravarix.android.data.IOUtil;
import com.dravarix.android.data.SubscriptionBased;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import timber.log.Timber;

@SubscriptionBased
@ParseClassName("Plan")
public class Plan extends Model {

    private static final String TAG = Plan.class.getSimpleName();

    private Audit audit;
    private String mPlanName;
    /**
     * Taken from the icon when the plan is built and never written to the Parse object; only the
     * icon pointer is stored.
     */
    private String mIconUrl;
    private Date mPlanStartDate, mPlanEndDate;
    private List<Task> mTasks = new ArrayList<>();
    private List<Action> mActions = new ArrayList<>();
    private Set<Contact> mContacts = new HashSet<>();
    private final static DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("dd.MM.yyyy");

    /**
     * Blocks on fetchIfNeeded for both objects, so it may reach the network; if that throws, the
     * "audit" pointer is not stored but the in-memory audit is still set.
     */
    public Plan(Audit audit) {
        try {
            getDataObject().fetchIfNeeded().put("audit", audit.getDataObject().fetchIfNeeded());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        setAudit(audit);
    }

    /**
     * Restores audit, name and icon URL from the stored fields, each in its own try so a failed
     * fetch leaves the others intact. The task and action lists are still empty here, so the date
     * updates at the end leave both dates null; the loaders fill them later.
     */
    public Plan(ParseObject object) {
        super(object);
        if (getDataObject().has("audit")) {
            try {
                if (getDataObject().getParseObject("audit").fetchIfNeeded() != null) {
                    Audit audit = new Audit(getDataObject().fetchIfNeeded().getParseObject("audit").fetchIfNeeded());
                    setAudit(audit);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (getDataObject().has("name")) {
            try {
                String name = getDataObject().fetchIfNeeded().getString("name");
                setPlanName(name);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (getDataObject().has("planIcon")) {
            try {
                if (getDataObject().getParseObject("planIcon").fetchIfNeeded() != null) {
                    PlanIcon icon = new PlanIcon(getDataObject().getParseObject("planIcon").fetchIfNeeded());
                    setIconUrl(icon.getImageUrl());
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        updateStartTime();
        updateEndTime();
    }

    /**
     * Writes only the stored name; mPlanName, and so getPlanName, stays null until setPlanName is
     * called.
     */
    public Plan(String planName) {
        getDataObject().put("name", planName);
    }

    /**
     * A null icon leaves the plan without "planIcon"; otherwise the fetched icon is stored as a
     * pointer and its URL cached.
     */
    public Plan(String planName, PlanIcon icon) {
        if (icon != null) {
            try {
                if (icon.getDataObject().fetchIfNeeded() != null) {
                    getDataObject().put("planIcon", icon.getDataObject().fetchIfNeeded());
                    setIconUrl(icon.getImageUrl());
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        setPlanName(planName);
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    private void setIconUrl(String mIconUrl) {
        this.mIconUrl = mIconUrl;
    }

    public void setPlanName(String planName) {
        getDataObject().put("name", planName);
        mPlanName = planName;
    }

    public String getPlanName() {
        return mPlanName;
    }

    public void setAudit(Audit audit) {
        this.audit = audit;
    }

    public Audit getAudit() {
        return audit;
    }

    /**
     * Returns null rather than an empty string when no task or action supplies a start date;
     * getFormattedEndDate does the same.
     */
    public String getFormattedStartDate() {
        if (mPlanStartDate == null) {
            return null;
        } else {
            long stamp = mPlanStartDate.getTime();
            return DATE_FORMAT.print(stamp);
        }
    }

    public String getFormattedEndDate() {
        if (mPlanEndDate == null) {
            return null;
        }
        long stamp = mPlanEndDate.getTime();
        return DATE_FORMAT.print(stamp);
    }

    public Date getPlanStartDate() {
        return mPlanStartDate;
    }

    public Date getPlanEndDate() {
        return mPlanEndDate;
    }

    public Set<Contact> getContacts() {
        return mContacts;
    }

    /**
     * Null is ignored. The task and its alarm are deleted before dates and contacts are recomputed
     * from the remaining tasks, then the plan is saved.
     */
    public void deleteTask(Task task, Context context) {
        if (task != null) {
            mTasks.remove(task);
            task.deleteAndRemoveAlarm(context);
            updateStartTime();
            updateEndTime();
            updateContacts();
            save();
        }
    }

    /**
     * Rebuilds the stored array from scratch: removing and saving first keeps addAllUnique from
     * merging old entries with the new ones. The given list becomes mActions itself, so later
     * changes by the caller show up in the plan. Each save failure is only printed; listeners are
     * notified through DataEvent either way.
     */
    public void setActions(List<Action> actionList) {
        getDataObject().remove("actionsArray");
        try {
            getDataObject().save();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        List<ParseObject> objects = new ArrayList<>();
        if (actionList != null) {
            for (Action action : actionList) {
                // Each action is saved and referenced as the object itself: a locally pinned
                // action has no objectId yet.
                action.save();
                objects.add(action.getDataObject());
            }
        }
        getDataObject().addAllUnique("actionsArray", objects);
        mActions = actionList;
        updateStartTime();
        updateEndTime();

        try {
            getDataObject().save();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        DataEvent.send(2, this);
    }

    /**
     * Actions already in mActions, by equals, are skipped and not saved again; the plan is still
     * saved and the event sent even for a null or empty list.
     */
    public void addActionList(List<Action> actionList) {
        List<ParseObject> objects = new ArrayList<>();
        if (actionList != null && !actionList.isEmpty()) {
            for (Action action : actionList) {
                if (!mActions.contains(action)) {
                    action.save();
                    mActions.add(action);
                    objects.add(action.getDataObject());
                }
            }
        }

        getDataObject().addAllUnique("actionsArray", objects);
        updateStartTime();
        updateEndTime();

        try {
            getDataObject().save();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        DataEvent.send(2, this);
    }

    /**
     * Null is ignored; an action not in the list still triggers a full rewrite of the stored array
     * through setActions.
     */
    public void removeAction(Action action) {
        if (action == null) {
            return;
        }
        if (mActions.contains(action)) {
            mActions.remove(action);
        }
        setActions(mActions);
    }

    /**
     * A task already in the list is not added twice, but it is still saved and its alarm set
     * again.
     */
    public void addTask(Task task, Context context) {
        if (!mTasks.contains(task)) {
            mTasks.add(task);
        }
        task.saveAndSetAlarm(context);
        updateStartTime();
        updateEndTime();
        updateContacts();
        save();
    }

    /**
     * Replaces the entry with the same UUID, moving it to the end of the list; iterating over a
     * copy avoids a ConcurrentModificationException from removing while looping. Contacts are not
     * recomputed here.
     */
    public void onTaskUpdate(Task task) {
        List<Task> taskList = new ArrayList<>(mTasks);
        for (Task currentTask : taskList) {
            if (currentTask.getUUId().equals(task.getUUId())) {
                mTasks.remove(currentTask);
                mTasks.add(task);
            }
        }
        updateStartTime();
        updateEndTime();
        save();
    }

    /**
     * Sets the earliest non-null start across tasks and actions. The seed is the first task's
     * start, replaced by the first action's start when there are actions; the loop keeps the
     * current value unless it is null or later than a candidate. Example: task starts on day 10
     * and day 5 and an action on day 7 give seed 7, then 7, 5, 5, so the result is day 5. With no
     * tasks and no actions it is null.
     */
    public void updateStartTime() {

        if (mTasks == null || mTasks.isEmpty()) {
            mPlanStartDate = null;
        } else {
            mPlanStartDate = mTasks.get(0).getTaskStartDate();
        }

        if (mActions == null || mActions.isEmpty()) {
            if ((mTasks == null || mTasks.isEmpty()) && mPlanStartDate == null) {
                return;
            }
        } else {
            mPlanStartDate = mActions.get(0).getDateStart();
        }

        ArrayList<Date> startDateList = new ArrayList<>();
        for (Task task : mTasks) {
            startDateList.add(task.getTaskStartDate());
        }
        for (Action action : mActions) {
            startDateList.add(action.getDateStart());
        }
        for (Date startDate : startDateList) {
            if (startDate == null) {
                continue;
            }
            mPlanStartDate = mPlanStartDate != null && !mPlanStartDate.after(startDate) ? mPlanStartDate : startDate;
        }
    }

    /**
     * Mirror of updateStartTime that keeps the latest non-null end: the current value is replaced
     * when it is null or before a candidate. Example: task ends on day 3 and day 9 and an action
     * end on day 4 give seed 4, then 4, 9, 9, so the result is day 9.
     */
    public void updateEndTime() {

        if (mTasks == null || mTasks.isEmpty()) {
            mPlanEndDate = null;
        } else {
            mPlanEndDate = mTasks.get(0).getTaskEndDate();
        }

        if (mActions == null || mActions.isEmpty()) {
            if ((mTasks == null || mTasks.isEmpty()) && mPlanEndDate == null) {
                return;
            }
        } else {
            mPlanEndDate = mActions.get(0).getDateEnd();
        }

        ArrayList<Date> endDateList = new ArrayList<>();
        for (Task task : mTasks) {
            endDateList.add(task.getTaskEndDate());
        }
        for (Action action : mActions) {
            endDateList.add(action.getDateEnd());
        }
        for (Date endDate : endDateList) {
            if (endDate == null) {
                continue;
            }
            mPlanEndDate = mPlanEndDate != null && !mPlanEndDate.before(endDate) ? mPlanEndDate : endDate;
        }
    }

    /**
     * Rebuilds the set as the union of task and action contacts; with no tasks it returns with the
     * set empty, so action contacts are collected only alongside tasks.
     */
    private void updateContacts() {
        mContacts.clear();

        if (mTasks == null || mTasks.isEmpty()) {
            return;
        }

        for (Task task : mTasks) {
            mContacts.addAll(task.getContacts());
        }
        for (Action action : mActions) {
            for (Contact contact : action.getContacts()) {
                if (!mContacts.contains(contact)) {
                    mContacts.add(contact);
                }
            }
        }
    }

    public List<Task> getTasks() {
        return mTasks;
    }


    public List<Action> getActions() {
        return mActions;
    }

    /**
     * Deletes only the tasks and actions currently in memory, before the plan object itself.
     */
    @Override
    public void delete() {
        for (Task task : mTasks) {
            task.delete();
        }
        for (Action action : mActions) {
            action.delete();
        }
        super.delete();
    }

    /**
     * Runs on a background executor. Plans come from query, then, only when subscription is
     * enabled and the previous result is null, from queryNetwork and then queryLocalStore; if all
     * give null the call returns null. A failed task query falls back to the network, then to an
     * empty list, so plans still load without tasks.
     */
    public static AsyncCall<List<Plan>> loadAll() {
        return AsyncExec.exec(new Callable<List<Plan>>() {
            @Override
            public List<Plan> call() throws Exception {

                User.getCurrentUser();
                List<Plan> plans = null;

                try {
                    ParseQuery<ParseObject> query = query(Plan.class);
                    plans = findSync(Plan.class, query);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (plans == null && App.getSettingsStore().isSubscriptionEnabled()) {
                    Timber.tag(TAG).d("Local query failed. Try query from Network");
                    try {
                        ParseQuery<ParseObject> query = queryNetwork(Plan.class);
                        plans = findSync(Plan.class, query);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                if (plans == null && App.getSettingsStore().isSubscriptionEnabled()) {
                    Timber.tag(TAG).d("Local query failed. Try query from local store");

                    try {
                        ParseQuery<ParseObject> query = queryLocalStore(Plan.class);
                        plans = findSync(Plan.class, query);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                if (plans == null) {
                    return null;
                }

                List<Task> tasks = null;

                try {
                    ParseQuery<ParseObject> query = query(Task.class).include("action");
                    tasks = findSync(Task.class, query);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (tasks == null) {
                    try {
                        Timber.tag(TAG).d("Local query failed. Try query from Network");
                        ParseQuery<ParseObject> query = queryNetwork(Task.class).include("action");
                        tasks = findSync(Task.class, query);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                if (tasks == null) {
                    tasks = new ArrayList<>();
                }

                // Groups tasks by their plan ID so each plan looks up only its own tasks; the loop
                // below still checks each task's plan ID and skips subtasks, which
                // loadActionsAndSubtasks attaches to actions.
                Map<String, List<Task>> planToTasks = IOUtil.groupBy(tasks, Task.getPlanIdMapper());

                // Actions and subtasks go first so the date and contact updates after top-level
                // tasks see both lists.
                for (Plan plan : plans) {
                    plan.loadActionsAndSubtasks(tasks);
                }

                for (Plan plan : plans) {
                    // Attach the plan's top-level tasks
                    List<Task> planTasks = planToTasks.get(plan.getId());
                    if (planTasks != null) {
                        for (Task task : planTasks) {
                            if (!task.isSubtask() && task.getPlan() != null && task.getPlan().getId().equals(plan.getId())) {
                                task.refreshContacts();
                                plan.mTasks.add(task);
                            }
                        }
                        // Dates and contacts are recomputed here only for plans that have tasks in
                        // the map; others keep the values set by loadActionsAndSubtasks.
                        plan.updateStartTime();
                        plan.updateEndTime();
                        plan.updateContacts();
                    }

                    // Each loaded plan is pinned locally in the background, whether or not it has
                    // tasks.
                    plan.getDataObject().pinInBackground();
                }

                return plans;
            }
        });
    }

    /**
     * Follows loadAll with three differences: plans must have an "actionsArray" that is not equal
     * to "[]", there is no local-store fallback, and the plans are not pinned.
     */
    public static AsyncCall<List<Plan>> loadPlansWithActions() {
        return AsyncExec.exec(new Callable<List<Plan>>() {
            @Override
            public List<Plan> call() throws Exception {

                User.getCurrentUser();
                List<Plan> plans = null;

                try {
                    ParseQuery<ParseObject> query = query(Plan.class).whereExists("actionsArray")
                            .whereNotEqualTo("actionsArray", "[]");
                    plans = findSync(Plan.class, query);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (plans == null && App.getSettingsStore().isSubscriptionEnabled()) {
                    Timber.tag(TAG).d("Local query failed. Try query from Network");
                    try {
                        ParseQuery<ParseObject> query = queryNetwork(Plan.class).whereExists("actionsArray")
                                .whereNotEqualTo("actionsArray", "[]");
                        plans = findSync(Plan.class, query);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                if (plans == null) {
                    return null;
                }

                List<Task> tasks = null;

                try {
                    ParseQuery<ParseObject> query = query(Task.class).include("action");
                    tasks = findSync(Task.class, query);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (tasks == null) {
                    try {
                        Timber.tag(TAG).d("Local query failed. Try query from Network");
                        ParseQuery<ParseObject> query = queryNetwork(Task.class).include("action");
                        tasks = findSync(Task.class, query);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                if (tasks == null) {
                    tasks = new ArrayList<>();
                }

                Map<String, List<Task>> planToTasks = IOUtil.groupBy(tasks, Task.getPlanIdMapper());

                for (Plan plan : plans) {
                    plan.loadActionsAndSubtasks(tasks);
                }

                for (Plan plan : plans) {
                    // Attach the plan's top-level tasks
                    List<Task> planTasks = planToTasks.get(plan.getId());
                    if (planTasks != null) {
                        for (Task task : planTasks) {
                            if (!task.isSubtask() && task.getPlan() != null && task.getPlan().getId().equals(plan.getId())) {
                                task.refreshContacts();
                                plan.mTasks.add(task);
                            }
                        }
                        plan.updateStartTime();
                        plan.updateEndTime();
                        plan.updateContacts();
                    }
                }

                return plans;
            }
        });
    }

    /**
     * Does nothing when "actionsArray" is absent, leaving mActions as it was. Otherwise the list
     * is rebuilt from the array, skipping duplicates and actions without a requirement ID; a value
     * that is not a List leaves mActions empty.
     */
    private void loadActionsAndSubtasks(List<Task> tasks) {
        if (getDataObject().has("actionsArray")) {
            mActions.clear();
            if (getDataObject().get("actionsArray") instanceof List) {
                for (ParseObject actionData : (List<ParseObject>) getDataObject().get("actionsArray")) {
                    Action action = new Action(actionData);
                    if (!mActions.contains(action) && action.getRequirementId() != null) {
                        mActions.add(action);
                    }
                }
            }
            // Register each action with its audit and attach the action's subtasks
            for (Action action : mActions) {
                Audit actionAudit = action.getAudit();
                if (actionAudit == null) {
                    continue;
                }
                actionAudit.addAction(action);
                actionAudit.refreshRequirements();
                // Scans every task for each action, attaching subtasks whose action UUID matches
                // this action's.
                for (Task task : tasks) {
                    if (task.isSubtask() && task.getAction() != null && action.getDataObject() != null && task.getAction().getUUId().equals(action.getUUId())) {
                        task.refreshContacts();
                        action.addSubtask(task);
                    }
                }
            }

            // Recompute plan dates and contacts from the loaded actions
            updateStartTime();
            updateEndTime();
            updateContacts();
        }
    }

    /**
     * Links both ways: the constructor points the plan at the audit and setPlan points the audit
     * back at the plan.
     */
    public static Plan create(Audit audit) {
        final Plan plan = new Plan(audit);
        plan.setDate();
        audit.setPlan(plan);
        return plan;
    }

    public static Plan create(String planName, PlanIcon icon) {
        final Plan plan = new Plan(planName, icon);
        plan.setDate();
        return plan;
    }

    public static Plan create(ParseObject dataObject) {
        final Plan plan = new Plan(dataObject);
        plan.setDate();
        return plan;
    }
}
