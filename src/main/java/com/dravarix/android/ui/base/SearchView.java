/*
 * A search bar that wraps a clearable text field and a filter icon. The field and the icon are
 * found once after the layout is inflated. After that, callers attach listeners and set text,
 * visibility and icon state through the public methods.
 */
package com.dravarix.android.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dravarix.android.R;

public class SearchView extends FrameLayout {

    private ClearableEditText mEditText;
    private ImageView mFilterImage;

    public SearchView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public SearchView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SearchView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        UiUtil.ensureMinPaddingDp(this, 6);

        LayoutInflater.from(context).inflate(R.layout.view_search_with_filter, this, true);

        mEditText = findViewById(R.id.cet_search_text);
        mFilterImage = findViewById(R.id.imv_filter_image);
    }

    /**
     * Takes a color resource id rather than a color value and resolves it before calling the
     * standard setter.
     */
    public void setBackgroundColor(Context context, int colorId) {
        setBackgroundColor(UiUtil.getColorCompat(context, colorId));
    }

    public void showFilter(boolean show) {
        mFilterImage.setVisibility((show) ? VISIBLE : GONE);
    }

    public void setFilterEnabled(boolean enabled) {
        // Only swaps the icon between its active and inactive drawables; the click listener is
        // left as it is.
        mFilterImage.setImageResource((enabled) ? R.drawable.ic_filter_active : R.drawable.ic_filter_inactive);
    }

    public void setTextListener(TextListener listener) {
        // One listener serves as both the text watcher and the editor action listener. Text
        // watchers add up on each call, while the editor action listener replaces any earlier one.
        mEditText.addTextChangedListener(listener);
        mEditText.setOnEditorActionListener(listener);
    }

    public void setFilterClickListener(OnClickListener listener) {
        mFilterImage.setOnClickListener(listener);
    }

    /**
     * Setting the text this way also notifies any text watcher attached through setTextListener.
     */
    public void setSearchText(String searchText) {
        mEditText.setText(searchText);
    }

}
