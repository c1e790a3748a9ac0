/*
 * Lists documents that are loaded asynchronously, either all of them or those for the Standard
 * held in the screen state, under one section header. The list is filtered by a locale picked from
 * a picker opened through the nav bar. Tapping a row shows its loader, then opens the file at once
 * when the document has no SKU, or runs a purchase first. Opening needs storage permission,
 * requested when missing, and then downloads or fetches the file before handing it to IntentUtil.
 * mClickedDocument is shared by the click, purchase, permission and download callbacks, and each
 * end of that flow hides the loader and sets it back to null.
 */
package com.dravarix.android.ui.documentlisting;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncCallback;
import com.dravarix.android.data.AsyncResult;
import com.dravarix.android.data.IdentityMapper;
import com.dravarix.android.models.Document;
import com.dravarix.android.purchase.PurchaseHelper;
import com.dravarix.android.ui.base.ButtonChoiceView;
import com.dravarix.android.ui.base.IntentUtil;
import com.dravarix.android.ui.base.ListScreen;
import com.dravarix.android.ui.base.SectionHeaderItem;
import com.dravarix.android.ui.base.UiUtil;
import com.dravarix.android.ui.navbar.NavBar;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DocumentListScreen extends ListScreen<View, DocumentListState> {

    /**
     * Request code matched in onPermissionResult to resume opening the clicked document.
     */
    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 111;

    /**
     * LANGUAGE is the current locale filter and starts as ALL in the NavBar constructor; ALL is
     * the localized label used both as a picker choice and as the no-filter value.
     */
    public String LANGUAGE;
    public String ALL;
    /**
     * The full unfiltered list from the last load, which filter and getLanguages read.
     */
    private List<Document> mDocuments;
    private AsyncCall<List<Document>> mLoadDocumentsCall;
    private PurchaseHelper mPurchaseHelper;
    /**
     * Row whose open flow is in progress; a new tap replaces it.
     */
    private DocumentItem mClickedDocument;
    private NavBar mNavBar;

    public DocumentListScreen(Context context) {
        super(context);
        ALL = getContext().getString(R.string.all);

    }

    public DocumentListScreen(Context context, NavBar navBar) {
        super(context);
        ALL = getContext().getString(R.string.all);
        LANGUAGE = ALL;
        mNavBar = navBar;

    }

    public DocumentListScreen(Context context, DocumentListState state) {
        super(context, state);
    }


    @Override
    protected DocumentListState onCreateState() {
        return new DocumentListState();
    }

    @Override
    protected View onCreateView(Context context, ViewGroup container, DocumentListState savedState) {
        return null;
    }

    @Override
    protected void onViewCreated(View view, DocumentListState savedState) {
        super.onViewCreated(view, savedState);
        setNavBarShown(false);
        mNavBar.setLanguage(LANGUAGE);
        mNavBar.setLanguageListener(new LanguageListener());
        setSwipeRefreshEnabled(false);
        setEmptyAttributes(R.drawable.ic_empty_actions, R.string.no_items, R.color.grayLight);
        // Row taps are handled by AdapterCallback.
        getAdapter().addListener(new AdapterCallback());
        loadDocuments();
        mPurchaseHelper = new PurchaseHelper(getContext(), null);
    }

    private void onDocumentsLoadedLoaded(List<Document> documents) {

        // Sorts in place with Document's natural order, so rows and the language list follow that
        // order.
        Collections.sort(documents);
        if (documents != null) {
            mDocuments = documents;
            SectionHeaderItem sectionHeaderItem = new
                    SectionHeaderItem(getContext().getString(R.string.documents));
            for (int i = 0; i < mDocuments.size(); i++) {
                // A document is kept when its locale equals LANGUAGE or LANGUAGE is ALL; with
                // LANGUAGE "de" only documents whose locale is "de" are added.
                if (mDocuments.get(i).getLocale().equals(LANGUAGE) || LANGUAGE.equals(ALL)) {
                    // Inserting at getItemCount() appends, so rows keep the sorted order.
                    getAdapter().addItemToSection(new DocumentItem(sectionHeaderItem, mDocuments.get(i)),
                            sectionHeaderItem, getAdapter().getItemCount());
                }
            }
            attachAdapter();
            getAdapter().setStickyHeaders(false);
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the visible rows for a locale: it empties the adapter, then re-adds every matching
     * document from mDocuments under a fresh header.
     */
    private void filter(String locale) {
        List<Document> newDocumentList = new ArrayList<>();

        SectionHeaderItem sectionHeaderItem =
                new SectionHeaderItem(getContext().getString(R.string.documents));
        int position = getAdapter().getGlobalPositionOf(sectionHeaderItem);
        // Removes every item, headers included, starting from position 0.
        getAdapter().removeRange(0, getAdapter().getItemCount());
        for (Document document : mDocuments) {
            if (document.getLocale().equals(locale) || locale.equals(ALL)) {
                getAdapter().addItemToSection(new DocumentItem(sectionHeaderItem, document),
                        sectionHeaderItem, getAdapter().getItemCount());
            }
        }

    }

    /**
     * Builds the language picker shown in the action container; close clears it, and a new choice
     * updates LANGUAGE and the nav bar label, then refilters.
     */
    public View getLanguageActionView() {


        View languageView = LayoutInflater.from(getContext()).inflate(R.layout.view_action_select_language, null);
        languageView.setBackgroundResource(R.color.grayLight);
        languageView.setTag("editLanguage");
        languageView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearActionContainer();
            }
        });

        ButtonChoiceView buttonChoiceView = languageView.findViewById(R.id.bcv_lang_choice);
        // The picker always keeps one choice selected, so LANGUAGE is never left empty by it.
        buttonChoiceView.setAllowNoneSelected(false);
        buttonChoiceView.setChoices(getLanguages(), LANGUAGE, new IdentityMapper<String>(), new UiUtil.ChoiceCallback<String>() {
            @Override
            public void onChoiceChanged(String selectionId) {
                LANGUAGE = selectionId;
                mNavBar.setLanguage(LANGUAGE);
                filter(LANGUAGE);
            }
        });
        return languageView;
    }

    /**
     * Collects distinct locales in order of first appearance and adds ALL last; documents with
     * locales en, de, en give [en, de, ALL]. Before any load the list is empty, without ALL.
     */
    private List<String> getLanguages() {
        List<String> languages = new ArrayList<>();
        if (mDocuments != null) {
            Collections.sort(mDocuments);
            for (Document document : mDocuments) {
                if (!languages.contains(document.getLocale())) {
                    languages.add(document.getLocale());
                }
            }
            languages.add(ALL);
        }
        return languages;
    }

    private void loadDocuments() {
        // Detaching the previous call's callback keeps a late result from an older load from
        // adding rows.
        cancelDocumentCall();
        // A null standard loads every document; otherwise only that standard's documents are
        // loaded.
        if (getState().getStandard() == null) {
            mLoadDocumentsCall = Document.findAll();
        } else {
            mLoadDocumentsCall = Document.findByStandard(getState().getStandard());
        }


        setShowProgress(true);
        mLoadDocumentsCall.setCallback(new GetDocumentsCallback());
    }

    /**
     * Only the callback is detached and the reference dropped.
     */
    private void cancelDocumentCall() {
        if (mLoadDocumentsCall != null) {
            mLoadDocumentsCall.clearCallback();
            mLoadDocumentsCall = null;
        }
    }

    @Override
    protected String getTitle() {
        return getContext().getString(R.string.documents);
    }

    @Override
    protected boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase helper gets the activity result first and, when it handles it, the base
        // class is skipped.
        if (!mPurchaseHelper.handleActivityResult(requestCode, resultCode, data)) {
            return super.onActivityResult(requestCode, resultCode, data);
        } else {
            return true;
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        loadDocuments();
    }

    @Override
    protected void onDestroyView() {
        // Detaches the load callback and disposes the purchase helper before the base class tears
        // down the view.
        cancelDocumentCall();
        mPurchaseHelper.disposeIabHelper();
        super.onDestroyView();
    }

    @Override
    protected boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE given the order of
            // the request in openFile.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openFile();
                return true;
            }
            // On denial the row loader is hidden and the flow ends; the result still falls through
            // to the base class.
            if (mClickedDocument != null) {
                mClickedDocument.setShowLoader(false);
                mClickedDocument = null;
            }
        }

        return super.onPermissionResult(requestCode, permissions, grantResults);
    }

    private void openFile() {
        if (mClickedDocument != null) {
            // The check is on WRITE_EXTERNAL_STORAGE, while the request asks for both write and
            // read.
            boolean haveReadPermission = ContextCompat
                    .checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;

            if (!haveReadPermission) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            } else {
                // On success with a file the file is opened; otherwise an error message is shown.
                // Either way the loader is hidden and the flow is cleared.
                mClickedDocument.getDocument().getOrDownloadDocFile().setCallback(new AsyncCallback<File>() {
                    @Override
                    public void onResult(AsyncResult<File> result) {
                        if (result.isSuccess() && result.hasData()) {
                            IntentUtil.openFile(getContext(), result.getData());
                        } else {
                            String errorMsg = getContext().getString(R.string.error_download_doc);
                            App.showUIMessage(getContext(), errorMsg);
                        }
                        if (mClickedDocument != null) {
                            mClickedDocument.setShowLoader(false);
                            mClickedDocument = null;
                        }
                    }
                });
            }
        }
    }

    private class AdapterCallback implements FlexibleAdapter.OnItemClickListener {
        @Override
        public boolean onItemClick(View view, int position) {
            // Only DocumentItem rows start the open flow; other items, such as the header, are not
            // consumed.
            IFlexible item = getAdapter().getItem(position);
            if (item instanceof DocumentItem) {
                mClickedDocument = (DocumentItem) item;
                mClickedDocument.setShowLoader(true);
                String productID = mClickedDocument.getDocument().getSKU();
                // An empty or null SKU means the document opens without a purchase.
                if (TextUtils.isEmpty(productID)) {
                    openFile();
                } else {
                    mPurchaseHelper.buyProduct(getActivity(), productID, new PurchaseFinishedListener());
                }

                return true;
            }
            return false;
        }
    }

    private class GetDocumentsCallback implements AsyncCallback<List<Document>> {
        @Override
        public void onResult(AsyncResult<List<Document>> result) {
            // Progress is hidden on every result; on failure or no data the current rows are left
            // as they are.
            setShowProgress(false);

            if (result.isSuccess() && result.hasData()) {
                // Mirrors the loaded list into the screen state.
                getState().getDocuments().clear();
                getState().getDocuments().addAll(result.getData());
                onDocumentsLoadedLoaded(result.getData());
            }
        }
    }


    /**
     * Both success and already purchased lead to openFile, which still checks storage permission.
     */
    private class PurchaseFinishedListener implements PurchaseHelper.OnPurchaseListener {

        @Override
        public void onPurchaseSuccess() {
            openFile();
        }

        @Override
        public void onAlreadyPurchased() {
            openFile();
        }

        @Override
        public void onPurchaseFailed(String errorMsg) {
            // Uses a generic purchase error when the helper supplies no message.
            if (TextUtils.isEmpty(errorMsg)) {
                errorMsg = getContext().getString(R.string.error_purchase_doc);
            }
            App.showUIMessage(getContext(), errorMsg);
            mClickedDocument.setShowLoader(false);
            mClickedDocument = null;

        }

    }

    private class LanguageListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A fresh picker view is built on each tap, so it reflects the current LANGUAGE and
            // list.
            showActionContainer(getLanguageActionView());
        }
    }

}
