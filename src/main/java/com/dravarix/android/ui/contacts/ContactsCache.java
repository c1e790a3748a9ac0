/*
 * Keeps the last non-empty contact lists from loadAll and from the phone in a lazily created
 * singleton. The lists live in static fields created by the constructor. The setters clear and
 * refill them in place, so a list returned by a getter stays the same object and sees later
 * updates.
 */
package com.dravarix.android.ui.contacts;

import androidx.annotation.NonNull;

import com.dravarix.android.models.Contact;

import java.util.ArrayList;
import java.util.List;

public class ContactsCache {

    private static ContactsCache sInstance;

    private static List<Contact> sIFSContacts;
    private static List<Contact> sPhoneContacts;

    private ContactsCache() {
        sIFSContacts = new ArrayList<>();
        sPhoneContacts = new ArrayList<>();
    }

    public static ContactsCache getInstance() {
        if (sInstance == null) {
            sInstance = new ContactsCache();
        }
        return sInstance;
    }

    public List<Contact> getIFSContacts() {
        return sIFSContacts;
    }

    public void setIFSContacts(@NonNull List<Contact> ifsContacts) {
        sIFSContacts.clear();
        sIFSContacts.addAll(ifsContacts);
    }

    public List<Contact> getPhoneContacts() {
        return sPhoneContacts;
    }

    public void setPhoneContacts(@NonNull List<Contact> phoneContacts) {
        sPhoneContacts.clear();
        sPhoneContacts.addAll(phoneContacts);
    }
}
