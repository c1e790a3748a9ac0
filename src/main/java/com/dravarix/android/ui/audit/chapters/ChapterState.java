/*
 * Bundles the audit and chapter that a chapter row belongs to with the search text and filter in
 * force. The audit and chapter are fixed at construction; search text and filter can change later
 * and stay null when a shorter constructor is used. MainChapterItem treats null search text as no
 * search.
 */
package com.dravarix.android.ui.audit.chapters;

import com.dravarix.android.models.Audit;
import com.dravarix.android.models.Chapter;

public class ChapterState {
    private final Audit mAudit;
    private final Chapter mChapter;
    private String mSearchText;
    private ChapterFilter mFilter;

    /**
     * Leaves the search text and filter null.
     */
    public ChapterState(Audit audit, Chapter chapter) {
        mAudit = audit;
        mChapter = chapter;
    }
    /**
     * Leaves the filter null.
     */
    public ChapterState(Audit audit, Chapter chapter, String searchText) {
        mAudit = audit;
        mChapter = chapter;
        mSearchText = searchText;

    }
    public ChapterState(Audit audit, Chapter chapter, String searchText, ChapterFilter chapterFilter) {
        mAudit = audit;
        mChapter = chapter;
        mSearchText = searchText;
        mFilter = chapterFilter;
    }

    public Audit getAudit() {
        return mAudit;
    }

    public Chapter getChapter() {
        return mChapter;
    }

    public String getSearchText() {
        return mSearchText;
    }

    public void setSearchText(String searchText) {
        mSearchText = searchText;
    }

    public ChapterFilter getFilter() {
        return mFilter;
    }

    public void setFilter(ChapterFilter filter) {
        mFilter = filter;
    }

}
