/*
 * Shows the subtasks of one Action as a list of TaskItem rows, under a header that names the
 * action and opens its requirement in a detail pager when tapped. onViewCreated builds the header,
 * nav bar and empty view, enables left swipes, fills the adapter with showSubtasks, and then
 * registers on EventBus; onDestroyView unregisters. The action button creates a task and inserts
 * it into the list, tapping a row opens its edit screen, and a left swipe deletes the subtask.
 * Task and Action update events refresh the matching row or the header and title, and granted
 * permission results are forwarded to dialog callbacks.
 */
package com.dravarix.android.ui.planner;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dravarix.android.R;
import com.dravarix.android.data.DataEvent;
import com.dravarix.android.data.OnDataEvent;
import com.dravarix.android.models.Action;
import com.dravarix.android.models.Plan;
import com.dravarix.android.models.Task;
import com.dravarix.android.ui.audit.chapters.ReqDetailDialogPager;
import com.dravarix.android.ui.base.ListScreen;
import com.dravarix.android.ui.base.SectionHeaderItem;
import com.dravarix.android.ui.contacts.ContactListDialog;
import com.dravarix.android.ui.requirement.ReqDetailState;
import com.dravarix.android.ui.requirement.RequirementSwipeState;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlanActionDetailScreen extends ListScreen<View, Action> {

    /**
     * onPermissionResult routes a result by comparing it against these request codes, so each must
     * equal the code sent with the matching permission request.
     */
    private static final int REQUEST_READ_CONTACTS = 0x457;
    /**
     * Set only by the three-argument constructor and otherwise null; setNavBarData uses it only as
     * a fallback title.
     */
    private Plan mPlan;
    private TextView mTxvDetailfor;
    private SectionHeaderItem mHeader;
    public static final int TAG_CODE_PERMISSION_CAMERA = 0x1A80;
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 0x4BA;
    private View mEmptyView;
    private PlannerSelectionDialog.OnPlanSelected mOnPlanSelected;

    /**
     * With this constructor mPlan stays null, so the title falls back to the generic action string
     * when the action has no name.
     */
    public PlanActionDetailScreen(Context context, Action data) {
        super(context, data);
    }

    public PlanActionDetailScreen(Context context, Plan planData, Action data) {
        super(context, data);
        mPlan = planData;
    }


    @Override
    protected void onViewCreated(View view, Action data) {
        // The header and the empty view are set up before showSubtasks, which toggles the empty
        // view. Registering on EventBus comes last, so update handlers run only after the list has
        // been filled.
        super.onViewCreated(view, data);

        initHeaderView();
        setNavBarData();
        setSwipeRefreshEnabled(false);
        setBackgroundColor(R.color.purpleLight);
        initEmptyView();
        initActionButton(R.string.create_task, new CreateTaskListener());
        getAdapter().addListener(new AdapterCallback());
        getAdapter().setSwipeEnabled(true);
        // Only left swipes are allowed, which matches the direction check in onItemSwipe.
        getAdapter().getItemTouchHelperCallback().setSwipeFlags(ItemTouchHelper.LEFT);
        showSubtasks();
        EventBus.getDefault().register(this);
    }

    private void setNavBarData() {
        // The title takes the action name first, then the plan name, then a generic string. For
        // example, an empty action name with a plan named "Site Review" gives the title "Site
        // Review".
        if (!getState().getName().isEmpty()) {
            getNavBar().setTitle(getState().getName());
        } else if (mPlan != null && !mPlan.getPlanName().isEmpty()) {
            getNavBar().setTitle(mPlan.getPlanName());
        } else {
            getNavBar().setTitle(getContext().getString(R.string.action));
        }
        // The subtitle, shown as "start - end", is set only when both formatted dates exist.
        if (getState().getFormattedDateStart() != null && getState().getFormattedDateEnd() != null) {
            String dateText=getState().getFormattedDateStart()
                    .concat(" - ")
                    .concat(getState().getFormattedDateEnd());
            getNavBar().setSubitle(dateText);
            getNavBar().setSubtitleEnabled(true);
        }
    }

    private void initHeaderView() {
        // A new header view is inflated on each call, so onActionUpdated replaces the old header
        // instead of editing it. When the name is null or empty, the header text keeps whatever
        // the layout defines.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_subtask_screen_header, null, false);
        if (getState().getName() != null && !getState().getName().isEmpty()) {
            mTxvDetailfor = view.findViewById(R.id.txv_details_for_action);

            mTxvDetailfor.setText(getContext().getString(R.string.details_for)
                    .concat(" ")
                    .concat(getState().getName()));
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<ReqDetailState> reqStates = new ArrayList<>();
                // The audit's requirements are refreshed before the requirement and its note are
                // read into the detail state.
                getState().getAudit().refreshRequirements();
                reqStates.add(new ReqDetailState(getState().getAudit(),
                        getState().getRequirement(),
                        getState().getAudit().getNoteFetchIfNeeded(getState().getRequirementId())));
                // The pager opens at index 0 of a one-element list, so swiping within it reaches
                // only this action's requirement.
                ReqDetailDialogPager.showDialogOnActionTab(getContext(),
                        reqStates.get(0),
                        PlanActionDetailScreen.this,
                        getActivity(),
                        new RequirementSwipeState(reqStates, 0));

            }
        });
        setHeaderView(view);
    }

    private void initEmptyView() {

        mEmptyView = LayoutInflater.from(getContext()).inflate(R.layout.view_subtasks, null, false);
        setEmptyView(mEmptyView);
    }


    /**
     * No custom view is built here; the content comes from the header, empty view and adapter set
     * up in onViewCreated.
     */
    @Override
    protected View onCreateView(Context context, ViewGroup parentView, Action subtaskPlan) {
        return null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataEvent(DataEvent dataEvent) {
       DataEvent.invokeOnDataEvent(this, dataEvent);
    }

    @OnDataEvent(dataClass = Task.class, flags = DataEvent.FLAG_UPDATE)
    public void onTaskUpdated(Task task) {
        // Only subtasks can be rows here. A position of -1 means the task is not shown, so nothing
        // is redrawn.
        if (task.isSubtask()) {
            int taskPosition = getTaskAdapterPosition(task);
            if (taskPosition > -1) {
                getAdapter().notifyItemChanged(taskPosition);
            }
        }
    }

    /**
     * Linear scan that skips rows that are not TaskItems, such as headers, and returns the first
     * row whose task equals the given one by Task.equals, or -1 when there is none.
     */
    private int getTaskAdapterPosition(Task task) {
        for (int position = 0; position < getAdapter().getItemCount(); position++) {
            IFlexible item = getAdapter().getItem(position);
            if (item instanceof TaskItem) {
                if (((TaskItem) item).getTask().equals(task)) {
                    return position;
                }
            }
        }
        return -1;
    }

    @OnDataEvent(dataClass = Action.class, flags = DataEvent.FLAG_UPDATE)
    public void onActionUpdated(Action action) {
       // Rebuilds the header view and the nav bar title and subtitle from the screen's current
       // state.
       initHeaderView();
       setNavBarData();
    }

    @Override
    protected void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onViewCreated; without it the bus would keep a reference
        // to this screen and go on delivering events after its views are gone.
        EventBus.getDefault().unregister(this);
    }

    //region onClickListeners
    class CreateTaskListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            CreateTaskDialog.showDialog(getActivity(), getState(), new CreateTaskDialog.OnTaskCreatedListener() {
                @Override
                public void OnTaskCreated(Task task) {
                    // Only subtasks are added, and only while the adapter exists.
                    if (task.isSubtask() && getAdapter() != null) {
                        TaskItem taskItem = new TaskItem(mHeader,task,getContext());
                        // The task's section is added first if the adapter does not hold it yet,
                        // since addItemToSection needs the section to be present.
                        if (!getAdapter().getHeaderItems().contains(taskItem.getHeader())){
                            getAdapter().addSection(taskItem.getHeader());
                        }
                        // Position 0 puts the new task at the top of its section. The whole list
                        // is then redrawn, and the empty view is hidden because at least one row
                        // now exists.
                        getAdapter().addItemToSection(taskItem, taskItem.getHeader(), 0);
                        getAdapter().notifyDataSetChanged();
                        showEmptyView(false);
                    }
                }
            });
        }
    }
    //endregion

    private void showSubtasks() {
        Action actionData = getState();
        List<IFlexible> flexibles = new ArrayList<>();
        if (actionData != null) {
            for (Task task : actionData.getSubtasks()) {
                flexibles.add(new TaskItem(mHeader,task, getContext()));
            }
        }
        // Clearing every row first means a repeated call does not duplicate rows. A null state
        // leaves the list empty, so the empty view is shown.
        getAdapter().removeRange(0, getAdapter().getItemCount());
        getAdapter().addItems(0, flexibles);
        attachAdapter();
        getAdapter().showAllHeaders();
        getAdapter().setStickyHeaders(false);
        showEmptyView(flexibles.isEmpty());
    }

    /**
     * Opens the edit screen for an existing task, with the current action passed along.
     */
    private void onClickNewTask(Task task) {
        startScreen(new EditTaskScreen(getContext(), task, getState()));
    }

    private class AdapterCallback implements FlexibleAdapter.OnItemClickListener, FlexibleAdapter.OnItemSwipeListener {
        @Override
        public boolean onItemClick(View view, int position) {
            IFlexible flexible = getAdapter().getItem(position);
            // Only task rows open a screen; any other row returns false.
            if (flexible instanceof TaskItem) {
                onClickNewTask(((TaskItem) flexible).getTask());
                return true;
            }
            return false;
        }

        @Override
        public void onItemSwipe(int position, int direction) {

            if (ItemTouchHelper.LEFT == direction) {
                IFlexible flexible = getAdapter().getItem(position);
                if (flexible instanceof TaskItem) {
                   // The subtask is removed from the action's data before its row is removed from
                   // the adapter.
                   getState().deleteSubtask(((TaskItem) flexible).getTask(), getContext());
                }
                // The check guards removal against a position of -1. After a swipe removes the
                // last row, the count is 0, so the empty view appears.
                if(position > -1) {
                    getAdapter().removeItem(position);
                }
                showEmptyView(getAdapter().getItemCount() < 1);
            }
        }

        @Override
        public void onActionStateChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

        }
    }

    @Override
    protected boolean onPermissionResult(int requestCode, String permissions[], int[] grantResults) {
        // A result counts as granted only when it has a first entry equal to PERMISSION_GRANTED. A
        // granted audio result notifies both CreateTaskDialog and ReqDetailDialogPager. Returning
        // true consumes the result, while denials and unknown codes fall through to the base
        // class.
        if (requestCode == PERMISSIONS_REQUEST_RECORD_AUDIO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CreateTaskDialog.AudioPermissionGranted();
                ReqDetailDialogPager.AudioPermission();
                return true;
            }
        } else if (requestCode == REQUEST_READ_CONTACTS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ContactListDialog.OnReadContactPermissionGranted();
                return true;
            }
        } else if (requestCode == TAG_CODE_PERMISSION_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ReqDetailDialogPager.CameraPermission();
                return true;
            }
        }
        return super.onPermissionResult(requestCode, permissions, grantResults);
    }

}
