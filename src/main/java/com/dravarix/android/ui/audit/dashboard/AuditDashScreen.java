/*
 * Shows the user's audits as a swipeable list under sticky section headers, grouped by standard
 * name on the first tab and by company town on the second. Audits load asynchronously. Plans are
 * fetched after each successful non-empty audit load and whenever a plan is created, so that a
 * swipe-to-delete can warn about plan actions and strip them before the audit is deleted. Data and
 * tab events arrive through EventBus on the main thread and either refresh single rows or rebuild
 * the list from the screen state. Registration happens at the end of onViewCreated; onDestroyView
 * unregisters and clears pending load callbacks.
 */
package com.dravarix.android.ui.audit.dashboard;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncCallback;
import com.dravarix.android.data.AsyncResult;
import com.dravarix.android.data.DataEvent;
import com.dravarix.android.data.OnDataEvent;
import com.dravarix.android.data.OnTabEvent;
import com.dravarix.android.data.TabEvent;
import com.dravarix.android.models.Action;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Company;
import com.dravarix.android.models.Plan;
import com.dravarix.android.models.Standard;
import com.dravarix.android.ui.audit.NewAuditCallBack;
import com.dravarix.android.ui.audit.detail.AuditDetailScreen;
import com.dravarix.android.ui.audit.detail.AuditDetailState;
import com.dravarix.android.ui.base.ListScreen;
import com.dravarix.android.ui.base.SectionHeaderItem;
import com.dravarix.android.ui.base.UiUtil;
import com.dravarix.android.ui.company.CompanySelectionDialog;
import com.dravarix.android.ui.company.OnCompanySelected;
import com.dravarix.android.ui.standard.CreateAuditDialog;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * The state is the list of audits currently shown. onCreateView returns null, so no custom view is
 * built here.
 */
public class AuditDashScreen extends ListScreen<View, List<Audit>>
{
    /**
     * Request code checked in onPermissionResult; a grant for it is passed on to the open
     * new-audit dialog.
     */
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1210;

    private AsyncCall<List<Audit>> mLoadAuditsCall;

    private AsyncCall<List<Plan>> mLoadPlansCall;

    /**
     * The list from the last successful load, sorted in place by onAuditsLoaded; section headers
     * are built from it, while getState() holds what is displayed.
     */
    private List<Audit> mAudits;

    /**
     * Holds standard-name and town headers in one list; getHeaderItem looks them up by title.
     */
    private List<SectionHeaderItem> mSectionHeader;

    /**
     * Null until the first plan load reports back; while null, a swipe-delete is parked in
     * mDeleteAudit.
     */
    private List<Plan> mPlans;

    /**
     * Returned by CreateAuditDialog and kept only to forward the audio permission grant.
     */
    private NewAuditCallBack mNewAuditCallback;

    /**
     * Audit whose deletion waits for plans to load; PlanLoadCallback replays it and clears this
     * field.
     */
    private Audit mDeleteAudit;

    public AuditDashScreen(Context context)
    {
        super(context);
    }

    @Override
    protected List<Audit> onCreateState()
    {
        return new ArrayList<>();
    }

    @Override
    protected View onCreateView(Context context, ViewGroup container, List<Audit> state)
    {
        return null;
    }

