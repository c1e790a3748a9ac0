package com.dravarix.android.ui.navbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.dravarix.android.R;
import com.dravarix.android.ui.base.UiUtil;

/**
 * This view is the top navigation bar that allows navigation inside the app.
 */
public class NavBar extends LinearLayout {

    /**
     * These views are looked up once in initView from the inflated layout. Every setter below
     * relies on them being assigned by then.
     */
    private ImageView mIconBack;
    private ImageView mIconClose;
    private ImageView mIconBookmark;
    private ImageView mIconMenu;
    private ImageView mIconDelete;
    private TextView mTextTitle;
    private TextView mTextSubtitle;
    private TextView mTextPercentageDesc;
    private TextView mTextPercentageValue;
    private TextView mTextLanguage;
    private View mDivider;
    private ViewGroup mActionContainer;

    private NavBarListener mListener;

    /**
     * Every constructor funnels into initView. This one passes null attributes, so the XML
     * attribute block is skipped and the icons keep the visibility they have in the inflated
     * layout.
     */
    public NavBar(Context context) {
        super(context);
        initView(context, null);
    }

    public NavBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public NavBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    /**
     * Inflates the layout and applies the XML attributes.
     *
     * @param context Context to inflate the view.
     * @param attrs   The attributes in the XML file.
     */
    private void initView(Context context, AttributeSet attrs) {
        //Ensures that the view is always the width of its parent.
        UiUtil.ensureLayoutWidthAndHeight(this, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setOrientation(VERTICAL);
        // Inflating with attachToRoot true adds the layout's views as children of this bar, so the
        // findViewById calls below search inside it.
        LayoutInflater.from(context).inflate(R.layout.view_nav_bar, this, true);

        //Initializes member variables.
        mIconBack = findViewById(R.id.imv_nav_back);
        mIconMenu = findViewById(R.id.imv_nav_menu);
        mIconBookmark = findViewById(R.id.imv_nav_bookmark);
        mIconClose = findViewById(R.id.imv_nav_close);
        mIconDelete = findViewById(R.id.imv_nav_delete);
        mTextTitle = findViewById(R.id.txv_nav_title);
        mTextSubtitle = findViewById(R.id.txv_nav_subtitle);
        mTextPercentageDesc = findViewById(R.id.txv_nav_percentage_desc);
        mTextPercentageValue = findViewById(R.id.txv_nav_percentage_value);
        mTextLanguage = findViewById(R.id.txv_nav_lang);
        mDivider = findViewById(R.id.nav_divider);
        mActionContainer = findViewById(R.id.lnl_action_container);

        // The back and close icons share this listener, so both report onNavBack. The listener is
        // read at click time, so setListener may be called later or with null.
        OnClickListener backListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onNavBack();
                }
            }
        };

        OnClickListener menuListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onNavMenu();
                }
            }
        };

        mIconBack.setOnClickListener(backListener);
        mIconClose.setOnClickListener(backListener);
        mIconMenu.setOnClickListener(menuListener);

        // Attributes are null only for bars built in code. In that case every icon and the title
        // keep their layout defaults.
        if (attrs != null) {
            //Loads the attributes of the XML, by their index in R.styleable.NavBar.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NavBar);

            // These indexes are positions in the R.styleable.NavBar array and must follow its
            // attribute order. Unless the XML sets a value, only the back icon is shown and the
            // background is white. A missing title gives null, which clears the text.
            setBackNavEnabled(typedArray.getBoolean(0, true));
            setCloseNavEnabled(typedArray.getBoolean(2, false));
            setMenuNavEnabled(typedArray.getBoolean(6, false));
            setDeleteEnabled(typedArray.getBoolean(3, false));
            setSubtitleEnabled(typedArray.getBoolean(8, false));
            setTransparent(typedArray.getBoolean(5, false));
            setLanguageEnabled(typedArray.getBoolean(4, false));
            setBookmarkEnabled(typedArray.getBoolean(1, false));
            setTitle(typedArray.getString(7));
            typedArray.recycle();
        }
    }

    /**
     *Sets the back button visible or invisible.
     */
    public void setBackNavEnabled(boolean enabled) {
        // INVISIBLE keeps the back icon's layout space, whereas the other icons use GONE and give
        // theirs up.
        mIconBack.setVisibility(enabled ? VISIBLE : INVISIBLE);
    }

    /**
     *Sets the menu button visible or invisible.
     */
    public void setMenuNavEnabled(boolean enabled) {
        mIconMenu.setVisibility(enabled ? VISIBLE : GONE);
    }

    /**
     * Sets the title.
     *
     * @param titleResid The resource to be used as title.
     */
    public void setTitle(@StringRes int titleResid) {
        // The argument must be a valid string resource id. Passing a literal number such as 0
        // makes the resource lookup throw.
        mTextTitle.setText(titleResid);
    }

    /**
     * Sets the title.
     *
     * @param title Title of NavBar.
     */
    public void setTitle(String title) {
        // Null clears the title.
        mTextTitle.setText(title);
    }

    /**
     * Sets a listener for title to detect clicks.
     *
     * @param listener Listener of title.
     */
    public void setTitleListener(OnClickListener listener) {
        mTextTitle.setOnClickListener(listener);
    }

    /**
     * Sets the subtitle.
     *
     * @param subtitle Subtitle of NavBar.
     */
    public void setSubitle(String subtitle) {
        mTextSubtitle.setText(subtitle);
    }

    /**
     *Makes visible or invisible the subtitle.
     */
    public void setSubtitleEnabled(boolean visible) {
        mTextSubtitle.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Sets a description for the percentage, it's value and it's color.
     *
     * @param description Description of the percentage.
     * @param value       Value of the percentage.
     * @param colorId     Color of the percentage's value.
     */
    public void setPercentage(String description, String value, int colorId) {
        mTextPercentageDesc.setText(description);
        mTextPercentageValue.setText(value);
        // colorId must be a color resource id, not a packed ARGB value, because it is resolved
        // through the resources.
        mTextPercentageValue.setTextColor(getResources().getColor(colorId));
    }

    /**
     * Sets a message in the language icon.
     *
     * @param language Value of the language.
     */
    public void setLanguage(String language) {
        mTextLanguage.setText(language);
    }

    /**
     * Makes visible or invisible the langauge icon.
     *
     * @param visible Value of visibility of the language icon.
     */
    public void setLanguageEnabled(boolean visible) {
        mTextLanguage.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Makes visible or invisible the langauge icon.
     *
     * @param visible Value of visibility of the language icon.
     */
    public void setLanguageVisible(boolean visible) {
        // True makes the language text VISIBLE, and false makes it INVISIBLE so it keeps its
        // space. setLanguageEnabled uses GONE instead.
        mTextLanguage.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * Sets a listener for the language to detect clicks.
     *
     * @param listener Listener for the language icon.
     */
    public void setLanguageListener(OnClickListener listener) {
        mTextLanguage.setOnClickListener(listener);
    }

    /**
     * Makes visible or invisible the bookmark icon.
     *
     * @param visible Value to show whether the bookmark is visible.
     */
    public void setBookmarkEnabled(boolean visible) {
        mIconBookmark.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Sets a listener for the bookmark to detect clicks.
     *
     * @param listener Value for the bookmark icon.
     */
    public void setBookmarkListener(OnClickListener listener) {
        mIconBookmark.setOnClickListener(listener);
    }

    /**
     * Makes visible or invisible the delete icon.
     *
     * @param visible Value to show whether the delete icon is visible.
     */
    public void setDeleteEnabled(boolean visible) {
        mIconDelete.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Sets a listener for the delete icon to detect clicks.
     *
     * @param listener Listener for the delete icon.
     */
    public void setDeleteListener(OnClickListener listener) {
        mIconDelete.setOnClickListener(listener);
    }

    /**
     *Sets a transparent or white background.
     */
    public void setTransparent(Boolean transparent) {
        // The parameter is a boxed Boolean, so passing null throws on unboxing. The colour goes on
        // the inner ll_nav_bar view, not on this bar itself.
        findViewById(R.id.ll_nav_bar).setBackgroundColor(transparent
                ? Color.TRANSPARENT
                : Color.WHITE);
    }

    /**
     *Makes visible or invisible the line divider.
     */
    public void setDividerEnabled(boolean enabled) {
        mDivider.setVisibility(enabled ? VISIBLE : GONE);
    }

    /**
     *Adds a action to the NavBar, which also includes an icon.
     */
    public void addNavAction(final NavAction action) {
        // Each action becomes a 28dp square icon, converted to pixels for the current screen
        // density.
        ImageView actionView = new ImageView(getContext());
        actionView.setLayoutParams(new LayoutParams(UiUtil.dpToPixels(getContext(), 28.0F),
                UiUtil.dpToPixels(getContext(), 28.0F)));
        actionView.setImageDrawable(action.getIcon());
        actionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                action.onClicked();
            }
        });
        // The tag holds the action itself so that removeNavAction can find its view again.
        actionView.setTag(action);
        mActionContainer.addView(actionView);
        // bringChildToFront moves a child to the end of the container's child list. This keeps the
        // close icon after newly added actions, and it does nothing if the close icon is not a
        // child of this container.
        mActionContainer.bringChildToFront(mIconClose);
    }

    /**
     *Removes the given action from the NavBar.
     */
    public boolean removeNavAction(NavAction action) {
        // Tags are compared by identity, not equals(). Only the first matching view is removed,
        // and false means the action was never added or was already removed.
        int count = mActionContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = mActionContainer.getChildAt(i);
            if (action == child.getTag()) {
                mActionContainer.removeViewAt(i);
                return true;
            }
        }
        return false;
    }

    /**
     *Clears the NavActions from the NavBar.
     */
    public void clearNavActions() {
        // This removes every child of the action container, not only the views added through
        // addNavAction.
        mActionContainer.removeAllViews();
    }

    /**
     *Makes visible or invisible the close icon.
     */
    public void setCloseNavEnabled(boolean enabled) {
        mIconClose.setVisibility(enabled ? VISIBLE : GONE);
    }

    /**
     *Defines the listener for the back button or the menu.
     *
     * @param listener NavBarListener that defines what happens
     * when back button or menu are pressed.
     */
    public void setListener(NavBarListener listener) {
        // Null is allowed. Back, close and menu clicks are then ignored.
        mListener = listener;
    }
}
