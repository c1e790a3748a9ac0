/*
 * Full-screen guide of four swipeable pages, which GuideAdapter builds into a ViewPager that has a
 * circle indicator. onCreate finds the shared views and calls showPager, which wires the pager,
 * the close icon and the indicator, and then styles the header. Styling goes through setPagerView
 * with the shown page plus one. That value picks the background colour, the header image and the
 * button label. It also becomes the page the next button jumps to, where 4 means finish. The
 * page-change listener repeats this for each newly selected page.
 */
package com.dravarix.android.ui.guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.dravarix.android.R;
import com.dravarix.android.ui.base.LanguageActivity;
import com.dravarix.android.ui.base.LoaderLayout;
import com.dravarix.android.ui.base.circlepager.CirclePageIndicator;

public class GuideActivity extends LanguageActivity {
    /**
     * Pager indexes, in the same order GuideAdapter uses; setPagerView also accepts 4, one past
     * the last page, to mean the guide ends.
     */
    public static final int PAGE_AUDIT = 0;
    public static final int PAGE_PLANER = 1;
    public static final int PAGE_NOTES = 2;
    public static final int PAGE_INFO = 3;
    private static final String KEY_PAGE_NUMBER = "page_number";
    private TextView mTxvErrorMessage;
    private ViewPager viewPager;
    private ImageView mCloseIcon;
    private ImageView mImvHeader;
    private LoaderLayout mLoaderLayout;
    private Button mNextViewButton;
    private CirclePageIndicator circlePageIndicator;

    /**
     * The starting page travels as an int extra; showPager reads it and falls back to PAGE_AUDIT
     * when the extra is absent.
     */
    public static Intent createIntent(Context context, int pageNumber) {
        Intent intent = new Intent(context, GuideActivity.class);
        intent.putExtra(KEY_PAGE_NUMBER, pageNumber);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_viewpager);
        mTxvErrorMessage = findViewById(R.id.txv_error_message);
        mLoaderLayout = findViewById(R.id.ldl_loader);
        mNextViewButton = findViewById(R.id.btn_next_guide_view);
        // showPager runs straight after, in the same call, and switches the loader back to showing
        // content.
        mLoaderLayout.showProgressOverContent();
        showPager();
    }

    private void showPager() {
        mLoaderLayout.showContents();
        viewPager = findViewById(R.id.guide_pager);
        mTxvErrorMessage.setVisibility(View.GONE);
        viewPager.setVisibility(View.VISIBLE);

        viewPager.setAdapter(new GuideAdapter(this));
        // Temporary handler; the setPagerView call at the end of this method replaces it.
        mNextViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(4);
            }
        });

        mCloseIcon = findViewById(R.id.ic_close_guide);
        // The close icon and Back (onBackPressed) both end the activity without stepping back
        // through the pages.
        mCloseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mImvHeader = findViewById(R.id.imv_guide_header);
        circlePageIndicator = findViewById(R.id.pager_indicator);
        circlePageIndicator.setFillColor(ContextCompat.getColor(this,R.color.colorBlack));
        circlePageIndicator.setStrokeColor(ContextCompat.getColor(this,R.color.colorGrayLight));
        circlePageIndicator.setStrokeWidth(2);
        circlePageIndicator.setPageColor(ContextCompat.getColor(this,R.color.colorGrayLight));
        circlePageIndicator.setRadius(16);
        circlePageIndicator.setSnap(false);
        circlePageIndicator.setCentered(true);
        circlePageIndicator.setOrientation(LinearLayout.HORIZONTAL);
        circlePageIndicator.setViewPager(viewPager);
        // Requests the page chosen by the caller of createIntent, which is PAGE_AUDIT by default.
        circlePageIndicator.setCurrentItem(getIntent().getIntExtra(KEY_PAGE_NUMBER,PAGE_AUDIT));
        circlePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each page from 0 to 3 maps to its index plus one. For example, selecting
                // PAGE_NOTES (2) calls setPagerView(3), which gives the yellow background, the
                // notes header and a next button that moves to page 3. Any other position leaves
                // the styling unchanged.
                switch (position){
                    case PAGE_AUDIT:
                        setPagerView(PAGE_PLANER);
                        break;
                    case PAGE_PLANER:
                        setPagerView(PAGE_NOTES);
                        break;
                    case PAGE_NOTES:
                        setPagerView(PAGE_INFO);
                        break;
                    case 3 :
                        setPagerView(4);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Styles the page shown at start with the same index-plus-one rule that the listener uses.
        setPagerView(viewPager.getCurrentItem()+1);


    }

    /**
     * Replaces the content with the error text: it stops the loader, shows the message and hides
     * the view whose id is pricing_policy_pager.
     */
    private void showErrorMessage() {
        mLoaderLayout.showContents();
        mTxvErrorMessage.setVisibility(View.VISIBLE);
        mTxvErrorMessage.setText(R.string.unable_to_find_data);
        findViewById(R.id.pricing_policy_pager).setVisibility(View.GONE);
    }

    /**
     * targetView is the shown page plus one, so each case styles the page before it; for example,
     * PAGE_PLANER (1) sets the audit header. Values outside 1 to 4 change no styling but still get
     * a new click handler.
     */
    private void setPagerView(final int targetView){
       switch (targetView) {
            case PAGE_PLANER:
                mLoaderLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.blueLight));
                mImvHeader.setImageResource(R.drawable.imv_audit_guide_header);
                mNextViewButton.setText(R.string.skip);
                break;
            case PAGE_NOTES:
                mLoaderLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.purpleLight));
                mImvHeader.setImageResource(R.drawable.imv_planer_guide_header);
                mNextViewButton.setText(R.string.skip);
                break;
            case PAGE_INFO:
                mLoaderLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.yellowLight));
                mImvHeader.setImageResource(R.drawable.imv_notes_guide_header);
                mNextViewButton.setText(R.string.skip);
                break;
            case 4:
                mLoaderLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.grayLight));
                mImvHeader.setImageResource(R.drawable.imv_info_guide_header);
                mNextViewButton.setText(R.string.close);
                break;
        }
        // The handler captures the final parameter: 4 finishes the activity, and 1 to 3 advance
        // the pager to that page.
        mNextViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(targetView == 4){
                    finish();
                }else{
                    viewPager.setCurrentItem(targetView);
                }
            }
        });
    }


    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
