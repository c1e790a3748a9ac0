/*
 * Lists one audit's actions. The list supports search filtering and left-swipe deletion, and a tap
 * opens the requirement detail pager on its action tab. The actions can be exported to CSV or
 * Excel after a storage permission check. showActions rebuilds every row from a list of actions.
 * EventBus data events about action creation, updates, deletion and audit updates keep the rows in
 * step with the model. For that reason the screen registers in onViewCreated and unregisters in
 * onDestroyView. mSearchText keeps the current query so reloads triggered by events keep the
 * filter. exportOption carries the chosen export across the asynchronous permission request.
 */
package com.dravarix.android.ui.action;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.data.DataEvent;
import com.dravarix.android.data.OnDataEvent;
import com.dravarix.android.export.action.ActionCSVExporter;
import com.dravarix.android.export.action.ActionExcelExporter;
import com.dravarix.android.export.action.ActionPDFExporter;
import com.dravarix.android.export.action.ActionXMLExporter;
import com.dravarix.android.models.Action;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.ReqNote;
import com.dravarix.android.models.Requirement;
import com.dravarix.android.models.SearchHelper;
import com.dravarix.android.ui.audit.chapters.ReqDetailDialogPager;
import com.dravarix.android.ui.base.ListScreen;
import com.dravarix.android.ui.base.SectionHeaderItem;
import com.dravarix.android.ui.base.TextListener;
import com.dravarix.android.ui.base.UiUtil;
import com.dravarix.android.ui.requirement.ReqDetailState;
import com.dravarix.android.ui.requirement.RequirementSwipeState;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActionDashScreen extends ListScreen<View, ActionDashScreenState> {

    private LinearLayout mExportLayout;
    /**
     * Request code that onPermissionResult matches to resume an export.
     */
    private final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 111; //any number for request code
    private RequirementSwipeState mSwipeState;
    private SectionHeaderItem mHeaderActions;
    /**
     * Null means no filter. The search listener sets it, and the create and audit-update reloads
     * read it.
     */
    private String mSearchText;
    /**
     * Index of the last chosen export label, or -1 when no label matched. It is read in
     * onPermissionResult after the user grants the permission.
     */
    private int exportOption = 9;

    public ActionDashScreen(Context context, ActionDashScreenState state) {
        super(context, state);
    }

    @Override
    protected View onCreateView(Context context, ViewGroup container, ActionDashScreenState state) {
        return inflateLayout(R.layout.header_action_dash);
    }

    @Override
    protected String getTitle() {
        // The localized "actions" string and the audit name, joined by " - ".
        return getContext().getString(R.string.actions) + " - " + getState().getAudit().getName();
    }

    @Override
    protected void onViewCreated(View view, ActionDashScreenState state) {
        super.onViewCreated(view, state);

        setNavBarShown(false);
        setSwipeRefreshEnabled(false);
        setEmptyAttributes(R.drawable.ic_empty_actions, R.string.no_action_items,
                R.string.actions_desc, R.color.blueLight);

        setSearchBackgroundColor(R.color.colorWhite);
        setSearchListener(new ActionDashScreen.SearchListener());
        mExportLayout = view.findViewById(R.id.lnl_export_action);
        mExportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExportOptions();
            }
        });
        getAdapter().addListener(new ActionDashScreen.AdapterCallback());
        getAdapter().setSwipeEnabled(true);
        // Only left swipes are enabled, which matches the direction check in onItemSwipe.
        getAdapter().getItemTouchHelperCallback().setSwipeFlags(ItemTouchHelper.LEFT);

        // A single header is shared by every ActionItem row.
        mHeaderActions = new SectionHeaderItem(getContext().getString(R.string.actions));

        // The list is filled before the screen subscribes to EventBus.
        showActions(getState().getAudit().getActions());

        EventBus.getDefault().register(this);
    }

    private void showExportOptions() {
        // Only two labels are offered, so a matching choice gives 0 for CSV or 1 for Excel.
        final String options[] = {getContext().getString(R.string.export_csv),
        getContext().getString(R.string.export_excel)};
        UiUtil.ChoiceCallback callback = new UiUtil.ChoiceCallback<String>() {
            @Override
            public void onChoiceChanged(String value) {
                // Maps the chosen label back to its index by string equality. If no label matches,
                // the result stays -1 and nothing is exported.
                int option = -1;
                for (int i = 0; i < options.length; i++) {
                    if (value.equals(options[i])){
                        option = i;
                        break;
                    }
                }
                // Stored before the permission request so that onPermissionResult can run the same
                // export once access is granted.
                exportOption = option;
                if(option > -1) {
                    // Without read permission the export waits for onPermissionResult; with it,
                    // the export runs at once.
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Casts the context to Activity, so this screen must run inside an
                        // Activity.
                        ActivityCompat.requestPermissions((Activity) getContext(),
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                    } else {
                        switch (option) {
                            case 0:
                                new ActionCSVExporter(getState().getAudit(), getContext()).export();
                                break;
                            case 1:
                                new ActionExcelExporter(getState().getAudit(), getContext()).export();
                                break;
                            case 2:
                                new ActionXMLExporter(getState().getAudit(), getContext()).export();
                                break;
                            case 3:
                                new ActionPDFExporter(getState().getAudit(), getContext()).export();
                                break;
                            default:
                        }
                    }
                }

            }
        };

        UiUtil.showSingleChoiceDialog(getContext(), options, getContext().getString(R.string.export), null, null, callback);

    }

    @Override
    protected void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onViewCreated, so a destroyed view receives no events.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataEvent(DataEvent dataEvent) {
        // EventBus delivers this on the main thread, and the event is passed to
        // DataEvent.invokeOnDataEvent for the @OnDataEvent handlers below.
        DataEvent.invokeOnDataEvent(this, dataEvent);
    }

    @OnDataEvent(dataClass = Action.class, flags = DataEvent.FLAG_CREATE)
    public void onActionCreated(Action action) {
        // Rebuilds every row with the current query. A new action appears in sorted position, and
        // only if it matches the search.
        showActions(loadSearchAdapterData(mSearchText));
    }

    @OnDataEvent(dataClass = Action.class, flags = DataEvent.FLAG_DELETE)
    public void onActionDeleted(Action action) {
        // The row is found by Action.equals. It is -1 when the action is not shown, for example
        // after a search filtered it out; then only the empty state updates.
        int position = getAuditAdapterPosition(action);
        if (position > -1) {
            getAdapter().removeItem(position);
        }
        // The argument is true while the audit still has actions (see setShowEmpty).
        setShowEmpty(!getState().getAudit().getActions().isEmpty());
    }

    @OnDataEvent(dataClass = Action.class, flags = DataEvent.FLAG_UPDATE)
    public void onActionUpdated(Action action) {
        int position = getAuditAdapterPosition(action);
        if (position > -1) {
            // Rebinds the row in place. The list is not re-sorted after an update.
            getAdapter().notifyItemChanged(position);
        }
        setShowEmpty(!getState().getAudit().getActions().isEmpty());
    }

    @OnDataEvent(dataClass = Audit.class, flags = DataEvent.FLAG_UPDATE)
    public void onAuditUpdated(Audit audit) {
        // An audit change may add or drop actions, so the whole filtered list is rebuilt.
        showActions(loadSearchAdapterData(mSearchText));
    }

    /**
     * Linear scan that skips rows that are not ActionItem and returns the first match.
     */
    private int getAuditAdapterPosition(Action action) {
        for (int i = 0; i < getAdapter().getItemCount(); i++) {
            IFlexible item = getAdapter().getItem(i);
            if (item instanceof ActionItem) {
                if (((ActionItem)item).getAction().equals(action)){
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * Replaces every adapter row with the given actions. Sorts the passed list in place, so
     * passing the audit's own list reorders it. The list must not be null, because it is sorted
     * after the null check.
     */
    private void showActions(List<Action> cur) {
        // The empty state follows the audit's full list, not cur. A search with no hits therefore
        // hides the export link but still shows the search bar rather than the empty view.
        setShowEmpty(!getState().getAudit().getActions().isEmpty());
        if(cur == null || cur.size() == 0){
            mExportLayout.setVisibility(View.GONE);
        } else {
            mExportLayout.setVisibility(View.VISIBLE);
        }
        // Uses Action's natural ordering.
        Collections.sort(cur);
        List<IFlexible> items = new ArrayList<>();
        for (Action a : cur) {
            // Clears the hidden-status flag so that ActionItem shows the finished or unfinished
            // icon rather than an invisible one.
            a.hideStatus(false);
            items.add(createActionItem(a));
        }

        // Clears every row, then inserts the new rows from position 0, so the adapter holds
        // exactly these items.
        getAdapter().removeRange(0, getAdapter().getItemCount());
        getAdapter().addItems(0, items);
    }

    /**
     * True means there is something to show: it hides the empty view, shows search and attaches
     * the export action button. False does the reverse and passes a null listener.
     */
    private void setShowEmpty(Boolean show) {
        showEmptyView(!show);
        setSearchVisible(show);
        initActionButton(R.string.export, show ? new ExportListener() : null);
    }

    private IFlexible createActionItem(Action action) {
        return new ActionItem(mHeaderActions, action, getContext());
    }

    /**
     * A null query keeps every action; otherwise SearchHelper.searchActions decides. The result is
     * a new list, so sorting it in showActions leaves the audit's list in its current order.
     */
    private List<Action> loadSearchAdapterData(String query) {
        List<Action> cur = new ArrayList<>();
        for (Action a : getState().getAudit().getActions()) {
            if (query != null && !SearchHelper.searchActions(a, query)) continue;
            cur.add(a);
        }
        return cur;
    }

    private void onSwipeDeleteAction(Action action) {
        // The model deletes the action and removes its alarm, while the caller removes the row. If
        // a delete event follows, onActionDeleted no longer finds the row and only refreshes the
        // empty state.
        action.deleteAndRemoveAlarm(getContext());
    }

    /**
     * Builds the pager state: one ReqDetailState per action, in sorted action order, plus the
     * index of curReq. For example, if the sorted actions belong to requirements R1, R2 and R3 and
     * curReq is R2, the index is 1. If nothing matches, the index stays 0. If several actions
     * share curReq, the last match wins because the loop does not stop. This sorts the audit's
     * action list in place.
     */
    private RequirementSwipeState getSwipeActions(Audit audit, Requirement curReq) {
        List<Action> actions = getState().getAudit().getActions();
        Collections.sort(actions);
        List<Requirement> requirements = new ArrayList<>();
        for (Action action : actions) {
            requirements.add(action.getRequirement());
        }
        List<ReqDetailState> states = new ArrayList<>();
        int index = 0;
        for (int i = 0; i < requirements.size(); i++) {
            Requirement requirement = requirements.get(i);
            // Each note is looked up by requirement id, and states for requirements that have a
            // note use the three-argument constructor.
            ReqNote note = getState().getAudit().getNote(requirement.getRequirementId());
            ReqDetailState state = note == null ? new ReqDetailState(audit, requirement) : new ReqDetailState(audit, requirement, note);
            if (requirement.equals(curReq)) {
                index = i;
            }
            states.add(state);
        }
        ReqNote note = audit.getNote(curReq.getRequirementId());
        ReqDetailState curState = note == null ? new ReqDetailState(audit, curReq) : new ReqDetailState(audit, curReq, note);
        return new RequirementSwipeState(states, index);
    }

    private class SearchListener extends TextListener {
        @Override
        protected void onChange(String newText) {
            super.onChange(newText);
            // Kept so that reloads triggered by events apply the same filter.
            mSearchText = newText;
            showActions(loadSearchAdapterData(newText));
            clearActionContainer();
        }

        @Override
        protected void onKeyboardSubmit(String newText) {
            // Submitting behaves like a change, then hides the keyboard.
            onChange(newText);
            UiUtil.hideKeyboard((AppCompatActivity) getActivity());
        }

        @Override
        protected void onClear() {
            super.onClear();
            // Null clears the filter, so loadSearchAdapterData keeps every action.
            onChange(null);

            UiUtil.hideKeyboard((AppCompatActivity) getActivity());
        }
    }

    private class AdapterCallback implements FlexibleAdapter.OnItemClickListener, FlexibleAdapter.OnItemSwipeListener {

        @Override
        public boolean onItemClick(View view, int position) {
            IFlexible item = getAdapter().getItem(position);
            if (item instanceof ActionItem) {

                Action action = ((ActionItem) item).getAction();
                Context context = getContext();
                ReqDetailState state = new ReqDetailState(action.getAudit(), action.getRequirement());
                // The tapped state is built without a note, while the pager states from
                // getSwipeActions include notes when they exist.
                ReqDetailDialogPager.showDialogOnActionTab(context, state, ActionDashScreen.this, getActivity(), getSwipeActions(action.getAudit(), action.getRequirement()));

                return true;
            } else return false;
        }

        @Override
        public void onItemSwipe(int position, int direction) {
            // Only left swipes are enabled, and other directions do nothing.
            if (ItemTouchHelper.LEFT == direction) {
                IFlexible item = getAdapter().getItem(position);
               if (item instanceof ActionItem) {
                    onSwipeDeleteAction(((ActionItem) item).getAction());
                   if (position > -1) {
                       getAdapter().removeItem(position);
                   }
                }
            }
        }

        /**
         * Required by the listener interface; nothing reacts to drag or swipe state changes.
         */
        @Override
        public void onActionStateChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

        }
    }

    private class ExportListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            showExportOptions();
        }

    }


    @Override
    protected boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Runs the export remembered in exportOption. When no label matched (-1),
                    // nothing happens.
                    switch (exportOption) {
                        case 0:
                            new ActionCSVExporter(getState().getAudit(), getContext()).export();
                            break;
                        case 1:
                            new ActionExcelExporter(getState().getAudit(), getContext()).export();
                            break;
                        case 2:
                            new ActionXMLExporter(getState().getAudit(), getContext()).export();
                            break;
                        case 3:
                            new ActionPDFExporter(getState().getAudit(), getContext()).export();
                            break;
                        default:
                    }
                }
                else {
                    // Reached when the user denies the request or cancels it.
                    App.showUIMessage(getContext(), R.string.insufficient_permissions);
                }
                // Marks the request as handled; other codes fall through to the base screen.
                return true;
        }
        return super.onPermissionResult(requestCode, permissions, grantResults);
    }
}
