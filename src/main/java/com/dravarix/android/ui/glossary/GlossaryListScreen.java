/*
 * Loads the glossary for the app's current language and shows it as an alphabetical list grouped
 * under single-letter sticky headers; tapping an entry opens a dialog with its name and
 * description. Loading chains two async calls: a count request, whose result becomes the limit for
 * fetching all entries. GetGlossaryCallback copies the fetched entries into the screen state and
 * hands them to onGlossaryLoaded, which rebuilds the adapter from createViewItems.
 * cancelGlossaryCall detaches both pending callbacks so late results are dropped.
 */
package com.dravarix.android.ui.glossary;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dravarix.android.App;
import com.dravarix.android.R;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncCallback;
import com.dravarix.android.data.AsyncResult;
import com.dravarix.android.models.Glossary;
import com.dravarix.android.ui.TextDialog;
import com.dravarix.android.ui.base.ListScreen;
import com.dravarix.android.ui.base.SectionHeaderItem;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GlossaryListScreen extends ListScreen<View, List<Glossary>> {

    @Nullable
    private AsyncCall<List<Glossary>> mLoadGlossaryCall;
    @Nullable
    private AsyncCall<Integer> mGlossaryCountCall;


    /**
     * The header and its letter persist between loop iterations so consecutive entries with the
     * same initial share one SectionHeaderItem.
     */
    private SectionHeaderItem sectionHeaderItem;
    private String currentItemStartsWith;

    public GlossaryListScreen(Context context) {
        super(context);
    }

    @NonNull
    @Override
    protected List<Glossary> onCreateState() {
        return new ArrayList<>();
    }

    @Override
    protected void onViewCreated(View v, List<Glossary> state) {
        super.onViewCreated(v, state);
        setNavBarShown(false);
        setSwipeRefreshEnabled(false);
        setEmptyAttributes(R.drawable.ic_empty_actions, R.string.no_items, R.color.grayLight);
        getAdapter().addListener(new AdapterCallback());
        loadGlossaries();

    }

    @Nullable
    @Override
    protected View onCreateView(Context context, ViewGroup parent, List<Glossary> state) {
        return null;
    }

    @Override
    protected String getTitle() {
        return getContext().getString(R.string.glossary);
    }

    private void onGlossaryLoaded(List<Glossary> audits) {
        if (audits != null) {
            // Clears every existing row before inserting, so a reload replaces the list rather
            // than appending to it.
            getAdapter().removeRange(0, getAdapter().getItemCount());
            getAdapter().addItems(0, createViewItems(audits));
            attachAdapter();
            getAdapter().showAllHeaders();
            getAdapter().setStickyHeaders(true);
            getAdapter().notifyDataSetChanged();
        }
    }

    private List<IFlexible> createViewItems(List<Glossary> glossaries) {
        // Returns null, not an empty list, for null or empty input.
        if (glossaries == null || glossaries.isEmpty()) {
            return null;
        }


        // Sorts the passed list in place by Glossary's natural ordering; the header grouping below
        // relies on entries with the same initial being adjacent.
        Collections.sort(glossaries);

        List<IFlexible> list = new ArrayList<>();
        for (Glossary glossary : glossaries) {

            // Example: sorted names Apple, avocado, Banana give header A for Apple, keep A for
            // avocado since AVOCADO starts with A, and open header B for Banana. Each name needs
            // at least one character for substring(0,1).
            if(sectionHeaderItem == null || !glossary.getName().toUpperCase().startsWith(currentItemStartsWith)){
              //ok, first item or new section to start
                currentItemStartsWith = glossary.getName().substring(0,1).toUpperCase();
                sectionHeaderItem =  new SectionHeaderItem(currentItemStartsWith,R.drawable.bg_documents_section_item);
            }


            list.add(new GlossaryItem(sectionHeaderItem,glossary));
        }
        return list;
    }


    private void loadGlossaries() {
        // Detaches any earlier calls first so their callbacks cannot fire into this load.
        cancelGlossaryCall();

        setShowProgress(true);

        mGlossaryCountCall = Glossary.getGlossaryCount(App.getSettingsStore().getLanguage().getLocale().getLanguage());

        mGlossaryCountCall.setCallback(new AsyncCallback<Integer>() {
            @Override
            public void onResult(AsyncResult<Integer> result) {
                // Falls back to a limit of 100 entries when the count call returns no data.
                int limit = 100;
                if (result.hasData()) {
                    limit = result.getData(); // the actual number of glossaries
                }

                // The fetch is created only inside the count callback, so it always waits for the
                // count to arrive.
                mLoadGlossaryCall = Glossary.getAll(App.getSettingsStore().getLanguage().getLocale().getLanguage(), limit);
                mLoadGlossaryCall.setCallback(new GetGlossaryCallback());


            }
        });

    }

    private void cancelGlossaryCall() {
        if (mLoadGlossaryCall != null) {
            mLoadGlossaryCall.clearCallback();
            mLoadGlossaryCall = null;
        }
        if (mGlossaryCountCall != null) {
            mGlossaryCountCall.clearCallback();
            mGlossaryCountCall = null;
        }
    }

    @Override
    protected void onDestroyView() {
        cancelGlossaryCall();
        super.onDestroyView();
    }

    private class GetGlossaryCallback implements AsyncCallback<List<Glossary>> {
        @Override
        public void onResult(AsyncResult<List<Glossary>> result) {
            // Progress is hidden on every result, but the state and list change only on success
            // with data, so a failure leaves the previous entries shown.
            setShowProgress(false);
            if (result.isSuccess() && result.hasData()) {
                getState().clear();
                getState().addAll(result.getData());
                onGlossaryLoaded(result.getData());
            }
        }
    }

    private class AdapterCallback implements FlexibleAdapter.OnItemClickListener {
        @Override
        public boolean onItemClick(View view, int position) {
            IFlexible item = getAdapter().getItem(position);
            if (item instanceof GlossaryItem) {
                TextDialog.showText(getContext(), ((GlossaryItem) item).getGlossary().getName(), ((GlossaryItem) item).getGlossary().getDescription());
                return true;
            } else {
                return false;
            }
        }
    }
}
