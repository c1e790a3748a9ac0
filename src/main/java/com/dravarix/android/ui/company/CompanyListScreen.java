package com.dravarix.android.ui.company;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncCallback;
import com.dravarix.android.data.AsyncResult;
import com.dravarix.android.data.DataEvent;
import com.dravarix.android.data.OnDataEvent;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Company;
import com.dravarix.android.models.Standard;
import com.dravarix.android.ui.base.ListScreen;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Lists companies from the data layer. Tapping a row goes to the state's selection listener.
 * Swiping left deletes the company unless a loaded audit refers to it.
 */
public class CompanyListScreen extends ListScreen<View, CompanyListState> {

    private AsyncCall<List<Audit>> mLoadAuditsCall;
    private AsyncCall<List<Company>> mLoadCompaniesCall;
    /**
     * Set by AuditsCallback before companies load. While null, companyHasAudit returns false, so a
     * swipe is never refused.
     */
    private List<Audit> mAudits;

    public CompanyListScreen(final Context context, final CompanyListState state) {
        super(context, state);
    }

    @Override
    protected View onCreateView(final Context context, final ViewGroup parent,
                                final CompanyListState state) {
        return null;
    }

    @Override
    protected String getTitle() {
        // A state built without a title falls back to the generic string.
        if (getState().getTitle() == null) {
            return getContext().getString(R.string.companies);
        }

        return getState().getTitle();
    }

    @Override
    protected CompanyListState onCreateState() {
        final CompanyListState state = new CompanyListState();

        state.setTitle(getContext().getString(R.string.companies));
        // A state from this method always carries a listener. So onCompanySelected opens the
        // header-less edit dialog only for states built elsewhere without one.
        state.setOnCompanySelected(new OnCompanySelected() {

            @Override
            public void onSelected(Standard standard,
                                   Company company,
                                   String auditName) {
                AddCompanyDialog.showDialog(getActivity(), getContext(),
                        new CompanyEditState(company),
                        new AddCompanyDialog.OnNewCompanyAddListener() {
                            @Override
                            public void onNewCompanyAdded(Company company) {
                                showEmptyView(false);
                            }

                            @Override
                            public void onCompanyEdited(Company company) {

                            }

                        });

            }
        });

        return state;
    }

