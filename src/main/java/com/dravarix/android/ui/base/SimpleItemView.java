/*
 * A list row that shows a title, a description and a trailing arrow icon on a medium gray
 * background. The constructors inflate the layout and cache the three child views. The setters
 * only forward values to those views.
 */
package com.dravarix.android.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.dravarix.android.R;

public class SimpleItemView extends RelativeLayout {

    private TextView mTextTitle;
    private TextView mTextDesc;
    private ImageView mImageIcon;

    public SimpleItemView(Context context) {
        super(context);
        initView();
    }

    public SimpleItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SimpleItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        UiUtil.ensureLayoutHeight(this, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        UiUtil.ensureMinPaddingDp(this, 6);
        // The background is set before inflation; the inflated children are drawn on top of it.
        setBackgroundColor(UiUtil.getColorCompat(getContext(), R.color.colorGrayMedium));

        LayoutInflater.from(getContext()).inflate(R.layout.view_simple_item, this, true);

        mTextTitle = findViewById(R.id.txv_title);
        mTextDesc = findViewById(R.id.txv_desc);
        mImageIcon = findViewById(R.id.imv_arrow_next);
    }

    public void setTitle(String title) {
        mTextTitle.setText(title);
    }

    public void setDescription(String desc) {
        mTextDesc.setText(desc);
    }

    /**
     * Package-private, so only code in this package can change the arrow icon.
     */
    void setNextIcon(@DrawableRes int iconRes) {
        mImageIcon.setImageDrawable(UiUtil.getDrawableCompat(getContext(), iconRes));
    }

    public void setNextIconVisible(boolean visible) {
        mImageIcon.setVisibility((visible) ? VISIBLE : GONE);
    }

    /**
     * Limits how many lines the description can take up.
     */
    public void setDescriptionMaxLine(int lines){
        mTextDesc.setMaxLines(lines);
    }
}
