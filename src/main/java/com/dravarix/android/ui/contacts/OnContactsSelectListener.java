/*
 * Receives the selected contacts when the picker's save button is pressed.
 */
package com.dravarix.android.ui.contacts;

import com.dravarix.android.models.Contact;

import java.util.List;

public interface OnContactsSelectListener {

    void onContactsSelected(List<Contact> contacts);
}
