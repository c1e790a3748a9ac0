/*
 * Shows one plan as a list of its tasks and actions sorted by end date, under a header icon and a
 * nav bar with the plan's title and date range. onViewCreated builds the header, nav bar, empty
 * view, the two action buttons and left-swipe handling, fills the list, then registers on the
 * EventBus; onDestroyView unregisters. Changes arrive through bus events, swipes and the create
 * and assign dialogs. Each path updates the shared Plan state and the adapter, then recomputes the
 * empty view and nav bar. Tapping a row opens the task editor or the action detail screen.
 */
package com.dravarix.android.ui.planner;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dravarix.android.R;
import com.dravarix.android.data.DataEvent;
import com.dravarix.android.data.OnDataEvent;
import com.dravarix.android.export.plan.PlanCSVExporter;
import com.dravarix.android.export.plan.PlanExcelExporter;
import com.dravarix.android.models.Action;
import com.dravarix.android.models.Plan;
import com.dravarix.android.models.Task;
import com.dravarix.android.ui.action.ActionItem;
import com.dravarix.android.ui.base.ListScreen;
import com.dravarix.android.ui.base.SectionHeaderItem;
import com.dravarix.android.ui.base.UiUtil;
import com.dravarix.android.ui.contacts.ContactListDialog;
import com.squareup.picasso.Picasso;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PlanDetailScreen extends ListScreen<View, Plan> {

    /**
     * Request codes that let onPermissionResult tell which permission request a result belongs to.
     */
    private static final int REQUEST_READ_CONTACTS = 1111;
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1210;
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("dd.MM.yyyy");

    private View mEmptyView;
    private SectionHeaderItem mHeader;
    private PlannerSelectionDialog.OnPlanSelected mOnPlanSelected;

    public PlanDetailScreen(Context context, Plan payload) {
        super(context, payload);
    }

    /**
     * Order matters: setNavBarData runs before showTasksAndActions, whose final setShowEmpty call
     * decides subtitle visibility. Registering on the bus comes last, after the adapter has been
     * filled.
     */
    @Override
    protected void onViewCreated(View root, Plan state) {
        super.onViewCreated(root, state);
        initHeaderView();
        setNavBarData();
        setSwipeRefreshEnabled(false);
        initEmptyView();
        initActionButtons(R.string.assign_action, R.string.create_task,new AssignActionListener(),
                new CreateTaskListener());
        getAdapter().addListener(new AdapterCallback());
        getAdapter().setSwipeEnabled(true);
        // Limits swipes to the left, the only direction onItemSwipe acts on.
        getAdapter().getItemTouchHelperCallback().setSwipeFlags(ItemTouchHelper.LEFT);
        showTasksAndActions();
        EventBus.getDefault().register(this);
    }

    private void initHeaderView() {
        View headerView = LayoutInflater.from(getContext()).inflate(R.layout.view_plan_detail_header, null, false);
        // The icon is loaded only when the plan has a URL, but the white SRC_ATOP tint is set
        // either way, recoloring every opaque pixel the view shows.
        if (getState().getIconUrl() != null) {
            Picasso.get()
                    .load(getState().getIconUrl())
                    .into(((ImageView) headerView.findViewById(R.id.imv_plan_icon)));
        }
        ((ImageView) headerView.findViewById(R.id.imv_plan_icon))
                .setColorFilter(new PorterDuffColorFilter(getContext().getResources().getColor(R.color.colorWhite), PorterDuff.Mode.SRC_ATOP));
        setHeaderView(headerView);
    }

    /**
     * Title precedence: the audit name is set first and a non-empty plan name then overwrites it,
     * so a plan with both shows its plan name.
     */
    private void setNavBarData() {
        if (getState().getAudit() != null && !getState().getAudit().getName().isEmpty()) {
            getNavBar().setTitle(getState().getAudit().getName());
        }
        if (getState().getPlanName() != null && !getState().getPlanName().isEmpty()) {
            getNavBar().setTitle(getState().getPlanName());
        }
        // The subtitle reads "start - end" and is enabled only when both formatted dates exist;
        // otherwise it is turned off.
        if (getState().getFormattedStartDate() != null && getState().getFormattedEndDate() != null) {
            getNavBar().setSubitle(getState().getFormattedStartDate().concat(" - ").concat(getState()
                    .getFormattedEndDate()));
            getNavBar().setSubtitleEnabled(true);
        } else {
            getNavBar().setSubtitleEnabled(false);
        }
    }

    private void showExportOptions() {
        final String[] options = new String[]{
                getContext().getString(R.string.export_csv),
                getContext().getString(R.string.export_excel)
        };
        UiUtil.ChoiceCallback<String> exportOptionChoiceCallback = new UiUtil.ChoiceCallback<String>() {
            @Override
            public void onChoiceChanged(String choice) {
                // Maps the chosen label back to its index in options. Index 0 exports CSV and 1
                // exports Excel; a label not found leaves -1, which matches no case, so nothing is
                // exported.
                int selection = -1;
                for (int i = 0; i < options.length; i++) {
                    if (choice.equals(options[i])) {
                        selection = i;
                        break;
                    }
                }
                switch (selection) {
                    case 0: {
                        new PlanCSVExporter(getState(), getContext()).export();
                        return;
                    }
                    case 1: {
                        new PlanExcelExporter(getState(), getContext()).export();
                        return;
                    }
                }
            }
        };
        UiUtil.showSingleChoiceDialog(getContext(), options, getContext().getString(R.string.export),
                null, null, exportOptionChoiceCallback);
    }

    private void initEmptyView() {
        mEmptyView = LayoutInflater.from(getContext()).inflate(R.layout.view_empty_plan_detail, null, false);
        setEmptyView(mEmptyView);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataEvent(DataEvent event) {
        DataEvent.invokeOnDataEvent(this, event);
    }

    @OnDataEvent(dataClass = Task.class, flags = DataEvent.FLAG_DELETE)
    public void onTaskDeleted(Task task) {
        // Subtasks are ignored here. The matching row is removed if found, and emptiness is judged
        // from the plan's own task and action lists rather than from the adapter.
        if (!task.isSubtask()) {
            int position = getTaskAdapterPosition(task);
            if (position > -1) {
                getAdapter().removeItem(position);
            }
            // setShowEmpty gets true while the plan still has any task or action; setNavBarData
            // then runs and resets the subtitle from the dates.
            setShowEmpty(!getState().getTasks().isEmpty() || !getState().getActions().isEmpty());
            setNavBarData();
        }
    }

    @OnDataEvent(dataClass = Task.class, flags = DataEvent.FLAG_UPDATE)
    public void onTaskUpdated(Task task) {
        // New tasks and subtasks are skipped; for the rest the plan is updated before the matching
        // row, if any, is asked to rebind.
        if (!task.isSubtask() && !task.isNew()) {
            getState().onTaskUpdate(task);
            int position = getTaskAdapterPosition(task);
            if (position > -1) {
                getAdapter().notifyItemChanged(position);
            }
            setNavBarData();
        }
    }

    /**
     * Linear search for the TaskItem whose task is equal to the given one by Task.equals; returns
     * -1 when none matches, which callers treat as no row to touch.
     */
    private int getTaskAdapterPosition(Task task) {
        for (int i = 0; i < getAdapter().getItemCount(); i++) {
            IFlexible item = getAdapter().getItem(i);
            if (item instanceof TaskItem && ((TaskItem) item).getTask().equals(task)) {
                return i;
            }
        }
        return -1;
    }

    @OnDataEvent(dataClass = Action.class, flags = DataEvent.FLAG_UPDATE)
    public void onActionUpdated(Action action) {
        int position = getActionAdapterPosition(action);
        if (position > -1) {
            getAdapter().notifyItemChanged(position);
        }
        setNavBarData();
    }

    /**
     * Same search as getTaskAdapterPosition, but over ActionItem rows using Action.equals; -1
     * means no row holds the action.
     */
    private int getActionAdapterPosition(Action action) {
        for (int i = 0; i < getAdapter().getItemCount(); i++) {
            IFlexible item = getAdapter().getItem(i);
            if (item instanceof ActionItem && ((ActionItem) item).getAction().equals(action)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onViewCreated so a destroyed view stops receiving data
        // events.
        EventBus.getDefault().unregister(this);
    }

    /**
     * The argument means the list has content: true hides the empty view and enables the subtitle,
     * while false shows the empty view and hides the subtitle.
     */
    private void setShowEmpty(Boolean showEmpty) {
        showEmptyView(!showEmpty);
        getNavBar().setSubtitleEnabled(showEmpty);
    }

    /**
     * Rebuilds the whole list from the plan: one TaskItem per task and one ActionItem per action,
     * with each action first set to show its status and be unselected.
     */
    private void showTasksAndActions() {
        Plan plan = getState();
        List<IFlexible> items = new ArrayList<>();
        if (plan != null) {
            for (Task task : plan.getTasks()) {
                items.add(new TaskItem(mHeader, task, getContext()));
            }
            for (Action action : plan.getActions()) {
                action.hideStatus(false);
                action.setSelected(false);
                items.add(new ActionItem(mHeader, action, getContext()));
            }
        }
        // Sorts ascending by end date. Tasks use getTaskEndDate, actions use getDateEnd, any other
        // item keeps the current time, and a null date counts as the epoch, so undated rows come
        // first. Example: a March task, a January task and an undated action sort as action,
        // January task, March task.
        Collections.sort(items, new Comparator<IFlexible>() {
            @Override
            public int compare(IFlexible o1, IFlexible o2) {
                Date e1 = new Date();
                Date e2 = new Date();
                if (o1 instanceof ActionItem) {
                    e1 = ((ActionItem) o1).getAction().getDateEnd();
                }
                if (o2 instanceof ActionItem) {
                    e2 = ((ActionItem) o2).getAction().getDateEnd();
                }
                if (o1 instanceof TaskItem) {
                    e1 = ((TaskItem) o1).getTask().getTaskEndDate();
                }
                if (o2 instanceof TaskItem) {
                    e2 = ((TaskItem) o2).getTask().getTaskEndDate();
                }

                if (e1 == null) {
                    e1 = new Date(0);
                }
                if (e2 == null) {
                    e2 = new Date(0);
                }

                return e1.compareTo(e2);
            }
        });
        // Clears every existing row before inserting the sorted items at position 0, so repeated
        // calls replace the list rather than append to it. The empty state is then set from
        // whether any item was built.
        getAdapter().removeRange(0, getAdapter().getItemCount());
        getAdapter().addItems(0, items);
        attachAdapter();
        getAdapter().showAllHeaders();
        getAdapter().setStickyHeaders(true);
        setShowEmpty(!items.isEmpty());
    }

    private void onClickNewTask(final Task task) {
        startScreen(new EditTaskScreen(getContext(), task));
    }

    /**
     * Handles the results of the audio recording and contacts permission requests.
     *
     * @param requestCode  the request code of the permission request.
     * @param permissions  the requested permissions.
     * @param grantResults the grant results for the corresponding permissions.
     */
    @Override
    protected boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a granted first result for one of the two known codes is handled here, returning
        // true. A denial, an empty result array or any other code falls through to the base class.
        if (requestCode == PERMISSIONS_REQUEST_RECORD_AUDIO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CreateTaskDialog.AudioPermissionGranted();
                return true;
            }
        } else if (requestCode == REQUEST_READ_CONTACTS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ContactListDialog.OnReadContactPermissionGranted();
                return true;
            }
        }
        return super.onPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected View onCreateView(Context context, @Nullable ViewGroup container, @Nullable Plan state) {
        return null;
    }

    private class AdapterCallback implements FlexibleAdapter.OnItemClickListener, FlexibleAdapter.OnItemSwipeListener {

        /**
         * Rows are routed by type. A task opens the task editor, an action is unselected and opens
         * its detail screen with this plan, and any other row, such as a section header, is not
         * consumed.
         */
        @Override
        public boolean onItemClick(View view, int position) {
            IFlexible item = getAdapter().getItem(position);
            if (item instanceof TaskItem) {
                onClickNewTask(((TaskItem) item).getTask());
                return true;
            } else if (item instanceof ActionItem) {
                Action action = ((ActionItem) item).getAction();
                action.setSelected(false);
                startScreen(new PlanActionDetailScreen(getContext(), getState(), action));
                return true;
            }
            return false;
        }

        @Override
        public void onItemSwipe(int i, int direction) {
            // Acts on left swipes only. A task is deleted through the plan and an action is
            // removed from it; the row is then dropped and the empty view and nav bar are
            // recomputed from the plan's lists. The final notifyDataSetChanged rebinds every row.
            if (ItemTouchHelper.LEFT == direction) {
                IFlexible item = getAdapter().getItem(i);
                if (item instanceof TaskItem) {
                    getState().deleteTask(((TaskItem) item).getTask(), getContext());
                    getAdapter().removeItem(i);
                    setShowEmpty(!getState().getTasks().isEmpty() || !getState().getActions().isEmpty());
                    setNavBarData();
                }
                if (item instanceof ActionItem) {
                    getState().removeAction(((ActionItem) item).getAction());
                    getAdapter().removeItem(i);
                    setShowEmpty(!getState().getTasks().isEmpty() || !getState().getActions().isEmpty());
                    setNavBarData();

                }
                getAdapter().notifyDataSetChanged();
            }
        }

        @Override
        public void onActionStateChanged(RecyclerView.ViewHolder viewHolder, int i) {

        }
    }

    class CreateTaskListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The list is rebuilt only for a top-level task and only while the adapter exists; a
            // new subtask leaves the list unchanged.
            CreateTaskDialog.showDialog(getActivity(), getState(), new CreateTaskDialog.OnTaskCreatedListener() {
                @Override
                public void OnTaskCreated(Task task) {
                    if (!task.isSubtask() && getAdapter() != null) {
                        showTasksAndActions();
                        setNavBarData();
                    }
                }
            });
        }
    }

    class AssignActionListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Selected actions are added to the plan before the list is rebuilt from it, so the
            // new actions appear in end-date order.
            SelectActionDialog.showDialog(getActivity(), getContext(), getState(), new SelectActionDialog
                    .OnActionSelected() {
                @Override
                public void OnActionSelected(List<Action> actionList) {
                    getState().addActionList(actionList);
                    showTasksAndActions();
                    setNavBarData();
                }
            });
        }
    }
}
