/*
 * Pairs one document section, fixed at construction, with a search text that can be set later.
 */
package com.dravarix.android.ui.documents;

import com.dravarix.android.models.DocumentSection;

public class DocumentSectionListState {


    private DocumentSection mSection;
    private String mSearchText;


    public DocumentSectionListState(DocumentSection section) {
        mSection = section;
    }

    String getSearchText() {
        return mSearchText;
    }

    void setSearchText(String searchText) {
        mSearchText = searchText;
    }

    public DocumentSection getSection() {
        return mSection;
    }

}
