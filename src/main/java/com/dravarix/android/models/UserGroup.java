/*
 * Wraps a Parse "UserGroup" object and exposes its name, an optional localized label from Android
 * string resources, and two ways to list groups: everything through an unauthorized find after a
 * sync, or only the groups a given query returns.
 */
package com.dravarix.android.models;

import android.content.res.Resources;

import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.synchronisation.datasyncronisation.DataSyncer;
import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;
import java.util.Locale;

@ParseClassName("UserGroup")
public class UserGroup extends Model {

    public UserGroup(ParseObject userGroup) {
        super(userGroup);
    }

    public String getName() {
        return getDataObject().getString("name");
    }

    public String getLocalizedName(Resources resources, String packageName) {
        try {
            // The lowercased resource name is built from the stored name, for example "Admin"
            // becomes "user_group_admin". Any exception, including a missing string, falls back to
            // the raw name.
            return resources.getString(resources.getIdentifier(("USER_GROUP_" + getName()).toLowerCase(Locale.ROOT), "string", packageName));
        } catch (Exception e) {
            return getName();
        }
    }

    public static AsyncCall<List<UserGroup>> getAll() {
        // syncNoUserClasses runs before the unauthorized find of every group.
        new DataSyncer().syncNoUserClasses();
        return findUnauthorized(UserGroup.class);
    }

    public static AsyncCall<List<UserGroup>> getAll(ParseQuery<ParseObject> query) {
        return find(UserGroup.class, query);
    }
}
