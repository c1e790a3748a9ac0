/*
 * Filter choices for chapters, each paired with the string resource used as its title.
 */
package com.dravarix.android.ui.audit.chapters;

import com.dravarix.android.R;

public enum ChapterFilter {
    IN_PROGRESS(R.string.filter_in_progress),
    UNFINISHED(R.string.filter_unfinished),
    FINISHED(R.string.filter_finished),
    ALL(R.string.filter_all);
    /**
     * String resource id, read directly from within the package.
     */
    int title;

    ChapterFilter(int i) {
        title = i;
    }

}
