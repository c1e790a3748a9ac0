/*
 * A list row that shows an audit entry: a title, a standard image loaded with Picasso, company,
 * town, a date line, a colored percentage, a result text, and a gauge with an "x/y" status
 * caption. The constructors inflate the layout and look up every child once, so callers only use
 * the setters. setDate and setVersion share one text view through the stored date string, so the
 * order of those two calls decides what it shows.
 */
package com.dravarix.android.ui.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.dravarix.android.R;
import com.squareup.picasso.Picasso;

public class ProgressItemView extends RelativeLayout {

    private TextView mTextTitle;
    private ImageView mStandardImage;
    private TextView mTextCompany;
    private TextView mTextTown;
    private TextView mTextDate;
    private TextView mTextPercentage;
    private TextView mTextResult;
    private GaugeProgressView mProgress;
    private TextView mProgressText;
    private ImageView mImageIcon;
    /**
     * Kept only so the version can be written next to the date.
     */
    private String versionString;
    /**
     * Remembered by setDate so that a later setVersion can append it after the version.
     */
    private String dateString;
    /**
     * The localized status prefix, read once in initView and reused by every setProgress call.
     */
    private String statusString;

    public ProgressItemView(Context context) {
        super(context);
        initView();
    }

    public ProgressItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ProgressItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        UiUtil.ensureLayoutHeight(this, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        UiUtil.ensureMinPaddingDp(this, 6);
        // Gives the row a white background before the layout is inflated into it.
        setBackgroundColor(UiUtil.getColorCompat(getContext(), R.color.colorWhite));

        LayoutInflater.from(getContext()).inflate(R.layout.view_progress_item, this, true);

        mTextTitle = findViewById(R.id.txv_title);
        mStandardImage = findViewById(R.id.imv_standard_audit);
        mTextCompany = findViewById(R.id.txv_company);
        mTextTown = findViewById(R.id.txv_town);
        mTextDate = findViewById(R.id.txt_date);
        mTextPercentage = findViewById(R.id.txt_percentage);
        mTextResult = findViewById(R.id.txt_result);
        mProgress = findViewById(R.id.gpv_progress);
        mProgressText = findViewById(R.id.txv_progress);
        mImageIcon = findViewById(R.id.imv_arrow_next);

        // Cached here so setProgress does not look up the resource on each update.
        statusString = getContext().getString(R.string.status_audit);
    }

    public void setTitle(String title) {
        mTextTitle.setText(title);
    }

    public void setStandard(String standardUrl) {
        // A null or empty URL skips loading and clears the image the view already shows.
        if (!TextUtils.isEmpty(standardUrl))
            Picasso.get().load(standardUrl).into(mStandardImage);
        else {
            // Cancels any earlier Picasso load still pending for this view, so it cannot land
            // later and replace the cleared image.
            Picasso.get().cancelRequest(mStandardImage);
            mStandardImage.setImageDrawable(null);
        }
    }

    public void setCompany(String company) {
        mTextCompany.setText(company);
    }

    public void setTown(String town) {
        mTextTown.setText(town);
    }

    public void setProgress(int actual, int total) {
        // The caption is the status prefix, a space, then actual and total joined by a slash; for
        // example 3 of 10 gives the prefix followed by " 3/10".
        mProgress.setProgress(actual, total);
        mProgressText.setText(statusString.concat(" ").concat(String.valueOf(actual).concat("/").concat(String.valueOf(total))));
    }

    public void setDate(String date) {
        // Stored so that setVersion can rebuild the line; calling setDate after setVersion
        // replaces the text with the date alone.
        dateString = date;
        mTextDate.setText(dateString);
    }

    public void setPercentage(String percentage, Integer colorId) {
        // colorId is a color resource id that must be non-null, because it is unboxed to an int
        // here.
        mTextPercentage.setTextColor(getContext().getResources().getColor(colorId));
        mTextPercentage.setText(percentage);
    }

    public void setResult(String result) {
        mTextResult.setText(result);
    }

    public void setVersion(String version) {
        versionString = version;
        // Writes the version, two spaces, then the date last given to setDate; for version "v2"
        // and a stored date D the text reads "v2  D", so setDate should be called first.
        mTextDate.setText(versionString+"  "+dateString);
    }

    /**
     * Package-private, so only code in this package can change the arrow icon.
     */
    void setNextIcon(@DrawableRes int iconRes) {
        mImageIcon.setImageDrawable(UiUtil.getDrawableCompat(getContext(), iconRes));
    }

    public void setProgresVisible(boolean v) {
        mProgress.setVisibility((v)?VISIBLE:GONE);
    }

    public void setNextIconVisible(boolean v) {
        mImageIcon.setVisibility((v)?VISIBLE:GONE);
    }

}
