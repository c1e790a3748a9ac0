package com.dravarix.android.ui.company;

import com.dravarix.android.models.Company;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds the title, the selection listener and the last loaded company list for one list screen.
 */
public class CompanyListState {

    /**
     * Final: setCompanies changes the contents in place, so lists taken from getCompanies follow
     * every update.
     */
    private final List<Company> mCompanies = new ArrayList<>();
    private OnCompanySelected mOnCompanySelected;
    private String mTitle;

    public List<Company> getCompanies() {
        return mCompanies;
    }

    public void setCompanies(final Collection<? extends Company> companies) {
        // Clear runs first. A null collection makes addAll throw only after the list is already
        // empty.
        mCompanies.clear();
        mCompanies.addAll(companies);
    }

    OnCompanySelected getOnCompanySelected() {
        return mOnCompanySelected;
    }

    public void setOnCompanySelected(final OnCompanySelected onCompanySelected) {
        mOnCompanySelected = onCompanySelected;
    }

    String getTitle() {
        return mTitle;
    }

    public void setTitle(final String title) {
        mTitle = title;
    }

}
