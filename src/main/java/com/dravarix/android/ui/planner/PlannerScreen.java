/*
 * Shows the user's plans in a two-column grid, with open plans in the main adapter and plans whose
 * end date falls before today's midnight in a separate, collapsible recycler below it. Plans
 * arrive asynchronously from Plan.loadAll(); the result is stored in mPlanList, filtered by the
 * current search text and split into the two adapters by onPlansLoaded. Data events from EventBus
 * then change the lists in place, and sortPlans moves a plan between the two adapters when its end
 * date crosses today, then re-sorts both by end date. The nav bar delete button switches the open
 * plans into edit mode, where a tap asks to delete a plan. When the screen is opened with a note,
 * picking a plan starts a task editor for that note instead of the plan detail.
 */
package com.dravarix.android.ui.planner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dravarix.android.R;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncCallback;
import com.dravarix.android.data.AsyncResult;
import com.dravarix.android.data.DataEvent;
import com.dravarix.android.data.OnDataEvent;
import com.dravarix.android.data.OnTabEvent;
import com.dravarix.android.data.TabEvent;
import com.dravarix.android.models.Action;
import com.dravarix.android.models.Note;
import com.dravarix.android.models.Plan;
import com.dravarix.android.models.SearchHelper;
import com.dravarix.android.models.Task;
import com.dravarix.android.ui.base.DividerDecoration;
import com.dravarix.android.ui.base.ListScreen;
import com.dravarix.android.ui.base.SectionHeaderItem;
import com.dravarix.android.ui.base.TextListener;
import com.dravarix.android.ui.base.UiUtil;
import com.dravarix.android.ui.navbar.NavBarListener;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Plans Screen UI
 */
public class PlannerScreen extends ListScreen<View, Void> implements NavBarListener {

    /**
     * When set, picking a plan opens EditTaskScreen with a new Task for that plan and this note
     * instead of PlanDetailScreen.
     */
    @Nullable
    private Note mNote;
    /**
     * Full unfiltered list from the last successful load; search results are taken from it,
     * created plans are inserted at its front and deleted ones removed from it. It is null until
     * the first load result arrives.
     */
    @Nullable
    private List<Plan> mPlanList;
    /**
     * Latest load request; clearing its callback is how a pending result is dropped.
     */
    @Nullable
    private AsyncCall<List<Plan>> mLoadPlansCall;
    /**
     * Passed as the header of every PlanItem and CompletedPlanItem built here, and used to find or
     * add the section they go into.
     */
    @Nullable
    private SectionHeaderItem mHeader;
    /**
     * Last text from the search field, reapplied when a fresh load arrives so a reload keeps the
     * user's filter.
     */
    @Nullable
    private String mSearchText;
    /**
     * Holder for the completed list and its tappable header; it stays GONE while there are no
     * completed plans or while edit mode is on.
     */
    private View mCompletedPlansContainer;
    private RecyclerView mCompletedPlansRecycler;
    private FlexibleAdapter<IFlexible> mCompletedAdapter;

    public PlannerScreen(Context context) {
        super(context);
    }

    public PlannerScreen(Context context, Note note) {
        super(context);
        mNote = note;
    }

    @Override
    protected View onCreateView(Context context, ViewGroup parent, Void arg) {
        // The inflated header layout holds the lnl_new_plan view that onViewCreated wires to the
        // new-plan dialog.
        View headerView = inflateLayout(R.layout.screen_planner_header);
        return headerView;
    }

    @NonNull
    @Override
    protected RecyclerView.LayoutManager onCreateLayoutManager() {
        // Two plan cards per row.
        return new GridLayoutManager(getContext(), 2);
    }

