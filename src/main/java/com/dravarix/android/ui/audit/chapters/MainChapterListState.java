/*
 * Holds the audit shown by the chapter list, fixed at construction, together with the current
 * search text and chapter filter. These start as an empty string and ALL, and the screen reads
 * them on every reload.
 */
package com.dravarix.android.ui.audit.chapters;

import com.dravarix.android.models.Audit;

public class MainChapterListState {
    private final Audit mAudit;
    private String mSearchText = "";
    private ChapterFilter mChapterFilter = ChapterFilter.ALL;

    public MainChapterListState(Audit audit) {
        mAudit = audit;
    }

    public Audit getAudit() {
        return mAudit;
    }

    String getSearchText() {
        return mSearchText;
    }

    void setSearchText(String searchText) {
        this.mSearchText = searchText;
    }

    void setChapterFilter(ChapterFilter chapterFilterFragment) {
        this.mChapterFilter = chapterFilterFragment;
    }

    public ChapterFilter getChapterFilter() {
        return mChapterFilter;
    }
}
