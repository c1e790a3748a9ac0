/*
 * Draws one company row by inflating view_simple_company_item into itself. The owner controls
 * three things through setters: the title text, whether the next arrow is visible, and whether the
 * selection mark is shown.
 */
package com.dravarix.android.ui.company;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravarix.android.R;
import com.dravarix.android.ui.base.UiUtil;

public class CompanyItemView extends RelativeLayout {

    private TextView mTextTitle;
    private ImageView mImageIcon;
    private ImageView mSelectedIcon;

    public CompanyItemView(Context context) {
        super(context);
        initView();
    }

    public CompanyItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CompanyItemView(Context context, AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Every constructor calls this. It sets the default height and width, ensures at least 6dp of
     * padding, sets a white background, then inflates the child layout with this view as its
     * attached parent and looks up the three child views.
     */
    private void initView() {
        UiUtil.ensureLayoutHeight(this, AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.MATCH_PARENT);
        UiUtil.ensureMinPaddingDp(this, 6);
        setBackgroundColor(UiUtil.getColorCompat(getContext(), R.color.colorWhite));
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_simple_company_item, this, true);
        mTextTitle = findViewById(R.id.txv_title_company_item);
        mImageIcon = findViewById(R.id.imv_arrow_next_company_item);
        mSelectedIcon = findViewById(R.id.imv_selection);
    }

    public void setTitle(String title) {
        mTextTitle.setText(title);
    }


    /**
     * GONE removes the arrow from the layout, so it takes up no space.
     */
    public void setNextIconVisible(boolean visible) {
        mImageIcon.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Only shows or hides the selection icon. The base View's own selected state is not passed on.
     */
    @Override
    public void setSelected(boolean selected) {
        mSelectedIcon.setVisibility(selected ? VISIBLE : GONE);
    }

}
