/*
 * Wraps HelpItem Parse records holding a name, a description and a type string that splits items
 * across help-service tabs. getGlossaryForRequirement loads the non-deleted items for one locale
 * whose linkedRequirements match a reference, sorted by name. filterForType then narrows such a
 * list in memory to the items of a single tab.
 */
package com.dravarix.android.models;

import androidx.annotation.NonNull;

import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.Filter;
import com.dravarix.android.data.IOUtil;
import com.dravarix.android.data.ParseDataUtil;
import com.dravarix.android.ui.helpservices.HelpServicesTab;
import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

@ParseClassName("HelpItem")
public class HelpItem extends Model implements Comparable<HelpItem>{

    public HelpItem(ParseObject dataObject) {
        super(dataObject);
    }

    /**
     * Goes through Model() first, which sets createdBy from the current user.
     */
    public HelpItem(String name, String description, String type) {
        getDataObject().put("name", name);
        getDataObject().put("description", description);
        getDataObject().put("type", type);
    }

    public String getName() {
        return ParseDataUtil.optString(getDataObject(), "name");
    }

    public String getDescription() {
        return ParseDataUtil.optString(getDataObject(), "description");
    }

    /**
     * Overrides Model.getType to return the stored type field instead of the Parse class name.
     * Model's equals and hashCode read the class name field directly, so they are unaffected.
     */
    @Override
    public String getType() {
        return ParseDataUtil.optString(getDataObject(), "type");
    }

    @Override
    public int compareTo(@NonNull HelpItem another) {
        return getName().compareTo(another.getName());
    }

    public static AsyncCall<List<HelpItem>> getGlossaryForRequirement(
            String reference, String locale) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Model.getAnnotatedType(HelpItem.class));
        // The high limit, together with the name ordering, keeps every matching item in one result
        // list.
        query.setLimit(200000);
        query.whereNotEqualTo("deleted", true);
        query.whereContains("linkedRequirements", reference);
        query.whereEqualTo("locale", locale);
        query.addAscendingOrder("name");
        AsyncCall<List<HelpItem>> call = find(HelpItem.class, query);
        return call;
    }

    public static List<HelpItem> filterForType(List<HelpItem> list, final HelpServicesTab type) {
        return IOUtil.filter(list, new Filter<HelpItem>() {
            @Override
            public boolean apply(HelpItem obj) {
                // Keeps only items whose stored type string equals the tab's type value.
                return obj.getType().equals(type.getTypeValue());
            }
        });
    }
}
