/*
 * Holds the document listing's state: an optional Standard that selects which documents
 * loadDocuments queries (null means all), and a list that mirrors the last loaded documents. Both
 * constructors start with an empty list.
 */
package com.dravarix.android.ui.documentlisting;

import com.dravarix.android.models.Document;
import com.dravarix.android.models.Standard;

import java.util.ArrayList;
import java.util.List;

public class DocumentListState {
    private List<Document> mDocuments;
    private Standard mStandard;

    public DocumentListState() {
        mDocuments = new ArrayList<>();
    }

    public DocumentListState(Standard standard) {
        mStandard = standard;
        mDocuments = new ArrayList<>();
    }

    public List<Document> getDocuments() {
        return mDocuments;
    }

    public void setDocuments(List<Document> documents) {
        mDocuments = documents;
    }

    public Standard getStandard() {
        return mStandard;
    }

    public void setStandard(Standard standard) {
        mStandard = standard;
    }
}
