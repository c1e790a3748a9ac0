package com.dravarix.android.ui.company;

import com.dravarix.android.models.Company;
import com.dravarix.android.models.Standard;

/**
 * Callers may pass null for standard and name.
 */
public interface OnCompanySelected {

    void onSelected(final Standard standard, final Company company,
                    final String name);
}
