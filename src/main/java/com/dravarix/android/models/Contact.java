/*
 * Contact backed by a Parse object whose name, surname and email getters return "" when the key is
 * absent. Identity rests on email alone through equals and hashCode, while ordering uses the name
 * only. loadAll fetches all contacts, the most recently updated first, through AsyncExec.
 */
package com.dravarix.android.models;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncExec;
import com.dravarix.android.data.SubscriptionBased;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.List;
import java.util.concurrent.Callable;

@SubscriptionBased
@ParseClassName("Contact")
public class Contact extends Model implements Comparable<Contact> {

    public Contact(ParseObject object) {
        super(object);
    }

    public Contact() {

    }

    public String getSurName() {
        if (getDataObject().has("surname")) {
            return getDataObject().getString("surname");
        } else {
            return "";
        }
    }

    public void setSurname(String value) {
        // A null surname is stored as a single space, so getSurName then returns " " rather than
        // "".
        getDataObject().put("surname", value == null ? " " : value);
    }

    public String getName() {
        if (getDataObject().has("name")) {
            return getDataObject().getString("name");
        } else {
            return "";
        }
    }

    public void setName(String value) {
        // Same null rule as the surname: a null name is stored as " ".
        getDataObject().put("name", value == null ? " " : value);
    }

    public String getEmail() {
        if (getDataObject().has("email")) {
            return getDataObject().getString("email");
        } else {
            return "";
        }
    }

    /**
     * Unlike the name setters, a null email is stored as is.
     */
    public void setEmail(String value) {
        getDataObject().put("email", value);
    }

    public static AsyncCall<List<Contact>> loadAll() {
        return AsyncExec.exec(new Callable<List<Contact>>() {
            @Override
            public List<Contact> call() throws Exception {
                return loadAllSync();
            }
        });
    }

    private static List<Contact> loadAllSync() throws ParseException {
        return findSync(Contact.class, query(Contact.class).addDescendingOrder("updatedAt"));
    }

    /**
     * Equal only when both emails are non-empty and identical; an empty email on either side makes
     * the result false.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj == null || !(obj instanceof Contact) || TextUtils.isEmpty(getEmail())) {
            return false;
        } else {
            if (!TextUtils.isEmpty(((Contact) obj).getEmail())) {
                return this.getEmail().equals(((Contact) obj).getEmail());
            }
            return false;
        }
    }

    @Override
    public int hashCode() {
        // getEmail returns "" when the key is absent, which hashes to 0.
        String email = getEmail();
        return email == null ? 0 : email.hashCode();
    }

    @Override
    public int compareTo(@NonNull Contact other) {
        // Case-sensitive comparison of getName() only; the surname plays no part in the order.
        return this.getName().compareTo(other.getName());
    }

    @Override
    public void save() {
        super.save();
    }
}
