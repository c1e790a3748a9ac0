/*
 * Shows one row per export format for a single audit and runs the chosen export. A click goes from
 * AdapterCallback to onExportClicked, which first checks the read-external-storage permission. If
 * the permission is missing, the format is remembered in clickedOption and a permission request is
 * sent to the hosting Activity; otherwise the matching exporter runs at once. retryLastExport
 * repeats that choice for the remembered format. PDF and Audit Xpress exports need the
 * subscription and premium flags respectively, and otherwise open the pricing screen.
 */
package com.dravarix.android.ui.export;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.export.audit.AuditCSVExporter;
import com.dravarix.android.export.audit.AuditExcelExporter;
import com.dravarix.android.export.audit.AuditPDFExporter;
import com.dravarix.android.export.audit.AuditXpressDataExporter;
import com.dravarix.android.models.Audit;
import com.dravarix.android.ui.base.ListScreen;
import com.dravarix.android.ui.pricingpolicy.PricingPolicyActivity;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.List;

public class ExportSelectionScreen extends ListScreen<View, Audit> {
    @Nullable
    private List<IFlexible> mAdapterDataList;
    /**
     * Starts null and is set only when a permission request is sent; retryLastExport reads it.
     */
    private ExportElement clickedOption = null;

    /**
     * Request code passed to requestPermissions, so the result of this particular request can be
     * told apart.
     */
    private final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE=111;

    public ExportSelectionScreen(Context context, Audit audit) {
        super(context, audit);


    }


    @Override
    protected void onViewCreated(View v, Audit state) {
        super.onViewCreated(v, state);
        setNavBarShown(false);
        setSwipeRefreshEnabled(false);
        setBackgroundColor(R.color.blueLight);
        mAdapterDataList = new ArrayList<>();
        // Adds one ExportItem per enum value in declaration order (CSV, XLS, Audit Xpress, PDF),
        // all sharing the screen's audit.
        for (ExportElement h : ExportElement.values()) {
            mAdapterDataList.add(new ExportItem(h, getState()));
        }
        getAdapter().addItems(0, mAdapterDataList);
        getAdapter().addListener(new AdapterCallback());
        getAdapter().notifyDataSetChanged();

    }

    @Nullable
    @Override
    protected View onCreateView(Context context, ViewGroup parent, Audit state) {
        // No extra view is created here; the rows come from the adapter filled in onViewCreated.
        return null;
    }

    private void onExportClicked(ExportItem item) {

    // The cast of getContext() to Activity requires the screen to be hosted directly in an
    // Activity context.
    if (ContextCompat.checkSelfPermission(getContext(),
            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        clickedOption = item.getExportElement();

        //request storage permission
        ActivityCompat.requestPermissions((Activity) getContext(),
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
    }else {
        //permission already granted..

        switch (item.getExportElement()) {
            case PDF:
                if(App.getSettingsStore().isSubscriptionEnabled()){
                    new AuditPDFExporter(getState(),getContext()).export();
                }else{
                    // Without a subscription, opens PricingPolicyActivity with argument 2 instead
                    // of exporting; the Audit Xpress case uses argument 1.
                    getContext().startActivity(PricingPolicyActivity.createIntent(getContext(),2));
                }

                break;
            case XLS:
                new AuditExcelExporter(getState(),getContext()).export();
                break;
            case CSV:
                new AuditCSVExporter(getState(),getContext()).export();
                break;
            case AUDIT_EXPRESS:
               if(App.getSettingsStore().isPremiumEnabled()){
                   new AuditXpressDataExporter(getState(),getContext()).export();
               }else{
                   getContext().startActivity(PricingPolicyActivity.createIntent(getContext(),1));
               }
                break;
        }

    }
    }

    /**
     * Mirrors the permission-granted branch of onExportClicked for clickedOption, so the two
     * switches must be kept in step whenever a format or its gating changes.
     */
    public void retryLastExport() {
        //now retry the last export...
        switch (clickedOption) {
            case PDF:
                if(App.getSettingsStore().isSubscriptionEnabled()){
                    new AuditPDFExporter(getState(),getContext()).export();
                }else{
                    getContext().startActivity(PricingPolicyActivity.createIntent(getContext(),2));
                }
                break;
            case XLS:
                new AuditExcelExporter(getState(),getContext()).export();
                break;
            case CSV:
                new AuditCSVExporter(getState(),getContext()).export();
                break;
            case AUDIT_EXPRESS:
                if(App.getSettingsStore().isPremiumEnabled()){
                    new AuditXpressDataExporter(getState(),getContext()).export();
                }else{
                    getContext().startActivity(PricingPolicyActivity.createIntent(getContext(),1));
                }
                break;
        }
    }

    private class AdapterCallback implements FlexibleAdapter.OnItemClickListener {

        @Override
        public boolean onItemClick(View view, int position) {
            IFlexible item = getAdapter().getItem(position);

            // Only ExportItem rows trigger an export; true reports the click as handled, and false
            // is returned for anything else.
            if (item instanceof ExportItem) {
                ExportSelectionScreen.this.onExportClicked((ExportItem) item);
                return true;
            } else {
                return false;
            }
        }
    }
}
