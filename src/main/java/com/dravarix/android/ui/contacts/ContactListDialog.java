/*
 * Shows a dialog that lists contacts from Contact.loadAll and, when READ_CONTACTS is granted,
 * phone contacts, grouped under sticky first-letter headers. It offers search, tap-to-select and a
 * button for adding a contact. All state sits in static fields set by showDialog and shared by the
 * nested listeners, so each call replaces the previous picker. loadContacts starts an async load;
 * ContactsCallback merges the result with phone contacts, updates ContactsCache and calls
 * onContactsLoaded to rebuild the adapter. Taps edit the ContactListState's selected list, and the
 * save button hands that list to its listener.
 */
package com.dravarix.android.ui.contacts;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dravarix.android.R;
import com.dravarix.android.data.AsyncCall;
import com.dravarix.android.data.AsyncCallback;
import com.dravarix.android.data.AsyncResult;
import com.dravarix.android.data.FetchContactsHelper;
import com.dravarix.android.models.Contact;
import com.dravarix.android.models.SearchHelper;
import com.dravarix.android.ui.base.SearchView;
import com.dravarix.android.ui.base.SectionHeaderItem;
import com.dravarix.android.ui.base.StatusRecyclerView;
import com.dravarix.android.ui.base.TextListener;
import com.dravarix.android.ui.base.UiUtil;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.ISectionable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ContactListDialog {

    /**
     * Request code passed to requestPermissions; the permission result reaches the activity's
     * onRequestPermissionsResult tagged with this code.
     */
    private static final int REQUEST_READ_CONTACTS = 1111;

    private static Activity mActivity;
    private static Context mContext;
    private static ContactListState mState;

    private static Dialog mDialog;

    private static FlexibleAdapter<IFlexible> mAdapter;
    /**
     * Letter headers shared across loads. setSectionHeaderItems only adds to this list, so headers
     * made by one load are reused by later ones.
     */
    private static List<SectionHeaderItem> mLetterHeader = new ArrayList<>();

    private static StatusRecyclerView mRecycler;
    private static View mContactSelectionLayout;
    private static SearchView mSearch;
    private static SwipeRefreshLayout mRefresh;

    /**
     * Every row built by the current load, kept apart from the adapter so a search can rebuild the
     * adapter from the full set. Clearing it before loadContacts lets the next load add every row
     * again.
     */
    private static ArrayList<ISectionable> mContactItems;
    /**
     * The pending load. cancelLoadContacts clears its callback before a new load starts and on
     * confirm.
     */
    private static AsyncCall<List<Contact>> mLoadContactsCall;

    public static void showDialog(Context context, Activity activity, ContactListState state) {
        mContext = context;
        mActivity = activity;
        mState = state;

        mAdapter = new FlexibleAdapter<>(null);
        mAdapter.addListener(new AdapterCallback());
        mContactItems = new ArrayList<>();

        // The dialog is shown before the permission check. Without permission, only server contacts
        // load; phone contacts follow once OnReadContactPermissionGranted is called.
        show();

        // loadContacts runs either way, and ContactsCallback checks the permission again itself.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
        }
        loadContacts();
    }

    private static void show() {
        // Any dialog from an earlier call is dismissed first, since the static fields are about to
        // point at new views.
        dismissDialog();
        mContactSelectionLayout = LayoutInflater.from(mContext).inflate(R.layout.dialog_select_contact, null);
        mSearch = mContactSelectionLayout.findViewById(R.id.srv_header_list_screen_search);
        mSearch.setTextListener(new SearchListener());
        mContactSelectionLayout.findViewById(R.id.ll_search).setVisibility(View.VISIBLE);
        mSearch.setBackgroundColor(Color.WHITE);
        mRecycler = mContactSelectionLayout.findViewById(R.id.rcv_header_list_screen_recycler);
        mRecycler.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        mRefresh = mContactSelectionLayout.findViewById(R.id.swipe_refresh_layout);
        // Pull-to-refresh stays disabled; loadContacts enables it only to show its spinner while a
        // load runs.
        mRefresh.setEnabled(false);

        mContactSelectionLayout.findViewById(R.id.dialog_select_contact_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        mContactSelectionLayout.findViewById(R.id.fab_add_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AddContactDialog(mContext, new AddContactDialog.OnNewContactAddListener() {
                    @Override
                    public void onNewContactAdded(Contact contact) {
                        // The new contact is appended to the cached list in place, then the rows
                        // are cleared and reloaded. Without clearing, the duplicate check in
                        // onContactsLoaded would skip every existing row.
                        List<Contact> contacts = ContactsCache.getInstance().getIFSContacts();
                        contacts.add(contact);
                        mContactItems.clear();
                        loadContacts();
                    }
                }).show();
            }
        });

        mContactSelectionLayout.findViewById(R.id.dialog_select_contact_save).setOnClickListener(new Confirm());

        mDialog = new Dialog(mContext, com.dravarix.android.R.style.CustomDialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(mContactSelectionLayout);
        mDialog.setCancelable(true);
        // Back closes the dialog, but a touch outside does not.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();

    }

    public static void dismissDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    private static void setShowProgress(boolean show) {
        if (show) {
            mRefresh.setRefreshing(true);
        } else {
            mRefresh.setRefreshing(false);
        }
    }

    private static void loadContacts() {
        // Detaches the previous call's callback, so only the newest load rebuilds the list.
        cancelLoadContacts();

        mLoadContactsCall = Contact.loadAll();
        // The refresh layout must be enabled for its spinner to show; ContactsCallback disables it
        // again when done.
        mRefresh.setEnabled(true);
        setShowProgress(true);

        mLoadContactsCall.setCallback(new ContactsCallback());
    }

    private static void onContactsLoaded(List<Contact> ifsContacts, List<Contact> phoneContacts) {
        // Each load builds a fresh adapter rather than updating the old one, and it reattaches the
        // recycler's layout manager.
        mAdapter = new FlexibleAdapter<>(null);
        mRecycler = mContactSelectionLayout.findViewById(R.id.rcv_header_list_screen_recycler);
        mRecycler.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        mAdapter.removeRange(0, mAdapter.getItemCount());

        // Contacts from loadAll come first and phone contacts after; a null list counts as empty.
        ArrayList<Contact> contacts = new ArrayList<>();
        if (ifsContacts != null) {
            contacts.addAll(ifsContacts);
        }
        if (phoneContacts != null) {
            contacts.addAll(phoneContacts);
        }

        // Headers are registered from the unsorted list. Their order of creation doesn't matter,
        // because rows are placed in sorted order below.
        setSectionHeaderItems(contacts);
        // Sorts by lower-cased name, so 'bob' lands after 'Anna'. The sort is stable, so equal
        // names keep their loaded order.
        Collections.sort(contacts, new SortIgnoreCase());

        for (Contact contact : contacts) {
            // Every name must be non-empty, since its first character picks the header. The row
            // starts selected when the state's list already contains the contact.
            ContactItem item = new ContactItem(getHeaderItem(contact.getName().substring(0, 1)),
                    contact, mState.getSelectedContacts().contains(contact), mContext);

            // Skips a contact equal to one already added, so a contact present in both sources
            // appears once, as its first occurrence.
            if (!mContactItems.contains(item)) {
                mContactItems.add(item);
                // Appending at getItemCount keeps the rows in sorted order under their letter
                // headers.
                mAdapter.addItemToSection(item,
                        getHeaderItem(((ContactItem) item).getContact().getName().substring(0, 1)),
                        mAdapter.getItemCount());
            }
        }

        mAdapter.showAllHeaders();
        mAdapter.addListener(new AdapterCallback());

        mRecycler.setAdapter(mAdapter);
        mAdapter.setStickyHeaders(true);
        // The second call supplies the layout's own container, so the sticky header is drawn
        // there.
        mAdapter.setStickyHeaders(true,
                (ViewGroup) mContactSelectionLayout.findViewById(R.id.frl_header_list_screen_sticky_header));
    }

    private static void setSectionHeaderItems(ArrayList<Contact> contacts) {
        // Tracks the last initial to skip the header search for a run of the same letter, while
        // the inner loop catches a letter seen earlier and not adjacent. Matching ignores case:
        // for 'bob', 'Anna', 'alex' it makes headers 'b' and 'A', and 'alex' falls under 'A'.
        String initialLetter = "";
        for (Contact contact : contacts) {
            if (!contact.getName().substring(0, 1).equalsIgnoreCase(initialLetter)) {
                boolean alreadyExists = false;
                for (SectionHeaderItem headerItem : mLetterHeader) {
                    if (headerItem.getTitle().equalsIgnoreCase(contact.getName().substring(0, 1))) {
                        alreadyExists = true;
                    }
                }
                if (!alreadyExists) {
                    mLetterHeader.add(new SectionHeaderItem(contact.getName().substring(0, 1), 0, true, true));
                }
                initialLetter = contact.getName().substring(0, 1);
            }
        }
    }

    private static SectionHeaderItem getHeaderItem(String name) {
        for (SectionHeaderItem headerItem : mLetterHeader) {
            if (headerItem.getTitle().equalsIgnoreCase(name)) {
                return headerItem;
            }
        }
        // A null here means no header has that letter; onContactsLoaded registers every initial
        // beforehand.
        return null;
    }

    private static void cancelLoadContacts() {
        if (mLoadContactsCall != null) {
            mLoadContactsCall.clearCallback();
            mLoadContactsCall = null;
        }
    }

    private static void searchInContacts(String text) {
        // Builds a new adapter from the last load's rows rather than filtering in place. Each row
        // keeps its header and selection flag, so both survive a search.
        mAdapter = new FlexibleAdapter<>(null);

        for (ISectionable contactItem : mContactItems) {
            if (contactItem instanceof ContactItem) {
                Contact contact = ((ContactItem) contactItem).getContact();

                // A null text, sent when the search is cleared, keeps every row.
                if (text == null || SearchHelper.searchContact(contact, text)) {
                    mAdapter.addItemToSection(contactItem,
                            contactItem.getHeader(), mAdapter.getItemCount());
                }
            }
        }

        mAdapter.showAllHeaders();
        mAdapter.addListener(new AdapterCallback());

        mRecycler.setAdapter(mAdapter);
        mAdapter.setStickyHeaders(true);
        mAdapter.setStickyHeaders(true,
                (ViewGroup) mContactSelectionLayout.findViewById(R.id.frl_header_list_screen_sticky_header));
    }

    /**
     * Reloads only once a dialog has been created. Clearing the rows first lets the merged list
     * that now includes phone contacts replace them all.
     */
    public static void OnReadContactPermissionGranted() {
        if (mDialog != null) {
            mContactItems.clear();
            loadContacts();
        }
    }

    /**
     * Casts both arguments to Contact, so it is only used on lists of contacts.
     */
    private static class SortIgnoreCase implements Comparator<Object> {
        @Override
        public int compare(Object first, Object second) {
            String firstString = ((Contact) first).getName();
            String secondString = ((Contact) second).getName();
            return firstString.toLowerCase().compareTo(secondString.toLowerCase());
        }
    }

    private static class Confirm implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The pending load is detached before the dialog closes. The listener receives the
            // state's own list, not a copy.
            cancelLoadContacts();
            mState.getOnContactsSelectListener().onContactsSelected(mState.getSelectedContacts());
            dismissDialog();
        }
    }

    private static class SearchListener extends TextListener {
        @Override
        protected void onChange(String text) {
            super.onChange(text);
            searchInContacts(text);
        }

        @Override
        protected void onKeyboardSubmit(String text) {
            // Submitting filters the same way as typing and then hides the keyboard; the activity
            // has to be an AppCompatActivity for the cast.
            onChange(text);
            UiUtil.hideKeyboard((AppCompatActivity) mActivity);
        }

        @Override
        protected void onClear() {
            super.onClear();
            // Passing null makes searchInContacts apply no filter.
            onChange(null);
            UiUtil.hideKeyboard((AppCompatActivity) mActivity);
        }
    }

    private static class AdapterCallback implements FlexibleAdapter.OnItemClickListener {
        @Override
        public boolean onItemClick(View view, int position) {
            // Reads from mAdapter, which points at the adapter last built by a load or a search.
            IFlexible item = mAdapter.getItem(position);
            if (item instanceof ContactItem) {
                ContactItem contactItem = (ContactItem) item;
                // Rows without an email can't be selected, but the tap is still reported as
                // handled.
                if (!TextUtils.isEmpty(contactItem.getContact().getEmail())) {
                    contactItem.toggleSelection();

                    if (contactItem.isSelected()) {
                        // The contains check keeps duplicates out of the selected list.
                        if (!mState.getSelectedContacts().contains(contactItem.getContact())) {
                            mState.getSelectedContacts().add(contactItem.getContact());
                        }
                    } else {
                        mState.getSelectedContacts().remove(contactItem.getContact());
                    }
                }

                return true;
            }

            return false;
        }
    }

    private static class ContactsCallback implements AsyncCallback<List<Contact>> {
        @Override
        public void onResult(AsyncResult<List<Contact>> result) {
            // Both lists start empty, so a failed or empty load, a denied permission or a failing
            // phone read all give empty lists instead of null.
            List<Contact> ifsContacts = new ArrayList<>();
            List<Contact> phoneContacts = new ArrayList<>();

            if (result.isSuccess()) {
                if (result.hasData()) {
                    ifsContacts = result.getData();
                }
            }

            // The permission is checked again here because it may have been granted or revoked
            // since the load started.
            if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CONTACTS) ==
                    PackageManager.PERMISSION_GRANTED) {
                try {
                    phoneContacts = new FetchContactsHelper().fetchContacts(mActivity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            ContactsCache cache = ContactsCache.getInstance();

            // The cache is overwritten only with non-empty results, so an empty or failed load
            // keeps the previously cached contacts.
            if (!ifsContacts.isEmpty()) {
                cache.setIFSContacts(ifsContacts);
            }

            if (!phoneContacts.isEmpty()) {
                cache.setPhoneContacts(phoneContacts);
            }

            onContactsLoaded(ifsContacts, phoneContacts);
            // Progress ends after the list is rebuilt, and the refresh layout is disabled again so
            // it can't be pulled.
            setShowProgress(false);
            mRefresh.setEnabled(false);
        }
    }
}