    @Override
    protected void onViewCreated(View rootView, Void arg) {
        super.onViewCreated(rootView, arg);


        // The divider and delete button start disabled and are turned on by setShowEmpty only once
        // plans exist.
        setNavBarShown(true);
        getNavBar().setDividerEnabled(false);
        getNavBar().setDeleteEnabled(false);
        getNavBar().setDeleteListener(new DeleteListener());
        setSearchBackgroundColor(R.color.colorWhite);
        setSearchListener(new SearchListener());

        setEmptyAttributesWithHeader(R.drawable.ic_empty_planner,
                R.string.plans_desc,
                R.color.purpleLight,
                R.drawable.imv_empty_planer_header);

        // The same button doubles as "Cancel" in edit mode: if the first open row is editable,
        // edit mode is on, so the press leaves it instead of opening the new-plan dialog.
        initActionButton(R.string.new_plan, view -> {

            PlanItem header = (PlanItem) getAdapter().getItem(0);
            if (header != null && header.isEditable()) {
                setEditMode(false);
                return;
            }

            onClickNewPlan();
        });

        // The small padding dimension, converted to whole pixels, is the spacing handed to the
        // grid decoration.
        int quarter = (int) getContext().getResources().getDimension(R.dimen.paddingSmall);
        setItemDecoration(new PlanItemDecoration(quarter));
        View newPlanView = rootView.findViewById(R.id.lnl_new_plan);
        // Inflated without a parent because addAdditionalContent attaches it to the screen below
        // the main list.
        mCompletedPlansContainer = LayoutInflater
                .from(getContext())
                .inflate(R.layout.view_completed_plans, null, false);

        mCompletedPlansContainer.setVisibility(View.GONE);
        mCompletedPlansRecycler =
                mCompletedPlansContainer.findViewById(R.id.rcv_completed_plans_recycler);
        mCompletedPlansRecycler
                .addItemDecoration(
                        new DividerDecoration(getContext(), UiUtil.getColorCompat(getContext(), R.color.colorGrayDark), -1)
                );

        View completedHeader = mCompletedPlansContainer
                .findViewById(R.id.txv_completed_plans_header);
        // Tapping the completed header collapses or expands only the recycler; the header itself
        // stays visible.
        completedHeader.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mCompletedPlansRecycler
                                .setVisibility(
                                        mCompletedPlansRecycler.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    }
                }
        );
        // Starts with no items; setupCompletedPlans and sortPlans fill it.
        mCompletedAdapter = new FlexibleAdapter<IFlexible>(null);
        mCompletedAdapter.addListener(new CompletedAdapterCallback());
        mCompletedPlansRecycler.setAdapter(mCompletedAdapter);
        addAdditionalContent(mCompletedPlansContainer);


        // Setup click listener for new plan
        newPlanView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickNewPlan();
            }
        });

        // Setup listener for adapter click
        getAdapter().addListener(new AdapterCallback());
        // Only left swipes are enabled, and onItemSwipe acts only on LEFT, so a swipe deletes a
        // plan with no confirmation.
        getAdapter().setSwipeEnabled(true);
        getAdapter().getItemTouchHelperCallback().setSwipeFlags(ItemTouchHelper.LEFT);
        loadPlans();

        // Registered after the first load starts; onDestroyView unregisters it, so events reach
        // this screen only while its view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onAttachedToDisplay() {
        // Re-enables the menu button each time the screen is attached.
        getNavBar().setMenuNavEnabled(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataEvent(DataEvent event) {
        // Each DataEvent is handed to DataEvent.invokeOnDataEvent with this screen; the methods
        // below carry @OnDataEvent naming the data class and flag each one serves.
        DataEvent.invokeOnDataEvent(this, event);
    }

    /**
     * A new plan goes to the top of mPlanList and of its section in the open adapter, adding the
     * section first when it is missing; sortPlans then moves it to the completed list if it has
     * already ended and re-sorts both lists.
     */
    @OnDataEvent(dataClass = Plan.class, flags = DataEvent.FLAG_CREATE)
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlanCreated(Plan plan) {
        if (mPlanList == null) {
            mPlanList = new ArrayList<>();
        }
        mPlanList.add(0, plan);
        PlanItem planItem = new PlanItem(mHeader, plan, getContext());
        if (!getAdapter().getHeaderItems().contains(planItem.getHeader())) {
            getAdapter().addSection(planItem.getHeader());
        }
        getAdapter().addItemToSection(planItem, planItem.getHeader(), 0);
        getAdapter().notifyDataSetChanged();
        // The list has just grown, so this passes true: the empty view is hidden and search and
        // delete are enabled.
        setShowEmpty(!mPlanList.isEmpty());
        sortPlans(plan);
    }

    /**
     * Removes the plan from mPlanList and from whichever adapter holds it, matched by id; a plan
     * not found in either adapter is only dropped from the list.
     */
    @OnDataEvent(dataClass = Plan.class, flags = DataEvent.FLAG_DELETE)
    public void onPlanDeleted(Plan plan) {
        mPlanList.remove(plan);

        // Position is the index in the adapter named by the pair's first value, so it is used only
        // with that adapter.
        int position = getPlanAdapterPosition(plan).second;

        if (position > -1 && getPlanAdapterPosition(plan).first.equals("openPlansAdapter")) {
            getAdapter().removeItem(position);
        } else if (position > -1 && getPlanAdapterPosition(plan).first.equals("completedPlansAdapter")) {
            mCompletedAdapter.removeItem(position);
        }
        setShowEmpty(!mPlanList.isEmpty());
        // Edit mode is left as it is while plans remain and turns off once the last one is deleted.
        if (mPlanList.isEmpty()) {
            setEditMode(false);
        }
        getAdapter().notifyDataSetChanged();
    }

    /**
     * A changed plan may have a new end date, so sortPlans re-checks which list it belongs in.
     */
    @OnDataEvent(dataClass = Plan.class, flags = DataEvent.FLAG_UPDATE)
    public void onPlanUpdated(Plan plan) {
        sortPlans(plan);
    }

    /**
     * Only top-level task changes re-sort; subtask updates are ignored here.
     */
    @OnDataEvent(dataClass = Task.class, flags = DataEvent.FLAG_UPDATE)
    public void onTaskUpdated(Task task) {
        if (!task.isSubtask()) {
            sortPlans(task.getPlan());
        }
    }

    @OnDataEvent(dataClass = Task.class, flags = DataEvent.FLAG_DELETE)
    public void onTaskDeleted(Task task) {
        sortPlans(task.getPlan());
    }

    @OnDataEvent(dataClass = Task.class, flags = DataEvent.FLAG_CREATE)
    public void onTaskCreated(Task task) {
        sortPlans(task.getPlan());
    }

    /**
     * Collects every plan in either adapter that contains this action, then recomputes each plan's
     * start and end times from its actions before sortPlans, since a new end time can move the
     * plan between lists.
     */
    @OnDataEvent(dataClass = Action.class, flags = DataEvent.FLAG_UPDATE)
    public void onActionUpdated(Action action) {
        List<Plan> plans = new ArrayList<>();
        for (int i = 0; i < getAdapter().getItemCount(); i++) {
            if (getAdapter().getItem(i) instanceof PlanItem) {
                PlanItem planItem = (PlanItem) getAdapter().getItem(i);
                if (planItem.getPlan().getActions().contains(action)) {
                    plans.add(planItem.getPlan());
                }
            }
        }
        for (int i = 0; i < mCompletedAdapter.getItemCount(); i++) {
            if (mCompletedAdapter.getItem(i) instanceof CompletedPlanItem) {
                CompletedPlanItem completedItem = (CompletedPlanItem) mCompletedAdapter.getItem(i);
                if (completedItem.getPlan().getActions().contains(action)) {
                    plans.add(completedItem.getPlan());
                }
            }
        }
        for (Plan plan : plans) {
            plan.updateStartTime();
            plan.updateEndTime();
            sortPlans(plan);
        }
    }

    /**
     * Finds a plan by id and returns the adapter's tag ("openPlansAdapter" or
     * "completedPlansAdapter") with the row index; the open adapter is searched first. A null plan
     * or no match gives ("adapter", -1), which callers treat as not found.
     */
    private Pair<String, Integer> getPlanAdapterPosition(Plan plan) {
        Pair<String, Integer> position = new Pair<>("adapter", -1);
        if (plan != null) {
            for (int i = 0; i < getAdapter().getItemCount(); i++) {
                if (getAdapter().getItem(i) instanceof PlanItem) {
                    PlanItem planItem = (PlanItem) getAdapter().getItem(i);
                    if (planItem.getPlan() != null && planItem.getPlan().getId().equals(plan.getId())) {
                        return new Pair<>("openPlansAdapter", i);
                    }
                }
            }

            for (int i = 0; i < mCompletedAdapter.getItemCount(); i++) {
                if (mCompletedAdapter.getItem(i) instanceof CompletedPlanItem) {
                    CompletedPlanItem completedItem = (CompletedPlanItem) mCompletedAdapter.getItem(i);
                    if (completedItem.getPlan() != null && completedItem.getPlan().getId().equals(plan.getId())) {
                        return new Pair<>("completedPlansAdapter", i);
                    }
                }
            }
        }
        return position;
    }

    @Override
    protected void onDestroyView() {
        super.onDestroyView();

        // Drops any pending load result so it cannot touch the views after they are gone.
        cancelPlansLoad();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Only clears the callback; the request itself is left to finish, and mLoadPlansCall keeps its
     * reference.
     */
    private void cancelPlansLoad() {
        if (mLoadPlansCall != null) {
            mLoadPlansCall.clearCallback();
        }
    }


    /**
     * Any earlier request is muted first, so only the newest load's result reaches onPlansLoaded.
     */
    private void loadPlans() {
        cancelPlansLoad();
        mLoadPlansCall = Plan.loadAll();
        setShowProgress(true);
        mLoadPlansCall.setCallback(new PlanLoadCallback());
    }


    /**
     * The argument is true when there are plans: the empty view is hidden and search, the nav
     * divider and the delete button are enabled; false shows the empty view and disables them.
     */
    private void setShowEmpty(Boolean showEmpty) {
        showEmptyView(!showEmpty);
        setSearchVisible(showEmpty);
        getNavBar().setDividerEnabled(showEmpty);
        getNavBar().setDeleteEnabled(showEmpty);
    }


    private void onClickNewPlan() {
        CreatePlanDialog.showDialog(getActivity(), getContext());
    }

    /**
     * Toggles edit mode on every open row, swaps the action button between "Cancel" and "New
     * plan", and blocks pull-to-refresh while editing so a reload cannot rebuild the rows under
     * it.
     */
    private void setEditMode(Boolean editMode) {
        setActionButtonTitle(editMode ? R.string.cancel : R.string.new_plan);
        setSwipeRefreshEnabled(!editMode);
        // Completed plans cannot be edited here, so their container is hidden while editing and
        // when no plans remain.
        mCompletedPlansContainer.setVisibility(editMode || mPlanList.isEmpty() ? View.GONE : View.VISIBLE);
        for (IFlexible planItem : (getAdapter().getCurrentItems())) {
            ((PlanItem) planItem).setEditMode(editMode);
        }
        getAdapter().notifyDataSetChanged();
    }

    /**
     * Asks for confirmation before deleting; this is the edit-mode path, unlike swiping, which
     * deletes at once.
     */
    private void showDeleteAlert(final Plan plan) {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.delete_planner_alert_title)
                .setMessage(R.string.delete_planner_alert_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onSwipeDeletePlan(plan);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    @Override
    public void onNavMenu() {
    }

    /**
     * Leaving the screen drops any pending load so its result is not applied.
     */
    @Override
    public void onNavBack() {
        cancelPlansLoad();
    }

    /**
     * Pending loads are muted first so a late result does not rebuild the list behind the new
     * screen.
     */
    private void onPlanSelected(Plan plan) {
        cancelPlansLoad();

        if (mNote == null) {
            startScreen(new PlanDetailScreen(getContext(), plan));
        } else if (mNote != null) {
            startScreen(new EditTaskScreen(getContext(), new Task(plan), mNote));
        }
    }

    /**
     * Only asks the plan to delete itself; the rows change only when onPlanDeleted receives the
     * delete event.
     */
    private void onSwipeDeletePlan(Plan plan) {
        plan.delete();
    }

    /**
     * Rebuilds both lists from the given plans, which may be the full list or a search result.
     */
    private void onPlansLoaded(List<Plan> planList) {

        setShowProgress(false);
        // A null list is treated as empty, so a search with no matches clears the rows shown.
        if (planList == null) {
            planList = new ArrayList<>();
        }
        List<IFlexible> openPlans = new ArrayList<>();
        List<IFlexible> completedPlans = new ArrayList<>();

        // Midnight at the start of today in local time is the cut-off: a plan whose end date is
        // before it counts as completed.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Sorts the caller's list in place by end date ascending, with plans lacking an end date
        // placed last.
        Collections.sort(planList, new Comparator<Plan>() {
            @Override
            public int compare(Plan plan, Plan t1) {
                if (t1.getPlanEndDate() != null && plan.getPlanEndDate() != null) {
                    return plan.getPlanEndDate().compareTo(t1.getPlanEndDate());
                } else if (plan.getPlanEndDate() == null) {
                    return t1.getPlanEndDate() == null ? 0 : 1;
                } else if (t1.getPlanEndDate() == null) {
                    return -1;
                }
                return 0;
            }
        });

        // Example: a plan ending yesterday at 18:00 is before today 00:00 and goes to completed;
        // one ending today at 09:00 or with no end date stays open.
        for (Plan planObj : planList) {
            if (planObj.getPlanEndDate() != null && today.getTime().after(planObj.getPlanEndDate())) {
                completedPlans.add(new CompletedPlanItem(mHeader, planObj));
            } else {
                openPlans.add(new PlanItem(mHeader, planObj, getContext()));
            }
        }

        // The open adapter is emptied and refilled rather than merged, so rows left from an
        // earlier load or search disappear.
        getAdapter().removeRange(0, getAdapter().getItemCount());
        getAdapter().addItems(0, openPlans);

        attachAdapter();
        getAdapter().showAllHeaders();
        getAdapter().setStickyHeaders(true);
        setupCompletedPlans(completedPlans);

        // sortPlans always re-sorts both adapters; passing the first open plan, which is not past
        // the cut-off, leaves it in place and only applies the shared ordering.
        if (getAdapter().getItemCount() > 0 && getAdapter().getItem(0) instanceof PlanItem) {
            sortPlans(((PlanItem) getAdapter().getItem(0)).getPlan());
        }
    }

    /**
     * The container is shown only when the new completed list has items; the sticky headers are
     * set again after the adapter is attached.
     */
    private void setupCompletedPlans(List<IFlexible> completedPlans) {
        // The completed adapter is cleared and refilled on every load and search, and further
        // moves between the two lists go through sortPlans.
        mCompletedAdapter.clear();
        if (mCompletedAdapter.getItemCount() == 0) {
            mCompletedPlansContainer.setVisibility(completedPlans.isEmpty() ? View.GONE : View.VISIBLE);
            mCompletedAdapter.addItems(0, completedPlans);
            mCompletedPlansRecycler.setAdapter(mCompletedAdapter);
            if (mCompletedPlansRecycler.getAdapter() == mCompletedAdapter) {
                mCompletedAdapter.showAllHeaders();
                mCompletedAdapter.setStickyHeaders(true);
            } else {
                mCompletedPlansRecycler.setAdapter(mCompletedAdapter);
                mCompletedAdapter.showAllHeaders();
                mCompletedAdapter.setStickyHeaders(true);
            }
        }
    }

    /**
     * Moves the target plan between the open and completed adapters when its end date has crossed
     * today's midnight, then re-sorts both adapters by end date ascending with plans lacking one
     * placed last. A target not found in either adapter is not moved, but both lists are still
     * re-sorted.
     */
    private void sortPlans(Plan target) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        Pair<String, Integer> position = getPlanAdapterPosition(target);

        if (position != null && !position.first.equals("adapter") &&
                position.second != -1) {
            String adapterName = position.first;
            int index = position.second;

            if ((index > -1 && adapterName.equals("openPlansAdapter"))) {
                // Open to completed needs the end date strictly before midnight; the reverse move
                // needs it strictly after, so a plan ending exactly at midnight stays where it is.
                if (target.getPlanEndDate() != null && today.getTime().after(target.getPlanEndDate())) {

                    getAdapter().removeItem(index);
                    CompletedPlanItem planItem = new CompletedPlanItem(mHeader, target);
                    if (!mCompletedAdapter.getHeaderItems().contains(planItem.getHeader())) {
                        mCompletedAdapter.addSection(planItem.getHeader());
                    }

                    // The moved plan is put at the top of its section and shows the completed
                    // container, whose final place is set by the sort below.
                    mCompletedAdapter.addItemToSection(planItem, planItem.getHeader(), 0);
                    mCompletedPlansContainer.setVisibility(View.VISIBLE);
                }

            } else if ((index > -1 && adapterName.equals("completedPlansAdapter"))) {
                // Example: a completed plan whose end date is pushed to tomorrow is now after
                // midnight, so it moves back to the top of the open list.
                if (target.getPlanEndDate() != null && today.getTime().before(target.getPlanEndDate())) {
                    mCompletedAdapter.removeItem(index);
                    PlanItem planItem = new PlanItem(mHeader, target, getContext());
                    if (!getAdapter().getHeaderItems().contains(planItem.getHeader())) {
                        getAdapter().addSection(planItem.getHeader());
                    }

                    getAdapter().addItemToSection(planItem, planItem.getHeader(), 0);
                }
            }
        }
        // The sort works on a copy of the current items, and the adapter is then cleared and
        // refilled in that order.
        List<IFlexible> items = new ArrayList<>();
        items.addAll(mCompletedAdapter.getCurrentItems());

        // Completed plans are ordered by end date ascending; one lacking an end date sorts after
        // those that have one, and other item pairs compare as equal.
        Collections.sort(items, new Comparator<IFlexible>() {
            @Override
            public int compare(IFlexible iFlexible, IFlexible t1) {
                if (t1 instanceof CompletedPlanItem && iFlexible instanceof CompletedPlanItem) {
                    CompletedPlanItem prevPlan = (CompletedPlanItem) t1;
                    CompletedPlanItem currPlan = (CompletedPlanItem) iFlexible;
                    if (prevPlan.getPlan().getPlanEndDate() != null && currPlan.getPlan().getPlanEndDate() != null) {
                        return currPlan.getPlan().getPlanEndDate().compareTo(prevPlan.getPlan().getPlanEndDate());
                    } else if (currPlan.getPlan().getPlanEndDate() == null) {
                        return prevPlan.getPlan().getPlanEndDate() == null ? 0 : 1;
                    }
                    return -1;
                } else if (iFlexible instanceof CompletedPlanItem &&
                        ((CompletedPlanItem) iFlexible).getPlan().getPlanEndDate() == null) {
                    return 1;
                } else if (t1 instanceof CompletedPlanItem &&
                        ((CompletedPlanItem) t1).getPlan().getPlanEndDate() == null) {
                    return -1;
                }
                return 0;
            }
        });
        mCompletedAdapter.clear();
        mCompletedAdapter.addItems(0, items);
        mCompletedAdapter.notifyDataSetChanged();


        // Same ordering for open plans: earliest end date first, plans with no end date last, and
        // anything that is not a PlanItem compares as equal.
        List<IFlexible> currentItems = new ArrayList<>();
        currentItems.addAll((getAdapter().getCurrentItems()));

        Collections.sort(currentItems, new Comparator<IFlexible>() {
            @Override
            public int compare(IFlexible iFlexible, IFlexible t1) {
                if (t1 instanceof PlanItem && iFlexible instanceof PlanItem) {
                    PlanItem prevPlan = (PlanItem) t1;
                    PlanItem currPlan = (PlanItem) iFlexible;
                    if (prevPlan.getPlan().getPlanEndDate() != null && currPlan.getPlan().getPlanEndDate() != null) {
                        return currPlan.getPlan().getPlanEndDate().compareTo(prevPlan.getPlan().getPlanEndDate());
                    } else if (currPlan.getPlan().getPlanEndDate() == null) {
                        return prevPlan.getPlan().getPlanEndDate() == null ? 0 : 1;
                    } else if (prevPlan.getPlan().getPlanEndDate() == null) {
                        return -1;
                    }
                    return 1;
                }
                return 0;
            }
        });
        getAdapter().clear();
        getAdapter().addItems(0, currentItems);
        getAdapter().notifyDataSetChanged();

    }

    /**
     * Pull-to-refresh starts a fresh load, which replaces mPlanList when it succeeds.
     */
    @Override
    public void onRefresh() {
        Timber.i("REFRESH");
        loadPlans();
    }

    /**
     * Reloads on a tab switch only when the view holding this screen is visible, so hidden tabs do
     * not fetch.
     */
    @OnTabEvent(dataClass = Integer.class, flags = TabEvent.FLAG_SWITCH)
    public void onTabSwitch(Integer flag) {
        View container = (View) getRootView().getParent();
        if (container != null && container.getVisibility() == View.VISIBLE) {
            Timber.i("TAB %s %s", flag.toString(), ((View) getRootView().getParent()).getVisibility());
            loadPlans();
        }
    }

    @Override
    protected String getTitle() {
        return getContext().getString(R.string.planner);
    }

    /**
     * Filters the loaded plans by the search text; a null filter keeps all plans.
     */
    private List<Plan> loadSearchAdapterData(String filter) {
        List<Plan> result = new ArrayList<>();
        for (Plan plan : mPlanList) {
            if (filter == null || SearchHelper.searchPlans(plan, filter)) {
                result.add(plan);
            }
        }

        return result;
    }

    /**
     * Callback for list item touches
     */
    private class AdapterCallback implements FlexibleAdapter.OnItemClickListener,
            FlexibleAdapter.OnItemSwipeListener {

        /**
         * In edit mode a tap asks to delete the plan; otherwise it opens the plan. It returns true
         * only for plan rows.
         */
        @Override
        public boolean onItemClick(View view, int position) {
            IFlexible item = getAdapter().getItem(position);
            if (item instanceof PlanItem) {
                PlanItem planItem = (PlanItem) item;
                Plan plan = planItem.getPlan();

                if (planItem.isEditable()) {
                    showDeleteAlert(plan);
                } else {
                    onPlanSelected(plan);
                }
                return true;
            }
            return false;
        }

        @Override
        public void onActionStateChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        }

        /**
         * Only left swipes act, and only on plan rows; the plan is deleted without the
         * confirmation dialog.
         */
        @Override
        public void onItemSwipe(int position, int direction) {
            if (ItemTouchHelper.LEFT == direction) {
                IFlexible item = getAdapter().getItem(position);
                if (item instanceof PlanItem) {
                    onSwipeDeletePlan(((PlanItem) item).getPlan());
                }
            }
        }
    }

    /**
     * Completed plans have no edit mode, so a tap always opens the plan.
     */
    private class CompletedAdapterCallback implements FlexibleAdapter.OnItemClickListener {

        CompletedAdapterCallback() {
        }

        @Override
        public boolean onItemClick(View view, int position) {

            IFlexible item = mCompletedAdapter.getItem(position);
            if (item instanceof CompletedPlanItem) {
                CompletedPlanItem planItem = (CompletedPlanItem) item;
                Plan plan = planItem.getPlan();
                onPlanSelected(plan);
                return true;
            }
            return false;
        }
    }

    /**
     * Every text change filters mPlanList at once, without a new load.
     */
    private class SearchListener extends TextListener {

        @Override
        protected void onChange(String newText) {
            super.onChange(newText);
            // Stored so PlanLoadCallback can apply the same filter to later loads.
            mSearchText = newText;
            // Search results go through onPlansLoaded, which rebuilds both lists.
            onPlansLoaded(loadSearchAdapterData(newText));
        }

        @Override
        protected void onKeyboardSubmit(String query) {
            // A submitted query is filtered the same way as typed text; the keyboard is then
            // hidden.
            onChange(query);
            UiUtil.hideKeyboard((AppCompatActivity) getActivity());
        }

        @Override
        protected void onClear() {
            super.onClear();
            // A null filter keeps every plan, so clearing shows the full list and also clears the
            // stored search text.
            onChange(null);
            UiUtil.hideKeyboard((AppCompatActivity) getActivity());
        }

    }

    /**
     * Callback after plans are loaded
     */
    private class PlanLoadCallback implements AsyncCallback<List<Plan>> {

        /**
         * Applies a finished load: on success mPlanList is replaced and the stored search text is
         * applied before the lists are rebuilt.
         */
        @Override
        public void onResult(AsyncResult<List<Plan>> result) {
            setShowProgress(false);
            // The empty state follows mPlanList after the result is applied. On failure the
            // plans already loaded and their rows are left as they were.
            if (result.isSuccess()) {
                mPlanList = result.getData();
                // A null result is passed on as null, which onPlansLoaded treats as an empty list
                // and so clears both adapters.
                onPlansLoaded(mPlanList == null ? null : loadSearchAdapterData(mSearchText));

            } else if (mPlanList == null) {
                mPlanList = new ArrayList<>();
            }
            setShowEmpty(mPlanList != null && !mPlanList.isEmpty());
        }
    }

    /**
     * The nav bar delete button only enters edit mode; leaving it is done by the action button or
     * by deleting the last plan.
     */
    private class DeleteListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            setEditMode(true);
        }
    }
}
