/*
 * Wraps GlossaryItem Parse records, each a name and a description for one locale. Both static
 * helpers start from a query that drops rows flagged deleted and then filter by locale. getAll
 * sorts by name on the server and getGlossaryCount runs a count through AsyncExec, while compareTo
 * applies the same name order in memory.
 */
package com.dravarix.android.models;

import androidx.annotation.NonNull;

import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncExec;
import com.dravarix.android.data.ParseDataUtil;
import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;
import java.util.concurrent.Callable;

@ParseClassName("GlossaryItem")
public class Glossary extends Model implements Comparable<Glossary>{

    public Glossary(ParseObject dataObject) {
        super(dataObject);
    }

    public String getName() {
        return ParseDataUtil.optString(getDataObject(), "name");
    }

    public String getDescription() {
        return ParseDataUtil.optString(getDataObject(), "description");
    }

    @Override
    public int compareTo(@NonNull Glossary another) {
        return getName().compareTo(another.getName());
    }

    /**
     * The 2000 limit is only a default; getAll overrides it with the caller's limit, and
     * getGlossaryCount leaves it as is.
     */
    private static ParseQuery<ParseObject> query() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Model.getAnnotatedType(Glossary.class));
        query.setLimit(2000);
        query.whereNotEqualTo("deleted", true);
        return query;
    }
    public static AsyncCall<List<Glossary>> getAll(String lang, int limit) {
        ParseQuery<ParseObject> query = query();
        query.whereEqualTo("locale", lang);
        query.setLimit(limit);
        query.addAscendingOrder("name");
        AsyncCall<List<Glossary>> call = find(Glossary.class, query);
        return call;
    }

    public static AsyncCall<Integer> getGlossaryCount(final String lang) {
        // Built before the task starts and captured as final, so the background call only runs
        // count on it.
        final ParseQuery<ParseObject> query = query();
        query.whereEqualTo("locale", lang);

        return AsyncExec.exec(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return query.count();
            }
        });
    }
}
