/*
 * Builds Contact objects from the device's contacts provider. fetchContacts walks every contact
 * row and skips rows whose display name is empty. For each row it keeps, fetchEmail runs a second
 * query for that contact's e-mail rows. Both methods close their cursor in a finally block, and a
 * null cursor gives an empty result instead of an exception.
 */
package com.dravarix.android.data;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.dravarix.android.models.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the device's contacts. The caller must hold READ_CONTACTS.
 */
public class FetchContactsHelper {

    /**
     * Returns one Contact per device contact with a display name, named by it, with the contact's
     * first e-mail address or none. Contact() needs a current user.
     */
    public List<Contact> fetchContacts(Activity activity) {
        List<Contact> contacts = new ArrayList<>();
        ContentResolver resolver = activity.getContentResolver();
        // The projection fixes the column order: index 0 is _ID and index 1 is DISPLAY_NAME, and
        // the getString calls below rely on this.
        Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return contacts;
        }
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(1);
                if (!TextUtils.isEmpty(name)) {
                    Contact contact = new Contact();
                    contact.setName(name);
                    // This costs one extra query per kept contact, and a contact without an e-mail
                    // row gets an empty string.
                    contact.setEmail(fetchEmail(resolver, cursor.getString(0)));
                    contacts.add(contact);
                }
            }
        } finally {
            cursor.close();
        }
        return contacts;
    }

    private String fetchEmail(ContentResolver resolver, String contactId) {
        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS},
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
        if (cursor == null) {
            return "";
        }
        try {
            // Only the first row is read, and no sort order is passed, so the provider decides
            // which address comes first.
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            cursor.close();
        }
    }
}
