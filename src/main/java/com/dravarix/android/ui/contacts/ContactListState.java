/*
 * Holds the picker's selection and the listener that receives it on confirm. Both constructors
 * start from a new list, the second copying the given contacts, so toggling rows leaves the
 * caller's list alone. setSelectedContacts, though, stores the given list itself.
 */
package com.dravarix.android.ui.contacts;

import com.dravarix.android.models.Contact;

import java.util.ArrayList;
import java.util.List;

public class ContactListState {

    private List<Contact> mSelectedContacts;
    private OnContactsSelectListener mOnContactsSelectListener;

    public ContactListState(OnContactsSelectListener onContactsSelectListener) {
        mSelectedContacts = new ArrayList<>();
        mOnContactsSelectListener = onContactsSelectListener;
    }

    public ContactListState(List<Contact> contacts, OnContactsSelectListener onContactsSelectListener) {
        mSelectedContacts = new ArrayList<>();

        // A null list gives an empty selection.
        if (contacts != null) {
            mSelectedContacts.addAll(contacts);
        }

        mOnContactsSelectListener = onContactsSelectListener;
    }

    public List<Contact> getSelectedContacts() {
        return mSelectedContacts;
    }

    public void setSelectedContacts(List<Contact> contacts) {
        mSelectedContacts = contacts;
    }

    public OnContactsSelectListener getOnContactsSelectListener() {
        return mOnContactsSelectListener;
    }
}
