/*
 * Lists document sections as tappable rows. Loading runs in steps: cancel any pending calls, fetch
 * a count, then request up to 5000 sections in the settings language. The result fills the adapter
 * at once. Images are then looked up by section ref, a scanner entry is appended, and the list is
 * shown again. A tap routes by ref to the glossary, the document list or the scanner. The screen
 * listens on EventBus from onViewCreated until onDestroyView, and it reloads on refresh and on
 * tab-switch events.
 */
package com.dravarix.android.ui.documents;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncCallback;
import com.dravarix.android.data.AsyncResult;
import com.dravarix.android.data.DataEvent;
import com.dravarix.android.data.OnDataEvent;
import com.dravarix.android.data.OnTabEvent;
import com.dravarix.android.data.TabEvent;
import com.dravarix.android.models.DocumentSection;
import com.dravarix.android.models.ReqNote;
import com.dravarix.android.ui.base.DividerDecoration;
import com.dravarix.android.ui.base.ListScreen;
import com.dravarix.android.ui.documentlisting.DocumentListScreen;
import com.dravarix.android.ui.glossary.GlossaryListScreen;
import com.dravarix.android.ui.scanner.ScannerScreen;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class DocumentSectionScreen extends ListScreen<View, DocumentSectionListState> {

    /**
     * Both calls are kept so that cancelSectionCall can detach their callbacks. A result that
     * arrives after a reload or after the view is destroyed then reaches nothing.
     */
    private AsyncCall<List<DocumentSection>> mLoadSectionCall;
    private AsyncCall<Integer> mSectionCountCall;

    public DocumentSectionScreen(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(Context context, ViewGroup container, DocumentSectionListState state) {
        return inflateLayout(R.layout.header_documents);
    }

    @Override
    protected RecyclerView.ItemDecoration onCreateDividerDecoration() {
        DividerDecoration dividerDecoration = new DividerDecoration(getContext(), -1, -1);
        dividerDecoration.setSingleColor(true);
        return dividerDecoration;
    }

    @Override
    protected void onViewCreated(View view, DocumentSectionListState state) {
        super.onViewCreated(view, state);

        setNavBarShown(true);

        getAdapter().addListener(new AdapterCallback());

        setSearchVisible(false);

        // The load starts before EventBus registration. Registration is paired with the unregister
        // in onDestroyView.
        loadSections();

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onAttachedToDisplay() {
        getNavBar().setMenuNavEnabled(true);
    }

    private void onSectionsLoaded(final List<DocumentSection> sections) {

        // Replaces every row. It removes the range from 0 to the item count, inserts the new items
        // at 0, attaches the adapter and notifies a full change. The full change also redraws rows
        // that were bound to earlier items.
        if (getAdapter() != null) {
            getAdapter().removeRange(0, getAdapter().getItemCount());
            getAdapter().addItems(0, createViewItems(sections));
            attachAdapter();
            getAdapter().showAllHeaders();
            getAdapter().setStickyHeaders(true);
            getAdapter().notifyDataSetChanged();
        }

    }

    /**
     * Receives the same list that was just shown and appends the scanner entry to it. That entry
     * therefore appears only once the image query has finished, whether the query succeeded or
     * not. The map is keyed by ref, so with duplicate refs the last section wins.
     */
    private void updateChapterImageUrls(final List<DocumentSection> sections) {

        final Map<String, DocumentSection> sectionsMap = new HashMap<>();

        sections.add(new DocumentSection("scanner", getContext().getString(R.string.qr_code_scanner)));

        for (DocumentSection section : sections) {
            sectionsMap.put(section.getRef(), section);
        }

        ParseQuery parseQuery = ParseQuery.getQuery("DocumentImage");

        // When offline, the query reads only from the local datastore.
        if (!App.isConnected()) {
            parseQuery.fromLocalDatastore();
        }

        parseQuery
                .whereContainedIn("refId", sectionsMap.keySet())
                .findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        // The list is shown again even when objects is null. Results that lack a
                        // refId or an image are skipped. Their refs come from the map's key set,
                        // so a lookup by refId finds a section.
                        if (objects != null) {
                            for (ParseObject parseObject : objects) {
                                String sectionRef = parseObject.getString("refId");
                                ParseFile image = parseObject.getParseFile("image");

                                if (sectionRef != null && image != null) {
                                    sectionsMap.get(sectionRef).setImageUrl(image.getUrl());
                                }
                            }
                        }

                        onSectionsLoaded(sections);
                    }
                });
    }

    /**
     * Returns null for null or empty input. Otherwise it sorts the caller's list in place by the
     * sections' natural order and wraps each section in a fresh state and item.
     */
    private List<IFlexible> createViewItems(List<DocumentSection> sections) {
        if (sections == null || sections.isEmpty()) {
             return null;
        }

        Collections.sort(sections);

        List<IFlexible> items = new ArrayList<>();

        for (DocumentSection section : sections) {
            items.add(new DocumentSectionItem(new DocumentSectionListState(section)));
        }

        return items;
    }

    private void loadSections() {
        // Cancels first, so an earlier load still in flight cannot overwrite the result of this
        // one.
        cancelSectionCall();
        setShowProgress(true);

        mSectionCountCall = DocumentSection.getCount(App.getSettingsStore().getLanguage().getLocale().getLanguage());
        mSectionCountCall.setCallback(new AsyncCallback<Integer>() {
            @Override
            public void onResult(AsyncResult<Integer> result) {
                // The sections request starts whether or not the count call returned data.
                if (result.hasData()) {
                    result.getData().intValue();
                }

                // Uses the language code of the settings locale, for example "de" for a German
                // locale, and asks for at most 5000 sections.
                mLoadSectionCall = DocumentSection.getAll(App.getSettingsStore().getLanguage().getLocale().getLanguage(), 5000);
                mLoadSectionCall.setCallback(new GetDocumentSectionCallback());
            }
        });
    }

    private void cancelSectionCall() {
        if (mLoadSectionCall != null) {
            mLoadSectionCall.clearCallback();
            mLoadSectionCall = null;
        }

        if (mSectionCountCall != null) {
            mSectionCountCall.clearCallback();
            mSectionCountCall = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataEvent(DataEvent dataEvent) {
        DataEvent.invokeOnDataEvent(this, dataEvent);
    }

    /**
     * Any matching ReqNote event rebinds every row without reloading the data.
     */
    @OnDataEvent(dataClass = ReqNote.class, flags = 7)
    public void onRequirementUpdate(ReqNote reqNote) {
        getAdapter().notifyDataSetChanged();
    }

    @Override
    protected void onDestroyView() {
        super.onDestroyView();
        cancelSectionCall();
        setSearchListener(null);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Each ref is checked on its own. A section whose ref matches none of the three does nothing
     * when tapped.
     */
    private void onSectionClicked(DocumentSectionListState sectionState) {
        if (sectionState.getSection().getRef().equals("glossary")) {
            startScreen(new GlossaryListScreen(getContext()));
        }

        if (sectionState.getSection().getRef().equals("documents")) {
            startScreen(new DocumentListScreen(getContext()));
        }

        if (sectionState.getSection().getRef().equals("scanner")) {
            ScannerScreen.startScannerScreen(getContext(), getActivity());
        }
    }

    @Override
    protected boolean onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are passed to ScannerScreen, and its return value tells the caller
        // whether they were handled.
        return ScannerScreen.onRequestPermissionsResult(getContext(), requestCode, permissions, grantResults);
    }

    @Override
    public void onRefresh() {
        Timber.i("REFRESH");
        loadSections();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTabEvent(TabEvent tabEvent) {
        TabEvent.invokeOnDataEvent(this, tabEvent);
    }

    @OnTabEvent(dataClass = Integer.class, flags = TabEvent.FLAG_SWITCH)
    public void onTabSwitch(Integer integer) {
        // Reloads only when the container holding this screen is visible, so a tab switch
        // refreshes just the screen on the tab being shown.
        View parent = (View) getRootView().getParent();
        if (parent != null && parent.getVisibility() == View.VISIBLE) {
            Timber.i("TAB %s %s", integer.toString(), ((View) getRootView().getParent()).getVisibility());
            loadSections();
        }

    }

    @Override
    protected String getTitle() {
        return getContext().getString(R.string.documents);
    }

    private class AdapterCallback implements FlexibleAdapter.OnItemClickListener {
        @Override
        public boolean onItemClick(View view, int position) {
            IFlexible flexible = getAdapter().getItem(position);

            // Section rows open their target and report the click as handled. Any other item type
            // returns false.
            if (flexible instanceof DocumentSectionItem) {
                onSectionClicked(((DocumentSectionItem)flexible).getSectionState());
                return true;
            }

            return false;
        }
    }

    private class GetDocumentSectionCallback implements AsyncCallback<List<DocumentSection>>{

        @Override
        public void onResult(AsyncResult<List<DocumentSection>> result) {
            // Progress is hidden whatever the outcome. A failed or empty result leaves the current
            // rows in place.
            setShowProgress(false);
            if (result.isSuccess() && result.hasData()) {
                onSectionsLoaded(result.getData());
                if (result.getData() != null) {
                    updateChapterImageUrls(result.getData());
                }
            }
        }
    }
}