    @Override
    protected void onViewCreated(final View view, final CompanyListState state) {
        super.onViewCreated(view, state);

        setEmptyAttributes(R.drawable.ic_empty_company, R.string.no_company_items,
                R.color.colorWhite);

        initActionButton(R.string.new_company, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddCompanyDialog.showDialogWithoutHeader(getActivity(), getContext(),
                        new AddCompanyDialog.OnNewCompanyAddListener() {
                            @Override
                            public void onNewCompanyAdded(Company company) {
                                showEmptyView(false);
                            }

                            @Override
                            public void onCompanyEdited(Company company) {

                            }

                        });
            }
        });

        getAdapter().addListener(new AdapterCallback());
        getAdapter().setSwipeEnabled(true);
        // Only left swipes are recognised, although onItemSwipe also accepts RIGHT.
        getAdapter().getItemTouchHelperCallback().setSwipeFlags(
                ItemTouchHelper.LEFT);
        // Companies are loaded only from AuditsCallback, so the audit list used by the delete
        // check arrives first.
        loadAudits();

        View divider = new View(getContext());
        divider.setBackgroundColor(
                getContext().getResources().getColor(R.color.grayMedium));
        // The height is given in pixels, so the divider is 2 px thick at any density.
        divider.setLayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        2));

        addAdditionalContent(divider);

        // Register last, after the adapter and views exist, so a MAIN-thread event cannot reach a
        // half-built screen. Paired with unregister in onDestroyView.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroyView() {
        super.onDestroyView();
        // Clearing the callbacks stops a late audit or company result from touching a destroyed view.
        if (mLoadAuditsCall != null) {
            mLoadAuditsCall.clearCallback();
            mLoadAuditsCall = null;
        }
        cancelLoadCompanies();
        EventBus.getDefault().unregister(this);
    }

    private void loadAudits() {
        // Progress stays on until CompaniesCallback runs, or until AuditsCallback reports a
        // failure.
        mLoadAuditsCall = Audit.loadAll();
        setShowProgress(true);
        mLoadAuditsCall.setCallback(new AuditsCallback());
    }

    private void loadCompanies() {
        // Drops the callback of any earlier call, so only the newest result fills the adapter.
        cancelLoadCompanies();
        mLoadCompaniesCall = Company.loadAll();
        setShowProgress(true);
        mLoadCompaniesCall.setCallback(new CompaniesCallback());
    }

    private void onCompaniesLoaded(final List<Company> companies) {
        final List<IFlexible> items = new ArrayList<>();
        final FlexibleAdapter<IFlexible> adapter = getAdapter();

        for (final Company company : companies) {
            items.add(new CompanyItem(company));
        }

        // Replaces all rows: remove everything, then insert the new list at position 0.
        adapter.removeRange(0, getAdapter().getItemCount());
        adapter.addItems(0, items);
        adapter.notifyDataSetChanged();
    }

    private void cancelLoadCompanies() {
        if (mLoadCompaniesCall != null) {
            mLoadCompaniesCall.clearCallback();
            mLoadCompaniesCall = null;
        }
    }

    private void onCompanySelected(final Company company) {
        final OnCompanySelected listener = getState().getOnCompanySelected();

        if (listener != null) {
            // Standard and audit name are passed as null from this screen.
            listener.onSelected(null, company, null);
        } else {
            AddCompanyDialog
                    .showDialogWithoutHeader(getActivity(), getContext(),
                            new CompanyEditState(company),
                            new AddCompanyDialog.OnNewCompanyAddListener() {
                                @Override
                                public void onNewCompanyAdded(Company company) {

                                }

                                @Override
                                public void onCompanyEdited(Company company) {
                                    onCompanyUpdated(company);
                                }

                            });
        }
    }

    private void onSwipeDeleteCompany(Company company) {
        if (companyHasAudit(company)) {
            App.showUIMessage(getContext(), R.string.delete_company_denied);
            // Redraws the list so the swiped row returns to place while the company is kept.
            getAdapter().notifyDataSetChanged();
        } else {
            App.showUIMessage(getContext(), R.string.company_deleted);
            company.delete();

            // Redraws the list so the swiped row no longer shows a half-swiped state.
            getAdapter().notifyDataSetChanged();
        }

    }

    /**
     * Companies match by getId() equality, so every loaded audit needs a non-null company. Cost is
     * one pass over all audits.
     */
    private Boolean companyHasAudit(Company company) {
        if (mAudits != null) {
            for (Audit audit : mAudits) {
                if (audit.getCompany().getId().equals(company.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onRefresh() {
        Timber.i("REFRESH");
        // Refresh reloads audits, and that reload then reloads companies.
        loadAudits();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataEvent(final DataEvent event) {
        DataEvent.invokeOnDataEvent(this, event);
    }

    @OnDataEvent(dataClass = Company.class,
            flags = DataEvent.FLAG_CREATE)
    public void onCompanyCreated(final Company company) {
        // New companies appear at the top and hide the empty view.
        getAdapter().addItem(0, new CompanyItem(company));
        showEmptyView(false);
    }

    @OnDataEvent(dataClass = Company.class, flags = DataEvent.FLAG_UPDATE)
    public void onCompanyUpdated(final Company company) {

        final int adapterPos = getAdapterPositionForCompany(company);
        if (adapterPos > -1) {
            getAdapter().notifyItemChanged(adapterPos);
        }

    }

    @OnDataEvent(dataClass = Company.class, flags = DataEvent.FLAG_DELETE)
    public void onCompanyDeleted(final Company company) {
        // Removes the company from the state and its row, then reloads the full list from the data
        // layer.
        getState().getCompanies().remove(company);

        final int adapterPos = getAdapterPositionForCompany(company);
        if (adapterPos > -1) {
            getAdapter().removeItem(adapterPos);
        }

        loadCompanies();
    }

    /**
     * Returns the first CompanyItem whose company equals the argument, or -1. Rows of other types
     * are skipped.
     */
    private int getAdapterPositionForCompany(Company company) {
        final int count = getAdapter().getItemCount();

        for (int i = 0; i < count; i++) {
            final IFlexible item = getAdapter().getItem(i);
            if (item instanceof CompanyItem) {
                if (((CompanyItem) item).getCompany().equals(company)) {
                    return i;
                }
            }
        }

        return -1;
    }

    private class AdapterCallback
            implements
                FlexibleAdapter.OnItemClickListener,
                FlexibleAdapter.OnItemSwipeListener {

        @Override
        public boolean onItemClick(final View view, final int position) {
            final IFlexible item = getAdapter().getItem(position);

            if (item instanceof CompanyItem) {
                onCompanySelected(((CompanyItem) item).getCompany());

                return true;
            } else {
                // Returning false leaves a click on a non-company row unhandled.
                return false;
            }
        }

        @Override
        public void onItemSwipe(int position, int direction) {
            if (ItemTouchHelper.LEFT == direction
                    || ItemTouchHelper.RIGHT == direction) {
                final IFlexible item = getAdapter().getItem(position);

                if (item instanceof CompanyItem) {
                    onSwipeDeleteCompany(((CompanyItem) item).getCompany());
                }
            }
        }

        @Override
        public void onActionStateChanged(RecyclerView.ViewHolder viewHolder,
                                         int actionState){
            return;
        }
    }

    private class CompaniesCallback
            implements
                AsyncCallback<List<Company>> {

        @Override
        public void onResult(AsyncResult<List<Company>> result) {
            // Turned off before the adapter check, so the spinner stops even when the view is
            // gone.
            setShowProgress(false);

            if (getAdapter() != null) {
                // Shown for any result without data, including failures.
                showEmptyView(!result.hasData());

                if (result.isSuccess() && result.hasData()) {
                    getState().setCompanies(result.getData());
                    onCompaniesLoaded(result.getData());
                }
            }
        }
    }

    private class AuditsCallback
            implements
                AsyncCallback<List<Audit>> {

        @Override
        public void onResult(AsyncResult<List<Audit>> result) {

            // On failure mAudits keeps its old value and companies are not reloaded.
            if (result.isSuccess()) {
                mAudits = result.getData();
                loadCompanies();
            } else {
                setShowProgress(false);
                if (getAdapter() != null) {
                    showEmptyView(getAdapter().getItemCount() == 0);
                }
            }

        }
    }

}
