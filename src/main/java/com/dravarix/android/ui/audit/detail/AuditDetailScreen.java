/*
 * Builds the tabbed detail view of one audit. For every AuditTab it creates a UIScreenStack,
 * starts that tab's screen in it and maps the tab to its stack, so nav bar clicks and permission
 * results can be routed to the active screen of the selected tab. The language, title and bookmark
 * buttons of the nav bar each open a panel in the action container of the current tab's list
 * screen. The screen subscribes to EventBus in onViewCreated and unsubscribes in onDestroyView;
 * audit updates in between refresh the percentage subtitle.
 */
package com.dravarix.android.ui.audit.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.tabs.TabLayout;
import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.data.AsyncCallback;
import com.dravarix.android.data.AsyncResult;
import com.dravarix.android.data.DataEvent;
import com.dravarix.android.data.IdentityMapper;
import com.dravarix.android.data.OnDataEvent;
import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Company;
import com.dravarix.android.ui.AuditTab;
import com.dravarix.android.ui.audit.chapters.ReqDetailDialogPager;
import com.dravarix.android.ui.base.ButtonChoiceView;
import com.dravarix.android.ui.base.ClearableEditText;
import com.dravarix.android.ui.base.DividerDecoration;
import com.dravarix.android.ui.base.ListScreen;
import com.dravarix.android.ui.base.StatusRecyclerView;
import com.dravarix.android.ui.base.TabBarScreen;
import com.dravarix.android.ui.base.UIScreen;
import com.dravarix.android.ui.base.UIScreenStack;
import com.dravarix.android.ui.base.UiUtil;
import com.dravarix.android.ui.company.CompanyItem;
import com.dravarix.android.ui.contacts.ContactListDialog;
import com.dravarix.android.ui.export.ExportSelectionScreen;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AuditDetailScreen extends TabBarScreen<View, AuditDetailState>
        implements TabLayout.OnTabSelectedListener {

    /**
     * Request codes are told apart by value in onPermissionResult, so each must differ from the
     * others, including TAG_CODE_PERMISSION_CAMERA.
     */
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1210;
    private static final int REQUEST_READ_CONTACTS = 1111;
    private final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 111;

    /**
     * Working variable of the tab loop; after onViewCreated it holds the stack of the last tab
     * created.
     */
    private UIScreenStack mStack;
    /**
     * Maps each tab to its own stack; onTabUnselected looks stacks up by tab tag, and
     * getCurrentTabScreen looks them up by position.
     */
    private Map<AuditTab, UIScreenStack> mTabStackMap;

    public AuditDetailScreen(Context context, AuditDetailState state) {
        super(context, state);
    }

    @Override
    protected View onCreateView(Context context, ViewGroup parent, AuditDetailState state) {
        return null;
    }

    @Override
    protected void onViewCreated(View view, AuditDetailState state) {
        super.onViewCreated(view, state);

        // The nav bar starts on the audit's saved locale, which the language panel changes.
        getNavBar().setLanguage(state.getAudit().getSelectedLocale());
        getNavBar().setLanguageEnabled(true);
        getNavBar().setBookmarkEnabled(true);
        getNavBar().setLanguageListener(new LanguagListener());
        getNavBar().setBookmarkListener(new BookmarkListener());
        getNavBar().setTitleListener(new TitleListener());
        getNavBar().setTitle(state.getAudit().getName());
        // The subtitle is set once here; later changes arrive through onAuditUpdated after the bus
        // registration below.
        updatePercentageSubtitle();

        // Paired with the unregister in onDestroyView, which stops the bus from calling this
        // screen after its view is gone.
        EventBus.getDefault().register(this);

        mTabStackMap = new HashMap<>();
        mTabStackMap.put(AuditTab.CHECKLIST, mStack);
        // Tabs are added in AuditTab.values() order, so tab position i matches values()[i];
        // getCurrentTabScreen and onPermissionResult rely on this.
        for (AuditTab auditTab : AuditTab.values()) {
            TabLayout.Tab tab = mTabLayout
                    .newTab()
                    .setText(auditTab.getTextResId())
                    .setTag(auditTab);

            mTabLayout.addTab(tab);
            mTabLayout.addOnTabSelectedListener(this);

            // Each tab gets a separate stack whose container view is added to the shared screen
            // container.
            mStack = new UIScreenStack(getActivity(), null);
            mScreenContainer.addView(mStack.getContainerView());
            mStack.startScreen(auditTab.createScreen(getContext(), state.getAudit()), true);

            // Replaces any earlier entry for the same tab, including the CHECKLIST entry put
            // before the loop.
            mTabStackMap.put(auditTab, mStack);
        }

        // Done after the loop, once every tab and its stack exist.
        mScreenContainer.attachTo(mTabLayout);
    }

    /**
     * The label depends on whether the audit is completed. The same percentage value is formatted
     * through R.string.audit_percentage and is also passed to the audit to choose the color
     * resource.
     */
    private void updatePercentageSubtitle() {
        // Percentage result setting
        String auditStatus = getState().getAudit().isCompleted()
                ? getContext().getString(R.string.audit_final_result)
                : getContext().getString(R.string.audit_temporarily_result);

        double averagePercentage = getState().getAudit().getPercentage();

        String value = getContext().getString(R.string.audit_percentage, averagePercentage);

        @ColorRes int color = getState()
                .getAudit()
                .getPercentageColor(averagePercentage);

        getNavBar().setPercentage(auditStatus, value, color);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataEvent(DataEvent event) {
        DataEvent.invokeOnDataEvent(this, event);
    }

    /**
     * Reads the audit held in the state rather than the updated argument.
     */
    @OnDataEvent(dataClass = Audit.class, flags = 0x2)
    public void onAuditUpdated(Audit updated) {
        updatePercentageSubtitle();
    }

    @Override
    public void onTabSelected(@NonNull TabLayout.Tab tab) {
    }

    @Override
    public void onTabUnselected(@NonNull TabLayout.Tab tab) {
        // Closes any action panel left open on the left tab's list screen, so it does not remain
        // when the user changes tabs.
        UIScreen currentScreen = mTabStackMap.get((AuditTab) tab.getTag()).getActiveScreen();
        if (currentScreen instanceof ListScreen) {
            ((ListScreen) currentScreen).clearActionContainer();
        }
    }

    /**
     * Turns the selected position into a tab through the enum order; for example, position 1 gives
     * AuditTab.values()[1], and the result is the screen on top of that tab's stack.
     */
    private UIScreen getCurrentTabScreen() {
        AuditTab auditTab = AuditTab.values()[getTabPosition()];
        return mTabStackMap.get(auditTab).getActiveScreen();
    }

    @Override
    public void onTabReselected(@NonNull TabLayout.Tab tab) {
    }

    @Override
    protected void onDestroyView() {
        super.onDestroyView();

        // Unregisters before the stacks are cleared, so no bus event reaches this screen while its
        // tabs are being torn down.
        EventBus.getDefault().unregister(this);
        // Destroys the tabs' screens, so they stop following data events.
        for (UIScreenStack stack : mTabStackMap.values()) {
            stack.clear();
        }
    }

    @Override
    protected void onAttachedToDisplay() {
        super.onAttachedToDisplay();
    }
    
    /**
     * Acts only when the current tab shows a ListScreen; on any other screen the click does
     * nothing.
     */
    private class LanguagListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            UIScreen currentTabScreen = getCurrentTabScreen();

            if (currentTabScreen instanceof ListScreen) {
                ListScreen screen = (ListScreen) currentTabScreen;
                View actionView = getLanguageActionView(screen);

                screen.showActionContainer(actionView);

            }
        }
    }

    /**
     * The panel has a close button and a language chooser filled with the language codes of the
     * audit's standard, with the current locale preselected.
     */
    private View getLanguageActionView(ListScreen screen) {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.view_action_select_language, null);

        // Tags the panel so it can be identified among the action views.
        view.setTag("editLanguage");
        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                screen.clearActionContainer();
            }
        });

        ButtonChoiceView langChoiceView = view.findViewById(R.id.bcv_lang_choice);
        // Keeps one language selected at all times, so the callback always gets a code.
        langChoiceView.setAllowNoneSelected(false);
        langChoiceView.setChoices(getState().getAudit().getStandard().getLangCodes(),
                getState().getAudit().getSelectedLocale(),
                new IdentityMapper<String>(),
                new UiUtil.ChoiceCallback<String>() {
                    @Override
                    public void onChoiceChanged(@NonNull String langCode) {
                        getNavBar().setLanguage(langCode);
                        getState().getAudit().getStandard().useLangCode(langCode);
                        getState().getAudit().setSelectedLocale(langCode);
                        getState().getAudit().save();
                        startScreen(new AuditDetailScreen(getContext(), new AuditDetailState(getState().getAudit(), false)));
                        finish();
                    }
                });

        return view;
    }

    private class TitleListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            UIScreen currentTabScreen = getCurrentTabScreen();

            if (currentTabScreen instanceof ListScreen) {
                ListScreen screen = (ListScreen) currentTabScreen;
                View actionView = getEditAuditActionView(screen);

                screen.showActionContainer(actionView);
            }
        }
    }

    /**
     * The panel combines a rename field with a company list that sets the audit's company.
     */
    private View getEditAuditActionView(ListScreen screen) {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.view_action_edit_audit, null);

        view.setTag("editAudit");

        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                screen.clearActionContainer();
            }
        });

        final ClearableEditText editText = view.findViewById(R.id.cet_edit);
        editText.setText(getState().getAudit().getName());
        view.findViewById(R.id.txv_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // An empty name is not saved; the field shows an error and the panel stays open.
                if (!TextUtils.isEmpty(editText.getText())) {
                    Audit audit = getState().getAudit();
                    audit.setName(editText.getText().toString());
                    audit.save();
                    // The title is read back from the audit after the save.
                    getNavBar().setTitle(audit.getName());
                } else {
                    editText.setError(getContext().getString(R.string.invalid));
                }
            }
        });

        // The adapter starts with no items; loadCompanies fills it when the asynchronous load
        // returns.
        FlexibleAdapter<IFlexible> adapter = new FlexibleAdapter<>(null);
        adapter.addListener(new AdapterCallback(getState().getAudit(), adapter));
        StatusRecyclerView recyclerView = view.findViewById(R.id.srv_company_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        final DividerDecoration itemDecoration = new DividerDecoration(getContext(),
                UiUtil.getColorCompat(getContext(), R.color.colorGrayDark), -1);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);
        // Sticky headers are drawn into the header frame of this panel.
        adapter.setStickyHeaders(true, (ViewGroup) view.findViewById(R.id.frl_header_list_screen_sticky_header));

        loadCompanies(adapter);

        return view;
    }

    /**
     * Handles taps in the company list of the edit panel; it returns true only for CompanyItem
     * rows.
     */
    private class AdapterCallback implements FlexibleAdapter.OnItemClickListener {

        private Audit mAudit;
        private FlexibleAdapter<IFlexible> mAdapter;

        AdapterCallback(Audit audit, FlexibleAdapter<IFlexible> adapter) {
            mAudit = audit;
            mAdapter = adapter;
        }

        @Override
        public boolean onItemClick(View view, int position) {
            IFlexible item = mAdapter.getItem(position);

            if (item instanceof CompanyItem) {
                // The choice is saved to the audit before the icons are updated.
                mAudit.setCompany(((CompanyItem) item).getCompany());
                mAudit.save();

                // Clears the selected icon on every row, then sets it on the tapped one, so a
                // single row shows as selected; notifyDataSetChanged then redraws all rows.
                for (int i = 0; i < mAdapter.getItemCount(); i++) {
                    ((CompanyItem)mAdapter.getItem(i)).getCompany().setSelectedIcon(false);
                }

                ((CompanyItem) item).getCompany().setSelectedIcon(true);
                mAdapter.notifyDataSetChanged();

                return true;
            } else {
                return false;
            }
        }
    }

    private class BookmarkListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            UIScreen currentScreen = getCurrentTabScreen();

            if (currentScreen instanceof ListScreen) {
                ListScreen screen = (ListScreen) currentScreen;
                screen.showActionContainer(getBookmarkActionView(screen));
            }
        }
    }

    private View getBookmarkActionView(ListScreen screen) {
        return new BookmarkActionView(this, screen, getActivity(), getState().getAudit()).getView();
    }

    /**
     * The result arrives later through CompaniesCallback, which is given the adapter of the panel
     * that asked.
     */
    private void loadCompanies(@NonNull FlexibleAdapter<IFlexible> adapter) {
        Company.loadAll().setCallback(new CompaniesCallback(adapter));
    }

    private class CompaniesCallback implements AsyncCallback<List<Company>> {

        private FlexibleAdapter<IFlexible> mAdapter;

        CompaniesCallback(FlexibleAdapter<IFlexible> adapter) {
            mAdapter = adapter;
        }

        @Override
        public void onResult(AsyncResult<List<Company>> result) {
            // A failed load, or one with no data, leaves the list empty and shows no message.
            if (result.isSuccess() && result.hasData()) {
                onCompaniesLoaded(result.getData(), mAdapter);
            }
        }
    }

    /**
     * Marks each company whose name equals the audit's company name ignoring case; for example,
     * "Acme" and "ACME" both match, so more than one row can start out selected. All rows are
     * inserted at the top of the adapter.
     */
    private void onCompaniesLoaded(@NonNull List<Company> companies, @NonNull FlexibleAdapter<IFlexible> adapter) {
        List<IFlexible> adapterDataList = new ArrayList<>();
        Company currentCompany = getState().getAudit().getCompany();
        for (Company company : companies) {
            if (company.getName().equalsIgnoreCase(currentCompany.getName())) {
                company.setSelectedIcon(true);
            }
            adapterDataList.add(new CompanyItem(company));
        }

        adapter.addItems(0, adapterDataList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Each known code checks only the first grant result and returns true when handled. Denied
     * audio, contacts or camera requests fall through to super, while the storage code is always
     * consumed.
     */
    @Override
    protected boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_RECORD_AUDIO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ReqDetailDialogPager.AudioPermission();
                return true;
            }
        } else if (requestCode == REQUEST_READ_CONTACTS) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ContactListDialog.OnReadContactPermissionGranted();
                return true;
            }
        } else if (requestCode == AuditDetailScreen.TAG_CODE_PERMISSION_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ReqDetailDialogPager.CameraPermission();
                return true;
            }
        } else if (requestCode == PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // If the current tab shows an export screen, its last export is retried; otherwise
                // the result goes to that tab's stack, and its return value is passed back.
                if (getCurrentTabScreen() instanceof ExportSelectionScreen) {
                    ((ExportSelectionScreen) getCurrentTabScreen()).retryLastExport();
                } else {
                    // The actions tab asks under the same code for its own export.
                    return mTabStackMap.get(AuditTab.values()[getTabPosition()]).onPermissionResult(requestCode, permissions, grantResults);
                }
            } else {
                // A denied storage request shows a message and still counts as handled.
                App.showUIMessage(getContext(), R.string.insufficient_permissions);
            }
            return true;
        }

        return super.onPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request code 100 is handled here; the picked images are read as a
        // parcelable array under "TAG_IMAGE_URI" and handed to ReqDetailDialogPager, and anything
        // else goes to super.
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            android.os.Parcelable[] uriPath = data.getParcelableArrayExtra("TAG_IMAGE_URI");
            ReqDetailDialogPager.ImagesPicked(uriPath);
            return true;
        } else {
            return super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Public request code matched in onPermissionResult alongside the private codes above.
     */
    public static final int TAG_CODE_PERMISSION_CAMERA = 6784;
}
