/*
 * Decides whether chapters, requirements, actions, plans, notes and contacts match a search query,
 * using case-insensitive literal substring matching. Every entry point turns the query into a
 * quoted pattern with getSearchPattern and tests the text with containsRegex, which never matches
 * null or empty text. A null or empty query matches any non-empty text, so the chapter and
 * requirement searches pass everything that has text. The action, note, contact and plan searches
 * return false for an empty query. The filtered overloads also require that the audit note's state
 * fits the chosen ChapterFilter.
 */
package com.dravarix.android.models;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dravarix.android.ui.audit.chapters.ChapterFilter;
import com.dravarix.android.ui.audit.chapters.ChapterState;

import java.util.regex.Pattern;

public class SearchHelper {
    public static boolean searchChapter(Chapter chapter, @Nullable String query) {
        return containsRegex(chapter.getTitle(), getSearchPattern(query));
    }

    /**
     * Looks only one level down: the chapter's own title, the titles of its direct sub-chapters
     * and the descriptions of its direct requirements.
     */
    public static boolean searchChapterDeep(Chapter chapter, @Nullable String query) {
        Pattern regex = getSearchPattern(query);
        if (containsRegex(chapter.getTitle(), regex)) return true;

        for (Chapter subChapter : chapter.getChapters()) {
            if (containsRegex(subChapter.getTitle(), regex)) return true;
        }

        for (Requirement requirement : chapter.getRequirements()) {
            if (containsRegex(requirement.getDescription(), regex)) return true;
        }

        return false;
    }

    public static boolean searchChapterDeep(Chapter chapter, @Nullable String query, ChapterState filterState) {
        Pattern regex = getSearchPattern(query);

        // Check filters on matched chapter
        if (containsRegex(chapter.getTitle(), regex)) {
            // A title match counts only when at least one direct requirement also passes the
            // filter. A matching chapter with no requirements is therefore found only through its
            // nested chapters.
            for (Requirement requirement : chapter.getRequirements()) {
                if (matchedFilter(requirement, filterState)) return true;
            }
        }

        // Check filters on matched requirements
        for (Requirement requirement : chapter.getRequirements()) {
            if (containsRegex(requirement.getDescription(), regex) && matchedFilter(requirement, filterState)) return true;
        }

        // Check filters on nested chapter
        for (Chapter subChapter : chapter.getChapters()) {
            // Recurses with the raw query, so the pattern is rebuilt at each depth. Unlike the
            // unfiltered overload, this covers the whole subtree.
            if (searchChapterDeep(subChapter, query, filterState)) return true;
        }

        return false;
    }

    public static boolean searchReq(Requirement requirement, @Nullable String query) {
        return containsRegex(requirement.getDescription(), getSearchPattern(query));
    }

    public static boolean searchReq(Requirement requirement, @Nullable String query, ChapterState filterState) {
        return containsRegex(requirement.getDescription(), getSearchPattern(query)) && matchedFilter(requirement, filterState);
    }

    private static boolean matchedFilter(Requirement requirement, ChapterState filterState) {
        ChapterFilter filter = filterState.getFilter();
        // A requirement with no note in the filter's audit was never started, which is exactly
        // what UNFINISHED selects.
        ReqNote note = filterState.getAudit().getNote(requirement.getRequirementId());
        switch (filter) {
            case UNFINISHED:
                return note == null;
            case IN_PROGRESS:
                return note != null && !note.isFinished();
            case FINISHED:
                return note != null && note.isFinished();
            case ALL:
                return true;
        }
        return false;
    }

    public static boolean searchActions(Action action, @Nullable String query) {
        if (TextUtils.isEmpty(query)) return false;
        return containsRegex(action.getName(), getSearchPattern(query));
    }

    public static boolean searchPlans(Plan plan, @Nullable String query) {

        String supportActionName = null;
        if (plan.getAudit() != null) {
            supportActionName = plan.getAudit().getName();
        } else if (plan.getPlanName() != null) {
            supportActionName = plan.getPlanName();
        }

        boolean queryEmpty = TextUtils.isEmpty(query);
        boolean hasSupportActionNameLabel = supportActionName != null && !supportActionName.isEmpty();

        // With an empty query both branches end in false: a named plan returns here, and an
        // unnamed one reaches containsRegex with null or empty text.
        if (queryEmpty && hasSupportActionNameLabel) {
            return false;
        } else {
            return containsRegex(supportActionName, getSearchPattern(query));
        }
    }

    public static boolean searchNotes(Note note, @Nullable String query) {
        if (TextUtils.isEmpty(query)) return false;
        return containsRegex(note.getExplanation(), getSearchPattern(query));
    }

    public static boolean searchContact(Contact contact, String query) {
        if (TextUtils.isEmpty(query)) return false;
        Pattern pattern = getSearchPattern(query);
        return containsRegex(contact.getName(), pattern) || containsRegex(contact.getEmail(), pattern);
    }

    private static Pattern getSearchPattern(@Nullable String q) {
        // Quoting makes characters such as '.' literal, so "a.b" matches only "a.b".
        // CASE_INSENSITIVE without UNICODE_CASE folds only ASCII letters.
        return Pattern.compile(Pattern.quote(q == null ? "" : q), Pattern.CASE_INSENSITIVE);
    }

    private static boolean containsRegex(@Nullable String text, Pattern regex) {
        // find() matches anywhere in the text, so "std" matches "Standard". An empty pattern is
        // found at index 0 of any non-empty text.
        return !TextUtils.isEmpty(text) && regex.matcher(text).find();
    }
}
