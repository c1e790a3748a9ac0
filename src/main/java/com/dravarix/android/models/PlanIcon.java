/*
 * Wraps a Parse "PlanIcon" object and exposes the URL of its "icon" file; getAll asynchronously
 * fetches icons with a query capped at 2000 results.
 */
package com.dravarix.android.models;

import com.dravarix.android.data.AsyncCall;
import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

@ParseClassName("PlanIcon")
public class PlanIcon extends Model {

    private String mIconUrl;

    public PlanIcon(ParseObject object) {
        super(object);
    }

    /**
     * Keeps the previously read URL when the file field is missing, and returns null if none was
     * ever read.
     */
    public String getImageUrl() {
        ParseObject dataObject = getDataObject();
        if (dataObject.has("icon") && dataObject.getParseFile("icon") != null) {
            mIconUrl = dataObject.getParseFile("icon").getUrl();
        }
        return mIconUrl;
    }

    private static ParseQuery<ParseObject> query() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(getAnnotatedType(PlanIcon.class));
        query.setLimit(2000);

        return query;
    }

    public static AsyncCall<List<PlanIcon>> getAll() {
        return find(PlanIcon.class, query());
    }
}
