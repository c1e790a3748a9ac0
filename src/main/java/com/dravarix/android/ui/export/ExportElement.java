/*
 * Lists the four export formats offered on the export screen, each carrying drawable and string
 * resource ids for its icon, title and button label, which ExportItem reads directly.
 */
package com.dravarix.android.ui.export;

import com.dravarix.android.R;

public enum ExportElement {
    CSV(R.drawable.ic_export_csv, R.string.export_csv_title, R.string.export_csv),
    XLS(R.drawable.ic_export_xls, R.string.export_excel_title, R.string.export_excel),
    AUDIT_EXPRESS(R.drawable.ic_export_express, R.string.export_xml_title, R.string.export_xml),
    PDF(R.drawable.ic_export_pdf, R.string.export_pdf_title, R.string.export_pdf);

    int mIcon;
    int mTitle;
    int mButtonText;

    ExportElement(int iconId, int textId, int buttonTextId) {
        mIcon = iconId;
        mTitle = textId;
        mButtonText = buttonTextId;
    }
}
