package com.dravarix.android.ui.company;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravarix.android.R;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncCallback;
import com.dravarix.android.data.AsyncResult;
import com.dravarix.android.models.Company;
import com.dravarix.android.ui.base.DividerDecoration;
import com.dravarix.android.ui.base.StatusRecyclerView;
import com.dravarix.android.ui.base.UiUtil;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.List;

/**
 * All state is static, so only one selection dialog exists at a time. Each showDialog call
 * overwrites the fields of the previous one.
 */
public class CompanySelectionDialog {

	private static View mLayout;
	private static Dialog mDialog;

	private static Context mContext;
	private static Activity mActivity;
	private static String mAuditName;
	private static TextView mAuditNameText;

	private static StatusRecyclerView mRecycler;
	private static SwipeRefreshLayout mRefresh;

	private static FlexibleAdapter<IFlexible> mAdapter;
	private static CompanyListState mState;
	private static AsyncCall<List<Company>> mLoadCompaniesCall;

	private static OnCompanySelected mOnCompanaySelected;

	public static void showDialog(final Activity activity,
			final Context context, final OnCompanySelected onCompanaySelected,
			final String auditName) {

		// Fields must be set before show(), which reads the context and the audit name.
		mActivity = activity;
		mContext = context;
		mOnCompanaySelected = onCompanaySelected;
		mState = new CompanyListState();
		mAuditName = auditName;

		show();

		// Runs after show() because setShowProgress needs mRefresh, which show() looks up.
		loadCompanies();
	}

	private static void show() {

		// Closes any dialog still open before its fields are replaced.
		dismissDialog();

		mLayout = LayoutInflater.from(mContext)
				.inflate(R.layout.dialog_select_company, null);

		mLayout.findViewById(R.id.dialog_new_audit_company_cancel)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dismissDialog();
					}
				});

		mLayout.findViewById(R.id.btn_new_company)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AddCompanyDialog.showDialog(mActivity, mContext,
								new AddCompanyDialog.OnNewCompanyAddListener() {
									@Override
									public void onNewCompanyAdded(
											Company company) {
										onCompanyAdded(company);
									}

									@Override
									public void onCompanyEdited(
											Company company) {
									}

								});
					}
				});

		mRefresh = mLayout
				.findViewById(R.id.swipe_refresh_layout);
		// Pull-to-refresh is disabled. The layout serves only as a progress spinner.
		mRefresh.setEnabled(false);

		mDialog = new Dialog(mContext,
				R.style.CustomDialog);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Colour 0 is fully transparent, so only the inflated layout draws a background.
		mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		mDialog.setContentView(mLayout);
		mDialog.setCancelable(true);
		// The back button closes the dialog. A touch outside it does not.
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (dialog == mDialog) {
					releaseState();
				}
			}
		});

		// The adapter starts with no items and is filled by CompaniesCallback.
		mAdapter = new FlexibleAdapter<>(null);
		mAdapter.addListener(new AdapterCallback());

		mRecycler = mLayout.findViewById(R.id.rcv_header_list_screen_recycler);
		mRecycler.setLayoutManager(new LinearLayoutManager(mContext,
				RecyclerView.VERTICAL, false));
		mRecycler.addItemDecoration(new DividerDecoration(mContext,
				UiUtil.getColorCompat(mContext, R.color.colorGrayDark),
				-1));
		mRecycler.setAdapter(mAdapter);
		mAdapter.setStickyHeaders(true, (ViewGroup) mLayout
				.findViewById(R.id.frl_header_list_screen_sticky_header));

		mDialog.show();

		mAuditNameText = mLayout.findViewById(R.id.txv_header_name_audit);
		mAuditNameText.setText(mAuditName);
	}

	/**
	 * Does nothing when no dialog has been created yet. The static fields are released once the
	 * dialog has been dismissed.
	 */
	public static void dismissDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}

	private static void releaseState() {
		cancelLoadCompanies();
		mLayout = null;
		mDialog = null;
		mContext = null;
		mActivity = null;
		mAuditName = null;
		mAuditNameText = null;
		mRecycler = null;
		mRefresh = null;
		mAdapter = null;
		mState = null;
		mOnCompanaySelected = null;
	}

	private static void setShowProgress(boolean showProgress) {
		mRefresh.setRefreshing(showProgress);

	}

	private static void loadCompanies() {
		cancelLoadCompanies();
		mLoadCompaniesCall = Company.loadAll();
		setShowProgress(true);
		mLoadCompaniesCall.setCallback(new CompaniesCallback());
	}

	private static void onCompaniesLoaded(final List<Company> companies) {

		final List<IFlexible> items = new ArrayList<>();

		for (final Company company : companies) {
			items.add(new CompanyItem(company));
		}

		// Inserts at the top without removing earlier rows, so each call adds a full set.
		mAdapter.addItems(0, items);
		mAdapter.notifyDataSetChanged();
	}

	private static void cancelLoadCompanies() {
		if (mLoadCompaniesCall != null) {
			mLoadCompaniesCall.clearCallback();
			mLoadCompaniesCall = null;
		}
	}

	private static void onCompanySelected(final Company company) {
		final OnCompanySelected listener = mOnCompanaySelected;
		final String auditName = mAuditName;

		// Dismissing releases the static fields, so the listener and audit name were kept above.
		dismissDialog();
		listener.onSelected(null, company, auditName);
	}

	private static void onCompanyAdded(final Company company) {
		// Added to both the state and the adapter. The list scrolls to the new row only when a
		// RecyclerView is attached.
		mState.getCompanies().add(company);
		final CompanyItem item = new CompanyItem(company);
		mAdapter.addItem(0, item);
		mAdapter.notifyDataSetChanged();

		if (mAdapter.getRecyclerView() != null) {
			mAdapter.getRecyclerView().smoothScrollToPosition(0);
		}

	}

	private static class AdapterCallback
			implements
				FlexibleAdapter.OnItemClickListener {

		@Override
		public boolean onItemClick(final View view, final int position) {
			final IFlexible item = mAdapter.getItem(position);

			if (item instanceof CompanyItem) {
				onCompanySelected(((CompanyItem) item).getCompany());
				return true;
			} else {
				return false;
			}
		}
	}

	private static class CompaniesCallback
			implements
				AsyncCallback<List<Company>> {

		@Override
		public void onResult(AsyncResult<List<Company>> result) {

			// Progress stops whatever the result. A failure or an empty result leaves the list
			// unchanged.
			setShowProgress(false);

			if (result.isSuccess() && result.hasData()) {

				mState.setCompanies(result.getData());
				onCompaniesLoaded(result.getData());

			}

		}
	}

}