    @Override
    protected void onViewCreated(View view, List<Audit> state)
    {
        super.onViewCreated(view, state);
        // Sort order and grouping depend on the selected tab, so a tab change rebuilds the adapter
        // and reloads.
        addTabs(getContext().getResources().getStringArray(R.array.tabs_audit), new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                addAdapter();
                onRefresh();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }
        });
        setNavBarShown(true);
        getNavBar().setDividerEnabled(false);

        setEmptyAttributesWithHeader(R.drawable.ic_empty_audit, R.string.audit_desc, R.color.blueLight, R.drawable.imv_empty_audit_header);
        initActionButton(R.string.new_audit, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onClickNewAudit();
            }
        });
        // The first load starts before EventBus registration; events are delivered only after
        // registration.
        addAdapter();
        loadAudits();
        EventBus.getDefault().register(this);
    }

    /**
     * Replaces the adapter with a fresh one and reattaches the click/swipe callback, so it must
     * run again whenever the adapter is rebuilt.
     */
    private void addAdapter()
    {
        clearAdapter();
        attachAdapter();
        getAdapter().addListener(new AdapterCallback());
        getAdapter().setSwipeEnabled(true);
        // Only leftward swipes are enabled; AdapterCallback ignores RIGHT.
        getAdapter().getItemTouchHelperCallback().setSwipeFlags(ItemTouchHelper.LEFT);
    }

    @Override
    protected void onDestroyView()
    {
        super.onDestroyView();
        // Clearing the callbacks keeps a load that finishes after destroy from reaching this
        // screen.
        cancelAuditsLoad();
        if (mLoadPlansCall != null)
        {
            mLoadPlansCall.clearCallback();
            mLoadPlansCall = null;
        }
        EventBus.getDefault().unregister(this);
        CreateAuditDialog.dismissDialog();
    }

    @Override
    protected void onAttachedToDisplay()
    {
        getNavBar().setMenuNavEnabled(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataEvent(DataEvent event)
    {
        // Passes the event to DataEvent.invokeOnDataEvent together with this screen, which holds
        // the @OnDataEvent handlers below.
        DataEvent.invokeOnDataEvent(this, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTabEvent(TabEvent event)
    {
        TabEvent.invokeOnDataEvent(this, event);
    }

    private AuditItem createAuditItem(Audit audit, SectionHeaderItem sectionHeader)
    {
        return new AuditItem(sectionHeader, audit, true);
    }

    private void onClickNewAudit()
    {
        openStandardSelection();
    }

    private void openStandardSelection()
    {
        mNewAuditCallback = CreateAuditDialog.showDialog(getContext(), new OnCompanySelected()
        {
            @Override
            public void onSelected(Standard standard, Company company, String auditDate)
            {
                saveNewAudit(standard, company, auditDate);
            }
        }, getActivity());
    }

    private void saveNewAudit(Standard standard, Company company, String auditDate)
    {
        Audit audit = new Audit();
        audit.setName(auditDate);
        audit.setStandard(standard);
        audit.setCompany(company);
        audit.setDate();
        // The standard is shown in the app language when it offers that code, otherwise in "en";
        // e.g. settings in "de" with a standard offering only "en" and "fr" falls back to "en".
        if (audit.getStandard().getLangCodes().contains(App.getSettingsStore().getLanguage().getLocale().getLanguage()))
        {
            audit.getStandard().useLangCode(App.getSettingsStore().getLanguage().getLocale().getLanguage());
            audit.setSelectedLocale(App.getSettingsStore().getLanguage().getLocale().getLanguage());
        }
        else
        {
            audit.getStandard().useLangCode("en");
            audit.setSelectedLocale("en");
        }

        // After saving, the company dialog is closed and the new audit opens in its detail screen.
        audit.save();
        CompanySelectionDialog.dismissDialog();
        onAuditSelected(audit);
    }

    private void loadPlans()
    {
        // Dropping the old callback keeps an earlier, slower result from overwriting mPlans after
        // a newer request.
        if (mLoadPlansCall != null)
        {
            mLoadPlansCall.clearCallback();
            mLoadPlansCall = null;
        }
        mLoadPlansCall = Plan.loadPlansWithActions();
        mLoadPlansCall.setCallback(new PlanLoadCallback());
    }

    private void loadAudits()
    {
        // Any running load is detached first, so only the latest AuditsLoadCallback updates the
        // screen.
        cancelAuditsLoad();
        setShowProgress(true);
        mLoadAuditsCall = Audit.loadAll();
        mLoadAuditsCall.setCallback(new AuditsLoadCallback());
    }

    /**
     * Passing true means audits exist: the empty view is hidden and the tabs and nav-bar divider
     * are enabled; false does the opposite.
     */
    private void setShowEmpty(Boolean show)
    {
        showEmptyView(! show);
        setTabsEnabled(show);
        getNavBar().setDividerEnabled(show);
    }

    private void onAuditsLoaded(List<Audit> auditList)
    {
        // Sorting by the current tab's key keeps equal titles adjacent, which
        // setSectionHeaderItems relies on to skip repeated headers.
        Collections.sort(auditList, new AuditSort());

        getState().clear();
        getState().addAll(auditList);

        List<IFlexible> items = new ArrayList<>();
        setSectionHeaderItems();
        for (Audit audit : getState())
        {
            // Switches the standard to the audit's saved locale before its name is used as the
            // header key.
            audit.getStandard().useLangCode(audit.getSelectedLocale());
            // Only tabs 0 and 1 produce items; any other selected tab leaves the list empty.
            if (getSelectedTab() == 0)
            {
                items.add(createAuditItem(audit, getHeaderItem(audit.getStandard().getName())));
            } else
            {
                if (getSelectedTab() == 1)
                {
                    // An audit without a company gets a null header, since getHeaderItem finds no
                    // title equal to null.
                    items.add(createAuditItem(audit, getHeaderItem(audit.getCompany() != null ? audit.getCompany().getTown() : null)));
                }
            }

        }
        addAdapter();
        // The rebuilt adapter is emptied and refilled, then headers are shown as sticky.
        getAdapter().removeRange(0, getAdapter().getItemCount());
        getAdapter().addItems(0, items);
        attachAdapter();

        getAdapter().showAllHeaders();
        getAdapter().setStickyHeaders(true);
        getAdapter().notifyDataSetChanged();
    }

    /**
     * Adds a header only when a title differs from the previous one of its kind. Example, sorted
     * by standard: A/Berlin, A/Paris, B/Berlin gives A, Berlin, Paris, B, Berlin; getHeaderItem
     * then returns the first Berlin.
     */
    private void setSectionHeaderItems()
    {
        mSectionHeader = new ArrayList<>();
        String tempName = "";
        String tempCompName = "";
        for (Audit audit : mAudits)
        {
            if (audit.getStandard() != null)
            {
                audit.getStandard().useLangCode(audit.getSelectedLocale());
            }
            if (audit.getStandard() != null && ! audit.getStandard().getName().equals(tempName))
            {
                mSectionHeader.add(new SectionHeaderItem(audit.getStandard().getName(), R.drawable.bg_audit_section_item));
                tempName = audit.getStandard().getName();
            }
            if (audit.getCompany() != null && ! audit.getCompany().getTown().equals(tempCompName))
            {
                mSectionHeader.add(new SectionHeaderItem(audit.getCompany().getTown(), R.drawable.bg_audit_section_item));
                tempCompName = audit.getCompany().getTown();
            }
        }
    }

    /**
     * Returns the first header with an equal title, or null when none matches.
     */
    private SectionHeaderItem getHeaderItem(String title)
    {
        for (SectionHeaderItem item : mSectionHeader)
        {
            if (item.getTitle().equals(title))
            {
                return item;
            }
        }
        return null;
    }

    private String getCompanyTown(Audit audit)
    {
        // Audits without a company sort under the empty string, ahead of every named town.
        return audit.getCompany() != null ? audit.getCompany().getTown() : "";
    }

    class AuditSort implements Comparator<Audit>
    {
        @Override
        public int compare(Audit lhs, Audit rhs)
        {
            // Tab 0 orders by standard name; every other tab orders by company town.
            if (getSelectedTab() == 0)
            {
                return lhs.getStandard().getName().compareTo(rhs.getStandard().getName());
            } else
            {
                return getCompanyTown(lhs).compareTo(getCompanyTown(rhs));
            }
        }

    }

    private void onSwipeDeleteAudit(final Audit audit)
    {
        // Plans are not loaded yet: the audit is parked and a progress indicator shown until
        // PlanLoadCallback retries this method.
        if (mPlans == null)
        {
            mDeleteAudit = audit;
            App.showUIProgress(getContext(), "");
            return;
        }
        for (Plan plan : mPlans)
        {
            if (plan.getActions() != null && ! plan.getActions().isEmpty())
            {
                for (Action action : plan.getActions())
                {
                    // A confirmation is asked as soon as any plan action has no audit or belongs
                    // to this audit; otherwise the audit is deleted at once.
                    if (action.getAudit() == null || action.getAudit().equals(audit))
                    {
                        UiUtil.showConfirmationDialog(getContext(), getContext().getString(R.string.delete_audit_alert_msg), new UiUtil.ConfirmCallback()
                        {
                            @Override
                            public void onConfirmResult(boolean ok)
                            {
                                if (ok)
                                {
                                    deleteAudit(audit);
                                } else
                                {
                                    // Cancelling redraws the list, so the swiped row is shown
                                    // again.
                                    getAdapter().notifyDataSetChanged();
                                }
                            }
                        });
                        // Returning here keeps the dialog from opening more than once for one
                        // swipe.
                        return;
                    }
                }
            }
        }
        deleteAudit(audit);
    }

    private void deleteAudit(Audit audit)
    {
        App.showUIProgress(getContext(), "");
        // mPlans is non-null here, since both callers run only after the null check in
        // onSwipeDeleteAudit.
        for (int i = 0; i < mPlans.size(); i++)
        {
            Plan plan = mPlans.get(i);
            List<Action> actions = new ArrayList<>();
            // Each plan keeps only the actions whose audit differs from the deleted one; plans
            // without actions are left as they are.
            if (plan.getActions() != null && ! plan.getActions().isEmpty())
            {
                for (Action action : plan.getActions())
                {
                    if (! audit.equals(action.getAudit()))
                    {
                        actions.add(action);
                    }
                }
                plan.setActions(actions);
            }
        }
        // The progress shown above is hidden by onAuditDeleted or onAuditError.
        audit.delete();
    }

    private class AdapterCallback implements FlexibleAdapter.OnItemClickListener, FlexibleAdapter.OnItemSwipeListener
    {
        AdapterCallback()
        {
        }

        @Override
        public boolean onItemClick(View view, int position)
        {
            // Only audit rows react to clicks; returning false for headers and other items reports
            // the click as unhandled.
            IFlexible item = getAdapter().getItem(position);
            if (item instanceof AuditItem)
            {
                AuditItem auditItem = (AuditItem) item;
                onAuditSelected(auditItem.getAudit());
                return true;
            }
            return false;
        }

        @Override
        public void onActionStateChanged(RecyclerView.ViewHolder viewHolder, int actionState)
        {
        }

        @Override
        public void onItemSwipe(int position, int direction)
        {
            switch (direction)
            {
                case ItemTouchHelper.LEFT:
                    IFlexible item = getAdapter().getItem(position);
                    if (item instanceof AuditItem)
                    {
                        AuditItem auditItem = (AuditItem) item;
                        Audit audit = auditItem.getAudit();
                        // A plan without a name but with a named audit first gets a name built
                        // from the audit name; both branches then go on to delete.
                        if (audit.getPlan() != null && audit.getPlan().getPlanName().isEmpty() && ! TextUtils.isEmpty(audit.getName()))
                        {
                            audit.getPlan().setPlanName(getContext().getString(R.string.plan_for_audit, audit.getName()));
                            onSwipeDeleteAudit(auditItem.getAudit());
                        } else
                        {
                            onSwipeDeleteAudit(auditItem.getAudit());
                        }
                    }
                    break;
                case ItemTouchHelper.RIGHT:
                    break;
            }
        }
    }

    @OnDataEvent(dataClass = Audit.class, flags = DataEvent.FLAG_CREATE)
    public void onAuditCreated(Audit audit)
    {
        // The new audit goes to the top of the state under a null header; onRefresh then reloads
        // all audits, which rebuilds the grouping.
        getState().add(0, audit);

        AuditItem item = createAuditItem(audit, null);
        if (! getAdapter().getHeaderItems().contains(item.getHeader()))
        {
            getAdapter().addSection(item.getHeader());
        }
        getAdapter().addItemToSection(item, item.getHeader(), 0);

        getAdapter().notifyDataSetChanged();
        onRefresh();
        setShowEmpty(! getState().isEmpty());
    }

    @OnDataEvent(dataClass = Audit.class, flags = DataEvent.FLAG_DELETE)
    public void onAuditDeleted(Audit audit)
    {
        getState().remove(audit);
        App.hideUIProgress();
        // A copy of the state is rebuilt so headers and sort order stay consistent after removal.
        onAuditsLoaded(new ArrayList<>(getState()));
        getAdapter().notifyDataSetChanged();
        setShowEmpty(! getState().isEmpty());
    }

    @OnDataEvent(dataClass = Audit.class, flags = DataEvent.FLAG_ERROR)
    public void onAuditError(Audit audit)
    {
        // A failed audit operation consumes back navigation and ends any running progress
        // indicator.
        getStack().onConsumeBackNav();
        App.hideUIProgress();
    }

    @OnDataEvent(dataClass = Company.class, flags = DataEvent.FLAG_DELETE)
    public void onCompanyDeleted(Company company)
    {
        for (Audit audit : getState())
        {
            // Audits of the deleted company lose their company and are saved, so they show no
            // company name or town.
            if (company.equals(audit.getCompany()))
            {
                audit.setCompany(null);
                audit.save();
            }
        }
    }

    @OnDataEvent(dataClass = Plan.class, flags = DataEvent.FLAG_CREATE)
    public void onPlanCreated(Plan plan)
    {
        loadPlans();
    }

    @OnDataEvent(dataClass = Plan.class, flags = DataEvent.FLAG_DELETE)
    public void onPlanDeleted(Plan plan)
    {
        // The audit loses its plan link and is saved before the list reloads.
        plan.getAudit().setPlan(null);
        plan.getAudit().save();
        loadAudits();
    }

    @OnDataEvent(dataClass = Audit.class, flags = DataEvent.FLAG_UPDATE)
    public void onAuditUpdated(Audit audit)
    {
        int pos = getAuditAdapterPosition(audit);
        if (pos > - 1)
        {
            // Completing an audit changes its result text, so the list is rebuilt; other updates
            // refresh only that row.
            if (audit.isCompleted())
            {
                onAuditsLoaded(new ArrayList<>(getState()));
                getAdapter().notifyDataSetChanged();
            } else
            {
                getAdapter().notifyItemChanged(pos);
            }
        }
    }

    @OnDataEvent(dataClass = Action.class, flags = DataEvent.FLAG_CREATE)
    public void onActionCreated(Action action)
    {
        // A new or changed action affects its audit's row, which is redrawn if it is in the
        // adapter.
        int pos = getAuditAdapterPosition(action.getAudit());
        if (pos > - 1)
        {
            getAdapter().notifyItemChanged(pos);
        }
    }

    @OnDataEvent(dataClass = Action.class, flags = DataEvent.FLAG_UPDATE)
    public void onActionUpdated(Action action)
    {
        int pos = getAuditAdapterPosition(action.getAudit());
        if (pos > - 1)
        {
            getAdapter().notifyItemChanged(pos);
        }
    }

    /**
     * Linear scan over adapter positions, headers included; returns -1 when the audit has no row.
     */
    private int getAuditAdapterPosition(Audit audit)
    {
        for (int i = 0; i < getAdapter().getItemCount(); i++)
        {
            IFlexible item = getAdapter().getItem(i);
            if (item instanceof AuditItem)
            {
                if (((AuditItem) item).getAudit().equals(audit))
                {
                    return i;
                }
            }
        }
        return - 1;
    }

    private void cancelAuditsLoad()
    {
        if (mLoadAuditsCall != null)
        {
            mLoadAuditsCall.clearCallback();
            mLoadAuditsCall = null;
        }
    }

    private class AuditsLoadCallback implements AsyncCallback<List<Audit>>
    {
        @Override
        public void onResult(AsyncResult<List<Audit>> result)
        {
            setShowProgress(false);
            // The empty state follows hasData even on failure; only a successful result with data
            // fills the list and triggers loading plans.
            setShowEmpty(result.hasData());

            if (result.isSuccess() && result.hasData())
            {
                mAudits = result.getData();
                onAuditsLoaded(mAudits);
                loadPlans();
            }
        }
    }

    private class PlanLoadCallback implements AsyncCallback<List<Plan>>
    {
        @Override
        public void onResult(AsyncResult<List<Plan>> result)
        {
            // A failed or empty result still sets an empty list, so later deletions no longer wait
            // for plans.
            if (result.isSuccess() && result.hasData())
            {
                mPlans = result.getData();
            } else
            {
                mPlans = new ArrayList<>();
            }
            // Replays a deletion that was waiting for plans.
            if (mDeleteAudit != null)
            {
                onSwipeDeleteAudit(mDeleteAudit);
                mDeleteAudit = null;
            }
            App.hideUIProgress();
        }
    }

    private void onAuditSelected(Audit audit)
    {
        startScreen(new AuditDetailScreen(getContext(), new AuditDetailState(audit, false)));
    }

    @OnTabEvent(dataClass = Integer.class, flags = TabEvent.FLAG_SWITCH)
    public void onTabSwitch(Integer tab)
    {
        // Reloads only when the screen's parent view is visible, so hidden screens ignore tab
        // switches.
        View rootView = (View) getRootView().getParent();
        if (rootView != null && rootView.getVisibility() == View.VISIBLE)
        {
            Timber.i("TAB %s %s", tab.toString(), ((View) getRootView().getParent()).getVisibility());
            loadAudits();
        }
    }

    @Override
    public void onRefresh()
    {
        Timber.i("REFRESH");
        loadAudits();
    }

    @Override
    protected String getTitle()
    {
        return getContext().getString(R.string.audit);
    }

    @Override
    protected boolean onPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // A granted audio permission with this screen's request code goes to the dialog callback
        // and is reported handled; everything else goes to the base class.
        if (requestCode == PERMISSIONS_REQUEST_RECORD_AUDIO && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            if (mNewAuditCallback != null)
            {
                mNewAuditCallback.onAudioPermissionGranted();
            }
            return true;
        } else
        {
            return super.onPermissionResult(requestCode, permissions, grantResults);
        }
    }
}
