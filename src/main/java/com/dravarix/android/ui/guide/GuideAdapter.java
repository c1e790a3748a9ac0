/*
 * Supplies the guide's four pages to the ViewPager. It creates a fresh view for each position and
 * removes it when the pager drops it, and the returned view also serves as that page's key.
 */
package com.dravarix.android.ui.guide;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

public class GuideAdapter extends PagerAdapter {
    private Activity mActivity;

    public GuideAdapter(Activity mActivity) {
        this.mActivity = mActivity;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LinearLayout view;
        // Positions follow GuideActivity's PAGE_ constants; any other position gets an AuditView.
        switch (position) {
            case GuideActivity.PAGE_AUDIT:
                view = new AuditView(container.getContext());
                break;
            case GuideActivity.PAGE_PLANER:
                view = new PlanerView(container.getContext());
                break;
            case GuideActivity.PAGE_NOTES:
                view = new NotesView(container.getContext());
                break;
            case GuideActivity.PAGE_INFO:
                view = new InfoView(container.getContext());
                break;
            default:
               view = new AuditView(container.getContext());
        }

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the view that instantiateItem returned, so it can be cast and removed
        // directly.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // An identity check is enough because instantiateItem returns the view itself as its key.
        return view == o;
    }
}
