/*
 * Wraps the Company being added or edited, together with an optional title. The dialog reads and
 * writes this same Company instance.
 */
package com.dravarix.android.ui.company;

import com.dravarix.android.models.Company;

public class CompanyEditState {

    private final Company mCompany;
    private String mTitle;

    public CompanyEditState(Company project) {
        mCompany = project;
    }

    Company getCompany() {
        return mCompany;
    }

    String getTitle() {
        return mTitle;
    }

    void setTitle(String title) {
        mTitle = title;
    }

}
